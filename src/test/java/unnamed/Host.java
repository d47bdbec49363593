package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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
 * Runs com.MainMIDlet in MicroEmulator 2.0.4 as a phone would: headless, J2SE device at 240 x 320,
 * RMS in memory, the game's classes loaded by the MIDlet class loader (which resolves the game's
 * getResourceAsStream calls). Game state is read through reflection on that loader's classes.
 */
public final class Host {
    /** Device key codes of MicroEmulator's J2SE device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = '*', NUM7 = '7';

    /** The addresses the MIDlet asked the host to open with platformRequest. */
    public final List<String> requests = new ArrayList<String>();
    private final MIDlet midlet;

    private Host() throws Exception {
        // The display component draws nowhere, so the emulator runs headless.
        final NoUiDisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve through the running MIDlet's class, so the game's loader finds its
            // own files.
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                // Returning false tells the MIDlet it need not exit before the request is served.
                // The address is only recorded.
                return false;
            }
        };
        Common common = new Common(context);
        // The gameClasses system property replaces target/classes.
        String classes = new File(System.getProperty("gameClasses", "target/classes")).getAbsolutePath();
        // Record stores are held in memory, so nothing a test saves reaches the disk.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice",
                "240", "320", "--appclasspath", classes, "com.MainMIDlet"));
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts com.MainMIDlet and waits until its canvas is shown. */
    public static Host start() throws Exception {
        final Host host = new Host();
        host.waitFor("the game canvas", new Check() {
            public boolean ok() { return host.display().getCurrent() != null; }
        });
        return host;
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void press(int key) { display().keyPressed(key); }

    public void release(int key) { display().keyReleased(key); }

    /** Presses and releases a key, then gives the game loop a few frames. */
    public void key(int key) throws InterruptedException {
        press(key);
        Thread.sleep(80);
        release(key);
        Thread.sleep(150);
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        // Names without a dot are taken from package unnamed. Loading through the MIDlet's loader
        // is required: the same name from the test loader would be a different class with its own
        // statics.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
                midlet.getClass().getClassLoader());
    }

    /** A field of a game object, or a static field when target is a class name. */
    public Object get(Object target, String name) throws Exception {
        Field f = field(target, name);
        // A static field ignores the instance, so null is passed for it.
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
    }

    public int getInt(Object target, String name) throws Exception {
        // Any Number field is read, and long values are cut to int.
        return ((Number) get(target, name)).intValue();
    }

    public void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : target, value);
    }

    /** Calls a method by name and argument count on a game object or, by class name, a static one. */
    public Object call(Object target, String name, Object... args) throws Exception {
        // The first method matching both name and argument count wins, searching from the class
        // upward. Overloads with the same count are not told apart.
        for (Class<?> c = owner(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // Needed for private and package-private game methods.
                    m.setAccessible(true);
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Class<?> owner(Object target) throws ClassNotFoundException {
        // A String target is always taken as a class name, never as the object to act on.
        return target instanceof String ? type((String) target) : target.getClass();
    }

    private Field field(Object target, String name) throws Exception {
        for (Class<?> c = owner(target); c != null; c = c.getSuperclass()) {
            try {
                // The nearest declaration wins, so a field shadowing a superclass field is the one
                // found.
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to twenty seconds for a condition of the running game. */
    public void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The check runs before the first sleep, so a condition that already holds returns at
        // once. Exceptions it throws pass through.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    /** Ends the MIDlet as the host does when the user closes it. */
    public void stop() {
        try {
            // Throwable is swallowed, so a MIDlet that already left does not fail the test's
            // teardown.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable e) {
            // the MIDlet may have left already
        }
    }
}
