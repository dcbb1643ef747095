package nxm.sys.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

/**
 * The remote-data interface: a TCP link to a remote data server and the channels that bind
 * local names (a plot's layers) to the server's properties. Each message handed to it goes to
 * the server as one text line: NAME INFO DATA.
 */
public class Rmif implements MessageHandler {

	/** One remote channel, bound to a local name. */
	public static class Channel {
		/** the remote property name */
		public String rname;
		/** the handler this channel's messages go to */
		public Object r;

		public Channel(String rname, Object r) { this.rname = rname; this.r = r; }
	}

	private final Socket sock;
	private final PrintWriter out;
	private final BufferedReader in;
	private final Map<String,Channel> chans = new TreeMap<String,Channel>(String.CASE_INSENSITIVE_ORDER);

	/** Links to the server at host:port. */
	public Rmif(String host, int port) throws IOException {
		sock = new Socket(host, port);
		sock.setSoTimeout(20);
		out = new PrintWriter(sock.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
	}

	/** @return the channels keyed by local name (case ignored) */
	public Map<String,Channel> getChans() { return chans; }

	/** Binds a local name to a remote property. */
	public void addChannel(String name, String rname) { chans.put(name, new Channel(rname, this)); }

	/** Sends a message to the server. @return 0, or -1 if the link is broken */
	public synchronized int processMessage(Message msg) {
		out.println(msg.name + " " + msg.info + " " + msg.data);
		return out.checkError()? -1 : 0;
	}

	/** Waits briefly for a line from the server. @return the line, "" if none came, null when the server closed the link */
	public String readLine() throws IOException {
		try { return in.readLine(); }
		catch (SocketTimeoutException e) { return ""; }
	}

	public void close() {
		try { sock.close(); } catch (IOException e) { }
	}
}
