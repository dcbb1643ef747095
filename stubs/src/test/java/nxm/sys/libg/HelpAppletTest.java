/*
 * Runs MJHelp's applet end to end. It writes one HTML page and a Lucene index of that page into a
 * temporary folder, then points a BrowserHost at the folder with the index and target parameters.
 * It types a query, clicks the one hit, and expects the host's target window to hold the page's
 * URL. Swing changes go through invokeAndWait, so they have run on the event thread before the
 * assertions read the results.
 */
package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.browser.BrowserHost;

/** The help applet in the stand-in browser: its index beside the page, hits shown in the target window (needs Xvfb). */
class HelpAppletTest {

  @TempDir Path dir;

  @Test
  void clickedHitIsShownInTheTargetWindow() throws Exception {
    Path page = Files.writeString(dir.resolve("plot.html"), "<html>PLOT draws data</html>");
    // The writer is closed by try-with-resources before the applet loads, so the document is
    // committed. path is a StringField, stored whole and not split into words, so a hit can give
    // back the exact file path; contents is indexed for searching but not stored.
    try (IndexWriter w = new IndexWriter(FSDirectory.open(dir.resolve("help/index")), new IndexWriterConfig(new StandardAnalyzer()))) {
      Document d = new Document();
      d.add(new StringField("path", page.toString(), Field.Store.YES));
      d.add(new TextField("title", "Plot", Field.Store.YES));
      d.add(new TextField("contents", "PLOT draws data", Field.Store.NO));
      w.addDocument(d);
    }
    BrowserHost host = new BrowserHost(dir.toUri().toURL(), "sun.plugin", "1.8");
    // The index parameter matches the folder written above relative to the code base, which is the
    // temporary folder itself.
    host.setParameter("index", "help/index");
    host.setParameter("target", "helpdoc");
    MJHelp.HelpApplet applet = new MJHelp.HelpApplet();
    try {
      host.load(applet, 300, 400);
      MJHelp h = (MJHelp)applet.getContentPane().getComponent(0);
      SwingUtilities.invokeAndWait(() -> h.queryInput.setText("draws"));
      assertEquals(1, h.results.getModel().getSize());
      SwingUtilities.invokeAndWait(() -> {
        h.results.setSelectedIndex(0);
        h.results.dispatchEvent(new MouseEvent(h.results, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
      });
      assertEquals(page.toUri().toURL(), host.windows.get("helpdoc"));
    } finally {
      host.close();
    }
  }
}
