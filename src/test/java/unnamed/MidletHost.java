package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet on MicroEmulator's headless device, as the host loads it, and works its
 * screens. The MIDlet's classes come from the host's MIDlet class loader, so they are reached
 * by reflection.
 */
public final class MidletHost {
    public static final String DEVICE = "org/microemu/device/default/benchmark-device.xml";
    static final String NO_M3G_DEVICE = "org/microemu/device/default/no-m3g-device.xml";

    public final MIDlet midlet;

    private MidletHost(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet and waits for its first screen to settle. */
    public static MidletHost start(String device) throws Exception {
        // Kept so the loop can tell when Headless has made a new MIDlet current; one from an
        // earlier test may still be current.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "--device", device, "--appclasspath", "target/classes",
            "unnamed.SPMarkMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        MidletHost host = new MidletHost(MIDletBridge.getCurrentMIDlet());
        // -1 accepts the menu or a text screen, because on a device without the 3D API the first
        // screen is the notice (state 3).
        host.waitForState(-1, 20000);
        return host;
    }

    Object canvas() throws Exception {
        return get(midlet, "display");
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    byte state() throws Exception {
        return ((Byte) get(canvas(), "state")).byteValue();
    }

    /**
     * Waits until the canvas is current in the given state (-1: the menu or a text screen) and
     * no worker runs.
     */
    void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            boolean shown = state < 0 ? state() == 1 || state() == 3 : state() == state;
            Thread worker = (Thread) get(midlet, "worker");
            // All three are required in one pass, so a screen that a worker is still building, or
            // that is not yet current, is not taken as reached.
            if (shown && current() == canvas() && (worker == null || !worker.isAlive())) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("state " + state + " not reached; it is " + state());
    }

    String[] labels() throws Exception {
        Command[] commands = commands(current());
        String[] labels = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            labels[i] = commands[i].getLabel();
        }
        return labels;
    }

    static Command[] commands(Displayable d) throws Exception {
        // MIDP gives no getter for added commands, so they are read from the emulator's UI peer in
        // Displayable's private ui field.
        Field ui = Displayable.class.getDeclaredField("ui");
        ui.setAccessible(true);
        // The peer's list order is kept; labels() and the tests' array comparisons depend on it.
        Vector list = (Vector) ui.get(d).getClass().getMethod("getCommandsUI").invoke(ui.get(d));
        Command[] commands = new Command[list.size()];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = ((CommandUI) list.elementAt(i)).getCommand();
        }
        return commands;
    }

    /** Invokes the current screen's command with this label, as its soft key does. */
    void press(String label) throws Exception {
        Displayable d = current();
        Command[] commands = commands(d);
        for (int i = 0; i < commands.length; i++) {
            // The first command with this label is invoked; later ones with the same label never
            // are.
            if (commands[i].getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(commands[i], d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** A key press with the game action given, on the current screen; the host queues it. */
    void keyPressed(int gameAction) throws Exception {
        Canvas canvas = (Canvas) current();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(
            canvas.getKeyCode(gameAction));
        // A fixed 500 ms for the queued key to be handled; callers read the result with no further
        // wait.
        Thread.sleep(500);
    }

    /**
     * The value shown in a table row of the markup with this name (marks such as * and # aside),
     * or null when there is none.
     */
    static String row(String text, String name) {
        // Example: for "JVM Score", the markup <TD>JVM
        // Score*</TD><TD><CENTER>:</CENTER></TD><TD><RIGHT>123.4< gives "123.4". Pattern.quote
        // makes "Max. Lights" match literally, and [*#]*</TD> keeps "Game Scene" from matching the
        // "Game Scene HD" row.
        Matcher m = Pattern.compile("<TD>" + Pattern.quote(name) + "[*#]*</TD><TD><CENTER>:</CENTER></TD>"
            + "<TD>(?:<BOLD>)?<RIGHT>(?:<BOLD>)?([^<]*)<").matcher(text);
        // Only the first matching row counts; the value runs to the next tag, so a unit such as "
        // Pixels" stays in it.
        return m.find() ? m.group(1) : null;
    }

    /** The markup of the text screen now shown. */
    String text() throws Exception {
        Object popup = get(canvas(), "popup");
        return popup == null ? null : new String((char[]) get(popup, "chars"));
    }

    /** Waits for a screen of this class, such as a test's canvas. */
    Displayable waitForScreen(String className, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && d.getClass().getName().equals(className)) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + className + " shown");
    }

    /** Takes a module from the MIDlet's own pool, as its code does. */
    Object module(String path) throws Exception {
        // Loaded through the MIDlet's class loader, since the test's own loader would give a
        // separate ModulePool class with its own pool.
        Class pool = midlet.getClass().getClassLoader().loadClass("lib.ModulePool");
        Object sysInfo = get(midlet, "sysInfo");
        for (Method m : pool.getMethods()) {
            if (m.getName().equals("acquireModule")) {
                return m.invoke(null, midlet, path, sysInfo, Boolean.TRUE);
            }
        }
        throw new AssertionError();
    }

    /** Calls the public method of this name that takes this many arguments. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            // Matched by name and argument count only; the arguments must fit that method's
            // parameter types or invoke throws.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, private ones included, so the search
        // walks up the superclasses.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
