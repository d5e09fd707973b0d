/*
 * Writes a login profile to a record store on a background thread. The url, user name, password,
 * save flag, user id and version go into records 1 to 6, and the raw data goes into record 7,
 * through the RecordStorage helpers. A save flag of "0" makes run return without touching the
 * store. An exception is kept for getError instead of being thrown, and the finally block hands
 * the store, possibly null, to the controller to close.
 */
import javax.microedition.rms.RecordStore;

/**
 * データを RecordStore へ 保存
 */
final class RecordSaveThread extends Thread
{
	String password;
    String version;
    byte[] data;
    String userId;
    String saveFlag;
    String userName;
    private Exception error;
    private String storeName;
	private String url;

    public RecordSaveThread(String storeName, String url, String userName, String password, String saveFlag, String userId, String version, byte[] data)
	{
        this.storeName = storeName;
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.saveFlag = saveFlag;
        this.userId = userId;
        this.version = version;
        this.data = data;
    }

	public final void run()
	{
        if ("0".equals(saveFlag))
            return;
        RecordStore recordStore = null;
        try
		{
            recordStore = RecordStore.openRecordStore(storeName, true);
            Thread.yield(); //レコードストアに 保存
            RecordStorage.writeString(recordStore, 1, url);
            RecordStorage.writeString(recordStore, 2, userName);
            RecordStorage.writeString(recordStore, 3, password);
            RecordStorage.writeString(recordStore, 4, saveFlag);
            RecordStorage.writeString(recordStore, 5, userId);
            RecordStorage.writeString(recordStore, 6, version);
            Thread.yield();
            RecordStorage.writeBytes(recordStore, 7, data);
            // Cleared only after record 7 is written, so after a failure data still holds the
            // bytes.
            data = null;
        }
		catch(Exception e)
		{
            error = e;
        }
        finally
		{
            BrowserController.closeStore(recordStore);
        }
    }

    public final Exception getError()
	{
        return error;
    }
}
