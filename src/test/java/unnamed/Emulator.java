package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the suite's MIDlets in a headless MicroEmulator, against the stand-in server of stubs/. */
public final class Emulator {
    public static final StringBuffer serverLog = new StringBuffer();

    /** Starts stubs/StubServer.java on a free port and points the JVM's proxy at it. */
    public static void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/StubServer.java", "" + port).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        serverLog.append(out.readLine());
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (serverLog) {
                        serverLog.append(line).append('\n');
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        pointProxyAt(port);
    }

    public static void pointProxyAt(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /** Starts a MIDlet of the suite as the emulator does, with the suite's descriptor and a memory record store. */
    public static MIDlet start(String midletClass) {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/renvetix.jad", midletClass});
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The commands on a screen, as the device's soft keys show them. */
    public static Vector commands(Displayable screen) throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(screen);
    }

    public static Command command(Displayable screen, String label) throws Exception {
        Vector all = commands(screen);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        return null;
    }

    /** Chooses an item, as the select key does on the focused item. */
    public static void select(Item item) throws Exception {
        ((ItemCommandListener) field(Item.class, "commandListener").get(item))
                .commandAction((Command) field(Item.class, "defaultCommand").get(item), item);
    }

    /** Presses or releases a key of the phone, as the emulator hands it to the current screen. */
    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** The game screen that the canvas shows. */
    public static Screen screen() throws Exception {
        return (Screen) field(GameCanvas.class, "screen").get(GameController.canvas);
    }

    public static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
