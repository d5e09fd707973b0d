/*
 * Carrom subclass that, on the first startApp, creates a BrowserController with a key and runs it
 * before the game. The static exiting flag keeps later startApp calls from reaching Carrom while
 * that runs. restart clears the flag, then calls init and startApp. When destroyApp calls
 * checkLicenseAndExit on a WRAPPER, it runs a BrowserController instead of calling
 * notifyDestroyed, and only exitApp calls it.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends Carrom
{
    private boolean started;
    /**
     * Static so that checkLicenseAndExit, a static method, can set it.
     */
    private static boolean exiting;

    public static void checkLicenseAndExit(MIDlet midlet)
    {
        if (midlet instanceof WRAPPER) {
            exiting = true;
            BrowserController browser = new BrowserController(midlet);
            browser.setKey("YOUR_APP_ID");
            browser.checkWith((WRAPPER)midlet);
            browser.run();
        } else {
            midlet.notifyDestroyed();
        }
    }

    public final void exitApp()
    {
        exiting = false;
        notifyDestroyed();
    }

    public void startApp()
    {
        if (started == false) {
            exiting = true;
            started = true;
            BrowserController browser = new BrowserController(this);
            browser.setKey("YOUR_APP_ID");
            browser.checkWith(this);
            browser.start();
        } else {
            if (exiting == false) {
                try {
                    super.startApp();
                } catch (Exception exception) {
                }
            }
        }
    }

    public final void restart()
    {
        exiting = false;
        try {
            init();
        } catch (Exception exception) {
            // A failure in init or startApp is rethrown as an Error with the exception's text.
            throw new Error(exception.toString());
        }
        try {
            startApp();
        } catch (Exception exception) {
            throw new Error(exception.getMessage());
        }
    }
}
