/*
 * Runs an IRC line protocol over a MIDP socket, with two queues between the caller and the
 * network. Callers queue outgoing lines with writeLine and take received lines with readLine.
 * Repeated sendReceive calls do the actual I/O: each reads the available bytes, splits them at CR
 * or LF into trimmed, non-empty lines decoded with the database's encoding, and writes one queued
 * line. connect must run first, since it opens the streams that sendReceive and disconnect use.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

public class SocketIrc implements Irc {
    private DataOutputStream out;
    private DataInputStream in;
    private StreamConnection connection;

    private boolean isconnected = false;
    public Vector vectorSend;
    public Vector vectorReceive;

    private Display display;

    private Database db;

    // bytes left over after the last line break, prepended to the next read
    private byte[] restbyte;

    public SocketIrc(Database db, Display display) {
        this.db = db;
        vectorSend = new Vector();
        vectorReceive = new Vector();
        this.display = display;
        restbyte = null;
    }

    public boolean isConnected() {
        return (isconnected == true);
    }

    public void setConnected(boolean value) {
        isconnected = value;
    }

    /**
     * Each call reads only what is already available, so it never waits on the network, and it
     * sends at most one queued line.
     */
    public void sendReceive(boolean cont) throws IOException {
        String outgoing;
        int in_ava = in.available();
        int offset;
        if (in_ava > 0) {
            int offset_new = 0;
            offset = (restbyte == null) ? 0 : restbyte.length;
            byte[] b_all = new byte[offset + in_ava];
            if (restbyte != null) {
                System.arraycopy(restbyte, 0, b_all, 0, restbyte.length);
            }
            in.readFully(b_all, offset, in_ava);

            // For example, with no leftover and bytes "AB\r\nCD", the '\r' yields "AB" and the
            // '\n' yields "\r", which is trimmed to empty and dropped. The tail "\nCD" is kept for
            // the next call.
            for (int i = 0; i < b_all.length; i++) {
                String line;
                if ((b_all[i] == '\r') ||
                		(b_all[i] == '\n')) {
                    line = Encoding.toString(b_all, offset_new,
                            i - offset_new, db.encoding);
                    if (line != null) {
                        line = line.trim();
                        if (!line.equals("")) {
                            vectorReceive.addElement(line);
                        }
                    }
                    offset_new = i;
                }
            }
            // The segment after the last break, including that break byte, becomes the prefix for
            // the next read, so a line split across reads is joined.
            if (offset_new != b_all.length) {
                restbyte = new byte[b_all.length - offset_new];
                System.arraycopy(b_all, offset_new, restbyte, 0,
                        restbyte.length);
            }
        }
        // Lines leave in queue order, with CRLF appended.
        if (!vectorSend.isEmpty()) {
            outgoing = (String) WLIrc.popFifo(vectorSend);
            outgoing = outgoing + "\r\n";
            out.write(Encoding.getBytes(outgoing, db.encoding));
            out.flush();
        }

        // The pause happens only on an idle poll, so a loop of calls does not spin while no data
        // arrives.
        if (in_ava < 1) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public void connect(String address, int port)
            throws IOException,
            ConnectionNotFoundException {
        connection = (StreamConnection) Connector.open("socket://" + address + ":" + port, Connector.READ_WRITE);
        out = connection.openDataOutputStream();
        in = connection.openDataInputStream();
        isconnected = true;
    }

    public void disconnect() throws IOException {

        // The QUIT line is queued last, and polls write the whole send queue before the streams
        // close; the streams close even when a poll fails.
        writeLine("Quit :used WLIrc");
        try {
            while (!vectorSend.isEmpty()) {
                sendReceive(false);
            }
        } finally {
            try {
                out.close();
                in.close();
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null rather than blocking when no complete line is queued.
     */
    public String readLine() throws IOException {
        if (!vectorReceive.isEmpty()) {
            return (String) WLIrc.popFifo(vectorReceive);
        }
        return null;
    }


    public synchronized void writeLine(String s) throws IOException {
        if (s != null) {
            vectorSend.addElement(s);
        }
    }

}
