/*
 Stand-in for the remote data server at the far end of an RMIF link, which can't be had here.
 It listens on a TCP port and takes, from each linked RMIF, one text line per message:
 NAME INFO DATA. A MODIFY message ({PROPERTY=..,COMP=..,PLOTWIDTH=..,TRIM1=..,TRIM2=..}, sent by a
 plot on zoom and pan) updates the settings the server keeps per remote property: the
 compression and the plot width and element range (TRIM1..TRIM2) it would serve that property's
 data in. Other messages are kept in the log only. Run alone: java stubs.rmif.RmifServer [port].
*/
package stubs.rmif;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nxm.sys.lib.Table;

public class RmifServer implements Closeable {
  /** The settings of each remote property, by property name (upper case) */
  public final Map<String, Table> properties = new ConcurrentHashMap<>();
  /** Every line received, in order */
  public final List<String> log = new CopyOnWriteArrayList<>();

  private final ServerSocket server;
  private final List<Socket> links = new CopyOnWriteArrayList<>();

  /** Listens on the loopback port (0: any free one) and serves each link on its own thread. */
  public RmifServer(int port) throws IOException {
    server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::accept, "RmifServer");
    t.setDaemon(true);
    t.start();
  }

  public int getPort() { return server.getLocalPort(); }

  private void accept() {
    try {
      while (true) {
        Socket s = server.accept();
        links.add(s);
        Thread t = new Thread(() -> serve(s), "RmifLink");
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException e) { } // closed
  }

  private void serve(Socket s) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
      for (String line; (line = in.readLine()) != null; ) {
        log.add(line);
        String[] p = line.split(" ", 3);
        if (p[0].equals("MODIFY") && p.length == 3) {
          Table t = new Table(p[2]);
          String prop = t.getS("PROPERTY").toUpperCase();
          t.remove("PROPERTY");
          // published whole, so a reader never sees a half-updated table
          Table old = properties.get(prop);
          if (old != null) for (String k : old.getKeys()) if (!t.containsKey(k)) t.put(k, old.get(k));
          properties.put(prop, t);
        }
      }
    }
    catch (IOException e) { } // link closed
  }

  /** Stops listening and closes every link (a linked RMIF then ends). */
  public void close() throws IOException {
    server.close();
    for (Socket s : links) s.close();
  }

  public static void main(String[] args) throws Exception {
    RmifServer rs = new RmifServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("RMIF server on port " + rs.getPort());
    for (int n = 0; ; Thread.sleep(200))
      while (n < rs.log.size()) System.out.println(rs.log.get(n++));
  }
}
