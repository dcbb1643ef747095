package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;

import org.junit.jupiter.api.Test;

import nxm.sys.libg.MApplet;
import stubs.browser.BrowserHost;

/** The browser interface of the applet, in the stand-in browser (needs a display: Xvfb). */
class BrowserIFTest {

  /**
   * The applet is loaded into the host (100 by 50 pixels) first, and only then handed to
   * BrowserIF.open together with a new Midas.
   */
  private static BrowserIF open(BrowserHost host) {
    MApplet applet = new MApplet();
    host.load(applet, 100, 50);
    BrowserIF b = new BrowserIF();
    b.open(new Midas(), applet);
    return b;
  }

  @Test
  void showsPagesThroughTheAppletsBrowser() throws Exception {
    BrowserHost host = new BrowserHost(new URL("http://web.example/nxm/"), "sun.plugin", "1.8");
    try {
      BrowserIF b = open(host);
      assertEquals("http://web.example/nxm/", b.codebase);
      assertEquals("1.8", b.version);
      assertTrue(b.isEnabled() && b.isPlugin());
      assertFalse(b.isNetscape() || b.isIE() || b.isAppletViewer());

      // As the assertions expect, a page with no target goes to the window NeXtMidas-Documents, a
      // path starting with // gets the http scheme, and a drive path such as e:/ becomes a file
      // URL with the colon written as |.
      b.showPage("/doc/plot.html");
      assertEquals(new URL("file:/doc/plot.html"), host.windows.get("NeXtMidas-Documents"));
      b.showPage("//web.example/doc/a.html", "_blank");
      assertEquals(new URL("http://web.example/doc/a.html"), host.windows.get("_blank"));
      b.showPage("e:/doc/b.html", "_blank");
      assertEquals(new URL("file:/e|/doc/b.html"), host.windows.get("_blank"));
    } finally {
      host.close();
    }
  }

  @Test
  void fileCodeBaseBecomesALocalPath() throws Exception {
    // Each pair is a file code base and the local path BrowserIF is expected to give for it; the
    // drive form file:/e|/ turns back into e:/.
    String[][] cases = { { "file:/e|/nm/web/", "e:/nm/web/" }, { "file:/nm/web/", "/nm/web/" } };
    for (String[] c : cases) {
      BrowserHost host = new BrowserHost(new URL(c[0]), "Microsoft Internet Explorer", "6");
      try {
        BrowserIF b = open(host);
        assertEquals(c[1], b.codebase);
        assertTrue(b.isIE());
      } finally {
        host.close();
      }
    }
  }
}
