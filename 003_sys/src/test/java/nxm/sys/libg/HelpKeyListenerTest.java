package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.prim.plot;

/** F1 in the window of a PLOT started by a macro (needs a display: Xvfb). */
class HelpKeyListenerTest {

  @TempDir Path dir;

  @Test
  void f1InAPlotWindowSendsHelpToTheMacro() throws Exception {
    String name = dir.resolve("ramp").toString();
    DataFile out = new DataFile(null, name, "1000", "SF", 0);
    out.open(2);
    out.write(new Data(new float[] { 0, 1, 2, 3 }), 4);
    out.close();
    Path mm = Files.write(dir.resolve("help.mm"), ("PLOT/BG/ID=HPLOT " + name + "\n").getBytes());
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public synchronized void write(int b) { seen.write(b); stdout.write(b); }
    }, true));
    try {
      Midas M = new Midas();
      Thread macro = new Thread(() -> Shell.runCommand(M, mm.toString()));
      macro.start();
      plot p = (plot)M.registry.getCommand("HPLOT", 20);
      assertNotNull(p);
      for (int i = 0; i < 200 && (p.MP == null || p.MP.getPanel() == null || !p.MP.getPanel().isShowing()); i++) Thread.sleep(50);
      Component panel = p.MP.getPanel();
      SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(
          new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED)));
      for (int i = 0; i < 100 && !seen.toString().contains("MESSAGE HELP INFO=0 DATA={NAME=HPLOT,VALUE}"); i++) Thread.sleep(50);
      assertTrue(seen.toString().contains("MESSAGE HELP INFO=0 DATA={NAME=HPLOT,VALUE}"), seen.toString());

      p.processMessage(new Message("WINDOW", 0, "CLOSING"));
      macro.join(10000);
    } finally {
      System.setOut(stdout);
    }
  }
}
