/*
 * Builds a small Lucene index of HTML pages in a temporary directory and starts MJHelp on it. It
 * then checks that typed queries update the status line and the result list. A maximum result
 * count cuts the list and adds "+" to the count. Enter on a hit shows that page's URL.
 */
package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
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

/** The help window over a help index built here (needs a display: Xvfb). */
class MJHelpTest {

  @TempDir Path dir;

  /** Builds a help index of pages {file, title, text}; @return its directory */
  static Path index(Path dir, String[]... pages) throws Exception {
    // The index goes in a subdirectory, and the pages themselves are written into dir.
    Path idx = dir.resolve("index");
    // try-with-resources closes the writer, committing the documents before MJHelp opens the
    // index.
    try (IndexWriter w = new IndexWriter(FSDirectory.open(idx), new IndexWriterConfig(new StandardAnalyzer()))) {
      for (String[] p : pages) {
        Files.writeString(dir.resolve(p[0]), "<html><title>" + p[1] + "</title>" + p[2] + "</html>");
        Document d = new Document();
        // The path is an untokenized, stored field so a hit can hand it back. The title is
        // tokenized and stored, and contents, made of title plus text, is searchable but not
        // stored.
        d.add(new StringField("path", dir.resolve(p[0]).toString(), Field.Store.YES));
        d.add(new TextField("title", p[1], Field.Store.YES));
        d.add(new TextField("contents", p[1] + " " + p[2], Field.Store.NO));
        w.addDocument(d);
      }
    }
    return idx;
  }

  /**
   * Returns the first component of the given type, depth first, or null.
   */
  static <T> T find(Component c, Class<T> type) {
    if (type.isInstance(c)) return type.cast(c);
    if (c instanceof Container)
      for (Component x : ((Container)c).getComponents()) { T t = find(x, type); if (t != null) return t; }
    return null;
  }

  @Test
  void typingSearchesAndEnterOpensTheHit() throws Exception {
    Path idx = index(dir, new String[] { "plot.html", "Plot", "PLOT draws data files" },
                          new String[] { "convolve.html", "Convolve", "CONVOLVE filters data" });
    MJHelp.main(new String[] { idx.toString() });
    MJHelp[] help = new MJHelp[1];
    // Waits up to 100 tries of 50 ms for a visible frame that holds an MJHelp, scanning the frames
    // on the event thread.
    for (int i = 0; i < 100 && help[0] == null; i++) {
      Thread.sleep(50);
      SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) if (f.isVisible() && help[0] == null) help[0] = find(f, MJHelp.class); });
    }
    MJHelp h = help[0];
    assertNotNull(h, "help window shown");
    try {
      // The query is set on the event thread, and the status is checked right after. "data" is in
      // both pages, so 2 results.
      SwingUtilities.invokeAndWait(() -> h.queryInput.setText("data"));
      assertEquals("2 results found for: data", h.statusLabel.getText());
      // with a limit of 1 the list is cut and the count marked
      h.setMaxResults("1");
      SwingUtilities.invokeAndWait(() -> h.queryInput.setText("draws"));
      assertEquals("1 result found for: draws", h.statusLabel.getText());
      SwingUtilities.invokeAndWait(() -> h.queryInput.setText("data"));
      assertEquals("1+ results found for: data", h.statusLabel.getText());
      assertEquals(1, h.results.getModel().getSize());

      SwingUtilities.invokeAndWait(() -> h.queryInput.setText("draws"));
      // Each list entry is the index document, whose stored path is expected to be plot.html.
      assertEquals(dir.resolve("plot.html").toString(), h.results.getModel().getElementAt(0).get("path"));
      SwingUtilities.invokeAndWait(() -> {
        h.results.setSelectedIndex(0);
        // Enter on the selected hit opens it, and the status line is expected to show the page's
        // file URL.
        h.results.dispatchEvent(new KeyEvent(h.results, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
      });
      assertEquals(dir.resolve("plot.html").toUri().toURL().toString(), h.statusLabel.getText());
    } finally {
      // All frames are disposed even when an assertion fails.
      SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
    }
  }
}
