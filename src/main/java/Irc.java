/*
 * Declares a line-based text connection: connect to a server and port, read and write single
 * lines, run a send/receive step, and track a settable connected flag.
 */
import java.io.IOException;

public interface Irc {

	public abstract void connect(String server, int port) throws IOException;

	public abstract void disconnect() throws IOException;

	public abstract String readLine() throws IOException;

	public abstract void writeLine(String line) throws IOException;

	public abstract void sendReceive(boolean quitting) throws IOException;

	public abstract boolean isConnected();

	public abstract void setConnected(boolean connected);

}
