import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Runs the catalog MIDlet inside MicroEmulator (headless) in the test JVM, as the README's start
 * command does, presses keys on the current screen and reads what the program holds or draws.
 * One MIDlet runs per JVM; surefire gives every test class its own.
 */
public final class MidletHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private MidletHarness() {
    }

    private static final java.io.ByteArrayOutputStream OUTPUT = new java.io.ByteArrayOutputStream();

    /** Starts the MIDlet once and waits until the boot has finished and the splash is over. */
    public static void start() throws Exception {
        start("src/main/resources/AppTHQTemplate.jad");
    }

    public static synchronized void start(final String jad) throws Exception {
        if (AppTHQTemplate.instance == null) {
            // What the host prints (such as the URLs handed to platformRequest) is kept for output().
            final java.io.PrintStream out = System.out;
            System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    out.write(b);
                    synchronized (OUTPUT) {
                        OUTPUT.write(b);
                    }
                }
            }, true));
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                            "--appclassloader", "system", "--propertiesjad",
                            jad, "AppTHQTemplate"});
                }
            });
            host.setDaemon(true);
            host.start();
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return AppTHQTemplate.running && screen() != 1 && screen() != 0;
            }
        }, 20000);
    }

    /** From the start through the language menu (first language) and the sound prompt (no). */
    public static void toMainMenu() throws Exception {
        start();
        press(FIRE);
        waitScreen(3);
        press(SOFT_RIGHT);
        waitScreen(0);
    }

    /** What the host has printed since the start. */
    public static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString();
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + screen());
            }
            Thread.sleep(20);
        }
    }

    public static void waitScreen(final int id) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screen() == id;
            }
        }, 10000);
        frames(3);
    }

    /** Presses a key for three frames and releases it, as the host delivers them, then lets two pass. */
    public static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        frames(3);
        display.keyReleased(key);
        frames(2);
    }

    /** Types digits, '*' and '#' as key codes. */
    public static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Resizes the device's screen, as the window's Resize does, and lets three frames pass. */
    public static void resize(int w, int h) throws Exception {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, w, h));
        display.setDisplayPaintable(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        frames(3);
    }

    public static void frames(int count) throws Exception {
        Thread.sleep(count * 70L);
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    public static int screen() throws Exception {
        return ((Integer) field("currentScreen")).intValue();
    }

    /** Calls a static member of the MIDlet by name and argument count (it may be private). */
    public static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : AppTHQTemplate.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                synchronized (AppTHQTemplate.lock) {
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object field(String name) throws Exception {
        Field f = AppTHQTemplate.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The colour of one pixel of the catalog's screen buffer. */
    public static int pixel(GameCanvas canvas, int x, int y) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) f.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
