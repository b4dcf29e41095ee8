/*
 * Channel window that keeps the channel's nick list in case-insensitive order and lets the user
 * page through it and act on one nick through a chain of lists: a page of names, an action menu
 * for the chosen nick, and a mode/kick menu. commandAction tells these apart by which of the
 * fields nameslist, namelist and controlList is non-null, and each step clears its field when
 * leaving. The chosen nick travels between menus as the list title, read back with getTitle. Every
 * action is sent as a raw IRC line through irc.writeLine, and an IOException from any of them is
 * reported through WLIrc.writeError.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Class which represents an IRC channel window.
 *
 */
public class Channel extends ScreenOutput {
        /**
         * Page of nicks built by listnames; non-null only while that page is the menu in use, and
         * commandAction tests it first to route SELECT_COMMAND.
         */
        private List nameslist;
        /**
         * Action menu for one nick, whose title is that nick as shown in the names page.
         */
        private List namelist;
        /**
         * Mode and kick menu, titled with the same nick taken over from namelist.
         */
        private List controlList;
        private Command namesCommand;
        private Command closeCommand;
        private Command topicCommand;

        /**
         * Nick strings as stored and shown; hasName, updateName and deleteName compare them after
         * WLIrc.trimName, while addName sorts on the raw upper-cased text.
         */
        protected Vector names = new Vector();

        /**
         * Page size for listnames, so page p shows indices p*20 up to p*20+19.
         */
        private final static int MAX_LIST_PERSONS = 20;

        // Labels
        private static final String OP = "Op";
        private static final String DEOP = "Deop";
        private static final String VOICE = "Voice";
        private static final String DEVOICE = "Devoice";
        private static final String KICK = "Kick";
        private static final String BACK = "[Back]";
        private static final String ACTION = "Action";
        private static final String NAMES = "Names";
        private static final String VIEWTOPIC = "View topic";
        private static final String CLOSE = "Close";
        private static final String NEXT = "[Next]";
        private static final String PREVIOUS = "[Previous]";
        private static final String QUERY = "Query";
        private static final String WHOIS = "Whois";
        private static final String CONTROL = "Control";
        private static final String PING = "Ping";
        private static final String VERSION = "Version";

        /**
         * Zero-based page index; nothing here resets it when the list is closed, so reopening
         * Names starts on the page last viewed.
         */
        private int person_position = 0;
        protected boolean readinglist = false;
        /**
         * Text shown by the View topic command; stays empty until something assigns it.
         */
        protected String topic = "";

        public Channel(Display display, Database db, Irc irc, String channame) {

                super(display, db, irc, channame, 0xc8c8ff);

                Displayable dsp = getDisplayable();

                // actionCommand is an inherited field set here. In MIDP a lower priority value
                // ranks higher, so Close at 100 sorts after the other screen commands.
                actionCommand = new Command(ACTION, Command.OK, 11);
                namesCommand = new Command(NAMES, Command.SCREEN, 12);
                topicCommand = new Command(VIEWTOPIC, Command.SCREEN, 15);
                closeCommand = new Command(CLOSE, Command.SCREEN, 100);

                dsp.addCommand(namesCommand);
                dsp.addCommand(topicCommand);
                dsp.addCommand(closeCommand);
                dsp.addCommand(actionCommand);
        }

        // Methods
        public void commandAction(Command c, Displayable dsp) {
                try {

                        // The superclass handles its own commands first; every command still falls
                        // through to the checks below, which match only this class's commands and
                        // lists.
                        super.commandAction(c, dsp);

                        if (c == namesCommand) {
                                listnames(c, dsp);
                        } else if (c == closeCommand) {

                                // PART goes to the server before close() drops the window and its
                                // entry in WLIrc.getChannels().
                                irc.writeLine("part " + getName());
                                close();

                        } else if (c == topicCommand) {

                                // Alert with no image, titled "Topic", showing the current topic
                                // text.
                                Alert a = new Alert("Topic", topic, null, AlertType.INFO);
                                // The topic stays up until the user dismisses it.
                                a.setTimeout(Alert.FOREVER);
                                display.setCurrent(a);

                                // If the nameslist is out and you press
                                // select
                        } else if (nameslist != null && c == List.SELECT_COMMAND) {
                                // listnames always appends BACK first, so index 0 is Back;
                                // PREVIOUS and NEXT, when present, come next and are matched by
                                // their text, and anything else is a nick.
                                String selectedName = nameslist.getString(nameslist.getSelectedIndex());

                                // Back-button
                                // If you chose Back
                                if (nameslist.getSelectedIndex() == 0) {
                                        show();
                                        nameslist = null;
                                        // If you chose Next
                                } else if (NEXT.equals(selectedName)) {
                                        // Moving a page rebuilds the list from the current names,
                                        // so joins and parts since the last page are reflected.
                                        person_position++;
                                        listnames(c, dsp);
                                        // If you chose previous
                                } else if (PREVIOUS.equals(selectedName)) {
                                        person_position--;
                                        listnames(c, dsp);
                                        // If you choose a nick
                                } else {
                                        // The chosen nick becomes the title of the action menu;
                                        // later branches read it back with getTitle as the target
                                        // of each command.
                                        namelist = new List(selectedName, List.IMPLICIT);
                                        namelist.append(QUERY, null);
                                        namelist.append(WHOIS, null);
                                        namelist.append(CONTROL, null);
                                        namelist.append(PING, null);
                                        namelist.append(VERSION, null);
                                        namelist.append(BACK, null);
                                        namelist.setCommandListener(this);
                                        display.setCurrent(namelist);
                                        nameslist = null;
                                }
                        } else if (controlList != null && c == List.SELECT_COMMAND) {
                                String formSelectedName = controlList.getString(controlList.getSelectedIndex());
                                // The title carries the nick set when the control list was built
                                // from the action menu.
                                String track = WLIrc.trimName(controlList.getTitle());

                                if (BACK.equals(formSelectedName)) {
                                        controlList = null;
                                        // Back returns to the names page at the current
                                        // person_position rather than to the action menu.
                                        listnames(c, dsp);
                                } else {

                                        // Each label maps to one raw line aimed at this channel;
                                        // for example Op on nick bob in #x sends "mode #x +o bob".
                                        // A label that matches none sends nothing and still
                                        // returns to the channel.
                                        if (OP.equals(formSelectedName))
                                                irc.writeLine("mode " + getName() + " +o " + WLIrc.trimName(track));
                                        else if (DEOP.equals(formSelectedName))
                                                irc.writeLine("mode " + getName() + " -o " + WLIrc.trimName(track));
                                        else if (VOICE.equals(formSelectedName))
                                                irc.writeLine("mode " + getName() + " +v " + WLIrc.trimName(track));
                                        else if (DEVOICE.equals(formSelectedName))
                                                irc.writeLine("mode " + getName() + " -v " + WLIrc.trimName(track));
                                        else if (KICK.equals(formSelectedName))
                                                irc.writeLine("kick " + getName() + " " + WLIrc.trimName(track));

                                        show();
                                        controlList = null;
                                }
                                // If you get to the namelist menu
                                // and choose a commando
                        } else if (namelist != null && c == List.SELECT_COMMAND) {

                                String selectedName = namelist.getString(namelist.getSelectedIndex());
                                String trackName = namelist.getTitle();
                                // The label is trimmed the same way as a nick before being
                                // compared with the menu constants.
                                String formSelectedName = WLIrc.trimName(selectedName);

                                // In case of back
                                if (BACK.equals(formSelectedName)) {

                                        // Back from the action menu rebuilds the same names page
                                        // that was left.
                                        listnames(c, dsp);
                                        namelist = null;

                                        // in case of whois
                                } else if (WHOIS.equals(formSelectedName)) {

                                        irc.writeLine("whois " + WLIrc.trimName(trackName));
                                        show();
                                        namelist = null;

                                        // in case of query
                                } else if (QUERY.equals(formSelectedName)) {
                                        // Query opens, through WLIrc.getPrivate, a private window
                                        // for the nick and shows it.
                                        WLIrc.getPrivate(trackName, display, db, irc).show();
                                        namelist = null;

                                        // in case of control
                                } else if (CONTROL.equals(formSelectedName)) {

                                        // The nick title is passed on, so the control branch above
                                        // can read its target from controlList.getTitle.
                                        controlList = new List(trackName, List.IMPLICIT);
                                        controlList.append(OP, null);
                                        controlList.append(DEOP, null);
                                        controlList.append(VOICE, null);
                                        controlList.append(DEVOICE, null);
                                        controlList.append(KICK, null);
                                        controlList.append(BACK, null);
                                        controlList.setCommandListener(this);
                                        display.setCurrent(controlList);

                                        // in case of ping
                                } else if (PING.equals(formSelectedName)) {

                                        // The random number is stored in WLIrc.ctcplist under its
                                        // decimal text, the same text sent in the request, with
                                        // the send time in milliseconds as the value.
                                        Random r = new Random();
                                        int number = r.nextInt();
                                        WLIrc.ctcplist.put("" + number, new Long(System.currentTimeMillis()));

                                        // (char) 1 opens a CTCP request inside the PRIVMSG body.
                                        irc
                                                .writeLine("PRIVMSG " + WLIrc.trimName(trackName) + " :" + (char) 1 + "PING " + number);
                                        show();
                                        namelist = null;

                                        // in case of version
                                } else if (VERSION.equals(formSelectedName)) {

                                        // VERSION is sent as a CTCP request the same way, but
                                        // nothing is recorded for it.
                                        irc.writeLine("PRIVMSG " + WLIrc.trimName(trackName) + " :" + (char) 1 + "VERSION");
                                        show();
                                        namelist = null;

                                }
                        }

                } catch (IOException io) {
                        // A failed write skips the show() and field reset that follow it in that
                        // branch, so the current menu stays on screen.
                        WLIrc.writeError(io, display, WLIrc.mainForm);
                }
        }

        /**
         * Actions are shown as "* nick text", ordinary lines as "nick> text".
         */
        public void write(String name, String message, boolean action) {
                if (action)
                        super.write("* " + name + " " + message, action);
                else
                        super.write(name + "> " + message, action);
        }

        /**
         * Example: names [alice, Carl], adding bob: BOB is greater than ALICE and less than CARL,
         * so it is inserted at index 1.
         */
        public void addName(String name) {
                // Inserts the name sorted
                int s = names.size();
                String nameCaps = name.toUpperCase();

                for (int i = 0; i < s; i++) {
                        // compareTo below 1 means less than or equal, so a name that compares
                        // equal is placed before the existing entry.
                        if (nameCaps.compareTo(((String) names.elementAt(i)).toUpperCase()) < 1) {
                                names.insertElementAt(name, i);
                                return;
                        }
                }

                names.addElement(name);
        }

        public void updateName(String oldName, String newName) {
                // Deletes the oldname and inserts the new name sorted
                int s = names.size();

                for (int i = 0; i < s; i++) {
                        // oldName is compared as given while the stored name is trimmed; break is
                        // needed because removal and insertion shift the indices the loop walks.
                        if (WLIrc.trimName((String) names.elementAt(i)).equals(oldName)) {
                                names.removeElementAt(i);
                                // Re-inserting through addName keeps the sorted order; if no entry
                                // matches, newName is not added at all.
                                addName(newName);
                                break;
                        }

                }

        }

        /**
         * Header reads like "#x [12]"; the cast requires the superclass displayable to be a
         * DisplayCanvas.
         */
        public void updateHeader() {
                ((DisplayCanvas) this.getDisplayable()).header = getName() + " [" + names.size() + "]";
        }

        public boolean hasName(String name) {
                int s = names.size();
                // Both sides are trimmed, so the caller may pass a nick with or without the
                // prefixes trimName removes.
                String trimmedName = WLIrc.trimName(name);

                for (int i = 0; i < s; i++) {
                        if (WLIrc.trimName((String) names.elementAt(i)).equals(trimmedName))
                                return true;
                }
                return false;
        }

        /**
         * Only the first matching entry is removed, and the argument is compared untrimmed against
         * the trimmed stored names.
         */
        public void deleteName(String name) {
                int s = names.size();

                for (int i = 0; i < s; i++) {
                        if (WLIrc.trimName((String) names.elementAt(i)).equals(name)) {
                                names.removeElementAt(i);
                                break;
                        }
                }
        }

        private void listnames(Command c, Displayable dsp) {

                // A fresh list is built on every call and replaces any previous page.
                nameslist = new List(NAMES, List.IMPLICIT);

                // menu item with back
                nameslist.append(BACK, null);

                // If there is a next page
                int number = (person_position + 1) * MAX_LIST_PERSONS;
                if (person_position > 0)
                        nameslist.append(PREVIOUS, null);

                if (names.size() > number)
                        nameslist.append(NEXT, null);

                // adds persons to menu
                for (int i = (person_position * MAX_LIST_PERSONS); i < number && i < names.size(); i++) {
                        String username = (String) names.elementAt(i);
                        nameslist.append(username, null);
                }
                nameslist.setCommandListener(this);
                display.setCurrent(nameslist);
        }

        public void close() {
                // The channel registry is keyed by the upper-cased name, so this entry is removed
                // before the superclass closes the window.
                WLIrc.getChannels().remove(this.getName().toUpperCase());
                super.close();
        }

}
