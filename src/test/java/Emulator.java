/*
 * Builds a windowless MicroEmulator device with in-memory record stores, once per JVM, so MIDlets
 * can run inside unit tests. It also holds the helpers the tests share: one polls for a condition
 * or a screen, another reads private fields. The anonymous Common answers getAppProperty from the
 * shared appProperties first and counts notifyDestroyed calls in destroyed, which tests compare
 * before and after an exit. setUp must run before any display or record store is used, and
 * clearStores calls it for that reason.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The tests' only set-up: MicroEmulator's default device with no window, as its Headless main sets
 * it up, with the app properties the tests give and a count of the MIDlets that ended; and the
 * waits and field reads the tests share.
 */
final class Emulator {
    static final Properties appProperties = new Properties();
    /**
     * Volatile so the polling test thread sees increments made by whichever thread calls
     * notifyDestroyed.
     */
    static volatile int destroyed;
    private static boolean ready;

    static synchronized void setUp() {
        // Each test's set-up calls this, so the guard lets initParams run only on the first call.
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up relative to whichever MIDlet is current at the time of
                // the call.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {
            public String getAppProperty(String key) {
                // A key set in appProperties wins, and any other key falls back to the emulator's
                // own lookup; PortalTest, for example, sets PortalUrl to its local server.
                String value = appProperties.getProperty(key);
                return value != null ? value : super.getAppProperty(key);
            }

            public void notifyDestroyed(MIDletContext midletContext) {
                destroyed++;
            }
        };
        List<String> params = new ArrayList<>();
        // Keeps record stores in memory, so nothing a test writes outlives the JVM.
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        ready = true;
    }

    /** Empties the record stores of the game and of the portal's login. */
    static void clearStores() throws Exception {
        setUp();
        for (String name : new String[] {"Carrom", RecordStorage.STORE_NAME}) {
            // Deleting a store that doesn't exist throws, and that is ignored, so this also works
            // on a fresh emulator.
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after about 20 seconds. The condition is tested before the
        // deadline, so a condition that is already true returns at once.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** Waits until the MIDlet shows a screen of the type, set on the display's event thread. */
    static <T extends Displayable> T shown(MIDlet midlet, Class<T> type) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        // Screens are set asynchronously, so this polls. An earlier screen of the same type that
        // is still current satisfies the wait at once.
        await(type.getName() + " on screen", () -> type.isInstance(display.getCurrent()));
        return type.cast(display.getCurrent());
    }

    /** Reads a field that the class or one of its superclasses keeps to itself. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        // Walks up from the runtime class, so a field declared in a superclass is found too. The
        // nearest declaration of the name wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
