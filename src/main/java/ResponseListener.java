import java.io.InputStream;

/**
 * Takes the answer of an HTTP exchange; the stream is closed by the caller afterwards.
 */
public interface ResponseListener
{
    /**
     * stream is null for codes other than 200; it must be read before returning.
     */
    public void handleResponse(int code, String contentType, String url, InputStream stream);
}
