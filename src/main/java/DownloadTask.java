/*
 * When doWork runs, it asks BrowserController.startTask to fetch url with body and registers
 * itself as the response listener; handleResponse passes each response straight to the controller.
 */
import java.io.InputStream;

final class DownloadTask extends TaskRunner implements ResponseListener
{
    private final String url;
    private final String body;

    public DownloadTask(BrowserController browser, String url, String body)
    {
        super(browser);
        this.url  = url;
        this.body = body;
    }

    protected final void doWork()
    {
        BrowserController.startTask(controller, this, url, body);
    }

    public final void handleResponse(int code, String contentType,
                                     String requestUrl, InputStream stream)
    {
        controller.handleResponse(code, contentType, requestUrl, stream);
    }
}
