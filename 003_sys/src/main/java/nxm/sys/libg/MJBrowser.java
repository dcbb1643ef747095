package nxm.sys.libg;

import java.awt.Desktop;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import nxm.sys.lib.Shell;

/** Shows web pages: in the desktop's browser when there is one, else in a plain page window. */
public class MJBrowser {

  /** Shows the page at url. Errors are reported as warnings. */
  public static void browse(URL url) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(url.toURI());
        return;
      }
    } catch (Exception e) {
      // fall back on the page window
    }
    SwingUtilities.invokeLater(() -> {
      try {
        JEditorPane page = new JEditorPane(url);
        page.setEditable(false);
        page.addHyperlinkListener(e -> {
          if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
          try { page.setPage(e.getURL()); } catch (Exception x) { Shell.warning("Cannot show " + e.getURL() + ": " + x); }
        });
        JFrame frame = new JFrame(url.toString());
        frame.add(new JScrollPane(page));
        frame.setSize(800, 600);
        frame.setVisible(true);
      } catch (Exception e) {
        Shell.warning("Cannot show " + url + ": " + e);
      }
    });
  }
}
