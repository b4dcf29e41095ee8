/*
 * Holds the client settings as fields with defaults and persists them in the RMS store "config" as
 * three records: 1 is the version text "1.01", 2 is the 27 settings joined with NUL in a fixed
 * order, and 3 is the message filters, each followed by a NUL. load either reads these back or,
 * when the count or version differs, deletes the store and writes the current defaults, returning
 * whether it was a first run. save rewrites record 2 or 3 alone. setRecStore and the getRecord
 * calls in load must use the same index for each field.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Handles configuration values and message type filters.
 *
 */ 
public class Database {

	/**
	 * Message filter strings, stored in record 3.
	 */
	protected Vector messages = new Vector();
	protected String host = "irc.homelien.no";
	protected String gateway = "http://gateway.example/wap/httpgateway";
	protected String nick = "";
	protected String channels = "#WLIrc";
	protected int port = 6667;
	public static final int LITTLE_INFO = 0, NORMAL_INFO = 1;
	protected int debug = NORMAL_INFO; // To debug, 0 = little, 1 = much
	/**
	 * Uses CON_SOCKET or CON_HTTPPOLL.
	 */
	protected int connection = 0; // 0-socket, 1-HTTP Polling
	protected int polltime = 30;
	protected int font_face = 0; //0-MONOSPACE, 1-PROPORTIONAL, 2-SYSTEM
	protected int font_style = 0;//0-PLAIN, 1-BOLD, 2-ITALIC
	protected int font_size = 2; //0-LARGE, 1-MEDIUM, 2-SMALL
	protected boolean waitafterdata = true; //when using no socket support
	protected String startupScript = "";
	protected String password = "";
	protected String encoding = "";
    protected int maxLinesInWindow = 200;
	protected String userkey = "";
	protected String realname = "WLirc user";
    protected String friends = "";
    protected boolean fastconnect = false;
    
    protected boolean notifier_PRIV = false;
    protected boolean notifier_CHAN = false;
    protected boolean notifier_FRIEND = false;
    protected String notifier_TYPE = "S";
    protected boolean socket_poll = false;
    protected boolean show_motd = true;
    protected boolean gui_timestamp = false;

	private Display display;


	//CONSTANTS
	public static final int CON_SOCKET = 0;
	public static final int CON_HTTPPOLL = 1;

	/**
	 * Number of entries in the config record; setRecStore fills indices 0 to 26.
	 */
	private static final int NUMREC = 27;
	private static final String NAMEOFSTORE = "config";


	public Database(Display display) {
		this.display = display;

	}

	public boolean load() {
		boolean firstconnect = true;

		try {
			//1 - version
			//2 - config
			//3 - message filters

			RecordStore rs = RecordStore.openRecordStore(NAMEOFSTORE, true);
			// Only a store holding exactly three records with version "1.01" is read; anything
			// else falls to the rebuild branch.
			if(rs.getNumRecords() == 3 && new String(rs.getRecord(1)).equals("1.01")) {
				firstconnect = false;

				String config = new String(rs.getRecord(2));
				String filter = "";
				// MIDP returns null for a record with no data, which is how the empty filter
				// record written below comes back.
				if(rs.getRecord(3) != null)
					filter = new String(rs.getRecord(3));

				// A missing or non-numeric entry makes the getRecord calls throw; the catch
				// reports it after firstconnect has already become false, leaving the fields set
				// so far.
				String[] tmp = WLIrc.splitString(config, String.valueOf('\0'));

				host = getRecordString(tmp, 0);
				gateway = getRecordString(tmp, 1);
				nick = getRecordString(tmp, 2);
				channels = getRecordString(tmp, 3);
				debug = getRecordInt(tmp, 4);
				connection = getRecordInt(tmp, 5);
				polltime = getRecordInt(tmp, 6);
				font_face = getRecordInt(tmp, 7);
				font_style = getRecordInt(tmp, 8);
				font_size = getRecordInt(tmp, 9);
				waitafterdata = getRecordBoolean(tmp, 10);
		        startupScript = getRecordString(tmp, 11);
				password = getRecordString(tmp, 12);
				port = getRecordInt(tmp, 13);
				encoding = getRecordString(tmp, 14);
                maxLinesInWindow = getRecordInt(tmp, 15);
				userkey = getRecordString(tmp, 16);
				realname = getRecordString(tmp, 17);
				friends = getRecordString(tmp, 18);
                fastconnect = getRecordBoolean(tmp, 19);

                notifier_TYPE = getRecordString(tmp, 20);
                notifier_CHAN = getRecordBoolean(tmp, 21);
                notifier_FRIEND = getRecordBoolean(tmp, 22);
                notifier_PRIV = getRecordBoolean(tmp, 23);
                socket_poll = getRecordBoolean(tmp, 24);
                show_motd = getRecordBoolean(tmp, 25);
                gui_timestamp = getRecordBoolean(tmp, 26);

				messages = WLIrc.splitStringToVector(filter, String.valueOf('\0'));
				// Every entry is saved with a NUL after it, so the split ends in an empty one.
				if(!messages.isEmpty())
					messages.removeElementAt(messages.size() - 1);
			}
			else {

				// The store must be closed before deleteRecordStore can remove it.
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(NAMEOFSTORE);
				rs = RecordStore.openRecordStore(NAMEOFSTORE, true);
				byte[] version = "1.01".getBytes();
				rs.addRecord(version, 0, version.length);

				String map[] = new String[NUMREC];

				// Encoding defaults to the platform's microedition.encoding, or ISO-8859-1 when
				// that is unset or empty.
				encoding = System.getProperty("microedition.encoding");
				if(encoding == null || encoding.equals("")) {
					encoding = "ISO-8859-1";
				}

				userkey = "";
				Random random = new Random();
				for(int i = 0; i < 2; i++) {
					// nextInt() % 25 lies in -24..24, so abs plus 65 gives 65..89, the letters A
					// to Y; the key is two such letters.
					int tmpr = Math.abs(random.nextInt() % 25) + 65;
					userkey += String.valueOf( (char) tmpr);
				}

				setRecStore(map);
				byte[] k = getByteArray(map);

				ByteArrayOutputStream b = new ByteArrayOutputStream();
				// An empty stream yields a zero-length array, so record 3 starts with no filters.
				byte[] h = b.toByteArray();

				// Records are added in order, so config lands at id 2 and filters at id 3 after
				// the version at id 1.
				rs.addRecord(k, 0, k.length);
				rs.addRecord(h, 0, h.length);
			}
			rs.closeRecordStore();
			rs = null;

		}
		catch(Exception e) {
			e.printStackTrace();
			System.err.println("ERROR DATABASE");
			WLIrc.writeError(e, display, WLIrc.mainForm);
		}
		return firstconnect;
	}

	private byte[] getByteArray(String[] map) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for(int j = 0; j < map.length; j++) {
			// Each entry gets a trailing NUL, including the last, which is why load drops the
			// final empty element from the filter split.
			b.write( (map[j] + String.valueOf('\0')).getBytes());
		}

		return b.toByteArray();
	}

	/**
	 * Null becomes an empty string and other values are trimmed.
	 */
	private String getRecordString(String[] map, int pos) throws Exception {
		String temp = map[pos];
		if(temp == null) {
			return "";
		}
		else {
			return temp.trim();
		}
	}

	private boolean getRecordBoolean(String[] map, int pos) throws Exception {
		String temp = map[pos];
		if(temp == null) {
			return false;
		}
		else {
			// Only "1" reads as true, matching toString(boolean).
			return temp.equals("1");
		}
	}

	private int getRecordInt(String[] map, int pos) throws Exception {
		String temp = map[pos];
		if(temp == null) {
			return 0;
		}
		else {
			// parseInt throws on text that is not a number; callers let the exception reach load's
			// catch.
			return Integer.parseInt(temp);
		}
	}

	private String toString(boolean value) {
	    return (value) ? "1" : "0";
	}


	public String[] getChannels() {
		// Null when unset, otherwise the comma-separated names, for example "#a,#b" gives two
		// entries.
		if(WLIrc.hasNoValue(channels))
			return null;

		return WLIrc.splitString(channels, ",");
	}
	
	public String[] getFriends() {
		if(WLIrc.hasNoValue(friends))
			return null;

		return WLIrc.splitString(friends, ",");
	}

	public Font getFont() {

		int style,size,face;

		// Values other than 0 and 1 fall through to the last choice, for style, size and face
		// alike.
		if(font_style==0)
			style=Font.STYLE_PLAIN;
		else if(font_style==1)
			style=Font.STYLE_BOLD;
		else
			style=Font.STYLE_ITALIC;
		
		if(font_size==0)
			size=Font.SIZE_LARGE;
		else if(font_size==1)
			size=Font.SIZE_MEDIUM;
		else
			size=Font.SIZE_SMALL;

		if(font_face==0)
			face=Font.FACE_MONOSPACE;
		else if(font_face==1)
			face=Font.FACE_PROPORTIONAL;
		else
			face=Font.FACE_SYSTEM;
		
		return Font.getFont(face,style,size);
	}

	/**
	 * Positions here must match the indices read in load, otherwise settings come back in the
	 * wrong fields.
	 */
	private void setRecStore(String[] map) {

		map[0] = host;
		map[1] = gateway;
		map[2] = nick;
		map[3] = channels;
		map[4] = new Integer(debug).toString();
		map[5] = new Integer(connection).toString();
		map[6] = new Integer(polltime).toString();
		map[7] = new Integer(font_face).toString();
		map[8] = new Integer(font_style).toString();
		map[9] = new Integer(font_size).toString();
		map[10] = toString(waitafterdata);
		map[11] = startupScript;
		map[12] = password;
		map[13] = new Integer(port).toString();
        map[14] = encoding;
        map[15] = new Integer(maxLinesInWindow).toString();
        map[16] = userkey;
        map[17] = realname;
        map[18] = friends;
        map[19] = toString(fastconnect); 
        
        map[20] = notifier_TYPE; 
        map[21] = toString(notifier_CHAN); 
        map[22] = toString(notifier_FRIEND); 
        map[23] = toString(notifier_PRIV); 
        map[24] = toString(socket_poll); 
        map[25] = toString(show_motd); 
        map[26] = toString(gui_timestamp); 

	}

	public void save(int record) {
		RecordStore rs1 = null;
		try {
			String[] tmp = null;

			// Only records 2 and 3 are handled; any other value leaves tmp null, getByteArray then
			// throws, and the error is reported.
			if(record == 2) {
				tmp = new String[NUMREC];
				setRecStore(tmp);
			}
			else if(record == 3) {

				tmp = new String[messages.size()];
				for(int i = 0; i < tmp.length; i++) {
					tmp[i] = (String) messages.elementAt(i);
				}
			}

			rs1 = RecordStore.openRecordStore(NAMEOFSTORE, true);
			byte[] b = getByteArray(tmp);
			// setRecord replaces the whole record, so every filter is written again on each save.
			rs1.setRecord(record, b, 0, b.length);
			rs1.closeRecordStore();
			rs1 = null;

		}
		catch(Exception e) {
			WLIrc.writeError(e, display, WLIrc.mainForm);
		}
		finally {
			// When the write fails, the store is still open and is closed here.
			try {
				if(rs1 != null)
					rs1.closeRecordStore();
			}
			catch(Exception e) {
			}
		}
	}
}
