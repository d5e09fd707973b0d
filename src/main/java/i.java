/*
 * Holds the user-facing strings as static fields, filled once when the class loads. English
 * defaults are assigned first. If the resource named in the class comment exists, each string is
 * then replaced by a modified-UTF entry read from it, in a fixed order that differs from the
 * declaration order. A read failure is printed and leaves the strings already replaced in place,
 * while the rest keep their defaults. The stream is handed to the controller to close either way.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 表示メッセージ。/hovr/hovr.dat があればそこから読み込む
 */
public class i
{
	//ネットワーク処理用
    public static String msgConnecting;
    public static String msgSending;
	public static String msgRedirecting;
    public static String msgDownloading;
	public static String responsePrefix;
	public static String msgPressGotoGame;
    public static String msgAllowNetwork;
    public static String msgSyncing;
    public static String msgLoginSaveFailed;
	//コマンド
    public static String labelContinue;
    public static String labelExit;
    public static String labelGotoGame;
    public static String labelClick;
    public static String labelLogin;
    public static String labelHelp;
    public static String labelCommunity;
    public static String labelStart;
    public static String labelInfo;
    public static String labelError;
    public static String menuTitle;
	//その他
    public static String msgLoading;
    public static String msgLoadingGame;
	//message
    public static String msgStartFailed;

	static
	{
        msgConnecting = "Connecting...";
        msgSending = "Sending...";
        responsePrefix = "Response: ";
        msgDownloading = "Downloading";
        msgRedirecting = "Redirecting";
        msgPressGotoGame = "Please press Goto Game to continue.";
        msgAllowNetwork = "Please allow network access.";
        msgSyncing = "Syncing with server.  Please wait.";
        msgLoginSaveFailed = "Failed to save login information.";
        labelContinue = "Continue";
        labelExit = "Exit";
        labelGotoGame = "Goto Game";
        labelClick = "Click";
        labelLogin = "Login";
        labelHelp = "Help";
        labelCommunity = "Community";
        labelStart = "Start";
        labelInfo = "Info";
        labelError = "Error";
        msgLoading = "Loading";
        msgLoadingGame = "Loading Game";
        menuTitle = "Game Menu";
        msgStartFailed = "Application cannot start because an exception was thrown.  ";

        InputStream is = null;
		try
		{
			// The class is looked up by its own name to reach getResourceAsStream. A missing
			// resource returns null, which skips the whole override.
			if ((is = java.lang.Class.forName("i").getResourceAsStream("/hovr/hovr.dat")) != null)
			{
                DataInputStream dis = new DataInputStream(is);
                // Entries must appear in exactly this order, because each readUTF consumes a
                // two-byte length and then that many bytes. A resource with too few entries ends
                // in an exception partway through.
                msgConnecting = dis.readUTF();
                msgSending = dis.readUTF();
                responsePrefix = dis.readUTF();
                msgDownloading = dis.readUTF();
                msgRedirecting = dis.readUTF();
                labelClick = dis.readUTF();
                labelGotoGame = dis.readUTF();
                labelExit = dis.readUTF();
                labelContinue = dis.readUTF();
                msgLoading = dis.readUTF();
				msgLoadingGame = dis.readUTF();
				labelError = dis.readUTF();
				labelStart = dis.readUTF();
				labelLogin = dis.readUTF();
				labelCommunity = dis.readUTF();
				labelHelp = dis.readUTF();
				labelInfo = dis.readUTF();
				menuTitle = dis.readUTF();
				msgStartFailed = dis.readUTF();
				msgSyncing = dis.readUTF();
				// 使わない項目を読み飛ばす
				dis.readUTF();
				// Because of the discarded entry, the resource holds 24 entries for 23 strings,
				// and the last three strings come from entries 22 to 24.
				msgLoginSaveFailed = dis.readUTF();
                msgPressGotoGame = dis.readUTF();
				msgAllowNetwork = dis.readUTF();
			}
        }
		catch(Exception e)
		{
            System.out.println(e);
        }
        finally
		{
            BrowserController.closeStream(is);
        }
    }
}
