/*
 * Drives the MIDlet's Connect and Disconnect commands against a scripted loopback server and
 * checks what is sent and what the Status window shows. Each test starts a fresh WLIrc through
 * Emulator.start, which clears the saved channels, script, password and friends, then sets the
 * Database fields it needs. The first test follows a full session from login to Quit, and the
 * second checks what stays visible at the LITTLE_INFO level. The last two cover a refused
 * connection and a missing nick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Connect (socket), Disconnect and their error paths. */
public class ConnectTest {

    private WLIrc midlet;
    private Database db;

    @Before
    public void start() throws Exception {
        midlet = Emulator.start();
        db = Emulator.db(midlet);
        // Message-of-the-day lines reach the Status window only with this set, which the first
        // test relies on.
        db.show_motd = true;
    }

    @After
    public void stop() {
        Emulator.stop(midlet);
    }

    @Test
    public void connectLogsInRunsScriptJoinsAndDisconnects() throws Exception {
        db.password = "secret";
        db.realname = "Real Name";
        // Split on ";" into three parts; the blank middle one is skipped and the others are
        // trimmed, so only two lines go out.
        db.startupScript = "MODE wl +i; ;AWAY :not here";
        db.channels = "#one,#two";
        try (Emulator.Server server = new Emulator.Server()) {
            db.host = "127.0.0.1";
            db.port = server.port();
            db.nick = "wl";
            Emulator.choose(midlet, "connectCommand");
            assertEquals("PASS secret", server.next());
            assertEquals("NICK wl", server.next());
            assertEquals("USER wl 0 * :Real Name", server.next());

            // The 433 is a 4xx numeric, so it is written as information: its parameters from index
            // 2 give "wl Nickname already in use". The 001 then makes "wl2" the nick before the
            // script runs.
            server.send(":srv 433 * wl :Nickname already in use", ":srv 001 wl2 :Welcome wl2");
            assertEquals("MODE wl +i", server.next());
            assertEquals("AWAY :not here", server.next());
            assertEquals("JOIN #one", server.next());
            assertEquals("JOIN #two", server.next());
            assertEquals("the nick the server gives", "wl2", db.nick);

            server.send("PING :token", ":srv 372 wl2 :- the motd", ":srv 311 wl2 bob ~b host * :Bob Real");
            assertEquals("PONG :token", server.next());
            Console console = WLIrc.getConsole();
            // Lines are handled in order, so once the 311 text ("bob ~b host * Bob Real", from
            // index 2) shows, the lines before it have been handled too.
            Emulator.waitForText(console, "bob ~b host * Bob Real");
            String status = Emulator.text(console);
            assertTrue(status.contains("*** Connecting to 127.0.0.1:" + server.port()));
            assertTrue(status.contains("*** wl Nickname already in use"));
            assertTrue(status.contains("Welcome wl2"));
            assertTrue(status.contains("- the motd"));

            Emulator.choose(console, ScreenOutput.class, "disconnectCommand");
            assertEquals("Quit :used WLIrc", server.expect("Quit"));
            Emulator.waitFor(() -> Emulator.current(midlet) == WLIrc.mainForm);
            assertTrue(WLIrc.getChannels().isEmpty());
        }
    }

    @Test
    public void motdIsLeftOutAndErrorsStayVisibleAtNoExtraWindow() throws Exception {
        db.show_motd = false;
        db.debug = Database.LITTLE_INFO;
        try (Emulator.Server server = new Emulator.Server()) {
            Emulator.connect(midlet, server, "wl");
            server.send(":srv 001 wl :Welcome", ":srv 372 wl :- the motd", ":srv NOTICE wl :a notice",
                    "ERROR :Closing link", "PING :sync");
            server.expect("PONG :sync");
            Console console = WLIrc.getConsole();
            Emulator.waitForText(console, "Closing link");
            String status = Emulator.text(console);
            assertTrue(status.contains("*** -srv- a notice"));
            // At this level the welcome, written as plain text, is expected to be left out, while
            // the notice and ERROR, written as information, still show.
            assertTrue(!status.contains("Welcome"));
            assertTrue(!status.contains("the motd"));
        } finally {
            // Emulator.start does not reset debug, so it is put back here.
            db.debug = Database.NORMAL_INFO;
        }
    }

    @Test
    public void refusedConnectionShowsAnErrorAndReturnsToTheMainForm() throws Exception {
        int port;
        // Closing the socket at once leaves a free port with nothing listening, so the connect is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        db.host = "127.0.0.1";
        db.port = port;
        db.nick = "wl";
        Alert alert = Emulator.connectFails(midlet);
        assertEquals("Error", alert.getTitle());
        assertNotNull(alert.getString());
    }

    @Test
    public void connectWithoutNickWarns() throws Exception {
        db.nick = "";
        Emulator.choose(midlet, "connectCommand");
        Emulator.waitFor(() -> Emulator.current(midlet) instanceof Alert);
        assertTrue(((Alert) Emulator.current(midlet)).getString().startsWith("Nick must be set!"));
    }
}
