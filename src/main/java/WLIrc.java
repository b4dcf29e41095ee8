/*
 * Runs the IRC client's menus. The constructor and startApp build a main form, and commandAction
 * dispatches on the command's identity. It either builds a config, advanced or font form from
 * Database values, copies a saved form back into Database, or opens a connection. Opening a
 * connection creates an Irc transport, a Console and a Listener on its own thread. Channel and
 * private windows live in static tables keyed by upper-cased name, created on demand by
 * synchronized getters and emptied by cleanup. Form fields exist only between building a form and
 * Save or Cancel. Static string helpers cover splitting, URL encoding, nick prefix stripping and
 * case-insensitive lookup.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main class that handles all the menus and runs the Listener in another thread
 * 
 * @see Listener
 */

public class WLIrc extends MIDlet implements CommandListener {

	public static final String VERSION = "1.01";

        protected static Hashtable ctcplist=new Hashtable();

	private Display display;

	/**
	 * The screen every Save, Cancel and unknown command returns to; it is static so other classes
	 * can reach it.
	 */
	protected static Form mainForm;

	private Form configForm;

	protected static ScreenOutput debugWindow;

	private Irc irc = null;

	private static Console console;

	/**
	 * Keyed by the trimmed channel name in upper case, so "#Foo" and "#foo" share one Channel;
	 * filled only through getChannel.
	 */
	private static Hashtable channels;

	/**
	 * Keyed by the upper-cased nick after trimName strips a mode prefix; filled only through
	 * getPrivate.
	 */
	protected static Hashtable privates;

        /**
         * Static stack shared by all classes; cleanup empties it together with the window tables.
         */
        protected static Stack allwindows;

	private Database db;

	/**
	 * Form fields are non-null only while their form is built and unsaved; Save tests tfhost or
	 * tfgateway for null to detect a form that was already saved or cancelled.
	 */
	private TextField tfgateway = null, tfhost = null, tfnick = null,
			tffriends = null, tfrealname = null, tfchannel = null,
			tfpolltime = null;

	private ChoiceGroup cgdebug = null, cgwait = null, cgconnection = null,
			cgnotifiertype = null, cgnotify = null,cgencoding=null;

	private TextField tfStartupScript = null, tfpassword = null, tfport = null,
		tfEncoding=null, tfmaxLinesWindow=null;

	/**
	 * commandAction compares commands by reference, so each action must use these exact instances;
	 * the priority numbers set their menu order.
	 */
	private Command exitCommand = new Command("Exit", Command.SCREEN, 5),
			connectCommand = new Command("Connect", Command.OK, 1),
			configCommand = new Command("Configuration", Command.SCREEN, 2),
			advancedCommand = new Command("Advanced", Command.SCREEN, 3),
			okCommand = new Command("Save", Command.SCREEN, 1),
			cancelCommand = new Command("Cancel", Command.SCREEN, 1),
			fontCommand = new Command("Change font", Command.SCREEN, 4),

			fontPreviewCommand=new Command("Preview",Command.SCREEN,91),
			fontPreviewOKCommand=new Command("Ok",Command.SCREEN,91);

	/**
	 * Labels appended to choice groups; the order they are appended in fixes the indexes stored in
	 * Database, e.g. Socket is index 0 of the connection group.
	 */
	private static final String NOTIFIER_TYPE_ALERT = "MessageBox",
			NOTIFIER_TYPE_SOUND = "Sound",
			NOTIFIER_TYPE_LOUD_SOUND = "Louder Sound",
			NOTIFY_FRIEND = "Friends", NOTIFY_PRIV = "Private",
			NOTIFY_CHAN = "Channels", CON_SOCKET = "Socket",
			CON_HTTPPOLL = "Http", INFO_LITTLE = "No extra window",
			INFO_NORMAL = "Status window", INFO_DEBUG = "Debug window",

			USE_WAIT = "Force sending of data", USE_FAST = "Use fast connect ",

			FONT = "Change font", FONT_LARGE = "Large",
			FONT_MEDIUM = "Medium", FONT_SMALL = "Small", FONT_MONOSPACE = "Monospace",
			FONT_PROPOTIONAL = "Propotional", FONT_SYSTEM = "System",
			FONT_PLAIN = "Plain", FONT_BOLD = "Bold", FONT_ITALIC = "Italic";

	/**
	 * Together with USE_WAIT and USE_FAST these fill cgwait, whose five selection flags map
	 * one-to-one onto five Database booleans.
	 */
	private static final String GUI_TIMESTAMP="Timestamp",GUI_SHOW_MOTD="Show motd",SOCKET_POLL="Socket poll";

	private Form fontform;

	private ChoiceGroup cgsize = null, cgtype = null, cgstyle = null;

	private DisplayCanvas fontPreviewCanvas=null;

	private Command fontOkCommand = new Command("Save", Command.SCREEN, 1);

	/**
	 * Keeps startApp from appending the main form's items and commands a second time when the
	 * platform calls startApp again after a pause.
	 */
	private boolean firstTime;

        /**
         * Replaced by an empty Vector on every connect, so users from an earlier connection are
         * dropped.
         */
        protected static Vector onlineusers;

	/**
	 * Static tables are reassigned here, so creating the MIDlet resets all window state shared
	 * through the static getters.
	 */
	public WLIrc() {
                allwindows=new Stack();
		display = Display.getDisplay(this);
		firstTime = true;
		mainForm = new Form("WLIrc");
		channels = new Hashtable();
		privates = new Hashtable();
		db = new Database(display);
		irc = null;
		debugWindow = null;
	}

	public void startApp() {

		// Settings are loaded before any form reads db, so config forms show stored values.
		if (firstTime) {
			db.load();
			mainForm.setTitle("WLIrc");
			mainForm.append("WLIrc "+VERSION+"\n");
			mainForm.append("By SampleAuthor");
			mainForm.addCommand(connectCommand);
			mainForm.addCommand(configCommand);
			mainForm.addCommand(advancedCommand);
			mainForm.addCommand(fontCommand);
			mainForm.addCommand(exitCommand);
			mainForm.setCommandListener(this);
			display.setCurrent(mainForm);

			firstTime = false;
		}
	}

	/**
	 * Only the okCommand branch uses s, reading its title to tell which config form is being
	 * saved.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (c == connectCommand) {
			if (db.nick == null || db.nick.equals("")) {
				Alert alert = new Alert("Warning", "Nick must be set! (Is set under config)", null, AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
				return;
			}
			// CON_SOCKET and CON_HTTPPOLL follow the order of cgconnection, which is Socket then
			// Http. Any other value leaves irc as it was.
			if (db.connection == Database.CON_SOCKET) {
				irc = new SocketIrc(db, display);
			} else if (db.connection == Database.CON_HTTPPOLL) {
				irc = new PollHttpIrc(db, display);
			}
			// Console is made and shown before the Listener starts. The Listener runs on a new
			// thread so this callback returns at once instead of blocking the UI event thread.
			onlineusers=new Vector();
			console = new Console(display, db, irc);
			display.setCurrent(console.getDisplayable());

			Listener listener = new Listener(display, db, irc);
			new Thread(listener).start();

		} else if (c == configCommand) {

			// A new form is built on each visit and filled from db, so edits that were cancelled
			// earlier are not shown again.
			configForm = new Form("Config");

			tfnick = new TextField("Nick", db.nick, 20, TextField.ANY);
			configForm.append(tfnick);
			tfrealname = new TextField("Real name", db.realname, 50,
					TextField.ANY);
			configForm.append(tfrealname);
			tfchannel = new TextField("Channels", db.channels, 600,
					TextField.ANY);
			configForm.append(tfchannel);
			tfhost = new TextField("Irc server", db.host, 200, TextField.ANY);
			configForm.append(tfhost);
			// The NUMERIC field with 5 characters limits the port to at most 99999.
			tfport = new TextField("Irc server port", new Integer(db.port)
					.toString(), 5, TextField.NUMERIC);
			configForm.append(tfport);
			tffriends = new TextField("Notifylist seperated with ,",
					db.friends, 100, TextField.ANY);
			configForm.append(tffriends);

			cgnotifiertype = new ChoiceGroup("Notifer type",
					ChoiceGroup.MULTIPLE);
			cgnotifiertype.append(NOTIFIER_TYPE_ALERT, null);
			cgnotifiertype.append(NOTIFIER_TYPE_SOUND, null);
			cgnotifiertype.append(NOTIFIER_TYPE_LOUD_SOUND, null);

			// notifier_TYPE holds letters "A" (message box), "s" (sound) and "S" (louder sound);
			// for example "As" ticks the first two boxes. The same array is then reused for the
			// three notify flags.
			boolean[] bvals = new boolean[3];
			bvals[0] = db.notifier_TYPE.indexOf("A") > -1;
			bvals[1] = db.notifier_TYPE.indexOf("s") > -1;
			bvals[2] = db.notifier_TYPE.indexOf("S") > -1;
			cgnotifiertype.setSelectedFlags(bvals);
			configForm.append(cgnotifiertype);

			cgnotify = new ChoiceGroup("Notify", ChoiceGroup.MULTIPLE);
			cgnotify.append(NOTIFY_FRIEND, null);
			cgnotify.append(NOTIFY_PRIV, null);
			cgnotify.append(NOTIFY_CHAN, null);
			System.err.println("DBFRIEND: "+db.notifier_FRIEND);
			bvals[0] = db.notifier_FRIEND;
			bvals[1] = db.notifier_PRIV;
			bvals[2] = db.notifier_CHAN;

			cgnotify.setSelectedFlags(bvals);
			configForm.append(cgnotify);

			configForm.addCommand(okCommand);
			configForm.addCommand(cancelCommand);
			configForm.setCommandListener(this);

			display.setCurrent(configForm);

		} else if (c == advancedCommand) {

			configForm = new Form("Advanced Config");

			cgconnection = new ChoiceGroup("Connection type",
					ChoiceGroup.EXCLUSIVE);
			cgconnection.append(CON_SOCKET, null);
			cgconnection.append(CON_HTTPPOLL, null);
			// db.connection is used directly as an index, so it must be 0 or 1; ChoiceGroup throws
			// IndexOutOfBoundsException for anything else. The same holds for db.debug below.
			cgconnection.setSelectedIndex(db.connection, true);
			configForm.append(cgconnection);

			tfpolltime = new TextField("Poll time", new Integer(db.polltime)
					.toString(), 4, TextField.NUMERIC);
			configForm.append(tfpolltime);

			cgwait = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
			cgwait.append(USE_WAIT, null);
			cgwait.append(USE_FAST, null);
			cgwait.append(SOCKET_POLL,null);
			cgwait.append(GUI_SHOW_MOTD,null);
			cgwait.append(GUI_TIMESTAMP,null);

			boolean[] bvals = new boolean[5];
			bvals[0] = db.waitafterdata;
			bvals[1] = db.fastconnect;
			bvals[2] = db.socket_poll;
			bvals[3] = db.show_motd;
			bvals[4] = db.gui_timestamp;

			cgwait.setSelectedFlags(bvals);
			configForm.append(cgwait);

			tfgateway = new TextField("Gateway", db.gateway, 800,
					TextField.URL);
			configForm.append(tfgateway);

			cgdebug = new ChoiceGroup("Information", ChoiceGroup.EXCLUSIVE);
			cgdebug.append(INFO_LITTLE, null);
			cgdebug.append(INFO_NORMAL, null);
			cgdebug.setSelectedIndex(db.debug, true);
			configForm.append(cgdebug);

			tfStartupScript = new TextField(
					"Startup script (server commands separeted with ';')",
					 db.startupScript, 1000, TextField.ANY);
			configForm.append(tfStartupScript);

			tfpassword = new TextField("Server password", db.password, 10,
					TextField.PASSWORD);
			configForm.append(tfpassword);

			cgencoding = new ChoiceGroup("Encoding",
					ChoiceGroup.EXCLUSIVE);
			cgencoding.append("Western europe (ISO-8859-1)", null);
			cgencoding.append("Eastern europe (ISO-8859-2)", null);
			cgencoding.append("Russian (Koi8r)", null);
			cgencoding.append("Cyrrilic (cp1251)", null);
			cgencoding.append("Baltic (cp1257)", null);
			cgencoding.append("Other", null);

                        // Stays empty unless the stored encoding matches none of the listed ones,
                        // so the Other field shows a custom name only.
                        String encoding="";
			// Lowercases db.encoding in place before matching; for example "ISO-8859-1" becomes
			// "iso-8859-1" and selects index 0. The checks run in order and the first match wins.
			db.encoding=db.encoding.toLowerCase();
			System.err.println("DBENC: "+db.encoding);
			if(db.encoding.equals("iso-8859-1")) {
				cgencoding.setSelectedIndex(0,true);
                        }
			else if(Encoding.isiso8859_2(db.encoding)) {
				cgencoding.setSelectedIndex(1,true);
                        }
                        else if(Encoding.iskoi8r(db.encoding)) {
				cgencoding.setSelectedIndex(2,true);
                        }
                        else if(Encoding.iscp1251(db.encoding)) {
				cgencoding.setSelectedIndex(3,true);
                        }
			else if(Encoding.iscp1257(db.encoding)) {
				cgencoding.setSelectedIndex(4,true);
                        }
			else {
				encoding=db.encoding;
				cgencoding.setSelectedIndex(5,true);
                        }
			configForm.append(cgencoding);
			// Holds a custom encoding name of at most 15 characters; Save reads it only when
			// "Other" (index 5) is selected.
			tfEncoding=new TextField("Other",encoding,15,TextField.ANY);
			configForm.append(tfEncoding);

			tfmaxLinesWindow=new TextField("Max lines in window",new Integer(db.maxLinesInWindow).toString(),5,TextField.NUMERIC);
			configForm.append(tfmaxLinesWindow);

			configForm.addCommand(okCommand);
			configForm.addCommand(cancelCommand);
			configForm.setCommandListener(this);

			display.setCurrent(configForm);

		} else if (c == okCommand) {

			// Both config forms share okCommand, so the title picks the branch; "Advanced Config"
			// and any other title fall to the else branch.
			if (((Form) s).getTitle().equals("Config")) {
				// A null field means this form's values were already saved or cancelled, so
				// nothing is copied.
				if (tfhost == null) {
					display.setCurrent(mainForm);
					return;
				}

				if (tfnick.getString() == null || tfnick.getString().equals("")) {
					Alert a = new Alert("Warning", "Nick must be set", null, AlertType.WARNING);
					a.setTimeout(Alert.FOREVER);
					display.setCurrent(a);
					return;
				}

				// The port is parsed before any db field is set; an empty field throws
				// NumberFormatException and leaves db unchanged.
				db.port = Integer.parseInt(tfport.getString());
				db.host = tfhost.getString();
				db.channels = tfchannel.getString();
				db.nick = tfnick.getString();
				db.realname = tfrealname.getString();
				db.friends = tffriends.getString();

				// Rebuilds the letter string in the fixed order A, s, S; for example ticking the
				// first and third boxes stores "AS". bvals is reused for the notify flags.
				boolean[] bvals = new boolean[3];
				cgnotifiertype.getSelectedFlags(bvals);
				String type = "";
				if (bvals[0])
					type += "A";
				if (bvals[1])
					type += "s";
				if (bvals[2])
					type += "S";
				db.notifier_TYPE = type;
				cgnotify.getSelectedFlags(bvals);
				db.notifier_FRIEND = bvals[0];
				db.notifier_PRIV = bvals[1];
				db.notifier_CHAN = bvals[2];

			} else {
				if (tfgateway == null) {
					display.setCurrent(mainForm);
					return;
				}

				// An empty poll time or max lines field makes parseInt throw NumberFormatException
				// before any db field is changed.
				int polltime = Integer.parseInt(tfpolltime.getString());
				int maxLinesInWindow = Integer.parseInt(tfmaxLinesWindow.getString());
				db.gateway = tfgateway.getString();
				db.debug = cgdebug.getSelectedIndex();

				boolean[] bvals = new boolean[5];
				cgwait.getSelectedFlags(bvals);

				db.waitafterdata = bvals[0];
				db.fastconnect = bvals[1];
				db.socket_poll = bvals[2];
				db.show_motd=bvals[3];
				db.gui_timestamp=bvals[4];
				db.polltime = polltime;
				db.startupScript = tfStartupScript.getString();
				db.password = tfpassword.getString();
				db.connection = cgconnection.getSelectedIndex();
				// Indexes 0 to 4 map to fixed charset names, and any other index takes the Other
				// field's text as typed, which may be empty.
				switch(cgencoding.getSelectedIndex()) {
					case 0:
						db.encoding="ISO-8859-1";
							       break;
					case 1:
						db.encoding="ISO-8859-2";
							       break;
					case 2:
						db.encoding="KOI8R";
							       break;
					case 3:
						db.encoding="CP1251";
							       break;
					case 4:
						db.encoding="CP1257";
							       break;
					default:
							       db.encoding=tfEncoding.getString();
				}
				db.maxLinesInWindow=maxLinesInWindow;
			}

			// Runs after either form has been copied. The following nulling means a second Save on
			// the same form finds tfhost or tfgateway null and goes straight back.
			db.save(2);

			tfhost = null;
			tfgateway = null;
			configForm = null;
			cgdebug = null;
			cgconnection = null;
			cgwait = null;
			tfchannel = null;
			tfpolltime = null;
			tfnick = null;
			tffriends = null;
			tfrealname = null;
			tfStartupScript = null;
			tfpassword = null;
			tfport = null;
			tfEncoding=null;
			tfmaxLinesWindow=null;
			cgnotifiertype = null;
			cgnotify = null;

			display.setCurrent(mainForm);

		} else if (c == cancelCommand) {
			// Discards edits and also clears the font groups, so fontOkCommand and
			// fontPreviewCommand do nothing until the font form is rebuilt, because both test
			// cgsize.
			tfhost = null;
			tfgateway = null;
			configForm = null;
			cgconnection = null;
			cgdebug = null;
			tfchannel = null;
			tfnick = null;
			tfrealname = null;
			tfpolltime = null;
			tffriends = null;
			cgsize = null;
			cgtype = null;
			cgstyle = null;
			tfStartupScript = null;
			tfpassword = null;
			tfport = null;
			tfEncoding=null;
			tfmaxLinesWindow=null;
			display.setCurrent(mainForm);
		} else if (c == fontCommand) {
			// The selected indexes become db.font_size, db.font_face and db.font_style, so the
			// order of the appended labels must stay fixed.
			fontform = new Form("Config font");
			cgsize = new ChoiceGroup("Size", ChoiceGroup.EXCLUSIVE);
			cgsize.append(FONT_LARGE, null);
			cgsize.append(FONT_MEDIUM, null);
			cgsize.append(FONT_SMALL, null);
			cgsize.setSelectedIndex(db.font_size, true);
			fontform.append(cgsize);
			cgtype = new ChoiceGroup("Type", ChoiceGroup.EXCLUSIVE);
			cgtype.append(FONT_MONOSPACE, null);
			cgtype.append(FONT_PROPOTIONAL, null);
			cgtype.append(FONT_SYSTEM, null);
			cgtype.setSelectedIndex(db.font_face, true);
			fontform.append(cgtype);
			cgstyle = new ChoiceGroup("Style", ChoiceGroup.EXCLUSIVE);
			cgstyle.append(FONT_PLAIN, null);
			cgstyle.append(FONT_BOLD, null);
			cgstyle.append(FONT_ITALIC, null);
			cgstyle.setSelectedIndex(db.font_style, true);
			fontform.append(cgstyle);
			fontform.addCommand(fontOkCommand);
			fontform.addCommand(fontPreviewCommand);
			fontform.addCommand(cancelCommand);
			fontform.setCommandListener(this);
			display.setCurrent(fontform);
		} else if (c == fontOkCommand && cgsize != null) {
			db.font_face = cgtype.getSelectedIndex();
			db.font_size = cgsize.getSelectedIndex();
			db.font_style = cgstyle.getSelectedIndex();
			db.save(2);
			cgsize = null;
			cgtype = null;
			cgstyle = null;
			display.setCurrent(mainForm);
		} else if(c==fontPreviewCommand && cgsize!=null) {
			// DisplayCanvas takes its font from db when it is made, so the selection is in db only
			// while the preview is made, and the kept font is put back. Only fontOkCommand saves.
			int face = db.font_face, size = db.font_size, style = db.font_style;
			db.font_face = cgtype.getSelectedIndex();
			db.font_size = cgsize.getSelectedIndex();
			db.font_style = cgstyle.getSelectedIndex();
			fontPreviewCanvas=new DisplayCanvas("Preview",db);
			db.font_face = face;
			db.font_size = size;
			db.font_style = style;
			// A fixed sample line of capitals and digits is shown so the chosen font can be
			// judged.
			fontPreviewCanvas.addText(new Message("QWERTYUIOPASDFGHJKLZXCVBNM 1234567890",1));
			fontPreviewCanvas.addCommand(fontPreviewOKCommand);
			fontPreviewCanvas.setCommandListener(this);
			display.setCurrent(fontPreviewCanvas);
		} else if (c == fontPreviewOKCommand) {
			// Returns to the same font form, whose choice groups still hold the unsaved selection.
			fontPreviewCanvas=null;
			display.setCurrent(fontform);
		} else {
			// Any command not matched above, such as dismissing an alert, falls back to the main
			// form.
			display.setCurrent(mainForm);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Pads to two digits for time stamps: 7 gives "07", while 12 gives "12" unchanged.
	 */
	public static String addPrezedingZero(int i) {
		if (i < 10)
			return "0" + i;
		return "" + i;
	}

	/**
	 * Only the first character is tested; an empty string returns false.
	 */
	public static boolean isChannel(String s) {
		return (s.startsWith("#") || s.startsWith("&") || s.startsWith("!")
				|| s.startsWith(".") || s.startsWith("+") || s.startsWith("~"));
	}

        /**
         * A null from splitString, for empty text or an empty separator, becomes an empty Vector
         * instead of null.
         */
        public static Vector splitStringToVector(String text,String s) {
                String[] tmp=splitString(text,s);
                Vector val=new Vector();
                if(tmp!=null) {
                        for(int i=0;i<tmp.length;i++) {
                                val.addElement(tmp[i]);
                        }
                }
                return val;
        }

	/**
	 * Each letter in db.notifier_TYPE adds one effect independently. "S" plays the info sound
	 * three times in a row, so "sS" plays it four times. The alert is shown only when the current
	 * screen is not already an Alert, and the lock on ds makes that check and the switch one step
	 * for code that also locks on the Display.
	 */
	public static void notifier(String title, String text, Database db,
			Display ds) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);

		if (db.notifier_TYPE.indexOf("s") != -1) {
			alert.getType().playSound(ds);
		}
		if (db.notifier_TYPE.indexOf("S") != -1) {
			alert.getType().playSound(ds);
			alert.getType().playSound(ds);
			alert.getType().playSound(ds);
		}
		if (db.notifier_TYPE.indexOf("A") != -1) {
			synchronized (ds) {
				if (!(ds.getCurrent() instanceof Alert)) {
					alert.setTimeout(Alert.FOREVER);
					ds.setCurrent(alert);
				}
			}
		}
	}

	public static String trimName(String text) {
		char firstChar = text.charAt(0);
		if (firstChar == '@' || firstChar == '+' || firstChar == '~'
				|| firstChar == '&' || firstChar == '%')
			return text.substring(1).trim();
		return text.trim();
	}

	public static String toString(char ch) {
		char[] arr = { ch };
		return new String(arr);
	}

    	/**
    	 * Returns true for null or for a string with no characters.
    	 */
    	public static boolean hasNoValue(String str) {
            return str==null || str.equals("") || str.getBytes().length==0;
    	}

        /**
         * Keeps ASCII letters and digits and writes every other char as % plus the lowercase hex
         * of its code. For example a space (32) gives "%20", a newline (10) is padded to "%0a",
         * and a char above 255 gives more than two hex digits. Null input returns null.
         */
        public static String URLencode(String s) {
		if(s!=null) {
                        StringBuffer buffy=new StringBuffer();
                        int i=0;
                        try {
                                char tmp;
                                // runs until charAt throws past the end of the string
                                do {
                                        tmp=s.charAt(i++);

                                        if(tmp>='0' && tmp<='9' ||
                                                tmp>='A' && tmp<='Z' ||
                                                tmp>='a' && tmp<='z') {
                                                buffy.append(tmp);
                                        }
                                        else {
                                                buffy.append("%");
                                                if(tmp<=15)
                                                buffy.append("0");
                                                buffy.append(Integer.toHexString(tmp));
                                        }
                                }while(true);
                        }
                        catch(Exception e) {
                        }
                        return buffy.toString();
                }
                return null;
        }

        /**
         * Treats the Vector as a queue, removing from the front; it returns null when empty.
         */
        public static Object popFifo(Vector stack) {
                if(!stack.isEmpty()) {
                        Object o=stack.firstElement();
                        stack.removeElementAt(0);
                        return o;
                }
                return null;
        }

	/**
	 * Returns null for null or empty text or separator. Otherwise each found separator ends one
	 * piece and the rest of the string is searched again. old stays 0, so every search starts at
	 * the head of what remains. For example "a,,b" split on "," gives "a", "", "b", and a trailing
	 * separator gives a trailing "".
	 */
	public static String[] splitString(String text, String split) {
		if (text == null || text.equals("") || split == null || split.length() == 0)
			return null;

		String string = text;
		Vector vec = new Vector();
		int index = 0;
		int old = 0;

		while (index != -1) {
			index = string.indexOf(split, old);
			if (index != -1) {
				vec.addElement(string.substring(old, index));
				string = string.substring(index +
					split.length(), string.length());
			}
		}
		vec.addElement(string);

		String[] outputArr = new String[vec.size()];

		for (int i = 0; i < outputArr.length; i++) {
			outputArr[i] = (String) vec.elementAt(i);
		}
		return outputArr;
	}

	/**
	 * Case-insensitive search that returns the stored element in its own case. Every element must
	 * be a String, and text must not be null.
	 */
	public static Object getElement(Vector vec,String text) {
		if(vec!=null) {
			Enumeration enume=vec.elements();
			String tmp=null;
			while(enume.hasMoreElements()) {
				tmp=(String)enume.nextElement();
				if(tmp.toUpperCase().equals(text.toUpperCase())) {
					return tmp;
				}
			}
		}
		return null;
	}

	/**
	 * Joins the elements from index on with single spaces; for example
	 * {"PRIVMSG","#c","hi","there"} from 2 gives "hi there". An index at or past the end gives "".
	 */
	public static String argsfrom(String[] s,int index) {
		String formated="";
		for(int i=index;i<s.length;i++) {
			formated+=s[i]+" ";
		}
		return formated.trim();
	}

	/**
	 * Case-insensitive membership test; a null array gives false.
	 */
	public static boolean exists(String e[],String find) {
		if(e!=null) {
			for(int i=0;i<e.length;i++) {
				if(e[i].toUpperCase().equals(find.toUpperCase())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Synchronized on the class, like getPrivate, so two threads asking for the same new name
	 * cannot create two windows. A new window is shown once when it is created and keeps the name
	 * in its given case.
	 */
	public synchronized static Channel getChannel(String name,Display display,Database database,Irc irc) {
            name=name.trim();
            Channel channel=(Channel)channels.get(name.toUpperCase());
            if(channel==null) {
            	channel=new Channel(display,database,irc,name);
				channels.put(name.toUpperCase(),channel);
				channel.show();
		}
		return channel;
	}

	public synchronized static Private getPrivate(String name,Display display,Database database,Irc irc) {
		name=trimName(name);
		Private privateWindow=(Private)privates.get(name.toUpperCase());
		if(privateWindow==null) {
				privateWindow=new Private(display,database,irc,name);
				privates.put(name.toUpperCase(),privateWindow);
				privateWindow.show();
		}
		return privateWindow;
	}

	public static Hashtable getChannels() {
		return channels;
	}

	public static Hashtable getPrivates() {
		return privates;
	}

	public static Console getConsole() {
		return console;
	}
        /**
         * Empties the window stack and both tables and clears the console, so later lookups create
         * fresh windows.
         */
        public static void cleanup() {
	allwindows.removeAllElements();
                getChannels().clear();
                getPrivates().clear();
                getConsole().clear();
        }

	/**
	 * Prints to the error stream and shows a modal alert; once the alert is dismissed the display
	 * moves to d instead of the previous screen.
	 */
	public static void writeError(Exception e,Display display,Displayable d) {
	    System.err.println("ERROR> "+e.toString());
            Alert alert=new Alert("Error",e.getMessage(),null,AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert,d);
	}
}
