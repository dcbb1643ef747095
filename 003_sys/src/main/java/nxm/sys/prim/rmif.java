package nxm.sys.prim;

import java.io.IOException;
import java.util.Map;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.net.Rmif;

/**
 * RMIF SERVER CHANS: links to a remote data server (SERVER as host:port) and names its channels,
 * CHANS as a table of local=remote names (a lone name stands for both), e.g.
 * {@code RMIF/BG/ID=R1 127.0.0.1:4000 {SIG=TUNER1.SIG,NOISE}}. A plot linked to it (setRmif) sends MODIFY
 * to the channel named after each of its layers. Runs until the server closes the link or EXIT.
 */
public class rmif extends Primitive implements MessageHandler {

	private Rmif link;
	private boolean done;

	public int open() {
		String server = MA.getCS("SERVER");
		int i = server.lastIndexOf(':');
		if (i < 0) M.error("RMIF SERVER must be host:port, not " + server);
		try {
			link = new Rmif(server.substring(0, i), Integer.parseInt(server.substring(i + 1)));
		}
		catch (IOException | NumberFormatException e) {
			M.error("RMIF cannot link to " + server + ": " + e);
		}
		Table chans = MA.getTable("CHANS", new Table());
		for (String name : chans.getKeys()) {
			String rname = chans.getS(name);
			link.addChannel(name, (rname == null || rname.length() == 0) ? name : rname);
		}
		return 0;
	}

	public int process() {
		if (done) return 9;
		try {
			String line = link.readLine();
			if (line == null) return 9;
			if (line.length() > 0) M.info("RMIF " + line);
			return line.length() > 0? 0 : -1;
		}
		catch (IOException e) {
			M.warning("RMIF link lost: " + e);
			return 9;
		}
	}

	public int close() {
		if (link != null) link.close();
		return 0;
	}

	public int processMessage(Message msg) {
		if (msg.name.equals("EXIT")) { done = true; return 0; }
		return -1;
	}

	/** @return the remote channels keyed by local (layer) name */
	public Map<String,Rmif.Channel> getChans() { return link.getChans(); }
}
