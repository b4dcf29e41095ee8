import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Test helpers: MicroEmulator set up once (memory record store, default device) and WLIrc started
 * in it; its menus driven through the MIDlet's own command handlers; a scripted IRC server on a
 * loopback port.
 */
class Emulator {

    private static boolean started;

    static synchronized WLIrc start() throws Exception {
        // MicroEmulator runs once per JVM; synchronized keeps two starts from racing on the flag.
        if (!started) {
            org.microemu.app.Headless.main(new String[0]);
            started = true;
        }
        WLIrc midlet = new WLIrc();
        midlet.startApp();
        waitFor(() -> current(midlet) == WLIrc.mainForm);
        // what earlier tests saved is not carried into this one
        Database db = db(midlet);
        db.connection = Database.CON_SOCKET;
        db.channels = "";
        db.startupScript = "";
        db.password = "";
        db.friends = "";
        return midlet;
    }

    static Object field(Object target, Class<?> declaring, String name) {
        try {
            Field f = declaring.getDeclaredField(name);
            // The MIDlet's and windows' commands and fields are private; this reads them anyway.
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    static Database db(WLIrc midlet) {
        return (Database) field(midlet, WLIrc.class, "db");
    }

    static Display display(WLIrc midlet) {
        return Display.getDisplay(midlet);
    }

    static Displayable current(WLIrc midlet) {
        return display(midlet).getCurrent();
    }

    /** Chooses a command of the MIDlet's (a private field of WLIrc) on the screen shown. */
    static void choose(WLIrc midlet, String command) {
        midlet.commandAction((Command) field(midlet, WLIrc.class, command), current(midlet));
    }

    /** Chooses a command of a window's menu, declared in the given class. */
    static void choose(ScreenOutput window, Class<?> declaring, String command) {
        window.commandAction((Command) field(window, declaring, command), window.getDisplayable());
    }

    /** Waits for a List titled so, and selects its entry as the phone's select key does. */
    static void pick(WLIrc midlet, CommandListener listener, String title, String entry) {
        waitFor(() -> index(current(midlet), title, entry) >= 0);
        List list = (List) current(midlet);
        list.setSelectedIndex(index(list, title, entry), true);
        // The selection is set first, because the listener reads the selected entry on
        // SELECT_COMMAND.
        listener.commandAction(List.SELECT_COMMAND, list);
    }

    private static int index(Object shown, String title, String entry) {
        if (shown instanceof List && ((List) shown).getTitle().equals(title)) {
            for (int i = 0; i < ((List) shown).size(); i++) {
                if (((List) shown).getString(i).equals(entry)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Waits until the screens asked for so far have taken effect (they are queued before this). */
    static void settle(WLIrc midlet) {
        CountDownLatch done = new CountDownLatch(1);
        display(midlet).callSerially(done::countDown);
        try {
            // await has no timeout; it relies on the display running the queued call.
            done.await();
        } catch (InterruptedException e) {
            fail("interrupted");
        }
    }

    /** The text a window shows, its wrapped lines joined again. */
    static String text(ScreenOutput window) {
        return text(window.canvas);
    }

    static String text(DisplayCanvas canvas) {
        StringBuilder sb = new StringBuilder();
        for (Object line : canvas.lines.toArray()) {
            for (String segment : (String[]) line) {
                // The first character of each segment carries its colour and style, not text.
                sb.append(segment.substring(1));
            }
        }
        return sb.toString();
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten seconds, checked every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForText(ScreenOutput window, String text) {
        waitFor(() -> text(window).contains(text));
    }

    /** Connect from the main form to the server, as the user does, and reads the login. */
    static void connect(WLIrc midlet, Server server, String nick) throws IOException {
        Database db = db(midlet);
        db.host = "127.0.0.1";
        db.port = server.port();
        db.nick = nick;
        midlet.commandAction((Command) field(midlet, WLIrc.class, "connectCommand"), WLIrc.mainForm);
        // expect skips any PASS line that comes first.
        server.expect("NICK " + nick);
        server.expect("USER " + nick);
    }

    /**
     * Connect where it fails, and the error alert it shows. MicroEmulator shows an Alert at once
     * but the Status window that Connect shows a moment later, so a refusal that comes first can
     * be covered by that window; then Connect is tried again.
     */
    static Alert connectFails(WLIrc midlet) {
        for (int i = 0; i < 3; i++) {
            choose(midlet, "connectCommand");
            // Three tries of three seconds each; the alert can be covered by the Status window on
            // a try.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                if (current(midlet) instanceof Alert) {
                    return (Alert) current(midlet);
                }
                Thread.onSpinWait();
            }
        }
        throw new AssertionError("no error alert");
    }

    /** Ends the connection as Disconnect does, and waits for its Listener to end. */
    static void stop(WLIrc midlet) {
        Irc irc = (Irc) field(midlet, WLIrc.class, "irc");
        if (irc != null && irc.isConnected()) {
            // The Listener's loop checks isConnected, so this ends it; "Disconnected" is the last
            // line run writes.
            irc.setConnected(false);
            waitForText(WLIrc.getConsole(), "*** Disconnected");
        }
    }

    /** An IRC server on a loopback port that a test scripts line by line. */
    static class Server implements Closeable {
        private final ServerSocket listener;
        private Socket socket;
        private BufferedReader in;
        private OutputStream out;

        Server() throws IOException {
            // Port 0 picks a free port; only loopback clients can reach it.
            listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // accept gives up after ten seconds instead of hanging a test.
            listener.setSoTimeout(10000);
        }

        int port() {
            return listener.getLocalPort();
        }

        /** Reads lines until one starts so, and returns it. */
        String expect(String start) throws IOException {
            String line;
            do {
                line = next();
                assertTrue("no line starting " + start, line != null);
            } while (!line.startsWith(start));
            return line;
        }

        String next() throws IOException {
            if (socket == null) {
                // The client is accepted on the first next or expect, so send needs one of them
                // first to have an out stream.
                socket = listener.accept();
                socket.setSoTimeout(10000);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                out = socket.getOutputStream();
            }
            // null at end of stream; a ten second silence throws instead.
            return in.readLine();
        }

        void send(String... lines) throws IOException {
            for (String line : lines) {
                // IRC lines end in CR LF.
                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        }

        public void close() throws IOException {
            if (socket != null) {
                socket.close();
            }
            listener.close();
        }
    }
}
