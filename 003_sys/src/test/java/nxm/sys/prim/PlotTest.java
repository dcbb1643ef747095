package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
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
    String name = dir.resolve("sine").toString();
    double[] v = new double[200];
    for (int i = 0; i < v.length; i++) v[i] = Math.sin(2 * Math.PI * i / 200);
    DataFile out = new DataFile(null, name, "1000", "SD", 0);
    out.setXDelta(0.01);
    out.open(2);
    out.write(new Data(v), v.length);
    out.close();
    return name;
  }

  private static void await(BooleanSupplier ok, String what) throws InterruptedException {
    for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(ok.getAsBoolean(), what);
  }

  private static plot plotReady(Midas M, String id) throws InterruptedException {
    plot p = (plot)M.registry.getCommand(id, 20);
    assertNotNull(p);
    await(() -> p.MP != null && p.MP.getBaseLayer() != null && p.MP.getBaseLayer().ndata == 200 && !p.MP.needRefresh(), "data drawn");
    return p;
  }

  @Test
  void plotInAMacroDrivenByMessages() throws Exception {
    String file = sine();
    Path mm = Files.write(dir.resolve("demo.mm"), ("PLOT/BG/ID=TPLOT " + file + "\n").getBytes());
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public synchronized void write(int b) { seen.write(b); stdout.write(b); }
    }, true));
    try {
      Midas M = new Midas();
      Thread macro = new Thread(() -> Shell.runCommand(M, mm.toString()));
      macro.start();
      plot p = plotReady(M, "TPLOT");
      MPlot MP = p.MP;
      assertEquals(1.99, MP.rx2, 1e-9);
      assertEquals(-1, MP.ry1, 1e-3);
      assertEquals(1, MP.ry2, 1e-3);

      p.processMessage(new Message("ZOOM", 0, new Table("{X1=0.5,X2=1.0}")));
      await(() -> seen.toString().contains("MESSAGE ZOOM"), "ZOOM sent on");
      assertEquals(1, MP.getZoomLevel());
      assertEquals(0.5, MP.rx1);
      p.processMessage(new Message("UNZOOM", 0, null));
      await(() -> seen.toString().contains("MESSAGE UNZOOM INFO=0"), "UNZOOM sent on");
      assertEquals(0, MP.rx1);

      // a click at x=0.25 in the plot area comes to the macro as MARK with its position
      Component panel = MP.getPanel();
      int ix = MP.getix(0.25), iy = MP.getiy(0);
      SwingUtilities.invokeAndWait(() -> {
        long t = System.currentTimeMillis();
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, ix, iy, 1, false, MouseEvent.BUTTON1));
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, t, 0, ix, iy, 1, false, MouseEvent.BUTTON1));
      });
      Pattern mark = Pattern.compile("MESSAGE MARK INFO=1 DATA=\\{X=([-0-9.E]+),Y=([-0-9.E]+),");
      await(() -> mark.matcher(seen.toString()).find(), "MARK sent on");
      Matcher m = mark.matcher(seen.toString());
      assertTrue(m.find(), seen.toString());
      assertEquals(0.25, Double.parseDouble(m.group(1)), 0.01);
      assertEquals(0, Double.parseDouble(m.group(2)), 0.02);

      // the exported image shows the line: its colour at the sine's peak and trough columns
      File png = dir.resolve("plot.png").toFile();
      p.processMessage(new Message("EXPORTIMAGE", 0, png.getPath()));
      BufferedImage[] read = new BufferedImage[1];
      await(() -> { try { return (read[0] = ImageIO.read(png)) != null; } catch (Exception e) { return false; } }, "image written");
      BufferedImage img = read[0];
      int rgb = MP.getBaseLayer().getLine().getColor().getRGB();
      assertTrue(hasColor(img, MP.getix(0.5), MP.getiy(1), rgb), "peak drawn");
      assertTrue(hasColor(img, MP.getix(1.5), MP.getiy(-1), rgb), "trough drawn");
      assertFalse(hasColor(img, MP.getix(0.5), MP.getiy(-1), rgb), "nothing below the peak");

      p.processMessage(new Message("WINDOW", 0, "CLOSING"));
      macro.join(10000);
      assertFalse(macro.isAlive(), "the macro ends with its plot");
    }
    finally { System.setOut(stdout); }
  }

  /** Whether a pixel within 2 of ix, iy has the colour. */
  private static boolean hasColor(BufferedImage img, int ix, int iy, int rgb) {
    for (int x = ix - 2; x <= ix + 2; x++)
      for (int y = iy - 2; y <= iy + 2; y++)
        if ((img.getRGB(x, y) & 0xFFFFFF) == (rgb & 0xFFFFFF)) return true;
    return false;
  }

  @Test
  void niceWaitsForAFileThatAppearsLater() throws Exception {
    Midas M = new Midas();
    String late = dir.resolve("late").toString();
    assertTrue(Shell.runCommand(M, "PLOT/BG/ID=TNICE/NICE=1 " + late));
    plot p = (plot)M.registry.getCommand("TNICE", 20);
    await(() -> p.MP != null && p.MP.layers.size() == 2, "a layer waiting for the file");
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
    Thread.sleep(500);
    assertSame(p, M.registry.getCommand("TEXIT", 0), "window, menu and return exits are not in the mask");
    p.processMessage(new Message("EXIT", 0, null));
    await(() -> M.registry.getCommand("TEXIT", 0) == null, "the EXIT message ends it");
    assertEquals(-2, p.MP.status);
  }
}
