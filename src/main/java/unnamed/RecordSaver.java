package unnamed;

import javax.microedition.rms.RecordStore;

final class RecordSaver extends Thread {
    private final String storeName;
    private final String url;
    private final String field1;
    private final String field2;
    private final String field3;
    private final String field4;
    private byte[] data;
    private Exception error;

    public RecordSaver(String storeName, String url, String field1, String field2, String field3, String field4, byte[] data) {
        this.storeName = storeName;
        this.url = url;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.data = data;
    }

    public final void run() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(this.storeName, true);
            Thread.yield();
            AdCache.writeStringRecord(store, 1, this.url);
            AdCache.writeStringRecord(store, 2, this.field1);
            AdCache.writeStringRecord(store, 3, this.field2);
            AdCache.writeStringRecord(store, 4, this.field3);
            AdCache.writeStringRecord(store, 5, this.field4);
            Thread.yield();
            AdCache.writeRecordBytes(store, 6, this.data);
            this.data = null;
        } catch (Exception e) {
            this.error = e;
        } finally {
            AdScreen.closeStore(store);
        }

    }

    public final Exception getError() {
        return this.error;
    }
}
