/*
 * Checks a licence by fetching PortalUrl with the key, then runs a small portal browser on this
 * form. run starts the check, and a 200 answer while checking is set switches to a menu canvas;
 * any other answer or failure shows the error view. Menu and page actions restart or exit through
 * the wrapper, or load URLs on DownloadTask threads. startTask does one HTTP exchange, stores its
 * headers and length on the controller, and hands the response to handleResponse. That method
 * shows images on a canvas, or reads the body, saves login records when a UserId header is
 * present, and renders a small HTML subset. start reads the key, and commands use the wrapper set
 * by checkWith.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The portal browser: checks the licence with PortalUrl, then shows the game menu, portal pages
 * and image menus. Pages are rendered into this form.
 */
public final class BrowserController extends javax.microedition.lcdui.Form
	implements Runnable, TaskListener, CommandListener
{
    /**
     * Indexed by a nibble 0..15, giving the upper-case hex digit for a %XX escape.
     */
    private static final String HEX = "0123456789ABCDEF";
    // Kept by startTask for the handler of the same response.
    private Hashtable headers = new Hashtable();
    /**
     * Stays -1 until startTask stores connection.getLength(), which is itself -1 when the server
     * sends no length.
     */
    private long length = -1;
    private final MIDlet midlet;
    private final String portalUrl;
    private final String contentTypeHack;
    private final Command exitCommand = new Command(i.labelExit, Command.EXIT, 1);
    // A rendered page's way back to the game, the same cmd:start as the game menu's Start.
    private final Command gotoGameCommand = new LinkCommand(null, Command.SCREEN, 1, "cmd:start", null, i.labelGotoGame);
    private WRAPPER wrapper;
    private String key;
    private String pageTitle;
    // True while the licence check waits for its answer.
    private boolean checking;
    private MenuHost menuHost;

    public BrowserController(MIDlet midlet)
	{
        // No title yet; onStart, openLink and showError set it later.
        super(null);
        this.midlet = midlet;
        portalUrl = midlet.getAppProperty("PortalUrl");
        contentTypeHack = midlet.getAppProperty("Content-Type-Hack");
        // The Exit and goto-game commands of this form come back to commandAction.
        setCommandListener(this);
    }

    public final void setKey(String key)
	{
        this.key = key;
    }

    public final void checkWith(WRAPPER wrapper)
	{
        this.wrapper = wrapper;
    }

    public final MIDlet getMidlet()
	{
        return midlet;
    }

    public final void start()
	{
        // run calls the task's run directly, so this new thread carries the whole check exchange.
        new Thread(this).start();
    }

    /**
     * The licence check: only a 200 answer from PortalUrl shows the game menu.
     */
    public final void run()
	{
        // Set before the exchange so that handleResponse treats the first 200 as the grant rather
        // than as a page.
        checking = true;
        deleteAll();
        append(i.msgSyncing);
        task(portalPage(null), null).run();
    }

    /**
     * PortalUrl with the key, and the page when one is given.
     */
    private String portalPage(String page)
	{
        StringBuffer query = new StringBuffer();
        appendField(query, "key", key);
        if (page != null)
            appendField(query, "page", page);
        // Example: key "ab c" with page "help" gives PortalUrl?key=ab%20c&page=help.
        return portalUrl + "?" + query;
    }

    private DownloadTask task(String url, String body)
	{
        DownloadTask task = new DownloadTask(this, url, body);
        // The controller is both the task's owner and its TaskListener.
        task.setListener(this);
        return task;
    }

    public final void loadUrl(String url)
	{
        new Thread(task(url, null)).start();
    }

    public final void postForm(String url, String body)
	{
        new Thread(task(url, body)).start();
    }

    public final void openLink(String url, String title)
	{
        // Kept so that onFinish and showError can put the title back after progress messages.
        pageTitle = title;
        setTitle(title);
        loadUrl(url);
    }

    /**
     * What a granted check shows.
     */
    final void showMenu()
	{
        show(new MenuCanvas(this, new LinkCommand[] {
            new LinkCommand(null, Command.SCREEN, 1, "cmd:start", null, i.labelStart),
            new LinkCommand(null, Command.SCREEN, 2, "cmd:login", null, i.labelLogin),
            new LinkCommand(null, Command.SCREEN, 3, "cmd:help", null, i.labelHelp),
            new LinkCommand(null, Command.SCREEN, 4, "cmd:community", null, i.labelCommunity),
            new LinkCommand(null, Command.EXIT, 5, "cmd:exit", null, i.labelExit) }));
    }

    public final void activateCommand(LinkCommand command)
	{
        String action = command.getAction();
        if ("cmd:start".equals(action))
		{
            try
			{
                // Only an Error from restart becomes the error view; an Exception passes on to the
                // caller.
                wrapper.restart();
            }
			catch (Error e)
			{
                showError(i.msgStartFailed + e.getMessage());
            }
        }
		else if ("cmd:exit".equals(action))
            wrapper.exitApp();
        else if ("cmd:login".equals(action) || "cmd:help".equals(action) || "cmd:community".equals(action))
            loadUrl(portalPage(action.substring(4)));
        else
            loadUrl(action);
    }

    public final void commandAction(Command c, Displayable d)
	{
        if (c == exitCommand)
            wrapper.exitApp();
        else if (c instanceof LinkCommand)
            activateCommand((LinkCommand)c);
    }

    /**
     * Shows a screen; a MenuHost is told when it is shown and when it is left.
     */
    private void show(Displayable next)
	{
        // Showing the current host again skips onHide but still calls onShow.
        if (menuHost != null && menuHost != next)
            menuHost.onHide();
        // A screen that is not a MenuHost, such as this form, clears menuHost so that a later show
        // does not hide it again.
        menuHost = (next instanceof MenuHost) ? (MenuHost)next : null;
        Display.getDisplay(midlet).setCurrent(next);
        if (menuHost != null)
            menuHost.onShow();
    }

    /**
     * The error view: the message and an Exit command that ends the MIDlet.
     */
    private void showError(String message)
	{
        deleteAll();
        append(new StringItem(i.labelError, message));
        // The error view drops the way back to the game and offers Exit instead.
        removeCommand(gotoGameCommand);
        addCommand(exitCommand);
        setTitle(pageTitle);
        show(this);
    }

    public final void onStart()
	{
        setTitle(i.msgConnecting);
        show(this);
    }

    /**
     * Puts the page title back over the progress messages.
     */
    public final void onFinish()
	{
        setTitle(pageTitle);
    }

    public final void onError(Exception e)
	{
        // Cleared so that a later 200 renders a page instead of showing the menu.
        checking = false;
        // A SecurityException, as MIDP throws when network access is refused, gets the
        // allow-network message.
        showError((e instanceof SecurityException) ? i.msgAllowNetwork : e.getMessage());
    }

    public final void handleResponse(int code, String contentType, String url, InputStream stream)
	{
        // Any answer other than 200, during the check or later, ends here; a 404, for example,
        // shows the response prefix followed by 404.
        if (code != HttpConnection.HTTP_OK)
		{
            checking = false;
            showError(i.responsePrefix + code);
            return;
        }
        // During the check the body is not read; startTask closes the stream after this returns.
        if (checking)
		{
            checking = false;
            showMenu();
            return;
        }
        if (contentType != null && contentType.startsWith("image"))
		{
            // The canvas gets the headers and length that startTask stored for this same response.
            CommandMenuCanvas canvas = new CommandMenuCanvas(this);
            canvas.loadFromStream(headers, contentType, length, stream);
            canvas.setCommandListener(this);
            show(canvas);
            return;
        }
        try
		{
            setTitle(i.msgDownloading);
            // The buffer starts at the declared length when there is one, otherwise at 1024.
            ExposedByteArrayOutputStream body = new ExposedByteArrayOutputStream(length > 0 ? (int)length : 1024);
            byte[] buffer = new byte[512];
            int count;
            while ((count = stream.read(buffer, 0, buffer.length)) > 0)
                body.write(buffer, 0, count);
            // A UserId header marks a login answer; its header values and the body are saved
            // before the page is shown.
            if (headers.get("UserId") != null)
			{
                RecordSaveThread save = new RecordSaveThread(RecordStorage.STORE_NAME, url,
                    (String)headers.get("UserName"), (String)headers.get("Password"), (String)headers.get("SaveFlag"),
                    (String)headers.get("UserId"), (String)headers.get("Version"), body.toByteArray());
                save.start();
                // join waits for the save, so a failed save shows the error view instead of the
                // page.
                save.join();
                if (save.getError() != null)
				{
                    showError(i.msgLoginSaveFailed);
                    return;
                }
            }
            // Only the first getCount bytes of the buffer hold the body.
            render(new String(body.getBuffer(), 0, body.getCount(), "UTF-8"));
            addCommand(gotoGameCommand);
            show(this);
        }
		catch (Exception e)
		{
            // Failures in reading, saving or decoding go to onError, which also clears checking.
            onError(e);
        }
    }

    /**
     * Text becomes StringItems; a, form, select, option and submit inputs become links, choices
     * and buttons. Other tags are skipped.
     */
    private void render(String page)
	{
        // Each page replaces everything on the form.
        deleteAll();
        FormSubmitListener form = null;
        FormChoiceGroup choice = null;
        String href = null;
        String linkTitle = null;
        String optionValue = null;
        boolean inOption = false;
        // Each pass takes the text up to the next '<' and then the tag up to the following '>'.
        int position = 0;
        while (position < page.length())
		{
            int open = page.indexOf('<', position);
            if (open < 0)
                open = page.length();
            // Trimmed, so whitespace between tags adds no item.
            String text = page.substring(position, open).trim();
            if (text.length() > 0)
			{
                // Text inside an option of an open select becomes a choice entry; otherwise text
                // inside a link becomes a hyperlink; otherwise it is plain text.
                if (inOption && choice != null)
				{
                    if (optionValue != null)
                        choice.appendWithValue(text, null, optionValue);
                    else
                        choice.append(text, null);
                }
				else if (href != null)
				{
                    StringItem link = new StringItem(null, text, Item.HYPERLINK);
                    link.setDefaultCommand(new Command(i.labelClick, Command.ITEM, 1));
                    link.setItemCommandListener(new UrlCommandListener(this, href, linkTitle));
                    append(link);
                }
				else
                    append(new StringItem(null, text));
            }
            int close = page.indexOf('>', open);
            // A tag with no '>' ends rendering; the text before it has already been appended.
            if (close < 0)
                break;
            String tag = page.substring(open + 1, close);
            // The name is lowercased and cut at the first space, so "A HREF=..." gives "a";
            // attributes are read from the tag as written.
            String name = tag.trim().toLowerCase();
            int space = name.indexOf(' ');
            if (space > 0)
                name = name.substring(0, space);
            if (name.equals("a"))
			{
                // Either value is null when its attribute is missing.
                href = attribute(tag, "href");
                linkTitle = attribute(tag, "title");
            }
			else if (name.equals("/a"))
                href = null;
            else if (name.equals("form"))
                form = new FormSubmitListener(this, attribute(tag, "method"), attribute(tag, "action"));
            else if (name.equals("/form"))
                form = null;
            else if (name.equals("select"))
			{
                // The choice is shown on the form and, inside a form, is also added to it for
                // submission.
                choice = new FormChoiceGroup(attribute(tag, "name"));
                append(choice);
                if (form != null)
                    form.addElement(choice);
            }
			else if (name.equals("/select"))
                choice = null;
            else if (name.equals("option"))
			{
                optionValue = attribute(tag, "value");
                inOption = true;
            }
			else if (name.equals("/option"))
                inOption = false;
            else if (name.equals("input") && "submit".equals(attribute(tag, "type")))
			{
                String label = attribute(tag, "value");
                StringItem button = new StringItem(null, label, Item.BUTTON);
                button.setDefaultCommand(new Command(label, Command.ITEM, 1));
                button.setItemCommandListener(form);
                append(button);
            }
            position = close + 1;
        }
    }

    /**
     * The value of name="value" in a tag, or null.
     */
    private static String attribute(String tag, String name)
	{
        // The name match ignores case, but the value keeps its case; for a href="x.html", start is
        // 2 and moves to 8, and the closing quote at 14 gives x.html.
        int start = tag.toLowerCase().indexOf(name + "=\"");
        if (start < 0)
            return null;
        start += name.length() + 2;
        int end = tag.indexOf('"', start);
        // With no closing quote, the value runs to the end of the tag.
        return (end < 0) ? tag.substring(start) : tag.substring(start, end);
    }

    /**
     * Runs one HTTP exchange for the listener, following a few redirects, and closes it afterwards.
     * Network failures are thrown on to the TaskRunner.
     */
    static void startTask(BrowserController controller, ResponseListener listener, String url, String body)
	{
        HttpConnection connection = null;
        InputStream stream = null;
        try
		{
            int code;
            // Counts redirects followed; after five, a sixth redirect answer goes to the listener
            // with its own code.
            int redirects = 0;
            while (true)
			{
                connection = (HttpConnection)Connector.open(url);
                HttpRequestTask request = new HttpRequestTask();
                request.controller = controller;
                request.connection = connection;
                // A body means POST; none means GET.
                request.method = (body == null) ? HttpConnection.GET : HttpConnection.POST;
                request.url = url;
                request.requestBody = body;
                code = request.getResponseCode();
                String location = connection.getHeaderField("Location");
                if ((code == 301 || code == 302 || code == 303 || code == 307) && location != null && redirects < 5)
				{
                    controller.setTitle(i.msgRedirecting);
                    // Each hop closes its connection before the next opens; the finally closes
                    // only the last one.
                    connection.close();
                    redirects++;
                    url = location;
                    // Only a 307 asks for the same method again.
                    if (code != 307)
                        body = null;
                    continue;
                }
                break;
            }
            Hashtable headers = new Hashtable();
            String value;
            // getHeaderField returns null past the last header, which ends the loop; entries
            // without a key are skipped.
            for (int n = 0; (value = connection.getHeaderField(n)) != null; n++)
			{
                String key = connection.getHeaderFieldKey(n);
                if (key != null)
                    headers.put(key, value);
            }
            // Stored before the listener runs, so handleResponse reads the values for this
            // response.
            controller.headers = headers;
            controller.length = connection.getLength();
            // Only a 200 opens a stream; every other code reaches the listener with a null stream.
            if (code == HttpConnection.HTTP_OK)
			{
                stream = connection.openInputStream();
                // With a declared length, reading is bounded by it.
                if (controller.length >= 0)
                    stream = new LimitedInputStream(stream, controller.length);
            }
            listener.handleResponse(code, connection.getType(), url, stream);
        }
		catch (RuntimeException e)
		{
            // A SecurityException is a RuntimeException, so it reaches onError unchanged.
            throw e;
        }
		catch (Exception e)
		{
            // A checked exception is rethrown with only its toString text.
            throw new RuntimeException(e.toString());
        }
		finally
		{
            // Runs after the listener returns, so the listener has to finish reading the stream
            // inside handleResponse.
            closeStream(stream);
            try
			{
                if (connection != null)
                    connection.close();
            }
			catch (Exception e)
			{
            }
        }
    }

    /**
     * Percent-encodes the characters that can't stand in a URL.
     */
    static void appendUrl(String url, StringBuffer buffer)
	{
        // Reserved characters and '%' stay as they are, so existing escapes are kept; "a b%41"
        // becomes "a%20b%41".
        encode(url, "-_.~:/?#[]@!$&'()*+,;=%", buffer);
    }

    /**
     * Appends name=value, both percent-encoded, with & before every field but the first.
     */
    static void appendField(StringBuffer buffer, String name, String value)
	{
        // Example: an empty buffer with ("q", "a&b") becomes q=a%26b.
        if (buffer.length() > 0)
            buffer.append('&');
        encode(name, "-_.~", buffer);
        buffer.append('=');
        // A null value is sent as an empty one, giving "key=".
        encode(value == null ? "" : value, "-_.~", buffer);
    }

    /**
     * Letters, digits and the safe characters stand as they are; every other UTF-8 byte is %XX.
     */
    private static void encode(String text, String safe, StringBuffer buffer)
	{
        byte[] bytes;
        try
		{
            bytes = text.getBytes("UTF-8");
        }
		catch (Exception e)
		{
            // Falls back to the platform's default encoding when UTF-8 cannot be used.
            bytes = text.getBytes();
        }
        for (int n = 0; n < bytes.length; n++)
		{
            // Masking gives 0..255, so high bytes index HEX correctly; é, the UTF-8 bytes C3 A9,
            // becomes %C3%A9.
            int b = bytes[n] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || safe.indexOf(b) >= 0)
                buffer.append((char)b);
            else
                buffer.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
        }
    }

    static MIDlet midletOf(BrowserController controller)
	{
        return controller.getMidlet();
    }

    static String getContentTypeHack(BrowserController controller)
	{
        return controller.contentTypeHack;
    }

    static int parseInt(String text, int defaultValue)
	{
        try
		{
            // " 42 " gives 42; null or "4x" gives the default.
            return Integer.parseInt(text.trim());
        }
		catch (Exception e)
		{
            return defaultValue;
        }
    }

    static boolean parseBoolean(String text, boolean defaultValue)
	{
        // Case is ignored; null or any other text gives the default.
        if ("true".equalsIgnoreCase(text))
            return true;
        if ("false".equalsIgnoreCase(text))
            return false;
        return defaultValue;
    }

    static void closeStream(InputStream stream)
	{
        // Null is accepted, and close errors are ignored.
        try
		{
            if (stream != null)
                stream.close();
        }
		catch (Exception e)
		{
        }
    }

    static void closeStore(RecordStore store)
	{
        // Null is accepted, and close errors are ignored.
        try
		{
            if (store != null)
                store.closeRecordStore();
        }
		catch (Exception e)
		{
        }
    }
}
