import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Runs one connection on its own thread: connects, logs in, polls the Irc and hands every line
 * the server sends to the windows.
 */
public class Listener implements Runnable {

	private Display display;
	private Database db;
	private Irc irc;
	private Console console;

	/**
	 * Time of the last ISON: -1 until the server's welcome, which sets 0 so that the first goes out.
	 */
	private long lastIson = -1;

	public Listener(Display display, Database db, Irc irc) {
		this.display = display;
		this.db = db;
		this.irc = irc;
	}

	/**
	 * The login lines, one writeLine: "PASS" only when a password is set.
	 */
	public static String authstring(Database db) {
		String auth = "";
		if (!WLIrc.hasNoValue(db.password))
			auth = "PASS " + db.password + "\n";
		// Example: password "secret", nick "wl", realname "Real Name" gives "PASS secret\nNICK
		// wl\nUSER wl 0 * :Real Name".
		return auth + "NICK " + db.nick + "\nUSER " + db.nick + " 0 * :" + db.realname;
	}

	/**
	 * With fast connect the Http gateway logs in, runs the script and joins the channels itself.
	 */
	private boolean gatewayLogsIn() {
		return irc instanceof PollHttpIrc && db.fastconnect;
	}

	public void run() {
		console = WLIrc.getConsole();
		console.writeInfo("Connecting to " + db.host + ":" + db.port);
		try {
			irc.connect(db.host, db.port);
		} catch (Exception e) {
			WLIrc.writeError(e, display, WLIrc.mainForm);
			WLIrc.cleanup();
			return;
		}
		try {
			// Under fast connect the gateway sends the login, so nothing is written here.
			if (!gatewayLogsIn())
				irc.writeLine(authstring(db));
			while (irc.isConnected()) {
				// One exchange, then every line that is ready is handled before the ISON check.
				irc.sendReceive(db.waitafterdata);
				String line;
				// isConnected is checked per line, so a disconnect part way through a batch leaves
				// the rest unhandled.
				while (irc.isConnected() && (line = irc.readLine()) != null) {
					handle(line);
				}
				askOnline();
			}
		} catch (IOException e) {
			WLIrc.writeError(e, display, WLIrc.mainForm);
			WLIrc.cleanup();
		}
		// Reached after a normal end and after an IOException alike; a failing disconnect is
		// ignored so "Disconnected" is always written.
		try {
			irc.disconnect();
		} catch (IOException e) {
		}
		console.writeInfo("Disconnected");
	}

	/**
	 * Every poll time seconds "ISON" for the notify list: always on Http, where it rides on the
	 * poll, and on a socket only with "Socket poll".
	 */
	private void askOnline() throws IOException {
		String[] friends = db.getFriends();
		// lastIson is negative until 001, so no ISON goes out before login.
		if (lastIson < 0 || friends == null)
			return;
		if (!(irc instanceof PollHttpIrc) && !db.socket_poll)
			return;
		long now = System.currentTimeMillis();
		// polltime is in seconds; polltime 60 means 60000 ms between ISONs. After welcome sets 0,
		// the first check always passes.
		if (now - lastIson < db.polltime * 1000L)
			return;
		lastIson = now;
		String ison = "ISON";
		for (int i = 0; i < friends.length; i++) {
			// Blank entries are skipped; if all are blank, a bare "ISON" is still sent.
			if (!friends[i].trim().equals(""))
				ison += " " + friends[i].trim();
		}
		irc.writeLine(ison);
	}

	/**
	 * Handles one line, ":prefix COMMAND params :trailing" or "COMMAND params". The trailing text,
	 * where there is one, is the last parameter.
	 */
	private void handle(String line) throws IOException {
		String prefix = "";
		if (line.startsWith(":")) {
			int space = line.indexOf(' ');
			// A prefix with no command after it is dropped.
			if (space < 0)
				return;
			prefix = line.substring(1, space);
			line = line.substring(space + 1);
		}
		String trailing = null;
		// Only the first " :" splits, so the trailing text keeps its own spaces and colons.
		// ":bob!u@h PRIVMSG #chan :hello all" gives prefix "bob!u@h" and p = {"PRIVMSG", "#chan",
		// "hello all"}.
		int colon = line.indexOf(" :");
		if (colon >= 0) {
			trailing = line.substring(colon + 2);
			line = line.substring(0, colon);
		}
		Vector words = WLIrc.splitStringToVector(line.trim(), " ");
		// Double spaces leave empty words; they go before the trailing is added, so an empty
		// trailing still counts.
		while (words.removeElement("")) {
		}
		if (trailing != null)
			words.addElement(trailing);
		if (words.isEmpty())
			return;
		String[] p = new String[words.size()];
		words.copyInto(p);
		String command = p[0].toUpperCase();
		String nick = prefix;
		// A server prefix such as "srv" has no '!' and stays whole.
		if (nick.indexOf('!') >= 0)
			nick = nick.substring(0, nick.indexOf('!'));
		boolean mine = nick.equalsIgnoreCase(db.nick);
		// The channel a line names: after the target on a numeric, before the names on 353.
		int at = command.equals("353") ? p.length - 2 : Character.isDigit(command.charAt(0)) ? 2 : 1;
		Channel channel = at > 0 && at < p.length ? open(p[at]) : null;

		if (command.equals("PING")) {
			irc.writeLine("PONG :" + p[p.length - 1]);
		} else if (command.equals("PRIVMSG") && p.length > 2) {
			privmsg(nick, p[1], p[2]);
		} else if (command.equals("NOTICE") && p.length > 2 && p[2].startsWith("\001")) {
			ctcpReply(nick, p[2]);
		} else if (command.equals("JOIN") && p.length > 1) {
			// Your own JOIN opens the window; anyone else's reaches only a window already open.
			if (mine) {
				WLIrc.getChannel(p[1], display, db, irc);
			} else if (channel != null) {
				channel.addName(nick);
				channel.updateHeader();
				channel.writeInfo(nick + " has joined");
			}
		} else if (command.equals("PART")) {
			// A PART for a channel with no open window is ignored.
			if (channel == null) {
			} else if (mine) {
				channel.close();
			} else {
				channel.deleteName(nick);
				channel.updateHeader();
				channel.writeInfo(nick + " has left");
			}
		} else if (command.equals("QUIT")) {
			// QUIT names no channel, so every open channel holding the nick is updated.
			Enumeration e = WLIrc.getChannels().elements();
			while (e.hasMoreElements()) {
				channel = (Channel) e.nextElement();
				if (channel.hasName(nick)) {
					channel.deleteName(nick);
					channel.updateHeader();
					channel.writeInfo(nick + " has quit (" + WLIrc.argsfrom(p, 1) + ")");
				}
			}
		} else if (command.equals("NICK") && p.length > 1) {
			// mine was taken with the old nick, so db.nick changes before the lists are walked.
			if (mine)
				db.nick = p[1];
			Enumeration e = WLIrc.getChannels().elements();
			while (e.hasMoreElements()) {
				channel = (Channel) e.nextElement();
				String entry = entry(channel, nick);
				if (entry != null) {
					// The mode prefix is kept across the change: "@wl" becomes "@wl_".
					String mode = entry.substring(0, entry.length() - WLIrc.trimName(entry).length());
					channel.updateName(nick, mode + p[1]);
					channel.writeInfo(nick + " is now known as " + p[1]);
				}
			}
		} else if (command.equals("KICK") && p.length > 2) {
			String reason = WLIrc.argsfrom(p, 3);
			if (channel == null) {
			} else if (p[2].equalsIgnoreCase(db.nick)) {
				channel.writeInfo("You were kicked by " + nick + " (" + reason + ")");
			} else {
				channel.deleteName(p[2]);
				channel.updateHeader();
				channel.writeInfo(p[2] + " was kicked by " + nick + " (" + reason + ")");
			}
		} else if (command.equals("MODE") && p.length > 2 && WLIrc.isChannel(p[1])) {
			if (channel != null)
				mode(channel, nick, p);
		} else if (command.equals("332") || command.equals("TOPIC")) {
			if (channel != null) {
				channel.topic = p[p.length - 1];
				channel.writeInfo(command.equals("TOPIC") ? nick + " changed the topic to: " + channel.topic
						: "Topic: " + channel.topic);
			}
		} else if (command.equals("353")) {
			if (channel != null) {
				// The first 353 of a reply clears the list; later 353s append until 366 resets
				// readinglist, so a new reply replaces the list instead of adding to it.
				if (!channel.readinglist) {
					channel.names.removeAllElements();
					channel.readinglist = true;
				}
				String[] names = WLIrc.splitString(p[p.length - 1], " ");
				for (int i = 0; names != null && i < names.length; i++) {
					if (!names[i].equals(""))
						channel.addName(names[i]);
				}
			}
		} else if (command.equals("366")) {
			if (channel != null) {
				channel.readinglist = false;
				channel.updateHeader();
			}
		} else if (command.equals("303")) {
			online(WLIrc.argsfrom(p, 2));
		} else {
			// 001 is also passed to status, so the welcome text is shown.
			if (command.equals("001") && p.length > 1)
				welcome(p[1]);
			status(command, nick, p);
		}
	}

	/**
	 * The server's welcome names the nick; then the startup script and the channels, unless the
	 * gateway does them.
	 */
	private void welcome(String nick) throws IOException {
		// The server's nick replaces the one asked for, e.g. "wl2" after a 433 for "wl".
		db.nick = nick;
		// From here askOnline may send.
		lastIson = 0;
		if (gatewayLogsIn())
			return;
		// The script goes out before the JOINs; "MODE wl +i; ;AWAY :not here" sends two lines, the
		// blank piece skipped.
		String[] script = WLIrc.splitString(db.startupScript, ";");
		for (int i = 0; script != null && i < script.length; i++) {
			if (!script[i].trim().equals(""))
				irc.writeLine(script[i].trim());
		}
		String[] channels = db.getChannels();
		for (int i = 0; channels != null && i < channels.length; i++) {
			if (!channels[i].trim().equals(""))
				irc.writeLine("JOIN " + channels[i].trim());
		}
	}

	/**
	 * The open window of a channel, or null: lines for a channel that is not open are skipped.
	 */
	private Channel open(String name) {
		// Windows are kept under trimmed upper-case names, "#chan" as "#CHAN".
		return (Channel) WLIrc.getChannels().get(name.trim().toUpperCase());
	}

	/**
	 * The names list's entry for a nick, with its "@" or "+", or null.
	 */
	private String entry(Channel channel, String nick) {
		for (int i = 0; i < channel.names.size(); i++) {
			String entry = (String) channel.names.elementAt(i);
			// equals, so the nick must match in case.
			if (WLIrc.trimName(entry).equals(nick))
				return entry;
		}
		return null;
	}

	private void privmsg(String nick, String target, String text) throws IOException {
		boolean channelMessage = WLIrc.isChannel(target);
		// CTCP requests are answered or shown, never written as text; requests other than these
		// three are dropped.
		if (text.startsWith("\001")) {
			String[] ctcp = ctcp(text);
			String request = ctcp[0], argument = ctcp[1];
			if (request.equals("VERSION")) {
				irc.writeLine("NOTICE " + nick + " :\001VERSION WLIrc " + WLIrc.VERSION + "\001");
			} else if (request.equals("PING")) {
				irc.writeLine("NOTICE " + nick + " :\001PING " + argument + "\001");
			} else if (request.equals("ACTION")) {
				if (channelMessage)
					WLIrc.getChannel(target, display, db, irc).write(nick, argument, true);
				else
					WLIrc.getPrivate(nick, display, db, irc).write("* " + nick + " " + argument, true);
			}
			return;
		}
		ScreenOutput window;
		boolean notify;
		if (channelMessage) {
			Channel channel = WLIrc.getChannel(target, display, db, irc);
			channel.write(nick, text, false);
			window = channel;
			notify = db.notifier_CHAN;
		} else {
			Private priv = WLIrc.getPrivate(nick, display, db, irc);
			priv.write(nick, text, false);
			window = priv;
			notify = db.notifier_PRIV;
		}
		if (notify && !window.getDisplayable().isShown())
			WLIrc.notifier(window.getName(), nick + "> " + text, db, display);
	}

	/**
	 * A NOTICE carrying a CTCP reply: a PING that this client sent is timed, VERSION shown.
	 */
	private void ctcpReply(String nick, String text) {
		String[] ctcp = ctcp(text);
		String reply = ctcp[0], argument = ctcp[1].trim();
		// The key is used once: removed on a match. A PING whose key is not listed falls through
		// to the last branch.
		Long sent = (Long) WLIrc.ctcplist.get(argument);
		if (reply.equals("PING") && sent != null) {
			WLIrc.ctcplist.remove(argument);
			console.writeInfo("Ping reply from " + nick + ": "
					+ (System.currentTimeMillis() - sent.longValue()) + " ms");
		} else if (reply.equals("VERSION")) {
			console.writeInfo("Version reply from " + nick + ": " + argument);
		} else {
			console.writeInfo("-" + nick + "- " + reply + " " + argument);
		}
	}

	/**
	 * A CTCP text, char 1 before it and, where it isn't left out, after it: its upper-cased
	 * request and its argument.
	 */
	private static String[] ctcp(String text) {
		// Callers check the leading char 1. "\001PING 42\001" gives {"PING", "42"},
		// "\001VERSION\001" gives {"VERSION", ""}.
		String ctcp = text.substring(1);
		if (ctcp.endsWith("\001"))
			ctcp = ctcp.substring(0, ctcp.length() - 1);
		int space = ctcp.indexOf(' ');
		if (space < 0)
			return new String[] {ctcp.toUpperCase(), ""};
		return new String[] {ctcp.substring(0, space).toUpperCase(), ctcp.substring(space + 1)};
	}

	/**
	 * A channel MODE: shown, and each o or v change kept in the names list. The modes that take
	 * a nick or another argument use the next one in turn.
	 */
	private void mode(Channel channel, String nick, String[] p) {
		Vector args = new Vector();
		for (int i = 3; i < p.length; i++)
			args.addElement(p[i]);
		channel.writeInfo(nick + " sets mode " + WLIrc.argsfrom(p, 2));
		boolean plus = true;
		String modes = p[2];
		for (int i = 0; i < modes.length(); i++) {
			char c = modes.charAt(i);
			if (c == '+' || c == '-') {
				plus = c == '+';
			} else if ("ovbkeIhqa".indexOf(c) >= 0 || (c == 'l' && plus)) {
				String target = (String) WLIrc.popFifo(args);
				// Other modes still use up their argument so the ones after stay in line.
				if (target == null || (c != 'o' && c != 'v'))
					continue;
				String entry = entry(channel, target);
				if (entry == null)
					continue;
				// Any removal leaves the bare nick, whatever prefix it had; +v does not replace
				// "@".
				if (!plus)
					channel.updateName(target, target);
				else if (c == 'o')
					channel.updateName(target, "@" + target);
				else if (!entry.startsWith("@"))
					channel.updateName(target, "+" + target);
			}
		}
	}

	/**
	 * 303: who of the notify list is online now, against WLIrc.onlineusers.
	 */
	private void online(String list) {
		Vector now = WLIrc.splitStringToVector(list, " ");
		while (now.removeElement("")) {
		}
		for (int i = 0; i < now.size(); i++) {
			String friend = (String) now.elementAt(i);
			// Compared with the previous list before it is replaced below; the order matters.
			if (WLIrc.getElement(WLIrc.onlineusers, friend) == null) {
				console.writeInfo(friend + " is online");
				if (db.notifier_FRIEND)
					WLIrc.notifier("Notify", friend + " is online", db, display);
			}
		}
		for (int i = 0; i < WLIrc.onlineusers.size(); i++) {
			String friend = (String) WLIrc.onlineusers.elementAt(i);
			if (WLIrc.getElement(now, friend) == null)
				console.writeInfo(friend + " went offline");
		}
		WLIrc.onlineusers.removeAllElements();
		for (int i = 0; i < now.size(); i++)
			WLIrc.onlineusers.addElement(now.elementAt(i));
	}

	/**
	 * Numerics, NOTICE, ERROR and the rest go to the Status window: the parameters after the
	 * target, then the trailing text. Errors and notices as information, so that they show at "No
	 * extra window" too; the message of the day only with "Show motd".
	 */
	private void status(String command, String nick, String[] p) {
		boolean numeric = Character.isDigit(command.charAt(0));
		String text = WLIrc.argsfrom(p, 2);
		// 375, 372 and 376 are the message of the day.
		if (command.equals("375") || command.equals("372") || command.equals("376")) {
			if (db.show_motd)
				console.write(text, false);
		} else if (command.equals("NOTICE")) {
			console.writeInfo("-" + nick + "- " + text);
		} else if (command.equals("ERROR")) {
			// "ERROR :Closing link" gives p = {"ERROR", "Closing link"}, so everything from index
			// 0 is shown.
			console.writeInfo(WLIrc.argsfrom(p, 0));
		} else if (numeric && (command.charAt(0) == '4' || command.charAt(0) == '5')) {
			console.writeInfo(text);
		} else if (numeric) {
			console.write(text, false);
		} else {
			console.write(nick + " " + WLIrc.argsfrom(p, 0), false);
		}
	}
}
