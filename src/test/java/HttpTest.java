/*
 * Runs the client over HTTP polling through a local HttpGateway to an in-process IRC server. The
 * tests check three cases: chat passes both ways, a gateway that refuses is skipped for the next
 * one in a comma-separated list, and a list holding only a refusing gateway ends in an error
 * screen. Each test gets a fresh gateway on a free port and a fresh MIDlet set to HTTP polling,
 * with a poll time of 1 and the channel #chan. @After stops both again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Connect (Http) through PollHttpIrc and the gateway stand-in in stubs/. */
public class HttpTest {

    private WLIrc midlet;
    private Database db;
    private HttpGateway gateway;
    private String closed;

    @Before
    public void start() throws Exception {
        // Port 0 lets the gateway's HttpServer pick a free port, which url() reads back through
        // port().
        gateway = new HttpGateway(0);
        midlet = Emulator.start();
        db = Emulator.db(midlet);
        db.connection = Database.CON_HTTPPOLL;
        db.polltime = 1;
        db.waitafterdata = true;
        // With fast connect off, the client sends its own login and JOIN. The second test turns it
        // on so the gateway sends them.
        db.fastconnect = false;
        db.channels = "#chan";
        // The socket is closed at the end of the try block, so `closed` names a local port where
        // nothing listens, which gives a gateway address that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @After
    public void stop() {
        Emulator.stop(midlet);
        gateway.stop();
    }

    private String url() {
        // The gateway serves every path under "/", so "/gateway" reaches the same handler.
        return "http://127.0.0.1:" + gateway.port() + "/gateway";
    }

    @Test
    public void chatGoesBothWaysThroughTheGateway() throws Exception {
        db.gateway = url();
        try (Emulator.Server server = new Emulator.Server()) {
            Emulator.connect(midlet, server, "wl");
            // The welcome, the JOIN echo and bob's PRIVMSG go out together. The test expects the
            // client itself to answer 001 with a JOIN for db.channels.
            server.send(":srv 001 wl :Welcome", ":wl!u@h JOIN :#chan", ":bob!u@h PRIVMSG #chan :hi over http");
            assertEquals("JOIN #chan", server.next());
            // The channel table is looked up by the upper-case name "#CHAN".
            Emulator.waitFor(() -> WLIrc.getChannels().get("#CHAN") != null);
            Channel chan = (Channel) WLIrc.getChannels().get("#CHAN");
            Emulator.waitForText(chan, "bob> hi over http");

            // Opening the message box, typing and choosing send acts out a user, and the line must
            // reach the IRC server as a PRIVMSG.
            chan.commandAction(chan.msgCommand, chan.getDisplayable());
            chan.textbox.setString("hello back");
            chan.commandAction(chan.sendCommand, chan.textbox);
            assertEquals("PRIVMSG #chan :hello back", server.next());

            Emulator.stop(midlet);
            // The test expects stopping the MIDlet to end the relayed connection, so that next()
            // on the server gives null.
            assertNull("the gateway closes the connection", server.next());
        }
    }

    @Test
    public void nextGatewayIsTriedAndFastConnectLeavesTheLoginToIt() throws Exception {
        // The first gateway refuses, so the client must report it and go on to the second, as the
        // console checks below show.
        db.gateway = closed + "," + url();
        // With fast connect the startup script, JOIN and ISON are expected in that order after
        // 001. This matches the order in which the gateway's FC command queues them: script lines,
        // a JOIN per channel, then one ISON.
        db.fastconnect = true;
        db.startupScript = "AWAY :not here";
        db.friends = "bob";
        try (Emulator.Server server = new Emulator.Server()) {
            Emulator.connect(midlet, server, "wl");
            server.send(":srv 001 wl :Welcome");
            assertEquals("AWAY :not here", server.next());
            assertEquals("JOIN #chan", server.next());
            assertEquals("ISON bob", server.next());
            String status = Emulator.text(WLIrc.getConsole());
            assertTrue(status, status.contains("*** Could not connect to gateway " + closed));
            assertTrue(status.contains("*** Trying to connect with gateway " + url()));
        }
    }

    @Test
    public void onlyAClosedGatewayShowsAnError() throws Exception {
        // With only the refusing gateway, no server is involved, so host and nick are set directly
        // instead of through Emulator.connect.
        db.gateway = closed;
        db.host = "127.0.0.1";
        db.nick = "wl";
        assertEquals("Error", Emulator.connectFails(midlet).getTitle());
        // no Listener runs after a failed connect, so there is none for stop() to wait for
        ((Irc) Emulator.field(midlet, WLIrc.class, "irc")).setConnected(false);
    }
}
