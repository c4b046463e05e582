/*
 * Writes one ad record set to a record store on a background thread, creating the store if it does
 * not exist. Records 1 to 5 receive the five strings in constructor order and record 6 the raw
 * bytes. Any exception is kept rather than thrown, so callers check getError once the thread has
 * finished.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

final class RecordSaver extends Thread {
    private final String storeName;
    private final String appId;
    private final String transactionIds;
    private final String placement;
    private final String count;
    private final String expiryDate;
    private byte[] data;
    private Exception error;

    public RecordSaver(String storeName, String appId, String transactionIds, String placement, String count, String expiryDate, byte[] data) {
        this.storeName = storeName;
        this.appId = appId;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.count = count;
        this.expiryDate = expiryDate;
        this.data = data;
    }

    public final void run() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(this.storeName, true);
            // Yields let other threads run between the slower store operations.
            Thread.yield();
            AdCache.writeStringRecord(store, 1, this.appId);
            AdCache.writeStringRecord(store, 2, this.transactionIds);
            AdCache.writeStringRecord(store, 3, this.placement);
            AdCache.writeStringRecord(store, 4, this.count);
            AdCache.writeStringRecord(store, 5, this.expiryDate);
            Thread.yield();
            AdCache.writeRecordBytes(store, 6, this.data);
            // The byte array reference is dropped once written so it can be collected.
            this.data = null;
        } catch (Exception e) {
            this.error = e;
        } finally {
            // The store is closed whether or not the writes succeeded.
            AdScreen.closeStore(store);
        }

    }

    public final Exception getError() {
        // Null both on success and before run has finished.
        return this.error;
    }
}
