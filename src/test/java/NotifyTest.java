/*
 * Checks the notify list. With socket polling on, the client is expected to send ISON for
 * db.friends on each poll and announce friends who come online or go offline from the 303 replies.
 * With socket polling off, no ISON should be sent at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The notify list: ISON every poll time, friends online and offline. */
public class NotifyTest {

    private WLIrc midlet;
    private Database db;

    @Before
    public void start() throws Exception {
        midlet = Emulator.start();
        db = Emulator.db(midlet);
        db.friends = "bob,Carol";
        db.polltime = 1;
    }

    @After
    public void stop() {
        Emulator.stop(midlet);
    }

    @Test
    public void friendsComingOnlineAndGoingOfflineAreShown() throws Exception {
        db.socket_poll = true;
        db.notifier_FRIEND = true;
        db.notifier_TYPE = "A";
        try (Emulator.Server server = new Emulator.Server()) {
            Emulator.connect(midlet, server, "wl");
            server.send(":srv 001 wl :Welcome");
            // The friend names go out in the case given in db.friends ("bob Carol").
            assertEquals("ISON bob Carol", server.expect("ISON"));
            // The reply "carol" in lower case still counts as the friend Carol. With notifier type
            // "A" it is shown as an Alert.
            server.send(":srv 303 wl :carol");
            Emulator.waitFor(() -> Emulator.current(midlet) instanceof Alert);
            assertEquals("carol is online", ((Alert) Emulator.current(midlet)).getString());

            assertEquals("ISON bob Carol", server.expect("ISON"));
            // CAROL is still online and bob is new, so only bob is announced. The next reply drops
            // CAROL, which gives "CAROL went offline" with the case from this reply.
            server.send(":srv 303 wl :CAROL bob");
            assertEquals("ISON bob Carol", server.expect("ISON"));
            server.send(":srv 303 wl :bob");
            Console console = WLIrc.getConsole();
            Emulator.waitForText(console, "CAROL went offline");
            String status = Emulator.text(console);
            assertTrue(status.contains("*** carol is online"));
            assertTrue(status.contains("*** bob is online"));
            assertTrue("a friend still online is not shown again", !status.contains("CAROL is online"));
        }
    }

    @Test
    public void noIsonOnASocketWithoutSocketPoll() throws Exception {
        db.socket_poll = false;
        try (Emulator.Server server = new Emulator.Server()) {
            Emulator.connect(midlet, server, "wl");
            server.send(":srv 001 wl :Welcome");
            // The sleep is longer than the poll time. Since next() returns the client's lines in
            // order, PONG coming next shows no ISON was sent meanwhile.
            Thread.sleep(1500);
            server.send("PING :sync");
            assertEquals("PONG :sync", server.next());
        }
    }
}
