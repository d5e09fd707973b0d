/*
 * Base for the game tests: each test starts from empty record stores, builds a Carrom, dismisses
 * the splash with a key and then steers the MenuList by selecting an item and pressing FIRE,
 * reading private fields through Emulator. startUp must run before items, choose, command or
 * textScreen, since they use the carrom and menu it sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;

/** A game started behind the licence check and driven through its menus, as a player does. */
abstract class CarromSession {
    static final int FIRE = -5;
    Carrom carrom;
    MenuList menu;

    @Before
    public void emptyStore() throws Exception {
        Emulator.clearStores();
    }

    /** Carrom.init, as a granted check runs it, then any key on the splash. */
    void startUp() throws Exception {
        carrom = new Carrom();
        carrom.init();
        Emulator.shown(carrom, SplashCanvas.class).keyPressed(Canvas.KEY_NUM0);
        menu = Emulator.shown(carrom, MenuList.class);
    }

    List<?> items() {
        return Emulator.field(menu, "items");
    }

    void choose(String item) {
        assertTrue(item + " in " + items(), items().contains(item));
        menu.selectItem(items().indexOf(item));
        menu.keyPressed(FIRE);
    }

    void command(String name) {
        Command command = Emulator.field(carrom, name);
        carrom.commandAction(command, null);
    }

    TextScreen textScreen(String title) throws Exception {
        TextScreen screen = Emulator.shown(carrom, TextScreen.class);
        assertEquals(title, screen.title);
        return screen;
    }

    static String text(TextScreen screen) {
        List<?> lines = Emulator.field(screen, "lines");
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            text.append(text.length() > 0 ? " " : "").append(line);
        }
        return text.toString();
    }
}
