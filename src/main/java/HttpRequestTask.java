/*
 * Performs a prepared HTTP request on its own thread while the calling thread blocks for the
 * result. The caller sets the connection, method, url, optional body and controller, then calls
 * getResponseCode, which starts run and waits. run sets the headers, sends the body, and records
 * the response code or the exception. It then sets finished and wakes the waiter.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class HttpRequestTask
    implements Runnable
{
	BrowserController controller;
    OutputStream outputStream;
    private int responseCode;
    HttpConnection connection;
    int mode;
    String method;
    private boolean finished;
    private Exception error;
    String url;
    String requestBody;

    HttpRequestTask()
	{
        connection = null;
        finished = false;
        outputStream = null;
    }

    public final int getResponseCode() throws Exception
	{
        try
		{
            synchronized (this)
			{
                // The thread is started while this monitor is held, and run needs the same monitor
                // to signal. Its notifyAll therefore cannot fire before wait releases the lock.
                Thread thread = new Thread(this);
                thread.start();
                wait();
            }
        }
		catch (Exception e)
		{
        }
        if (finished)
		{
            if (error != null)
			{
                throw error;
            }
        }
		else
		{
            // Reached when wait returned before run finished, for example after an interrupt.
            throw new IOException("TIMEOUT");
        }
        return responseCode;
    }

    public final void run()
	{
        try
		{
            controller.setTitle(i.msgSending);
            connection.setRequestMethod(method);
			//カスタムヘッダを追加
            StringBuffer buffer = new StringBuffer();
			BrowserController.appendUrl(url, buffer);
            connection.setRequestProperty("Url", buffer.toString());
            connection.setRequestProperty("X-Hovr-User-Agent", "PortalBrowserV3.3");
			//デバイス名をセット
            String deviceName;
            // A Device application property replaces the fixed agent header value set just above.
            if ((deviceName = BrowserController.midletOf(controller).getAppProperty("Device")) != null)
                connection.setRequestProperty("X-Hovr-User-Agent", deviceName);
            if (BrowserController.getContentTypeHack(controller) != null)
                connection.setRequestProperty("Content-Type-Hack", BrowserController.getContentTypeHack(controller));
			//form の入力値
            if (requestBody != null)
			{
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                outputStream = connection.openOutputStream();
                outputStream.write(requestBody.getBytes());
            }
            responseCode = connection.getResponseCode();
        }
		catch (Exception e)
		{
            error = e;
        }
        synchronized (this)
		{
            finished = true;
            notifyAll();
        }
    }	
}
