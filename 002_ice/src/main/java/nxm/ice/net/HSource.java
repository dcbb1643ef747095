package nxm.ice.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpServer;

import nxm.sys.lib.Macro;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/**
 * A request handler mounted under a name (a path prefix ending in '/') in the JDK's HTTP server.
 * main is the start: an HArchive and an HMessage served on 127.0.0.1.
 */
public class HSource {

  /** the mount prefix, ending in '/' */
  protected String name = "/";

  public String getName() { return name; }

  /** @return true if this source answers HEAD requests */
  public boolean handleHeadRequest() { return false; }

  /** Handles one request: uri is the decoded request path, then '?' and the query if any */
  public void handleRequest(String uri, HPage hp) { }

  /** Mounts this source in the server under its name */
  public void mount(HttpServer server) {
    server.createContext(name, ex -> {
      HPage hp = new HPage(ex);
      URI u = ex.getRequestURI();
      try {
        if (ex.getRequestMethod().equals("HEAD") && !handleHeadRequest()) hp.setStatus(405);
        else handleRequest(u.getPath() + ((u.getQuery() != null)? "?" + u.getQuery() : ""), hp);
      }
      catch (RuntimeException e) { Shell.warning("HTTP " + u + ": " + e); hp.setStatus(500); }
      hp.close();
    });
  }

  /**
   * Serves files under /archive/ (HArchive) and messages under /message/ (HMessage) at
   * http://127.0.0.1:port (args[0], default 8080); the macro prints the messages that reach it.
   */
  public static void main(String[] args) throws IOException {
    Midas M = Shell.getSharedMidasContext();
    M.macro = new Macro(M, "HTTP");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", (args.length > 0)? Integer.parseInt(args[0]) : 8080), 0);
    new HArchive("/archive/", M).mount(server);
    new HMessage("/message/", M).mount(server);
    server.start();
    Shell.writeln("Serving /archive/ and /message/ at http://127.0.0.1:" + server.getAddress().getPort());
  }
}
