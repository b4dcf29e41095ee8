/*
 * Drives the settings forms through their commands and reads the results back with a second
 * Database loaded from the record store. It checks that OK saves and that Cancel or an empty nick
 * does not, that advanced settings and the chosen character set come back when the form reopens,
 * and that the font preview uses the chosen font. It also checks that favorite messages are saved,
 * auto-completed and deleted, and that four single-byte character sets in Encoding round-trip
 * text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Configuration, Advanced, font and favorites, kept in the record store; the character sets. */
public class SettingsTest {

    private WLIrc midlet;

    @Before
    public void start() throws Exception {
        midlet = Emulator.start();
    }

    /**
     * Waits for the main form before choosing and for a Form with the given title afterwards, so
     * tests can open forms one after another.
     */
    private Form open(String command, String title) {
        Emulator.waitFor(() -> Emulator.current(midlet) == WLIrc.mainForm);
        Emulator.choose(midlet, command);
        Emulator.waitFor(() -> Emulator.current(midlet) instanceof Form
                && ((Form) Emulator.current(midlet)).getTitle().equals(title));
        return (Form) Emulator.current(midlet);
    }

    /** The settings as a restarted MIDlet reads them from the record store. */
    private Database saved() {
        // A new Database sees only what was written to the record store, not the MIDlet's
        // in-memory settings.
        Database db = new Database(Emulator.display(midlet));
        assertFalse("the store was there", db.load());
        return db;
    }

    /**
     * The item index is the position in the form. An item there that is not a TextField fails with
     * a ClassCastException.
     */
    private static void type(Form form, int item, String text) {
        ((TextField) form.get(item)).setString(text);
    }

    @Test
    public void configurationSaveKeepsTheValuesCancelAndEmptyNickDoNot() {
        Form form = open("configCommand", "Config");
        // Items 0 to 5 in form order are nick, real name, channels, host, port and friends, as the
        // comparison below shows.
        String[] values = {"alice", "Alice A", "#a,#b", "127.0.0.1", "6668", "bob,carol"};
        for (int i = 0; i < values.length; i++) {
            type(form, i, values[i]);
        }
        ((ChoiceGroup) form.get(6)).setSelectedFlags(new boolean[] {true, false, true});
        ((ChoiceGroup) form.get(7)).setSelectedFlags(new boolean[] {true, true, false});
        Emulator.choose(midlet, "okCommand");
        Database db = saved();
        assertArrayEquals(values, new String[] {db.nick, db.realname, db.channels, db.host, "" + db.port, db.friends});
        // Item 7's flags {true, true, false} are expected to give type "AS". Item 6's flags {true,
        // false, true} leave only the channel notifier off.
        assertEquals("AS", db.notifier_TYPE);
        assertTrue(db.notifier_FRIEND && db.notifier_PRIV && !db.notifier_CHAN);

        // Cancel after changing the nick to "zed" must keep "alice" in the store.
        type(open("configCommand", "Config"), 0, "zed");
        Emulator.choose(midlet, "cancelCommand");
        assertEquals("alice", saved().nick);

        // An empty nick is refused with an Alert, and the stored nick stays "alice".
        type(open("configCommand", "Config"), 0, "");
        Emulator.choose(midlet, "okCommand");
        Emulator.waitFor(() -> Emulator.current(midlet) instanceof Alert);
        assertEquals("Nick must be set", ((Alert) Emulator.current(midlet)).getString());
        assertEquals("alice", saved().nick);
    }

    @Test
    public void advancedSaveKeepsTheValuesAndShowsTheEncodingAgain() {
        // The items are connection kind (0), poll time (1), five flags (2), gateway (3), debug
        // level (4), startup script (5), password (6), character set (7), custom encoding text (8)
        // and max lines (9). In the expected results, index 1 of item 0 gives CON_HTTPPOLL, index
        // 0 of item 4 gives LITTLE_INFO, and index 2 of item 7 gives KOI8R.
        Form form = open("advancedCommand", "Advanced Config");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        type(form, 1, "5");
        ((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {false, true, true, false, true});
        type(form, 3, "http://127.0.0.1:8080/");
        ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
        type(form, 5, "AWAY :x");
        type(form, 6, "pw");
        ((ChoiceGroup) form.get(7)).setSelectedIndex(2, true);
        type(form, 9, "50");
        Emulator.choose(midlet, "okCommand");
        Database db = saved();
        assertEquals(Database.CON_HTTPPOLL, db.connection);
        assertEquals(5, db.polltime);
        assertTrue(!db.waitafterdata && db.fastconnect && db.socket_poll && !db.show_motd && db.gui_timestamp);
        assertEquals("http://127.0.0.1:8080/", db.gateway);
        assertEquals(Database.LITTLE_INFO, db.debug);
        assertEquals("AWAY :x", db.startupScript);
        assertEquals("pw", db.password);
        assertEquals("KOI8R", db.encoding);
        assertEquals(50, db.maxLinesInWindow);

        form = open("advancedCommand", "Advanced Config");
        // Reopening selects index 2 again for the saved KOI8R.
        assertEquals("the saved set is chosen again", 2, ((ChoiceGroup) form.get(7)).getSelectedIndex());
        ((ChoiceGroup) form.get(7)).setSelectedIndex(5, true);
        // Index 5 takes the character set from the text in item 8, so the typed "UTF-8" is what
        // gets stored.
        type(form, 8, "UTF-8");
        Emulator.choose(midlet, "okCommand");
        assertEquals("UTF-8", saved().encoding);

        form = open("advancedCommand", "Advanced Config");
        assertEquals(5, ((ChoiceGroup) form.get(7)).getSelectedIndex());
        // On reopening, the text shows as "utf-8" with index 5 still chosen. Saving again stores
        // that lower-case form.
        assertEquals("utf-8", ((TextField) form.get(8)).getString());
        Emulator.choose(midlet, "okCommand");
        assertEquals("utf-8", saved().encoding);
    }

    @Test
    public void fontPreviewShowsTheChoiceAndSaveKeepsIt() {
        // Items 0, 1 and 2 are size, face and style. Going by the asserts below, index 0 of size
        // gives SIZE_LARGE, index 1 of face gives FACE_PROPORTIONAL and index 1 of style gives
        // STYLE_BOLD.
        Form form = open("fontCommand", "Config font");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        Emulator.choose(midlet, "fontPreviewCommand");
        Emulator.waitFor(() -> Emulator.current(midlet) instanceof DisplayCanvas);
        DisplayCanvas preview = (DisplayCanvas) Emulator.current(midlet);
        // The preview draws a fixed sample line in the chosen font.
        assertEquals("QWERTYUIOPASDFGHJKLZXCVBNM 1234567890", Emulator.text(preview));
        Font font = (Font) Emulator.field(preview, DisplayCanvas.class, "baseFont");
        assertEquals(Font.SIZE_LARGE, font.getSize());
        assertEquals(Font.FACE_PROPORTIONAL, font.getFace());
        assertEquals(Font.STYLE_BOLD, font.getStyle());

        // Leaving the preview returns to the same font form, and its selections are saved only by
        // fontOkCommand.
        Emulator.choose(midlet, "fontPreviewOKCommand");
        Emulator.waitFor(() -> Emulator.current(midlet) == form);
        Emulator.choose(midlet, "fontOkCommand");
        Database db = saved();
        assertEquals(Font.SIZE_LARGE, db.getFont().getSize());
        assertEquals(Font.FACE_PROPORTIONAL, db.getFont().getFace());
        assertEquals(Font.STYLE_BOLD, db.getFont().getStyle());
    }

    @Test
    public void favoritesAreSavedOfferedAndDeleted() {
        Database db = Emulator.db(midlet);
        // The favorites start empty, so the stored list holds exactly the two saved lines.
        db.messages.removeAllElements();
        Console window = new Console(Emulator.display(midlet), db, null);
        Private other = new Private(Emulator.display(midlet), db, null, "ann");
        Emulator.choose(window, ScreenOutput.class, "windowsCommand");
        // The Windows list is expected to offer the other window by its name, "ann", and switch to
        // it. show() then brings the console back for the message box.
        Emulator.pick(midlet, window, "Windows", "ann");
        Emulator.waitFor(() -> Emulator.current(midlet) == other.getDisplayable());
        window.show();
        window.commandAction(window.msgCommand, window.getDisplayable());
        window.textbox.setString("hello there");
        window.commandAction(window.saveCommand, window.textbox);
        window.textbox.setString("good night");
        window.commandAction(window.saveCommand, window.textbox);
        assertEquals(Arrays.asList("hello there", "good night"), saved().messages);

        window.textbox.setString("hel");
        // "hel" completes to "hello there", the only favorite starting with it.
        window.commandAction(window.autoCompleteCommand, window.textbox);
        assertEquals("hello there", window.textbox.getString());

        // Delete opens the "Delete favorites" list. Picking "good night" removes only that entry,
        // and an Alert "Deleted" follows once the display settles.
        window.commandAction(window.deleteCommand, window.textbox);
        Emulator.pick(midlet, window, "Delete favorites", "good night");
        assertEquals(Arrays.asList("hello there"), saved().messages);
        Emulator.settle(midlet);
        assertEquals("Deleted", ((Alert) Emulator.current(midlet)).getString());
    }

    @Test
    public void eachCharacterSetIsRecognisedAndSurvivesTheRoundTrip() {
        // Each row holds the name Encoding takes, a second spelling for the name checks, and
        // sample text.
        String[][] sets = {{"ISO-8859-2", "iso8859_2", "\u0141\u00f3d\u017a"}, {"KOI8R", "koi8-r", "\u041f\u0440\u0438\u0432\u0435\u0442"},
            {"CP1251", "windows-1251", "\u0416\u0443\u043a"}, {"CP1257", "windows-1257", "\u0160ilut\u0117"}};
        for (String[] set : sets) {
            byte[] bytes = Encoding.getBytes(set[2], set[0]);
            // One byte per character shows each set encodes every sample character as a single
            // byte.
            assertEquals(set[0], set[2].length(), bytes.length);
            assertEquals(set[0], set[2], Encoding.toString(bytes, 0, bytes.length, set[0]));
        }
        // Each check accepts both the hyphenated or underscored spelling and the plain one. The
        // cp1251 and koi8r checks reject other sets.
        assertTrue(Encoding.isiso8859_2("iso-8859-2") && Encoding.isiso8859_2(sets[0][1]));
        assertTrue(Encoding.iskoi8r("koi8r") && Encoding.iskoi8r(sets[1][1]));
        assertTrue(Encoding.iscp1251("cp1251") && Encoding.iscp1251(sets[2][1]));
        assertTrue(Encoding.iscp1257("cp1257") && Encoding.iscp1257(sets[3][1]));
        assertFalse(Encoding.iscp1251("cp1257") || Encoding.iskoi8r("utf-8"));
        // With an unknown name, plain ASCII text still survives the round trip.
        assertEquals("an unknown name falls back", "abc", Encoding.toString(Encoding.getBytes("abc", "nonesuch"), 0, 3, "nonesuch"));
    }
}
