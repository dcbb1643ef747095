package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.libg.Layer;
import nxm.sys.libg.MPlot;

/** What the tests of PLOT and its files share: data files, waits, the mouse, menus and pixels. */
public final class PlotSupport {

  private PlotSupport() { }

  /** Writes d (in its format) as type 1000 with x step xdelta, or as type 2000 in frames of fs > 0; the name. */
  public static String write(String name, double xdelta, int fs, Data d) {
    DataFile out = new DataFile(null, name, fs > 0 ? "2000" : "1000", d.getFormat(), 0);
    out.setXDelta(xdelta);
    if (fs > 0) out.setFS(fs);
    out.open(2);
    out.write(d, d.size / Math.max(fs, 1));
    out.close();
    return name;
  }

  /** A type-2000 file of 5 frames of 4 elements (x 0..3, y 0..4): frame f, element i holds 10*f+i. */
  public static String grid(Path dir) {
    float[] v = new float[20];
    for (int i = 0; i < v.length; i++) v[i] = 10 * (i / 4) + i % 4;
    return write(dir.resolve("grid").toString(), 1, 4, new Data(v));
  }

  /** Checks ok every 50 ms, at most tries times: whether it holds. */
  public static boolean poll(int tries, BooleanSupplier ok) throws InterruptedException {
    for (int i = 0; i < tries && !ok.getAsBoolean(); i++) Thread.sleep(50);
    return ok.getAsBoolean();
  }

  public static void await(BooleanSupplier ok, String what) throws InterruptedException {
    assertTrue(poll(300, ok), what);
  }

  /** System.out copied into the returned buffer too, where a macro's messages are printed (set it back after). */
  public static ByteArrayOutputStream teeOut() {
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public synchronized void write(int b) { seen.write(b); stdout.write(b); }
    }, true));
    return seen;
  }

  /** Runs a macro file mm of the one line in the background. */
  public static Thread macro(Midas M, Path mm, String line) throws IOException {
    Files.write(mm, (line + "\n").getBytes());
    Thread t = new Thread(() -> Shell.runCommand(M, mm.toString()));
    t.start();
    return t;
  }

  /** A PLOT started in the background, once ready. */
  public static plot start(Midas M, String line, String id, Predicate<Layer> read) throws InterruptedException {
    assertTrue(Shell.runCommand(M, line));
    return ready(M, id, read);
  }

  /** The PLOT registered under id, once its base layer has read (as the test tells) and is drawn. */
  public static plot ready(Midas M, String id, Predicate<Layer> read) throws InterruptedException {
    plot p = (plot) M.registry.getCommand(id, 20);
    assertNotNull(p, id);
    await(() -> p.MP != null && p.MP.getBaseLayer() != null && read.test(p.MP.getBaseLayer()) && !p.MP.needRefresh(), id + " drawn");
    return p;
  }

  /** A press and release of a mouse button (MouseEvent.BUTTON1...) at a pixel of the plot. */
  public static void click(MPlot MP, int ix, int iy, int button) throws Exception {
    Component panel = MP.getPanel();
    SwingUtilities.invokeAndWait(() -> {
      long t = System.currentTimeMillis();
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, t, InputEvent.getMaskForButton(button), ix, iy, 1, false, button));
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, t, 0, ix, iy, 1, false, button));
    });
  }

  /** Clicks the showing button or menu item with that text (waiting for it to show). */
  public static void click(String text) throws Exception {
    AbstractButton[] b = new AbstractButton[1];
    await(() -> { for (Window w : Window.getWindows()) if ((b[0] = find(w, text)) != null) return true; return false; }, "button " + text);
    SwingUtilities.invokeAndWait(b[0]::doClick);
  }

  public static AbstractButton find(Component c, String text) {
    if (c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
    if (c instanceof Container)
      for (Component x : ((Container) c).getComponents()) {
        AbstractButton b = find(x, text);
        if (b != null) return b;
      }
    return null;
  }

  /** The plot as exported to the PNG file. */
  public static BufferedImage image(MPlot MP, File png) throws Exception {
    MP.exportImage().writeToFile(png.getPath(), "png");
    return ImageIO.read(png);
  }

  /** Whether a pixel within dx, dy of ix, iy has the colour. */
  public static boolean hasColor(BufferedImage img, int ix, int iy, int dx, int dy, int rgb) {
    for (int x = ix - dx; x <= ix + dx; x++)
      for (int y = iy - dy; y <= iy + dy; y++)
        if ((img.getRGB(x, y) & 0xFFFFFF) == (rgb & 0xFFFFFF)) return true;
    return false;
  }
}
