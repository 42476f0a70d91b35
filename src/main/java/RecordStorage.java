/*
 * Persists byte arrays as numbered records in a named RMS record store. Every call opens the store
 * and closes it again before returning, so the store field is only a per-call handle. saveRecord
 * creates the store when it is missing. loadRecord opens it without creating it, so a missing
 * store reads as null.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

    public RecordStorage(String recordName) {
        this.recordName = recordName;
    }

    /**
     * Record ids are 1-based. An id up to the current count overwrites that record; any larger id
     * appends, and the store assigns the new id. Returns true once the store opens, even if the
     * write throws, and false when it does not open.
     */
    public final boolean saveRecord(int recordId, byte data[]) {
        try {
            store = RecordStore.openRecordStore(recordName, true);
        } catch (RecordStoreException exception) {
            store = null;
        }

        if (store == null) {
            return false;
        }
        try {
            // The loop writes only at recordId, so an id of 0 or below passes this test but writes
            // nothing.
            if (recordId <= store.getNumRecords()) {
                for (int i = 1; i <= store.getNumRecords(); i++) {
                    if (i == recordId) {
                        store.setRecord(i, data, 0, data.length);
                    }
                }
            } else {
                // The store picks the new id, so with 3 records a recordId of 7 does not produce a
                // record 7.
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException exception1) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException exception2) {
            exception2.printStackTrace();
        }

        return true;
    }

    public final byte[] loadRecord(int recordId) {
        // success separates a record that was read from one that is out of range or failed to
        // read.
        boolean success = false;
        try {
            store = RecordStore.openRecordStore(recordName, false);
        } catch (RecordStoreException exception) {
            store = null;
        }

        if (store == null) {
            return null;
        }
        byte recordData[] = null;
        try {
            // Ids outside 1 to getNumRecords never match and give null. If getRecord throws,
            // success stays false and null is returned.
            for (int i = 1; i <= store.getNumRecords(); i++) {
                if (i == recordId) {
                    recordData = store.getRecord(i);
                    success = true;
                }
            }
        } catch (RecordStoreException exception1) {
        }
        try {
            // Closing runs whether the read succeeded or failed, so no store is left open.
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException exception2) {
            exception2.printStackTrace();
        }
        if (success) {
            return recordData;
        } else {
            return null;
        }
    }
    private RecordStore store;
    public String recordName;
}
