/*
 * Stores downloaded ads in record stores and chooses which cached ads to show. As a download
 * listener, onComplete starts an empty list of pending ids. onData either keeps menu options with
 * their headers or hands each ad payload to a RecordSaver thread that writes store "AdCache<n>".
 * onCancel writes the table-of-contents store "AdCacheTOC" from the pending ids, headers and menu,
 * and onFinish then shows cached start ads or resumes the app. The static helpers read and write
 * numbered records as strings, ints, longs or bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache implements DownloadListener, TaskListener {
  private final AdScreen host;
  /**
   * This counter numbers the cache stores from 1 for each instance; it is incremented before each
   * use.
   */
  private byte cacheCount;
  private boolean showImmediately;
  private Vector pendingIds;
  private RecordSaver cacheThread;
  private Hashtable adHeaders;
  private byte[] menuData;

  /**
   * Appends "key=value@millis" to TOC record 5, separated by spaces; for example, "A=1@5" becomes
   * "A=1@5 TransactionID=0@<now>". The store is not created here, so nothing is logged if it is
   * missing.
   */
  public static void addTocEntry(String key, String value) {
    if (value == null)
      return;

    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("AdCacheTOC", false);

      StringBuffer str = new StringBuffer(readStringRecord(rs, 5, ""));
      if (str.length() > 0) {
        str.append(' ');
      }

      str.append(key).append('=').append(value).append('@')
        .append(new Date().getTime());

      writeStringRecord(rs, 5, str.toString());
    }
    catch (RecordStoreException e) {
    }
    finally {
      AdScreen.closeStore(rs);
    }
  }

  public static boolean hasCachedAds() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("AdCacheTOC", false);

      // Cached ads count as present only if records 1 to 3, written by saveCacheIndex, can all be
      // read.
      if ((readStringRecord(rs, 1, null) != null) &&
        (readStringRecord(rs, 2, null) != null) &&
        (readStringRecord(rs, 3, null) != null)) {
        return true;
      }
    }
    catch (RecordStoreException e) {
    }
    finally {
      AdScreen.closeStore(rs);
    }
    return false;
  }

  public static boolean loadCachedAds(AdScreen host, boolean start) {
    RecordStore rs = null;

    try {
      rs = RecordStore.openRecordStore("AdCacheTOC", false);

      // Record 8 holds the ConcurrentAds header; if it is absent or not a number, this reads as 1.
      int maxAds = readIntRecord(rs, 8, 1);

      byte[] pendingIds = readRecordBytes(rs, 4, null);
      byte[] readyIds = selectCaches(pendingIds, maxAds, start);

      // When no cache is usable, every listed cache store is deleted. If one of them is already
      // missing, deleting it throws RecordStoreNotFoundException, which leads to the final return
      // false.
      if (readyIds.length == 0) {
        if (pendingIds != null) {
          for (int i = 0; i < pendingIds.length; i++) {
            RecordStore.deleteRecordStore("AdCache" + pendingIds[i]);
          }
        }

        return false;
      }

      byte[] rawMenu = readRecordBytes(rs, 11, null);
      if (rawMenu != null) {
        try {
          host.loadMenuOptions(new DataInputStream(new ByteArrayInputStream(rawMenu)));
        }
        catch (IOException e) {
        }
      }

      host.showAds(readyIds, start);

      return true;
    }
    catch (RecordStoreFullException e) {
      host.reportError(e);

      return false;
    }
    catch (RecordStoreNotFoundException e) {
    }
    catch (RecordStoreException e) {
      host.reportError(e);

      return false;
    }
    finally
    {
      AdScreen.closeStore(rs);
    }

    return false;
  }

  public static byte[] loadTransactionId(AdScreen host, String recordName)
  {
    RecordStore rs = null;

    byte[] appData = null;
    String nextId = null;
    try {
      rs = RecordStore.openRecordStore(recordName, false);

      // Record 4 counts down by one on each call; for example, a stored 3 gives id 2, and 2 is
      // written back. The index parts.size() - id - 1 then picks from the comma-separated ids in
      // record 2. With three parts, ids 2, 1 and 0 pick parts 0, 1 and 2, and any id outside that
      // range picks part 0.
      int id = readIntRecord(rs, 4, 1) - 1;
      writeIntRecord(rs, 4, id);

      String ads = readStringRecord(rs, 2, null);
      if (ads != null) {
        char delim = ',';
        String line = ads;

        Vector parts = new Vector();
        StringBuffer builder = new StringBuffer();

        for (int i = 0; i < line.length(); i++) {
          char ch = line.charAt(i);
          if (ch == delim) {
            parts.addElement(builder.toString());
            builder.setLength(0);
          } else {
            builder.append(ch);
          }

        }

        // This adds the final part, so "a,b" gives two parts and a trailing comma gives an empty
        // last part.
        parts.addElement(builder.toString());

        int transactionIndex = parts.size() - id - 1;
        if ((transactionIndex >= parts.size()) || (transactionIndex < 0))
        {
          transactionIndex = 0;
        }

        nextId = ((String)parts.elementAt(transactionIndex)).trim();
        host.setID(nextId);
      }

      appData = readRecordBytes(rs, 6, null);

      return appData;
    }
    catch (RecordStoreException e)
    {
      host.reportError(e);

      return null;
    }
    finally
    {
      AdScreen.closeStore(rs);
    }
  }

  private static byte[] selectCaches(byte[] caches, int max, boolean start) {
    if (caches == null) {
      return new byte[0];
    }

    long now = new Date().getTime();

    RecordStore rs = null;
    Vector validRecords = new Vector();

    for (int i = 0; i < caches.length; i++) {
      byte cache = caches[i];
      try {
        rs = RecordStore.openRecordStore("AdCache" + cache, false);

        // A cache is usable only if record 4 is positive and the expiry in record 5 is not yet
        // past; a missing expiry never expires. The type in record 3 must also fit: "st" is shown
        // only at start, "en" only at the end, and any other type at both.
        int status = readIntRecord(rs, 4, 1);
        if (status <= 0)
          continue;
        if (readLongRecord(rs, 5, Long.MAX_VALUE) < now)
          continue;
        String cacheType = readStringRecord(rs, 3, null);
        if ((("st".equals(cacheType)) && (!start)) || 
          (("en".equals(cacheType)) && (start)))
          continue;
        validRecords.addElement(new Byte(cache));
      }
      catch (RecordStoreException e)
      {
      }
      finally {
        AdScreen.closeStore(rs);
      }
    }
    // When there are no more usable caches than max, all of them are returned in order. Otherwise,
    // max distinct caches are drawn at random, retrying duplicates; this ends because max is
    // smaller than the number of candidates.
    if (max >= validRecords.size()) {
      return toByteArray(validRecords);
    }

    Vector selectedRecords = new Vector();
    Random random = new Random();
    for (int i = 0; i < max; i++) {
      Byte cache;
      do {
        int index = AdScreen.randomIndex(random, validRecords.size());

        cache = (Byte)validRecords.elementAt(index);
      }
      while (selectedRecords.contains(cache));

      selectedRecords.addElement(cache);
    }

    return toByteArray(selectedRecords);
  }

  private static byte[] readRecordBytes(RecordStore rs, int id, byte[] b) {
    try {
      return rs.getRecord(id);
    }
    catch (Exception e) {
    }
    return null;
  }

  private static int readIntRecord(RecordStore rs, int id, int defaultValue) {
    try {
      return Integer.parseInt(readStringRecord(rs, id, null));
    }
    catch (Exception e) {
    }
    return 1;
  }

  public static long readLongRecord(RecordStore rs, int id,
                                    long defaultValue) {
    try {
      return Long.parseLong(readStringRecord(rs, id, null));
    }
    catch (Exception e) {
    }
    return defaultValue;
  }

  public static String readStringRecord(RecordStore rs, int id,
                                        String defaultValue) {
    try {
      return new String(rs.getRecord(id));
    }
    catch (Exception e) {
    }
    return defaultValue;
  }

  public static boolean saveCacheIndex(String ad, String cacheTime, String interval) throws RecordStoreException
  {
    if ((ad != null) && (cacheTime != null) && (interval != null)) {
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore("AdCacheTOC", true);

        writeStringRecord(rs, 1, ad);
        writeStringRecord(rs, 2, interval);
        writeStringRecord(rs, 3, cacheTime);
      } finally {
        AdScreen.closeStore(rs);
      }

      return true;
    }

    return false;
  }

  /**
   * If the id has already been allocated, the record is overwritten. Otherwise empty records are
   * added until the next id equals the target, so the data lands on it. For example, with next id
   * 3 and target 5, empty records 3 and 4 are added and the data becomes record 5.
   */
  public static void writeRecordBytes(RecordStore rs, int id, byte[] data) throws RecordStoreException {
    if (data == null) {
      data = new byte[0];
    }

    if (rs.getNextRecordID() > id) {
      rs.setRecord(id, data, 0, data.length);
      return;
    }

    // pad with empty records until the requested id is next
    while (rs.getNextRecordID() < id) {
      try
      {
        rs.addRecord(new byte[0], 0, 0);
      }
      catch (RecordStoreException e)
      {
        throw new RecordStoreException(
          "Failed at addRecord part 1.\n\n" + e);
      }
    }

    try {
      rs.addRecord(data, 0, data.length);
    }
    catch (RecordStoreException e)
    {
      throw new RecordStoreException(
        "Failed at addRecord part 2.\n\n" + e);
    }

  }

  private static void writeIntRecord(RecordStore rs, int id, int value) throws RecordStoreException
  {
    writeStringRecord(rs, id, Integer.toString(value));
  }

  public static void writeStringRecord(RecordStore rs, int id, String data) throws RecordStoreException {
    byte[] records = null;
    if (data != null) {
      // A null string is stored as an empty record.
      records = data.getBytes();
    }

    writeRecordBytes(rs, id, records);
  }

  private static byte[] toByteArray(Vector items) {
    byte[] array = new byte[items.size()];

    for (int i = 0; i < array.length; i++) {
      array[i] = ((Byte)items.elementAt(i)).byteValue();
    }

    return array;
  }

  public AdCache(AdScreen host) {
    this.host = host;
  }

  public final void onData(Hashtable headers, String contentType, long length, InputStream stream)
  {
    // Headers arrive only with the menu-options content and are kept for onCancel. The bytes are
    // buffered whole, so length must be the actual content size.
    if (contentType.equals("application/vnd.hovr.menu+options")) {
      this.adHeaders = headers;
      this.menuData = new byte[(int)length];
      AdScreen.readFully(stream, this.menuData);
      return;
    }if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
      String count = (String)headers.get("Count");
      String transactionIds = (String)headers.get("TransactionIDs");
      String placement = (String)headers.get("GamePlacement");
      String expiryDate = (String)headers.get("ExpiryDate");

      byte[] adData = new byte[(int)length];
      AdScreen.readFully(stream, adData);

      this.cacheCount++;

      // Waiting for the previous saver keeps only one RecordSaver running at a time and surfaces
      // its failure here.
      joinWriter();

      this.cacheThread = new RecordSaver(
        "AdCache" + this.cacheCount, this.host.getAppId(), transactionIds, placement, count, expiryDate, adData);

      this.cacheThread.start();

      // pendingIds must already exist, which onComplete ensures.
      this.pendingIds.addElement(new Byte(this.cacheCount));
    }
  }

  public final void onCancel() {
    // The last saver must finish before the TOC is written. Record 4 lists the cache numbers,
    // record 6 holds the current time, records 7 to 9 hold the header values and record 11 holds
    // the menu.
    joinWriter();

    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("AdCacheTOC", true);

      byte[] bytes = toByteArray(this.pendingIds);
      writeRecordBytes(rs, 4, bytes);
      // Emptying record 5 makes addTocEntry start a new log.
      writeStringRecord(rs, 5, "");

      long now = new Date().getTime();
      writeStringRecord(rs, 6, Long.toString(now));

      writeStringRecord(rs, 7, (String)this.adHeaders.get("Interval"));

      writeStringRecord(rs, 8, (String)this.adHeaders.get("ConcurrentAds"));

      writeStringRecord(rs, 9, (String)this.adHeaders.get("MaxReports"));

      writeIntRecord(rs, 10, 0);

      writeRecordBytes(rs, 11, this.menuData);

      this.showImmediately = AdScreen.parseBoolean((String)this.adHeaders.get("ShowAdsImmediately"), true);
    }
    catch (RecordStoreException e) {
      throw new RuntimeException("Failed to create record store.\n\n" + e.toString());
    }
    catch (Exception e) {
      throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
    }
    finally {
      // The headers, menu and pending list are cleared even on failure, so each download cycle
      // starts from onComplete again.
      this.menuData = null;

      this.adHeaders = null;
      this.pendingIds = null;

      AdScreen.closeStore(rs);
    }
  }

  public final void onStart()
  {
  }

  public final void onComplete()
  {
    this.pendingIds = new Vector();
  }

  public final void onFinish()
  {
    // Start ads are shown at once only when the flag is set and loadCachedAds succeeds. Otherwise
    // a TransactionID=0 entry is logged and the app resumes.
    if ((!this.showImmediately) || (!loadCachedAds(this.host, true))) {
      addTocEntry("TransactionID", "0");
      this.host.getApp().onResume();
    }
  }

  public final void onError(Exception e) {
    // A SecurityException goes to the host's own handler. Any other error is logged, reported, and
    // replaces the screen with a prompt and the goto-game command.
    if ((e instanceof SecurityException)) {
      this.host.handleSecurityError();
    } else {
      addTocEntry("TransactionID", "0");
      this.host.reportError(e);

      this.host.deleteAll();
      this.host.setTitle("Info");
      this.host.append("Please press Goto Game to continue.");
      this.host.addCommand(this.host.gotoGameCommand);
    }
  }

  /**
   * An interruption or an error recorded by the saver is rethrown as a RuntimeException, and
   * cacheThread stays set. Only a clean finish clears it.
   */
  private void joinWriter() {
    if (this.cacheThread != null) {
      if (this.cacheThread.isAlive()) {
        try {
          this.cacheThread.join();
        }
        catch (InterruptedException e) {
          throw new RuntimeException(e.toString());
        }
      }

      Throwable error = this.cacheThread.getError();
      if (error != null) {
        throw new RuntimeException(error.toString());
      }

      this.cacheThread = null;
    }
  }
}
