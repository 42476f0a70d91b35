/*
 * Checks that RecordStorage saves and loads byte records by id after Emulator.start() has run once
 * for the class. Saving to an existing id replaces that record, and ids below 1 or past the last
 * record load as null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStorageTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void savedRecordsLoadBackAndIdsPastTheCountAppend() {
        RecordStorage storage = new RecordStorage("settings");
        assertTrue(storage.saveRecord(1, new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, storage.loadRecord(1));
        storage.saveRecord(1, new byte[] {3});
        assertArrayEquals(new byte[] {3}, storage.loadRecord(1));
        // Id 9 is past the only record, so these bytes are stored under id 2, the next id, and id
        // 1 keeps its bytes.
        storage.saveRecord(9, new byte[] {4});
        assertArrayEquals(new byte[] {4}, storage.loadRecord(2));
        assertArrayEquals(new byte[] {3}, storage.loadRecord(1));
    }

    @Test
    public void idsOutsideTheRecordsGiveNull() {
        RecordStorage storage = new RecordStorage("other");
        assertNull(storage.loadRecord(1));
        storage.saveRecord(1, new byte[] {5});
        assertNull(storage.loadRecord(0));
        assertNull(storage.loadRecord(2));
    }
}
