/*
 Stand-in for a web browser with its Java plug-in, which can't be had here: the host of the
 applets of one page. Like the plug-in it publishes the "browser" and "browser.version" system
 properties, gives each applet its code base, document base and <param> values (AppletStub), and
 plays the browser's side (AppletContext): showDocument shows a page in a named window, here kept
 as the page each window holds. An applet is loaded into a window of its own, then init and start.
*/
package stubs.browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BrowserHost implements AppletStub, AppletContext {
  /** The page shown in each window, by window (target) name; "_self" is the page of the applets */
  public final Map<String, URL> windows = new LinkedHashMap<>();
  /** The last status-line text */
  public String status;

  private final URL codeBase;
  private final Map<String, String> params = new HashMap<>();
  private final List<Applet> applets = new ArrayList<>();
  private final Map<String, InputStream> streams = new HashMap<>();
  private final List<Frame> frames = new ArrayList<>();

  /** A page loaded from codeBase, in a browser with the given name and version. */
  public BrowserHost(URL codeBase, String browser, String version) {
    this.codeBase = codeBase;
    System.setProperty("browser", browser);
    System.setProperty("browser.version", version);
  }

  /** Sets a &lt;param&gt; of the page's applets (names ignore case, as in HTML). */
  public void setParameter(String name, String value) { params.put(name.toLowerCase(), value); }

  /** Loads an applet in a window of its own, then calls its init and start. */
  public void load(Applet applet, int width, int height) {
    applet.setStub(this);
    applets.add(applet);
    Frame f = new Frame(codeBase.toString());
    frames.add(f);
    f.add(applet);
    applet.setSize(width, height);
    applet.init();
    applet.start();
    f.pack();
    f.setVisible(true);
  }

  /** Leaves the page: stops and destroys its applets and closes their windows. */
  public void close() {
    for (Applet a : applets) { a.stop(); a.destroy(); }
    for (Frame f : frames) f.dispose();
    applets.clear();
    frames.clear();
  }

  // AppletStub
  public boolean isActive() { return !applets.isEmpty(); }
  public URL getDocumentBase() { return codeBase; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {
    for (Applet a : applets) a.setSize(width, height);
  }

  // AppletContext
  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return name.equalsIgnoreCase(getParameter("name")) && !applets.isEmpty()? applets.get(0) : null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(applets); }
  public void showDocument(URL url) { showDocument(url, "_self"); }
  public void showDocument(URL url, String target) { windows.put((target == null)? "_self" : target, url); }
  public void showStatus(String text) { status = text; }
  public void setStream(String key, InputStream stream) {
    if (stream == null) streams.remove(key); else streams.put(key, stream);
  }
  public InputStream getStream(String key) { return streams.get(key); }
  public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }
}
