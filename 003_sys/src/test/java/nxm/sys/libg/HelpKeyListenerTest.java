/*
 * Starts a PLOT from a macro, presses F1 on the plot panel, and checks that the macro is sent a
 * HELP message naming the plot. Output goes through a tee so it can be searched, and System.out is
 * put back at the end.
 */
package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.*;
import static nxm.sys.prim.PlotSupport.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.prim.plot;

/** F1 in the window of a PLOT started by a macro (needs a display: Xvfb). */
class HelpKeyListenerTest {

  @TempDir Path dir;

  @Test
  void f1InAPlotWindowSendsHelpToTheMacro() throws Exception {
    String name = write(dir.resolve("ramp").toString(), 1, 0, new Data(new float[] { 0, 1, 2, 3 }));
    // The original System.out is kept so the finally block can restore it after teeOut.
    PrintStream stdout = System.out;
    ByteArrayOutputStream seen = teeOut();
    try {
      Midas M = new Midas();
      Thread macro = macro(M, dir.resolve("help.mm"), "PLOT/BG/ID=HPLOT " + name);
      // The plot is looked up by the ID the macro line gives it.
      plot p = (plot)M.registry.getCommand("HPLOT", 20);
      assertNotNull(p);
      // The plot starts in the background, so the test waits until its panel is actually showing.
      poll(200, () -> p.MP != null && p.MP.getPanel() != null && p.MP.getPanel().isShowing());
      Component panel = p.MP.getPanel();
      SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(
          new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED)));
      // The macro's echo of the message is expected in the captured output.
      assertTrue(poll(100, () -> seen.toString().contains("MESSAGE HELP INFO=0 DATA={NAME=HPLOT,VALUE}")), seen.toString());

      // A WINDOW CLOSING message ends the plot so the macro thread can finish; join waits at most
      // 10 s.
      p.processMessage(new Message("WINDOW", 0, "CLOSING"));
      macro.join(10000);
    } finally {
      System.setOut(stdout);
    }
  }
}
