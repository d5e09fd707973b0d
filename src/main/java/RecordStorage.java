import javax.microedition.rms.RecordStore;

/**
 * The portal's saved login: one RecordStore whose records 1 to 7 are written by RecordSaveThread.
 */
final class RecordStorage
{
    static final String STORE_NAME = "PortalLogin";

    /**
     * A record id the store has not given out yet is added, so a new store hands out the ids in
     * the order of the writes.
     */
    static void writeBytes(RecordStore store, int recordId, byte[] data) throws Exception
    {
        // null is stored as an empty record.
        if (data == null)
            data = new byte[0];
        // Ids below getNextRecordID are overwritten; in a new store, writes to 1..7 in order add
        // records 1..7.
        if (recordId < store.getNextRecordID())
            store.setRecord(recordId, data, 0, data.length);
        else
            store.addRecord(data, 0, data.length);
    }

    static void writeString(RecordStore store, int recordId, String value) throws Exception
    {
        writeBytes(store, recordId, value == null ? null : value.getBytes("UTF-8"));
    }

    /**
     * An empty record reads as an empty string.
     */
    private static String readString(RecordStore store, int recordId) throws Exception
    {
        byte[] data = store.getRecord(recordId);
        // getRecord gives null for an empty record.
        return (data == null) ? "" : new String(data, "UTF-8");
    }

    /**
     * Returns {user name, password, user id}, or null when no login is saved.
     */
    static String[] loadLogin()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(STORE_NAME, false);
            return new String[] { readString(store, 2), readString(store, 3), readString(store, 5) };
        }
        catch (Exception e)
        {
            // A missing store or any read failure gives null.
            return null;
        }
        finally
        {
            BrowserController.closeStore(store);
        }
    }
}
