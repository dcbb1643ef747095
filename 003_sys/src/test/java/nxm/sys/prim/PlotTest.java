/*
 * Runs PLOT in the background from a Midas shell and drives it through the command object it
 * registers under its ID. ready waits until the base layer holds all 200 sine points and is drawn.
 * The tests then send messages with processMessage and clicks, and check the plot's ranges and
 * zoom level, the exported image and how the plot ends. They also check the lines the macro prints
 * on System.out, captured by teeOut. Each test makes its own Midas and writes its files into the
 * temporary directory.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.*;
import static nxm.sys.prim.PlotSupport.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.libg.MPlot;

/** PLOT run from the shell in the background, driven by messages and the mouse (needs a display: Xvfb). */
class PlotTest {

  @TempDir Path dir;

  /** One period of a sine over x 0..1.99 (peak at 0.5), 200 points. */
  private String sine() {
    // Step 0.01 over 200 points gives x 0..1.99; i=50 (x=0.5) is sin(pi/2)=1 and i=150 (x=1.5) is
    // -1, which the image checks below rely on.
    double[] v = new double[200];
    for (int i = 0; i < v.length; i++) v[i] = Math.sin(2 * Math.PI * i / 200);
    return write(dir.resolve("sine").toString(), 0.01, 0, new Data(v));
  }

  /**
   * Waiting for all 200 points, not just any data, keeps the range checks from running on a
   * half-read file.
   */
  private static plot plotReady(Midas M, String id) throws InterruptedException {
    return ready(M, id, l -> l.ndata == 200);
  }

  @Test
  void plotInAMacroDrivenByMessages() throws Exception {
    String file = sine();
    // Saved before teeOut replaces System.out, so the finally block restores it even when an
    // assertion fails.
    PrintStream stdout = System.out;
    ByteArrayOutputStream seen = teeOut();
    try {
      Midas M = new Midas();
      Thread macro = macro(M, dir.resolve("demo.mm"), "PLOT/BG/ID=TPLOT " + file);
      plot p = plotReady(M, "TPLOT");
      MPlot MP = p.MP;
      // rx2 is the last x, 199*0.01 = 1.99; the y range is the sine's extremes, reached exactly at
      // i=50 and i=150.
      assertEquals(1.99, MP.rx2, 1e-9);
      assertEquals(-1, MP.ry1, 1e-3);
      assertEquals(1, MP.ry2, 1e-3);

      p.processMessage(new Message("ZOOM", 0, new Table("{X1=0.5,X2=1.0}")));
      // The assertions run only once the macro's output shows that the ZOOM message went on.
      await(() -> seen.toString().contains("MESSAGE ZOOM"), "ZOOM sent on");
      assertEquals(1, MP.getZoomLevel());
      assertEquals(0.5, MP.rx1);
      p.processMessage(new Message("UNZOOM", 0, null));
      await(() -> seen.toString().contains("MESSAGE UNZOOM INFO=0"), "UNZOOM sent on");
      assertEquals(0, MP.rx1);

      // a click at x=0.25 in the plot area comes to the macro as MARK with its position
      click(MP, MP.getix(0.25), MP.getiy(0), MouseEvent.BUTTON1);
      // Captures the X and Y of the MARK message's DATA table; the character class admits a sign,
      // a decimal point and an exponent.
      Pattern mark = Pattern.compile("MESSAGE MARK INFO=1 DATA=\\{X=([-0-9.E]+),Y=([-0-9.E]+),");
      await(() -> mark.matcher(seen.toString()).find(), "MARK sent on");
      // A fresh matcher on the final text, because the ones inside the await lambda are discarded.
      Matcher m = mark.matcher(seen.toString());
      assertTrue(m.find(), seen.toString());
      // The click lands on a whole pixel, so the reported position is only near 0.25 and 0; the
      // tolerances allow for that.
      assertEquals(0.25, Double.parseDouble(m.group(1)), 0.01);
      assertEquals(0, Double.parseDouble(m.group(2)), 0.02);

      // the exported image shows the line: its colour at the sine's peak and trough columns
      File png = dir.resolve("plot.png").toFile();
      p.processMessage(new Message("EXPORTIMAGE", 0, png.getPath()));
      BufferedImage[] read = new BufferedImage[1];
      // The image is written in the background; reading is retried until ImageIO returns an image,
      // and exceptions from a partly written file count as not ready.
      await(() -> { try { return (read[0] = ImageIO.read(png)) != null; } catch (Exception e) { return false; } }, "image written");
      BufferedImage img = read[0];
      // hasColor masks off alpha and searches a 5x5 box (dx = dy = 2) around each point's pixel.
      int rgb = MP.getBaseLayer().getLine().getColor().getRGB();
      assertTrue(hasColor(img, MP.getix(0.5), MP.getiy(1), 2, 2, rgb), "peak drawn");
      assertTrue(hasColor(img, MP.getix(1.5), MP.getiy(-1), 2, 2, rgb), "trough drawn");
      // At x=0.5 the sine is at +1, so the line's colour must be absent at y=-1.
      assertFalse(hasColor(img, MP.getix(0.5), MP.getiy(-1), 2, 2, rgb), "nothing below the peak");

      p.processMessage(new Message("WINDOW", 0, "CLOSING"));
      // The macro thread runs until its PLOT ends; a 10 s join bounds the wait.
      macro.join(10000);
      assertFalse(macro.isAlive(), "the macro ends with its plot");
    }
    finally { System.setOut(stdout); }
  }

  @Test
  void niceWaitsForAFileThatAppearsLater() throws Exception {
    Midas M = new Midas();
    String late = dir.resolve("late").toString();
    // NICE=1 is given a file name that does not exist yet.
    assertTrue(Shell.runCommand(M, "PLOT/BG/ID=TNICE/NICE=1 " + late));
    plot p = (plot)M.registry.getCommand("TNICE", 20);
    // The test takes two layers as the sign that PLOT holds a layer waiting for the missing file.
    await(() -> p.MP != null && p.MP.layers.size() == 2, "a layer waiting for the file");
    // The sine file is stored under its name plus ".tmp"; moving it to late's name makes the
    // awaited file appear, and plotReady then sees its 200 points.
    Files.move(Path.of(sine() + ".tmp"), Path.of(late + ".tmp"));
    plotReady(M, "TNICE").processMessage(new Message("EXIT", 0, null));
  }

  @Test
  void exitMaskPicksTheEventsThatEndThePlot() throws Exception {
    Midas M = new Midas();
    assertTrue(Shell.runCommand(M, "PLOT/BG/ID=TEXIT/EXIT=MESSAGE " + sine()));
    plot p = plotReady(M, "TEXIT");
    p.processMessage(new Message("WINDOW", 0, "CLOSING"));
    p.processMessage(new Message("PLOT", 0, "EXIT"));
    p.processMessage(new Message("KEYPRESS", 0, "Enter"));
    // The three messages get 500 ms to act before the test checks that the plot is still
    // registered.
    Thread.sleep(500);
    assertSame(p, M.registry.getCommand("TEXIT", 0), "window, menu and return exits are not in the mask");
    p.processMessage(new Message("EXIT", 0, null));
    await(() -> M.registry.getCommand("TEXIT", 0) == null, "the EXIT message ends it");
    // MP.status is -2 once the EXIT message has ended the plot.
    assertEquals(-2, p.MP.status);
  }
}
