/*
 * Shows a screen that offers to upload a score and, when OK is pressed, posts it on a worker
 * thread with a subscriber id and game id read from record stores. uploadState starts at -2 and
 * becomes -1 once an upload is requested. message stays null until the worker stores the outcome
 * in it. paint uses these two fields to choose between the prompt, "uploading..." and the wrapped
 * message. Back returns to the listener screen; if an upload has no result yet, it also sets the
 * flag the worker checks before sending.
 */
package renvetix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameController;
import unnamed.Screen;
import unnamed.ScreenSize;
import unnamed.TextUtil;

final class ScoreUploader implements Runnable, Screen {
  private Thread worker;

  /**
   * It is volatile because the UI thread sets it in keyPressed while the worker thread reads it in
   * run.
   */
  private volatile boolean cancelled = false;

  private Screen listener;

  private int score;

  private String gameId = "GAME_ID_PLACEHOLDER";

  /**
   * The code uses only two values: -2 for the initial prompt and -1 once OK has started an upload.
   */
  private int uploadState = -2;

  private String message;

  private Vector lines;

  ScoreUploader(Screen listener, int score) {
    this.listener = listener;
    this.score = score;

    // This replaces the initial value and becomes null if the store is missing or record 1 cannot
    // be read.
    gameId = readGameId();
  }

  public final void run() {
    String errorMessage = null;
    String subId = readSubId();
    String url = "http://scores.example/Phone/submitscore.asp";
    String postData = "subid=" + subId + "&gameID=" + this.gameId + "&score=" + this.score;

    HttpConnection conn = null;
    InputStream is = null;
    OutputStream os = null;

    try {
      HttpConnection sc = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
      conn = sc;

      sc.setRequestMethod(HttpConnection.POST);
      sc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      os = sc.openOutputStream();

      // Cancellation is checked only here, after the connection is opened and before the body is
      // written. A Back press later than this does not stop the request.
      if (this.cancelled) {
        throw new IOException("Canceled by user.");
      }

      os.write(postData.getBytes());

      // A 200 reply counts as success only when its body, trimmed and lower-cased, equals "ok".
      // Any other body text becomes the error message, and any other status becomes
      // "code:message".
      if (sc.getResponseCode() == HttpConnection.HTTP_OK) {
        is = sc.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = is.read()) != -1; ) {
          out.write(b);
        }

        String response = new String(out.toByteArray());
        if (!response.trim().toLowerCase().equals("ok")) {
          throw new Exception(response);
        }

        this.message = "Score uploaded.";
        // Returning here skips the errorMessage check below, while finally still closes the
        // streams and connection.
        return;
      }

      String refusal = sc.getResponseCode() + ":" + sc.getResponseMessage();
      System.out.println(refusal);
      throw new Exception(refusal);
    }
    catch (SecurityException e) {
      // The platform throws SecurityException when network permission is refused.
      errorMessage = "Please allow network access to view scores.";
    }
    catch (Exception e) {
      errorMessage = "Error uploading scores: " + e.getMessage();
    }
    finally {
      if (conn != null) {
        try {
          conn.close();
        }
        catch (Exception ioe2) {
        }
      }

      if (os != null) {
        try {
          os.close();
        }
        catch (Exception ioe2) {
        }
      }

      if (is != null) {
        try {
          is.close();
        }
        catch (Exception ioe2) {
        }
      }
    }

    // message is written once, either here or on success; the next paint wraps it and shows it.
    if (errorMessage != null) {
      this.message = errorMessage;
    }
  }

  private static String readGameId() {
    RecordStore rs = null;
    String gameId = null;

    try {
      // With create set to false, a missing store throws a RecordStoreException, so the method
      // returns null.
      rs = RecordStore.openRecordStore("hovrgameid", false);
      if (rs == null) {
        return null;
      }

      byte[] raw = rs.getRecord(1);

      gameId = new String(raw);
    }
    catch (RecordStoreException rse) {
    }
    finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        }
        catch (RecordStoreException rse) {
        }
      }

    }

    return gameId;
  }

  private static String readSubId() {
    RecordStore rs = null;
    String subId = null;

    try {
      rs = RecordStore.openRecordStore("hovrauth", false);
      if (rs == null) {
        return null;
      }

      byte[] raw = rs.getRecord(1);

      String auth = new String(raw);

      // The record holds comma-separated text, and the subscriber id is what comes before the
      // first comma. For example, "123,abc" gives "123". Text with no comma gives null.
      int pos = auth.indexOf(',');
      if (pos < 0) {
        return null;
      }

      subId = auth.substring(0, pos);
    }
    catch (RecordStoreException rse) {
    }
    finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        }
        catch (RecordStoreException rse) {
        }
      }

    }

    return subId;
  }

  public final void update(long diff) {
  }

  public final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

    g.setColor(0);
    g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

    g.setColor(255);

    // Four rectangles, each inset one pixel further than the last, draw a four-pixel border.
    for (int i = 0; i < 4; i++) {
      g.drawRect(i, i, ScreenSize.screenWidth - (i << 1), ScreenSize.screenHeight - (i << 1));
    }

    g.setColor(65535);

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    g.setFont(font);

    if (this.message != null) {
      g.setColor(16777215);

      // The message is wrapped on the first paint after it appears, to the width minus 5-pixel
      // margins on each side. The wrapped lines are cached and reused on later paints.
      if (this.lines == null) {
        this.lines = TextUtil.wrapText(this.message, Font.getDefaultFont(), ScreenSize.screenWidth - 10, " ");
      }

      for (int i = 0; i < this.lines.size(); i++) {
        // Lines start a third of the way down the screen and are spaced 30 pixels apart.
        g.drawString((String)this.lines.elementAt(i), 5, ScreenSize.screenHeight / 3 + i * 30, Graphics.TOP | Graphics.LEFT);
      }
    }
    else {
      if (this.uploadState == -1) {
        g.drawString("uploading...", ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
      }
      else {
        g.drawString("upload this score " + score, ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 3, Graphics.HCENTER | Graphics.TOP);

        g.drawString("Ok", 8, ScreenSize.screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
      }
    }

    g.drawString("Back", ScreenSize.screenWidth - 5, ScreenSize.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
  }

  public final void keyPressed(int key) {
    switch (key) {
    // Back
    case -203:
    case -21:
    case -7:
    case 7:
    case 21:
      // The cancel flag is set only while an upload is running and has no result yet. Either way,
      // Back shows the listener screen.
      if (this.uploadState == -1) {
        if (this.message == null) {
          this.cancelled = true;
        }
      }

      GameController.canvas.setScreen(this.listener);
      break;
    // Ok
    case -202:
    case -20:
    case -6:
    case 6:
    case 20:
      // Pressing OK again during an upload does nothing. The worker thread is created at most once
      // per instance.
      if (this.uploadState != -1) {
        this.uploadState = -1;

        if (this.worker == null) {
          this.cancelled = false;

          this.worker = new Thread(this);
          this.worker.start();
        }
      }

      break;
    }
  }

  public final void keyReleased() {
  }
  public final void keyRepeated() {
  }
  public final void hideNotify() {}
}
