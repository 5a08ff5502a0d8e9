import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.StdOutAppender;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet GloftDOND headless in MicroEmulator the way org.microemu.app.Headless does:
 * Common with a no-UI display, the device device/device.xml and the properties of GloftDOND.jad.
 * The MIDlet's classes come from MicroEmulator's MIDletClassLoader (resource loading is rewritten
 * there), so their statics are reached by name through field/set, never through the test's copies.
 */
public final class Emulator {
    static final NoUiDisplayComponent display = new NoUiDisplayComponent();
    static volatile int frames;
    /** Last URL the game handed to platformRequest. */
    static volatile String request;
    static Common common;

    /** Starts the MIDlet with empty record stores. */
    public static void start() {
        if (common == null) {
            common = new Common(new EmulatorContext() {
                final InputMethod inputMethod = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { request = url; return false; }
            });
            common.initParams(new ArrayList<>(Arrays.asList("--device", "device/device.xml", "--rms", "memory",
                    "--logCallLocation", "false", "--propertiesjad", "GloftDOND.jad", "GloftDOND")),
                    null, J2SEDevice.class);
            display.addDisplayRepaintListener(image -> frames++);
        }
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        restart();
    }

    /**
     * Ends the running MIDlet as the phone does (destroyApp, then its threads end) and starts it
     * again from freshly loaded classes; the record stores stay.
     */
    public static void restart() {
        MIDletAccess running = MIDletBridge.getMIDletAccess();
        if (running != null) {
            try {
                running.destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // destroyApp does not end the game's loop; a phone ends its VM, the harness the MIDlet's threads.
        StdOutAppender.enabled = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread) {
                t.stop();
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        StdOutAppender.enabled = true;
        request = null;
        common.initMIDlet(true);
        if (!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftDOND")) {
            throw new AssertionError("GloftDOND did not start");
        }
    }

    /** A press and release of the device key that sends keyCode, as the keypad delivers them. */
    public static void press(int keyCode) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getKeyCode() == keyCode) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                return;
            }
        }
        throw new IllegalArgumentException("no key sends " + keyCode);
    }

    /** Presses keyCode again every 300 ms (a new screen ignores keys for a few frames) until condition holds. */
    public static void pressUntil(int keyCode, String what, BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            press(keyCode);
            long end = System.currentTimeMillis() + 300;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
        waitFor(what, condition);
    }

    /** Waits up to 20 s for condition, failing with what. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Static field of a class of the running MIDlet. */
    public static Object field(String className, String name) {
        try {
            return declared(className, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String className, String name, Object value) {
        try {
            declared(className, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the running canvas, static or not. */
    public static Object canvas(String name) {
        try {
            Field f = canvasField(name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : field("GloftDOND", "screen"));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void setCanvas(String name, Object value) {
        try {
            Field f = canvasField(name);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : field("GloftDOND", "screen"), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field canvasField(String name) {
        return declared("GameCanvas", name);
    }

    private static Field declared(String className, String name) {
        try {
            Field f = Class.forName(className, true, MIDletResourceLoader.classLoader).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The Displayable on the phone's screen. */
    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** A copy of the last painted screen, 240x320. */
    public static BufferedImage screen() {
        BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics g = copy.getGraphics();
        g.drawImage(((J2SEMutableImage) display.getDisplayImage()).getImage(), 0, 0, null);
        g.dispose();
        return copy;
    }

    /** Saves the screen, a few frames on, as path.png, to look at what a player sees. */
    public static void shot(String path) {
        int painted = frames;
        waitFor("frames", () -> frames > painted + 3);
        try {
            new java.io.File(path).getParentFile().mkdirs();
            javax.imageio.ImageIO.write(screen(), "png", new java.io.File(path + ".png"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the method of that name and argument count on target, or a static of GameCanvas. */
    public static Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target != null ? target.getClass() : Class.forName("GameCanvas", true, MIDletResourceLoader.classLoader);
            for (; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        // A method handle, since plain reflection called this often defines accessor
                        // classes in the MIDlet's class loader, which it refuses.
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                    }
                }
            }
            throw new AssertionError("no method " + name);
        } catch (Throwable e) {
            throw new AssertionError(name, e);
        }
    }

    public static Object member(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }
}
