/*
 * Tunnels an IRC session through HTTP requests to a gateway. connect tries each comma-separated
 * gateway from db.gateway in turn through internalConnect, which opens the session with a GET,
 * keeps the first reply line as the session id and queues the remaining lines as received. After
 * that, sendReceive is called repeatedly: it waits for outgoing lines or for the poll interval,
 * POSTs all queued outgoing lines with the session id, and appends each reply line to
 * vectorReceive. readLine and writeLine only move strings in and out of these two shared queues,
 * and disconnect sends a DISCONNECT request to the gateway that accepted the connection.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * This class implements a HTTP tunnel. <br>
 * It tries the configured gateways one after another and then polls the connected gateway for data.
 * Data is sent and received in the encoding configured in the database.
 */

public class PollHttpIrc implements Irc {

  /**
   * Session id taken from the first line of the connect reply; it is sent as a JSESSIONID cookie
   * and also as the second line of every poll body.
   */
  private String mSession = null;
  /**
   * Lines decoded from gateway replies, in arrival order; readLine takes them from here.
   */
  public Vector vectorReceive;
  /**
   * Outgoing lines queued by writeLine until the next sendReceive drains them.
   */
  public Vector vectorSend;
  private Database db;
  private Display display;
  /**
   * Count of consecutive failed polls; a successful poll resets it to 0, and while it is above 0
   * sendReceive waits a flat five seconds instead of the poll interval.
   */
  private int erroroccured = 0;
  /**
   * Gateway URL that accepted the connection; polls and disconnect go only to it.
   */
  private String gateway = null;
  /**
   * Checked once per second by the wait loop in sendReceive, so setConnected(false) ends a pending
   * wait early.
   */
  private boolean isconnected = false;

  public PollHttpIrc(Database db, Display display) {
    this.db = db;
    this.display = display;
    vectorReceive = new Vector();
    vectorSend = new Vector();
  }

  public synchronized void connect(String server,int port) throws IOException {
    // Gateways are tried in list order, and the first one that completes internalConnect is kept
    // before the method returns. A failure on any but the last entry is only reported to the
    // console, while a failure on the last one is rethrown as an IOException.
    String gateways[] = WLIrc.splitString(db.gateway,",");
    for (int t=0;t<gateways.length;t++) {
      try {
        if (t>0) WLIrc.getConsole().writeInfo("Trying to connect with gateway "+gateways[t]);
        internalConnect(gateways[t],server,port);
        gateway = gateways[t];
      } catch (Exception ie) {
        if (t<gateways.length-1) {
                        WLIrc.getConsole().writeInfo("Could not connect to gateway "+gateways[t]+" ("+ie.toString()+")");
        } else {
          if (ie instanceof IOException) throw (IOException)ie;
          throw new IOException(ie+"("+ie.toString()+")");
        }
        continue;
      }
      return;
    }
  }

  private synchronized void internalConnect(String gatewaylocal,String host, int port) throws IOException {
    HttpConnection connection = null;
    DataInputStream in = null;
    try {
      isconnected = true;

      String data = host+":"+port;
      String command = "CONNECT";
      // With fastconnect, the command carries the login string, startup script, channels and
      // friends list, each URL-encoded, in place of a plain CONNECT.
      if (db.fastconnect) {
        command = "FC&l="+WLIrc.URLencode(Listener.authstring(db))+"&s="+WLIrc.URLencode(db.startupScript)+"&j="+WLIrc.URLencode(db.channels)+"&f="+WLIrc.URLencode(db.friends);
      }

      connection = (HttpConnection) Connector.open(
                                          gatewaylocal+
                                          "?version="+"1.01"+
                                          "&command="+command+
                                          "&data="+WLIrc.URLencode(data)+
                                          "&uid="+db.userkey
                                          ,Connector.READ_WRITE);

      // Method and headers have to be set here, before getResponseCode or openDataInputStream
      // sends the request.
      setConnection(connection);
      connection.getHeaderField("Set-cookie");
      // Any status other than 200 aborts this gateway; the catch below wraps the error so that
      // connect can move on to the next entry.
      if (connection.getResponseCode()!=HttpConnection.HTTP_OK)
        throw new IOException("Could not connect to gateway (HTTP errorcode "+connection.getResponseCode()+")");
                  in = connection.openDataInputStream();
      readData(in);

            // the first line of the answer is the session id
            mSession = (String)vectorReceive.firstElement();
            // Removing the id keeps readLine from returning it as if it were an IRC line.
            vectorReceive.removeElementAt(0);
    } catch (IOException io) {
      throw new IOException("Could not connect: "+io.toString());
    } finally {
      if (in!=null) in.close();
      if (connection!=null) connection.close();
      connection=null;
      in=null;
    }
  }

  public void disconnect() throws IOException {
    HttpConnection connection = null;
    DataInputStream in = null;
    try {
      // The DISCONNECT request carries the session id both in the query string and, when set, in
      // the cookie.
      connection = (HttpConnection) Connector.open(
                                          gateway+
                                          "?command=DISCONNECT"+
                                          "&sessionid="+WLIrc.URLencode(mSession)
                                          ,Connector.READ);

      setConnection(connection);

      if (mSession!=null)
        connection.setRequestProperty("Cookie","JSESSIONID="+mSession.trim());

      in = connection.openDataInputStream();

    } catch (IOException e) {
      // A failed disconnect is only printed, and the method returns normally so shutdown can go
      // on.
      System.err.println(e);
      return;
    } finally {
      if (in!=null) in.close();
      if (connection!=null) connection.close();
      connection=null;
      in=null;
    }
  }

  public boolean isConnected() {
    return isconnected;
  }

  public void setConnected(boolean con) {
    isconnected = con;
  }

  public String readLine() throws IOException {
    // Returns null instead of blocking when nothing has arrived; new lines appear only after a
    // sendReceive call.
    if (!vectorReceive.isEmpty()) {
      return (String)WLIrc.popFifo(vectorReceive);
    }
    return null;
  }

  /**
   * One poll cycle: wait, then send the queued lines and read the reply. Example with polltime 10
   * and waitsend true: if the queue stays empty, the loop sleeps ten one-second steps and then
   * polls with an empty body. If a PRIVMSG is queued after three seconds, the loop breaks in the
   * fourth step and the poll goes out at once.
   */
  public synchronized void sendReceive(boolean waitsend) throws IOException {
    HttpConnection connection = null;
    DataInputStream in = null;
    OutputStream out = null;
    String sendbuffer="";

    // wait up to polltime seconds, or stop early when there is something to send
    int secondsLeft = db.polltime;
    if (erroroccured>0) {
      try { Thread.sleep(5000); } catch (InterruptedException ie) { }
    } else {
      while (secondsLeft>0) {
        secondsLeft--;
        if (!isconnected) return;
        // When the first queued line starts with ISON, the wait is not shortened, so such lines go
        // out with the next regular poll.
        if (vectorSend.isEmpty() || !waitsend || ((String)vectorSend.firstElement()).startsWith("ISON")) {
                      try { Thread.sleep(1000); } catch (InterruptedException ie) { }
        } else break;
      }
    }
    try {
      // The size is read once, so lines added while draining wait for the next poll; each drained
      // line is followed by a newline.
      int size = vectorSend.size();
      for (int t=0;t<size;t++) {
        String line = (String)WLIrc.popFifo(vectorSend);
        sendbuffer+=line;
        sendbuffer+="\n";
      }

      String smallSession="";

      if (mSession!=null) smallSession = ";jsessionid="+mSession;
      connection = (HttpConnection) Connector.open(gateway, Connector.READ_WRITE);

      connection.setRequestMethod(HttpConnection.POST);

      connection.setRequestProperty( "User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
      connection.setRequestProperty("Connection", "close");

      if (mSession!=null)
        connection.setRequestProperty("Cookie","JSESSIONID="+mSession.trim());

      out = connection.openOutputStream();
      // The body is the word SR, CRLF, the session id, CRLF and then the queued lines, all encoded
      // with db.encoding.
      out.write(Encoding.getBytes("SR"+"\r\n"+mSession+"\r\n"+sendbuffer,db.encoding));

          in = connection.openDataInputStream();
      readData(in);
      erroroccured = 0;
    } catch (IOException ie) {
      // The whole drained buffer goes back as one element at the end of the queue, newlines
      // included, to be sent with a later poll.
      vectorSend.addElement(sendbuffer);
      erroroccured++;
      // The exception is thrown when the counter reaches exactly five consecutive failures.
      if (erroroccured==5) throw new IOException("Could not connect to http server!");
    } finally {
      try {
        if (in!=null) in.close();
        if (out!=null) out.close();
        if (connection!=null) connection.close();
      } catch (Exception e) {
      }
      connection=null;
      in=null;
      out=null;
    }
  }

  /**
   * Splits the stream into lines at each CR or LF byte, decodes each line with db.encoding, trims
   * it and queues it if it is not empty. For CRLF input, the CR ends the line and the LF yields an
   * empty string that is skipped. Bytes after the last terminator are not queued.
   */
  private void readData(DataInputStream in) throws IOException {
    int f=0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while ((f=in.read())!=-1) {
      if ((f!=10) && (f!=13)) {
        bos.write(f);
        continue;
      }
      String s = Encoding.toString(bos.toByteArray(),0,bos.size(),db.encoding);
      if (s!=null) {
        s = s.trim();
        if (!s.equals("")) {
          // A $ERROR$ marker line turns the rest of the stream, read byte by byte as characters,
          // into the text of the thrown exception.
          if (s.equals("$ERROR$")) {
                        StringBuffer error = new StringBuffer();
                        for (;;) {
                            if ((f=in.read())==-1) break;
                            error.append((char)f);
                        }
            throw new IOException("Error from http gateway: "+error.toString());
        }
          vectorReceive.addElement(s);
          bos.reset();
        }
      }
    }
  }

  public void writeLine(String d) throws IOException {
    // Null and blank lines are dropped, so no empty line is queued for sending.
    if (d==null) return;
    if (d.trim().equals("")) return;
    vectorSend.addElement(d);
  }

  /**
   * Shared setup for the connect and disconnect requests: a GET with a MIDP user agent and
   * Connection: close.
   */
  private void setConnection(HttpConnection connection) throws IOException {
    connection.setRequestMethod(HttpConnection.GET);
    connection.setRequestProperty( "User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
    connection.setRequestProperty("Connection", "close");
  }
}
