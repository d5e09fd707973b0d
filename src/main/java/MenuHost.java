import java.io.InputStream;
import java.util.Hashtable;

/**
 * A screen that builds itself from a downloaded response and is told when it is shown and left.
 */
public interface MenuHost
{
    /**
     * headers and length come from the same response; length is -1 when unknown.
     */
    public void loadFromStream(Hashtable headers, String contentType, long length, InputStream stream);

    public void onShow();

    public void onHide();
}
