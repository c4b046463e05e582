/*
 * A form that shows ads and the pages they link to. showStartAds shows cached ads through AdCache
 * if there are any; otherwise it posts appid and reports to the ad server on a background thread,
 * with the AdCache set as downloadListener. handleResponse takes the server's answer and does one
 * of two things: it streams each multipart part to that listener through readParts, or it renders
 * a binary page with appendPage. Links and submit items on a page call back into postForm. The
 * leaveCommand field is shared by the whole form: beginTask removes it while loading, and it is
 * added back after pages are shown or errors are reported.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The screen of the ad client: shows the cached ads when the app starts and
 * ends, downloads new ones when none is left, and shows the pages that the
 * ads link to.
 */
public final class AdScreen extends Form implements CommandListener {
  /**
   * Endpoint that showStartAds posts the appid and reports parameters to when no cached start ads
   * could be shown.
   */
  private static final String AD_SERVER = "http://ads.example/Phone/getads.asp";

  // page records of application/vnd.hovr.binary+xhtml, each a tag and its UTF strings
  private static final int PAGE_TEXT = 'T';   // text
  /**
   * appendPage reads each tag as a single byte, then reads the listed strings with readUTF in the
   * order given.
   */
  private static final int PAGE_LINK = 'L';   // text, url, label
  private static final int PAGE_FORM = 'F';   // method, action
  private static final int PAGE_FIELD = 'V';  // name, value
  private static final int PAGE_SUBMIT = 'S'; // text

  /**
   * Used as the leave command after start ads; commandAction resumes the app when it fires.
   */
  public final Command gotoGameCommand = new Command("Goto Game", Command.OK, 1);
  /**
   * Used as the leave command after end ads; commandAction pauses the app when it fires.
   */
  private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
  /**
   * Shared by every link and submit item; each item's own ItemCommandListener decides what the
   * command does.
   */
  private final Command goCommand = new Command("Go", Command.ITEM, 1);

  private final MIDlet midlet;
  private Pausable app;
  private String appId;
  private String id;
  /**
   * Chosen by showStartAds, showEndAds and showAds, and passed to each CommandHandler that
   * postForm creates.
   */
  private Command leaveCommand = gotoGameCommand;
  private DownloadListener downloadListener;

  public AdScreen(MIDlet midlet) {
    super("Ads");
    this.midlet = midlet;
    setCommandListener(this);
  }

  public final void setApp(Pausable app) {
    this.app = app;
  }

  public final Pausable getApp() {
    return app;
  }

  public final void setAppId(String appId) {
    this.appId = appId;
  }

  public final String getAppId() {
    return appId;
  }

  public final MIDlet getMidlet() {
    return midlet;
  }

  public final void setID(String id) {
    this.id = id;
  }

  public final String getID() {
    return id;
  }

  public final void showStartAds() {
    leaveCommand = gotoGameCommand;
    if (AdCache.loadCachedAds(this, true)) {
      return;
    }

    // Record 5 of the AdCacheTOC store holds the reports text; if the store is missing or can't be
    // read, an empty string is sent.
    RecordStore rs = null;
    String reports = "";
    try {
      rs = RecordStore.openRecordStore("AdCacheTOC", false);
      reports = AdCache.readStringRecord(rs, 5, "");
    }
    catch (RecordStoreException e) {
    }
    finally {
      closeStore(rs);
    }

    StringBuffer postData = new StringBuffer();
    appendParam(postData, "appid", appId);
    appendParam(postData, "reports", reports);

    AdCache cache = new AdCache(this);
    // readParts fails with an IOException when downloadListener is null, so it must be set before
    // the loader thread starts.
    downloadListener = cache;
    deleteAll();
    append("Please wait.");
    UrlLoader loader = new UrlLoader(this, AD_SERVER, postData.toString());
    loader.setListener(new ChainedListener(this, cache));
    // The request runs on its own thread, so the network I/O stays off the calling thread.
    new Thread(loader).start();
  }

  public final void showEndAds() {
    leaveCommand = exitCommand;
    // If no cached end ads could be shown, the app is paused at once instead of waiting for Exit.
    if (!AdCache.loadCachedAds(this, false)) {
      getApp().onPause();
    }
  }

  public final void showAds(byte[] ids, boolean start) {
    leaveCommand = start ? gotoGameCommand : exitCommand;
    deleteAll();
    // Each id names a record store, so ids {3, 7} load AdCache3 and AdCache7; an id with no stored
    // page is skipped.
    for (int i = 0; i < ids.length; i++) {
      byte[] page = AdCache.loadTransactionId(this, "AdCache" + ids[i]);
      if (page != null) {
        try {
          appendPage(new DataInputStream(new ByteArrayInputStream(page)));
        }
        catch (IOException e) {
          // A broken page is reported with an alert, and the loop goes on with the next id.
          reportError(e);
        }
        AdCache.addTocEntry("TransactionID", getID());
      }
    }
    // The leave command is added once, after all the pages.
    addCommand(leaveCommand);
  }

  /** Reads the menu options part: a count, then key, subtitle, short and long label of each. */
  public final void loadMenuOptions(DataInputStream in) throws IOException {
    int count = in.readShort();
    // A negative or zero count adds no command; option i gets priority i + 2, so the first option
    // has 2.
    for (int i = 0; i < count; i++) {
      // Java evaluates arguments from left to right, so the four readUTF calls take the strings in
      // stream order.
      addCommand(new TitledCommand(in.readUTF(), Command.SCREEN, i + 2, in.readUTF(), in.readUTF(), in.readUTF()));
    }
  }

  public final void loadUrl(String url) {
    postForm(url, null);
  }

  public final void openUrl(String url) {
    loadUrl(url);
  }

  public final void postForm(String action, String params) {
    UrlLoader loader = new UrlLoader(this, action, params);
    // Each page loaded from a link or form gets a CommandHandler that holds the leave command
    // current at the time of the request.
    loader.setListener(new ChainedListener(this, new CommandHandler(this, leaveCommand)));
    new Thread(loader).start();
  }

  public final void handleResponse(int code, String contentType, String encoding, InputStream in) {
    // sendRequest passes a null stream for non-OK codes, so those codes fail here before the
    // stream is used.
    if (code != HttpConnection.HTTP_OK) {
      throw new RuntimeException("The server answered " + code + ".");
    }
    try {
      if (contentType != null && contentType.startsWith("multipart/")) {
        // Takes the text after "boundary=", so "multipart/mixed; boundary=XYZ" gives "XYZ"; quotes
        // are not removed.
        readParts(contentType.substring(contentType.indexOf("boundary=") + 9), in);
      }
      else if ("application/vnd.hovr.binary+xhtml".equals(contentType)) {
        // A page answer replaces everything the form showed before.
        deleteAll();
        appendPage(new DataInputStream(in));
      }
      else {
        throw new IOException("Unexpected content " + contentType);
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** Hands each part of a multipart response to the download listener. */
  private void readParts(String boundary, InputStream in) throws IOException {
    if (downloadListener == null) {
      throw new IOException("No download is running.");
    }
    // Skips preamble lines up to the first boundary line.
    String line = readLine(in);
    while (line != null && !line.startsWith("--" + boundary)) {
      line = readLine(in);
    }
    downloadListener.onComplete();
    // Each pass reads one part: header lines up to a blank line, then a body of Content-Length
    // bytes; the loop stops at the closing boundary that ends in "--".
    while (line != null && !line.startsWith("--" + boundary + "--")) {
      Hashtable headers = new Hashtable();
      while ((line = readLine(in)) != null && line.length() > 0) {
        int colon = line.indexOf(':');
        // colon > 0 drops lines that have no header name before the colon.
        if (colon > 0) {
          headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
      }
      String type = (String) headers.get("Content-Type");
      long length = Long.parseLong((String) headers.get("Content-Length"));
      // The limit keeps the listener from reading past this part's body into the next boundary.
      LimitedInputStream part = new LimitedInputStream(in, length);
      downloadListener.onData(headers, type, length, part);
      // Drains whatever the listener left unread, so the next readLine starts right after the
      // body.
      while (part.read() != -1) {
      }
      line = readLine(in);
      while (line != null && !line.startsWith("--" + boundary)) {
        line = readLine(in);
      }
    }
    downloadListener.onCancel();
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuffer line = new StringBuffer();
    // Null is returned only when the stream is already at its end; "ab\r\n" gives "ab" and a bare
    // "\r\n" gives "".
    int ch = in.read();
    if (ch == -1) {
      return null;
    }
    while (ch != -1 && ch != '\n') {
      if (ch != '\r') {
        line.append((char) ch);
      }
      ch = in.read();
    }
    return line.toString();
  }

  /** Appends the items of an application/vnd.hovr.binary+xhtml page. */
  private void appendPage(DataInputStream in) throws IOException {
    // Holds the most recent F record; later V records add fields to it, and an S record attaches
    // it to a submit item.
    SubmitCommand form = null;
    int tag;
    // A clean end of stream is only possible between records; if the stream ends inside a string,
    // readUTF throws.
    while ((tag = in.read()) != -1) {
      switch (tag) {
        case PAGE_TEXT:
          append(in.readUTF() + "\n");
          break;
        case PAGE_LINK:
          String text = in.readUTF();
          appendItem(text, new LinkCommand(this, in.readUTF(), in.readUTF()));
          break;
        case PAGE_FORM:
          String method = in.readUTF();
          form = new SubmitCommand(this, method, in.readUTF());
          break;
        case PAGE_FIELD:
          String name = in.readUTF();
          form.addElement(new NameValuePair(name, in.readUTF()));
          break;
        case PAGE_SUBMIT:
          appendItem(in.readUTF(), form);
          break;
        default:
          throw new IOException("Unknown page record " + tag);
      }
    }
  }

  private void appendItem(String text, ItemCommandListener listener) {
    // Each link or submit is shown as a hyperlink item whose default command is goCommand.
    StringItem item = new StringItem(null, text, Item.HYPERLINK);
    item.addCommand(goCommand);
    item.setDefaultCommand(goCommand);
    item.setItemCommandListener(listener);
    append(item);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == gotoGameCommand) {
      getApp().onResume();
    }
    else if (command == exitCommand) {
      getApp().onPause();
    }
    else if (command instanceof TitledCommand) {
      setTitle(((TitledCommand) command).getSubtitle());
      deleteAll();
      append("Please wait.");
      // The option's key is used as the URL to load, after the form is cleared and shows a wait
      // message.
      loadUrl(((TitledCommand) command).getKey());
    }
  }

  public final void beginTask() {
    // The leave command is hidden while a load runs, so the user can't leave halfway through.
    removeCommand(leaveCommand);
    setTicker(new Ticker("Loading..."));
  }

  public final void endTask() {
    setTicker(null);
  }

  public final void reportError(Exception e) {
    // Falls back to toString when the exception has no message.
    showAlert("Error", e.getMessage() != null ? e.getMessage() : e.toString());
  }

  public final void handleError(Exception e) {
    reportError(e);
    addCommand(leaveCommand);
  }

  public final void handleCommandError(Exception e) {
    handleError(e);
  }

  public final void handleSecurityError() {
    showAlert("Warning", "Network access was not allowed.");
    addCommand(leaveCommand);
  }

  public final void showAlert(String title, String text) {
    Alert alert = new Alert(title, text, null, AlertType.WARNING);
    alert.setTimeout(Alert.FOREVER);
    // After the alert is dismissed, this form is shown again.
    Display.getDisplay(midlet).setCurrent(alert, this);
  }

  /** Sends a GET, or a form-encoded POST when postData is given, and hands the answer to the listener. */
  public static void sendRequest(AdScreen owner, ResponseListener listener, String url, String postData) {
    HttpConnection connection = null;
    InputStream in = null;
    try {
      // The connection is opened for writing only when there is a body to post.
      connection = (HttpConnection) Connector.open(url, postData != null ? Connector.READ_WRITE : Connector.READ);
      if (postData != null) {
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.openOutputStream();
        out.write(postData.getBytes());
        out.close();
      }
      int code = connection.getResponseCode();
      // A stream is opened only for HTTP_OK; for any other code the listener gets null.
      if (code == HttpConnection.HTTP_OK) {
        in = connection.openInputStream();
      }
      listener.onResponse(code, connection.getType(), connection.getEncoding(), in);
    }
    catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    finally {
      // Errors while closing are ignored, so they can't replace the listener's result.
      try {
        if (in != null) {
          in.close();
        }
        if (connection != null) {
          connection.close();
        }
      }
      catch (IOException e) {
      }
    }
  }

  public static void appendParam(StringBuffer buffer, String name, String value) {
    // Pairs are joined with '&', so appid "x 1" then reports "" gives "appid=x+1&reports=".
    if (buffer.length() > 0) {
      buffer.append('&');
    }
    buffer.append(encode(name)).append('=').append(encode(value));
  }

  private static String encode(String text) {
    StringBuffer out = new StringBuffer();
    if (text == null) {
      return "";
    }
    byte[] bytes = text.getBytes();
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xff;
      // Letters, digits and "-_.*" are copied as they are; space becomes '+'.
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
        out.append((char) b);
      }
      else if (b == ' ') {
        out.append('+');
      }
      else {
        // Any other byte is written as two hex digits, so '&' (0x26) becomes "%26".
        out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
      }
    }
    return out.toString();
  }

  public static void readFully(InputStream in, byte[] bytes) {
    try {
      int offset = 0;
      while (offset < bytes.length) {
        // read may return fewer bytes than asked for, so the loop continues until the array is
        // full.
        int read = in.read(bytes, offset, bytes.length - offset);
        if (read < 0) {
          throw new IOException("The data ended early.");
        }
        offset += read;
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public static boolean parseBoolean(String text, boolean defaultValue) {
    if (text == null) {
      return defaultValue;
    }
    // Only "true" counts, ignoring case and surrounding spaces; " TRUE " gives true, and any other
    // text gives false, not the default.
    return text.trim().toLowerCase().equals("true");
  }

  public static int randomIndex(Random random, int n) {
    // Returns a value from 0 to n - 1.
    return random.nextInt(n);
  }

  public static void closeStore(RecordStore rs) {
    if (rs != null) {
      try {
        rs.closeRecordStore();
      }
      catch (RecordStoreException e) {
      }
    }
  }
}
