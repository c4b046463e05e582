package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Pembantu untuk pengelolaan RMS Sistem.
 */

public final class RecordStoreHelper  {

    private RecordStore recordStore;
    private String storeName;


    /**
     * Menginialisasi rekaman tersebut dan membuka datam.
     * Jika tidak ada buat rekaman tersebut.
     * @param rst nama rekaman yang akan dibaca/ditulis pada RMS
     */
    public RecordStoreHelper(String rst) {

        try {

            this.storeName = rst;
            // true creates the store if it does not exist. If opening fails, recordStore stays
            // null and every later call throws NullPointerException, which these catches do not
            // cover.
            recordStore = RecordStore.openRecordStore(storeName, true);

        } catch (RecordStoreFullException e) {

        } catch (RecordStoreException e) {

        }

    }

    public final byte[] readRecord(int recordId) {

        byte[] data = null;

        try {

            data = recordStore.getRecord(recordId);

        } catch (RecordStoreFullException e) {

        } catch (RecordStoreException e) {

        }
        // null when the read fails or the record holds no data.
        return data;
    }


    public final void writeRecord(int recordId, byte[] data, int off, int len ) {

        try {

            recordStore.setRecord(recordId, data, off, len);

        } catch (RecordStoreFullException e) {

        } catch (RecordStoreException e) {

        }
    }

    public final int addRecord(byte[] data, int off, int len) {

        // RMS ids start at 1, so a returned 0 means nothing was added.
        int id = 0;

        try {

            id = recordStore.addRecord(data, off, len);

        } catch (RecordStoreFullException e) {

        } catch (RecordStoreException e) {

        }

        return id;
    }

 
    /**
     * Menghapus rekaman secara permanen pada RMS.
     * Hati-hati yah dalam penggunaannya ...
     */
    public static void deleteStore(String name) {

        try {

            RecordStore.deleteRecordStore(name);

        } catch (RecordStoreException e) {

        }

    }

    /**
     * Menutup rekaman tersebut.
     */
    public final void close(){
        
        try {

            // Each open needs its own close before the store is really closed.
            recordStore.closeRecordStore();

        } catch (RecordStoreException e) {

        }

    }
}
