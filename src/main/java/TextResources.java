import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Texts read once from a UTF-8 resource that holds one Key=Text line a key.
 */
public class TextResources
{
    private Hashtable texts;

    public TextResources(String path)
    {
	texts = new Hashtable();
	StringBuffer line = new StringBuffer();
	try
	{
	    // A missing resource or a read failure leaves the table partial or empty; lookups of
	    // missing keys give "".
	    InputStream in = getClass().getResourceAsStream(path);
	    InputStreamReader reader = new InputStreamReader(in,"UTF-8");
	    int c;
	    do
	    {
		c = reader.read();
		if(c == '\n' || c == -1)
		{
		    String text = line.toString().trim();
		    int equals = text.indexOf('=');
		    // Lines without '=' or starting with it are skipped. The text may itself contain '=',
		    // and a repeated key keeps its last text.
		    if(equals > 0)
		    {
			texts.put(text.substring(0,equals).trim(),text.substring(equals + 1).trim());
		    }
		    line.setLength(0);
		}
		else
		{
		    // The reader decodes UTF-8; a '\r' before '\n' is removed by trim.
		    line.append((char)c);
		}
	    }
	    while(c != -1);
	    reader.close();
	}
	catch(Exception e)
	{
	}
    }

    /**
     * The key's text, or an empty string for a key the file doesn't hold.
     */
    public String lookup(String key)
    {
	String text = (String)texts.get(key);
	return text == null ? "" : text;
    }
}
