import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Incoming chat, writing, the window and channel menus and CTCP, against a scripted server. */
public class ChatTest {

    private WLIrc midlet;
    private Database db;
    private Emulator.Server server;

    @Before
    public void connect() throws Exception {
        midlet = Emulator.start();
        db = Emulator.db(midlet);
        db.gui_timestamp = false;
        server = new Emulator.Server();
        Emulator.connect(midlet, server, "wl");
        receive(":srv 001 wl :Welcome", ":wl!u@h JOIN :#chan", ":srv 332 wl #chan :the topic",
                ":srv 353 wl = #chan :@wl +bob", ":srv 353 wl = #chan :carol", ":srv 366 wl #chan :End of NAMES");
    }

    @After
    public void stop() throws Exception {
        Emulator.stop(midlet);
        server.close();
    }

    private Channel chan() {
        return (Channel) WLIrc.getChannels().get("#CHAN");
    }

    /** Sends lines, then waits until the client has handled them all. */
    private void receive(String... lines) throws Exception {
        server.send(lines);
        server.send("PING :sync");
        server.expect("PONG :sync");
    }

    @Test
    public void incomingChatReachesTheWindows() throws Exception {
        receive(":bob!u@h PRIVMSG #chan :hello all", ":bob!u@h PRIVMSG #chan :\u0001ACTION waves\u0001",
                ":dave!u@h JOIN :#chan", ":carol!u@h PART #chan :bye", ":dave!u@h QUIT :gone",
                ":wl!u@h KICK #chan bob :out", ":eve!u@h PRIVMSG wl :psst");
        Channel chan = chan();
        String shown = Emulator.text(chan);
        assertTrue(shown.contains("bob> hello all"));
        assertTrue(shown.contains("* bob waves"));
        assertTrue(shown.contains("*** dave has joined"));
        assertTrue(shown.contains("*** carol has left"));
        assertTrue(shown.contains("*** dave has quit (gone)"));
        assertTrue(shown.contains("*** bob was kicked by wl (out)"));
        assertEquals(Arrays.asList("@wl"), chan.names);
        assertEquals("#chan [1]", chan.canvas.header);
        assertEquals("the topic", chan.topic);

        Private eve = (Private) WLIrc.getPrivates().get("EVE");
        assertNotNull("a private message opens its window", eve);
        assertTrue(Emulator.text(eve).contains("eve> psst"));
    }

    @Test
    public void colourCodesColourTheTextAroundThem() throws Exception {
        receive(":bob!u@h PRIVMSG #chan :\u00034red\u00033", ":bob!u@h PRIVMSG #chan :\u0003041000 apples",
                ":bob!u@h PRIVMSG #chan :a\u0003,b", ":bob!u@h PRIVMSG #chan :still here");
        String shown = Emulator.text(chan());
        assertTrue("a colour code that ends the text", shown.contains("bob> red"));
        assertTrue("two digits at most", shown.contains("bob> 1000 apples"));
        assertTrue("a comma with no colour", shown.contains("bob> a,bbob> still here"));
        int red = 0;
        for (Object line : chan().canvas.lines) {
            for (String segment : (String[]) line) {
                if (segment.startsWith("1000", 1)) {
                    assertEquals(4, segment.charAt(0) >> 8);
                    red++;
                }
            }
        }
        assertEquals(1, red);
    }

    @Test
    public void namesListKeepsModesAndNickChanges() throws Exception {
        Channel chan = chan();
        assertEquals(Arrays.asList("+bob", "@wl", "carol"), chan.names);
        assertEquals("#chan [3]", chan.canvas.header);

        receive(":wl!u@h MODE #chan +ov-v+l carol bob bob 10", ":wl!u@h MODE #chan +v carol");
        assertEquals(Arrays.asList("@carol", "@wl", "bob"), chan.names);
        assertTrue(Emulator.text(chan), Emulator.text(chan).contains("*** wl sets mode +ov-v+l carol bob bob 10"));

        receive(":wl!u@h MODE #chan -o carol", ":carol!u@h NICK :caz", ":wl!u@h NICK :wl_");
        assertEquals(Arrays.asList("@wl_", "bob", "caz"), chan.names);
        assertEquals("wl_", db.nick);

        receive(":srv 353 wl_ = #chan :@wl_ zed", ":srv 366 wl_ #chan :End of NAMES");
        assertEquals("a new NAMES reply replaces the list", Arrays.asList("@wl_", "zed"), chan.names);
    }

    @Test
    public void closedChannelPartsAndStaysClosed() throws Exception {
        Channel chan = chan();
        Emulator.choose(chan, Channel.class, "closeCommand");
        assertEquals("part #chan", server.expect("part"));
        receive(":wl!u@h PART #chan", ":bob!u@h JOIN #chan", ":bob!u@h MODE #chan +o bob");
        assertNull(WLIrc.getChannels().get("#CHAN"));

        receive(":wl!u@h JOIN #new", ":wl!u@h PART #new");
        assertNull("your own PART closes the window", WLIrc.getChannels().get("#NEW"));
    }

    @Test
    public void writeSendsTextAndCommands() throws Exception {
        Channel chan = chan();
        String[][] typed = {{"hi there", "PRIVMSG #chan :hi there"}, {"/msg bob psst", "PRIVMSG bob :psst "},
            {"/me waves", "PRIVMSG #chan :\u0001ACTION waves\u0001"}, {"/whois bob", "whois bob"}};
        for (String[] t : typed) {
            chan.commandAction(chan.msgCommand, chan.getDisplayable());
            chan.textbox.setString(t[0]);
            chan.commandAction(chan.sendCommand, chan.textbox);
            assertEquals(t[1], server.next());
        }
        assertTrue(Emulator.text(chan).contains("wl> hi there"));
        assertTrue(Emulator.text(chan).contains("* wl waves"));

        Console console = WLIrc.getConsole();
        console.commandAction(console.msgCommand, console.getDisplayable());
        assertEquals("Write raw text", console.textbox.getTitle());
        console.textbox.setString("MODE wl +i");
        console.commandAction(console.sendCommand, console.textbox);
        assertEquals("MODE wl +i", server.next());

        chan.commandAction(chan.msgCommand, chan.getDisplayable());
        chan.commandAction(chan.colorCommand, chan.textbox);
        chan.commandAction(chan.boldCommand, chan.textbox);
        chan.commandAction(chan.underlineCommand, chan.textbox);
        assertEquals("\u0003\u0002\u001f", chan.textbox.getString());
        chan.textbox.setString("/clear");
        chan.commandAction(chan.sendCommand, chan.textbox);
        assertEquals("window cleared!", Emulator.text(chan));
    }

    @Test
    public void joinNickAndQueryFromTheWindowMenu() throws Exception {
        Channel chan = chan();
        chan.commandAction(chan.joinCommand, chan.getDisplayable());
        chan.textbox.setString("foo");
        chan.commandAction(chan.okCommand, chan.textbox);
        assertEquals("JOIN #foo", server.next());
        chan.commandAction(chan.nickCommand, chan.getDisplayable());
        chan.textbox.setString("wl2");
        chan.commandAction(chan.okCommand, chan.textbox);
        assertEquals("NICK wl2", server.next());

        db.friends = "";
        chan.commandAction(chan.queryCommand, chan.getDisplayable());
        chan.textbox.setString("bob");
        chan.commandAction(chan.okCommand, chan.textbox);
        Private bob = (Private) WLIrc.getPrivates().get("BOB");
        Emulator.waitFor(() -> Emulator.current(midlet) == bob.getDisplayable());

        Emulator.choose(bob, Private.class, "whoisCommand");
        assertEquals("WHOIS bob", server.next());
        Emulator.choose(bob, Private.class, "friendsCommand");
        Database saved = new Database(Emulator.display(midlet));
        saved.load();
        assertEquals("bob", saved.friends);
    }

    @Test
    public void ctcpIsAnsweredAndPingAndVersionFromTheNamesMenu() throws Exception {
        server.send(":bob!u@h PRIVMSG wl :\u0001VERSION\u0001", ":bob!u@h PRIVMSG wl :\u0001PING 42\u0001");
        assertEquals("NOTICE bob :\u0001VERSION WLIrc " + WLIrc.VERSION + "\u0001", server.next());
        assertEquals("NOTICE bob :\u0001PING 42\u0001", server.next());

        Channel chan = chan();
        for (String ask : new String[] {"Ping", "Version", "Control"}) {
            Emulator.choose(chan, Channel.class, "namesCommand");
            Emulator.pick(midlet, chan, "Names", "+bob");
            Emulator.pick(midlet, chan, "+bob", ask);
        }
        Emulator.pick(midlet, chan, "+bob", "Op");
        String ping = server.next();
        assertTrue(ping, ping.startsWith("PRIVMSG bob :\u0001PING "));
        assertEquals("PRIVMSG bob :\u0001VERSION", server.next());
        assertEquals("mode #chan +o bob", server.next());

        receive(":bob!u@h NOTICE wl :\u0001PING " + ping.substring(19) + "\u0001",
                ":bob!u@h NOTICE wl :\u0001VERSION other 2.0\u0001");
        String status = Emulator.text(WLIrc.getConsole());
        assertTrue(status, status.matches("(?s).*\\*\\*\\* Ping reply from bob: \\d+ ms.*"));
        assertTrue(status.contains("*** Version reply from bob: other 2.0"));
        assertTrue("the key is used once", WLIrc.ctcplist.isEmpty());
    }

    @Test
    public void privateMessageToAHiddenWindowNotifies() throws Exception {
        receive(":eve!u@h PRIVMSG wl :hello");
        chan().show();
        Emulator.waitFor(() -> Emulator.current(midlet) == chan().getDisplayable());
        db.notifier_PRIV = true;
        db.notifier_TYPE = "A";
        try {
            receive(":eve!u@h PRIVMSG wl :psst");
            Emulator.waitFor(() -> Emulator.current(midlet) instanceof Alert);
            assertEquals("eve> psst", ((Alert) Emulator.current(midlet)).getString());
        } finally {
            db.notifier_PRIV = false;
        }
    }
}
