/*
 * Tests the portal browser end to end against an HTTP/1.0 server on a free local port. The server
 * answers one request per connection from the pages map and logs each request line in requests.
 * start clears the stores, points PortalUrl at the server and starts the serving thread.
 * refusedCheck then launches WRAPPER and waits until BrowserController shows the 403 answer. After
 * that, tests load URLs, click items or fire commands, and poll texts or requests for the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The portal browser against a small HTTP server of the test's own on localhost, which refuses the
 * licence check as the stand-in does. No test grants the licence: the game menu is shown by the
 * method a grant calls.
 */
public class PortalTest {
    static final int FIRE = -5;
    static final int DOWN = -2;
    /** Raw answers by path, headers sent with their case kept; anything else is a 403. */
    final Map<String, String> pages = new ConcurrentHashMap<>();
    /** "METHOD path?query body" of each request. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    ServerSocket server;
    String base;
    WRAPPER midlet;
    BrowserController browser;

    @Before
    public void start() throws Exception {
        Emulator.clearStores();
        // Port 0 lets the system choose a free port.
        server = new ServerSocket(0);
        base = "http://localhost:" + server.getLocalPort();
        Emulator.appProperties.setProperty("PortalUrl", base + "/");
        Thread serving = new Thread(() -> {
            // Once stop closes the socket, accept throws and the loop sees isClosed and ends. An
            // error in one answer is dropped and the next connection is served.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (Exception closed) {
                }
            }
        });
        serving.setDaemon(true);
        serving.start();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    void answer(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // Splitting the request line on spaces gives the method, the target with its query, and
        // the version.
        String[] request = in.readLine().split(" ");
        int length = 0;
        // Headers are read up to the blank line. Only Content-Length is used, and without it the
        // body is taken as empty.
        for (String line; !(line = in.readLine()).isEmpty(); ) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // 15 is the length of "content-length:", so what follows is the number.
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        char[] body = new char[length];
        // read can return fewer chars than asked for, so this loops until the full length is in.
        for (int read = 0; read < length; read += in.read(body, read, length - read)) {
        }
        requests.add(request[0] + " " + request[1] + " " + new String(body));
        // The query is stripped for the lookup only, so /get?size=... finds the /get page while
        // requests keeps the full target.
        String page = pages.get(request[1].replaceAll("\\?.*", ""));
        String answer = page != null ? page : "403 Forbidden\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + answer).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static String page(String headers, String body) {
        // Content-Length counts the UTF-8 bytes of the body, not its chars.
        return "200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" + headers + "Content-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** The refused check, as the program starts it; the test goes on behind it from its controller. */
    void refusedCheck() throws Exception {
        midlet = new WRAPPER();
        // The emulator's getDisplay isn't thread-safe: the display is made here before the check's thread asks for it.
        Display.getDisplay(midlet);
        midlet.startApp();
        browser = Emulator.shown(midlet, BrowserController.class);
        // The first request goes to path /, for which no page is set, so the check gets a 403.
        Emulator.await("the refusal", () -> texts().contains("Response: 403"));
    }

    String texts() {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < browser.size(); i++) {
            Item item = browser.get(i);
            // A non-text item is listed by its class name, so a form control still shows up in the
            // dump.
            texts.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getClass().getName()).append('\n');
        }
        return texts.toString();
    }

    Item item(String text) {
        for (int i = 0; i < browser.size(); i++) {
            if (browser.get(i) instanceof StringItem && text.equals(((StringItem) browser.get(i)).getText())) {
                return browser.get(i);
            }
        }
        throw new AssertionError(text + " not in " + texts());
    }

    /** The soft-key commands of the controller's form. */
    List<?> commands() throws Exception {
        // Called reflectively with access forced, returning the command list the Displayable
        // keeps.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (List<?>) commands.invoke(browser);
    }

    /** Fires an item's command as the phone does when the item is chosen. */
    static void click(Item item) throws Exception {
        // Hands the item's default command to the item's own listener.
        ItemCommandListener listener = Emulator.field(item, "commandListener");
        listener.commandAction((Command) Emulator.field(item, "defaultCommand"), item);
    }

    void awaitRequest(String request) throws Exception {
        Emulator.await(request + " in " + requests, () -> requests.contains(request));
    }

    void awaitText(String text) throws Exception {
        Emulator.await(text, () -> texts().contains(text));
    }

    @Test
    public void theRefusedCheckShowsTheErrorAndItsExitEndsTheMidlet() throws Exception {
        refusedCheck();
        // The licence check is the first request: a GET on the portal root with the key in the
        // query and an empty body, hence the trailing space.
        assertEquals("GET /?key=YOUR_APP_ID ", requests.get(0));
        assertTrue(texts().startsWith("Response: 403"));
        // After the refusal, Exit is the only command on the form.
        assertEquals(Arrays.asList((Object) Emulator.field(browser, "exitCommand")), commands());
        int destroyed = Emulator.destroyed;
        browser.commandAction(Emulator.field(browser, "exitCommand"), browser);
        assertEquals(destroyed + 1, Emulator.destroyed);
    }

    @Test
    public void theGameMenuStartsTheGameWithStartAndEndsTheMidletWithExit() throws Exception {
        refusedCheck();
        // showMenu is what a granted check calls. FIRE on the first entry starts the game at its
        // splash, and FIRE on the fifth entry, four DOWNs away, ends the MIDlet.
        browser.showMenu();
        MenuCanvas menu = Emulator.shown(midlet, MenuCanvas.class);
        menu.keyPressed(FIRE);
        Emulator.shown(midlet, SplashCanvas.class);

        browser.showMenu();
        menu = Emulator.shown(midlet, MenuCanvas.class);
        for (int i = 0; i < 4; i++) {
            menu.keyPressed(DOWN);
        }
        int destroyed = Emulator.destroyed;
        menu.keyPressed(FIRE);
        assertEquals(destroyed + 1, Emulator.destroyed);
    }

    @Test
    public void aPageCarriesGotoGameWhichStartsTheGame() throws Exception {
        pages.put("/page", page("", "A page"));
        refusedCheck();
        browser.loadUrl(base + "/page");
        awaitText("A page");
        for (Object command : commands()) {
            // Fires the command whose label equals i.labelGotoGame, then expects the game's
            // splash.
            if (i.labelGotoGame.equals(((Command) command).getLabel())) {
                browser.commandAction((Command) command, browser);
            }
        }
        Emulator.shown(midlet, SplashCanvas.class);
    }

    @Test
    public void aLinkLoadsItsPageAndAChoiceReachesTheFormActionByGetAndPost() throws Exception {
        // Filled with the action path, the method and the submit label. The second option has no
        // value, so its text is sent instead.
        String form = "<form action=\"" + base + "/%s\" method=\"%s\"><select name=\"size\"><option value=\"s\">Small</option>"
                + "<option>Big one</option></select><input type=\"submit\" value=\"%s\"></form>";
        pages.put("/page", page("", "<p>Pick a size</p><a href=\"" + base + "/next\" title=\"Next\">go on</a>"
                + String.format(form, "get", "get", "Ask") + String.format(form, "post", "POST", "Send")));
        pages.put("/next", page("", "Next page"));
        pages.put("/get", page("", "Got"));
        pages.put("/post", page("", "Posted"));
        refusedCheck();
        browser.loadUrl(base + "/page");
        awaitText("Pick a size");
        click(item("go on"));
        awaitText("Next page");
        // The title is set from the link's title attribute.
        Emulator.await("the link's title", () -> "Next".equals(browser.getTitle()));

        browser.loadUrl(base + "/page");
        awaitText("Ask");
        ((FormChoiceGroup) browser.get(2)).setSelectedIndex(1, true);
        click(item("Ask"));
        awaitRequest("GET /get?size=Big%20one ");
        awaitText("Got");

        browser.loadUrl(base + "/page");
        awaitText("Send");
        click(item("Send"));
        // The second form keeps its first option, so size=s goes in the POST body, not the query.
        awaitRequest("POST /post size=s");
        awaitText("Posted");
    }

    @Test
    public void anImageResponseGivesAMenuWhoseCommandLoadsItsUri() throws Exception {
        // An image/png reply with Title, Text0 and Uri0 headers is shown as a command menu rather
        // than as a page.
        pages.put("/picture", "200 OK\r\nContent-Type: image/png\r\nTitle: Pictures\r\nText0: More\r\nUri0: " + base
                + "/more\r\n\r\n");
        pages.put("/more", page("", "More pictures"));
        refusedCheck();
        browser.loadUrl(base + "/picture");
        CommandMenuCanvas canvas = Emulator.shown(midlet, CommandMenuCanvas.class);
        canvas.keyPressed(-6);
        // These keys choose the Text0 entry, whose Uri0 page is then loaded.
        canvas.keyPressed('1');
        awaitText("More pictures");
    }

    @Test
    public void aLoginResponseIsSavedForTheMenu() throws Exception {
        // The login headers are stored when this page loads, and loadLogin returns the name,
        // password and user id in that order.
        pages.put("/login", page("UserId: 42\r\nUserName: alice\r\nPassword: secret\r\nSaveFlag: 1\r\nVersion: 3\r\n",
                "Welcome back"));
        refusedCheck();
        assertEquals(null, RecordStorage.loadLogin());
        browser.showMenu();
        MenuCanvas menu = Emulator.shown(midlet, MenuCanvas.class);
        // The second menu entry asks the portal for its login page, adding page=login to the key
        // query.
        menu.keyPressed(DOWN);
        menu.keyPressed(FIRE);
        awaitRequest("GET /?key=YOUR_APP_ID&page=login ");

        browser.loadUrl(base + "/login");
        awaitText("Welcome back");
        assertArrayEquals(new String[] {"alice", "secret", "42"}, RecordStorage.loadLogin());
    }

    @Test
    public void aRedirectIsFollowedAndARefusedConnectionShowsTheErrorView() throws Exception {
        pages.put("/old", "302 Found\r\nLocation: " + base + "/new\r\n\r\n");
        pages.put("/new", page("", "Moved here"));
        refusedCheck();
        browser.loadUrl(base + "/old");
        awaitText("Moved here");
        // Binding and then closing a socket leaves a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        browser.loadUrl("http://localhost:" + closed.getLocalPort() + "/");
        awaitText("Connection refused");
        // The error view keeps only Exit.
        assertEquals(Arrays.asList((Object) Emulator.field(browser, "exitCommand")), commands());
    }

    @Test
    public void fieldsAndUrlsArePercentEncodedAndBadSettingsFallBack() {
        StringBuffer query = new StringBuffer();
        // Spaces become %20, & and = are escaped, and a non-ASCII char goes out as its UTF-8 bytes
        // (ö as %C3%B6).
        BrowserController.appendField(query, "user name", "a&b=c");
        BrowserController.appendField(query, "city", "K\u00f6ln");
        assertEquals("user%20name=a%26b%3Dc&city=K%C3%B6ln", query.toString());
        StringBuffer url = new StringBuffer();
        // URL delimiters such as / ? & = are kept, and only spaces and non-ASCII chars are
        // encoded.
        BrowserController.appendUrl("http://host/a b?q=\u00e9&x=1", url);
        assertEquals("http://host/a%20b?q=%C3%A9&x=1", url.toString());
        assertEquals(7, BrowserController.parseInt(null, 7));
        // Null or unparseable input returns the default, and surrounding spaces are trimmed.
        // "FALSE" gives false whatever the default is.
        assertEquals(7, BrowserController.parseInt("0xFF", 7));
        assertEquals(255, BrowserController.parseInt(" 255 ", 7));
        assertTrue(BrowserController.parseBoolean("yes", true));
        assertEquals(false, BrowserController.parseBoolean("FALSE", true));
    }
}
