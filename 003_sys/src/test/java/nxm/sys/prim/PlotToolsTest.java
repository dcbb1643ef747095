package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.libg.Feature;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerDrawable;
import nxm.sys.libg.MPlot;

/** PLOT's features, drawable layers, cuts, go to location and MIMIC (needs a display: Xvfb). */
class PlotToolsTest {

  @TempDir Path dir;

  /** x 0..1.99 step 0.01, y = x. */
  private String ramp() {
    String name = dir.resolve("ramp").toString();
    double[] v = new double[200];
    for (int i = 0; i < v.length; i++) v[i] = i * 0.01;
    DataFile out = new DataFile(null, name, "1000", "SD", 0);
    out.setXDelta(0.01);
    out.open(2);
    out.write(new Data(v), v.length);
    out.close();
    return name;
  }

  /** A type-2000 file of 5 frames of 4 elements: frame f, element i holds 10*f+i. */
  private String grid() {
    String name = dir.resolve("grid").toString();
    float[] v = new float[20];
    for (int i = 0; i < v.length; i++) v[i] = 10 * (i / 4) + i % 4;
    DataFile out = new DataFile(null, name, "2000", "SF", 0);
    out.setFS(4);
    out.open(2);
    out.write(new Data(v), 5);
    out.close();
    return name;
  }

  private static void await(BooleanSupplier ok, String what) throws InterruptedException {
    for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(ok.getAsBoolean(), what);
  }

  private static plot start(Midas M, String line, String id) throws InterruptedException {
    assertTrue(Shell.runCommand(M, line));
    return ready(M, id);
  }

  private static plot ready(Midas M, String id) throws InterruptedException {
    plot p = (plot) M.registry.getCommand(id, 20);
    assertNotNull(p, id);
    await(() -> p.MP != null && p.MP.getBaseLayer() != null && p.MP.getBaseLayer().ndata > 0 && !p.MP.needRefresh(), id + " drawn");
    return p;
  }

  /** Clicks the showing button or menu item with that text (waiting for it to show). */
  private static void click(String text) throws Exception {
    AbstractButton[] b = new AbstractButton[1];
    await(() -> { for (Window w : Window.getWindows()) if ((b[0] = find(w, text)) != null) return true; return false; }, "button " + text);
    SwingUtilities.invokeAndWait(b[0]::doClick);
  }

  private static AbstractButton find(Component c, String text) {
    if (c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
    if (c instanceof Container)
      for (Component x : ((Container) c).getComponents()) {
        AbstractButton b = find(x, text);
        if (b != null) return b;
      }
    return null;
  }

  private static void end(plot... plots) {
    for (plot p : plots) p.processMessage(new Message("EXIT", 0, null));
  }

  @Test
  void featureAnchoredByItsMenuIsSavedAndLoadedBack() throws Exception {
    Midas M = new Midas();
    plot p = start(M, "PLOT/BG/ID=TFEAT " + ramp() + " FEATURES={F1={TYPE=VLINE,X=1}}", "TFEAT");
    MPlot MP = p.MP;
    assertEquals("VLine", ((Feature) MP.features.get("F1")).getType());
    p.processMessage(new Message("FEATURE", 0, "ADDNEW"));
    await(() -> MP.features.get("F2") != null, "F2 added");
    Feature f = (Feature) MP.features.get("F2");
    // the feature's own menu, then its Anchor menu: the reply changes the anchor
    click("Anchor");
    click("Screen");
    await(() -> f.getAnchor().equals("Screen"), "anchor set");
    f.setX(40);
    f.setType("BOX|TEXT");
    Table before = f.toTable();
    p.removeFeature("f1");

    String tbl = dir.resolve("feat.tbl").toString();
    p.processMessage(new Message("SAVEFEATURESTOFILE", 0, tbl));
    await(() -> new java.io.File(tbl).length() > 0, "saved");
    p.processMessage(new Message("DELETE ALL FEATURES?", 2, "NO"));
    p.processMessage(new Message("DELETE ALL FEATURES?", 1, "YES"));
    await(() -> MP.features.size() == 0, "deleted");
    p.processMessage(new Message("LOADFEATURESFROMFILE", 0, tbl));
    await(() -> MP.features.size() == 1, "loaded");
    assertEquals(before.toString(), ((Feature) MP.features.get("F2")).toTable().toString());

    p.processMessage(new Message("MORE", 0, "LOCATE"));
    await(() -> MP.features.get("YOUAREHERE") != null, "YouAreHere");
    p.removeFeature("*");
    assertEquals(0, MP.features.size());
    end(p);
  }

  @Test
  void tableWithoutFileNameIsADrawableLayer() throws Exception {
    Midas M = new Midas();
    plot p = start(M, "PLOT/BG/ID=TDRAW " + ramp() + "|{NAME=MARKS}", "TDRAW");
    Layer lay = (Layer) p.MP.layers.get("MARKS");
    assertTrue(lay instanceof LayerDrawable, String.valueOf(lay));
    LayerDrawable ld = (LayerDrawable) lay;
    Feature box = new Feature(new Table("{NAME=B1,TYPE=BOX,X=1,Y=1,DX=0.5,DY=0.5}"));
    box.setMPlot(p.MP);
    ld.addDrawable(box);
    p.MP.refresh();
    assertEquals(1, ld.getDrawablesAt(p.MP.getPosition(p.MP.getix(1.1), p.MP.getiy(0.9))).size());
    assertEquals(0, ld.getDrawablesAt(p.MP.getPosition(p.MP.getix(0.2), p.MP.getiy(0.9))).size());
    p.removeFeature("B1");
    assertTrue(ld.getAllDrawables().isEmpty());
    end(p);
  }

  @Test
  void yCutOfA2DFileShowsTheColumnInASecondPlot() throws Exception {
    Midas M = new Midas();
    plot p = start(M, "PLOT/BG/ID=TCUT " + grid() + " BUTTONACTION={MIDDLE=XCUT}", "TCUT");
    MPlot MP = p.MP;
    p.processMessage(new Message("YCUT", 0, new Table("{IX=" + MP.getix(2) + ",IY=" + MP.getiy(1) + "}")));
    plot cut = ready(M, "YCUT_TCUT");
    Layer col = cut.MP.getBaseLayer();
    await(() -> col.ndata == 5, "column read");
    for (int f = 0; f < 5; f++) assertEquals(10 * f + 2, col.getNearestYValue(f), "frame " + f);
    // the next cut goes to the plot already registered under that ID
    p.processMessage(new Message("YCUT", 0, new Table("{IX=" + MP.getix(3) + ",IY=" + MP.getiy(1) + "}")));
    await(() -> cut.MP.getBaseLayer() != col && cut.MP.getBaseLayer() != null && cut.MP.getBaseLayer().ndata == 5, "second cut");
    assertEquals(43, cut.MP.getBaseLayer().getNearestYValue(4));
    assertSame(cut, M.registry.getCommand("YCUT_TCUT", 0));
    // the X cut at the pointer (a middle click, by BUTTONACTION) at y=1 is frame 1
    Component panel = MP.getPanel();
    int cx = MP.getix(2), cy = MP.getiy(1);
    SwingUtilities.invokeAndWait(() -> {
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON2_DOWN_MASK, cx, cy, 1, false, MouseEvent.BUTTON2));
      panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, cx, cy, 1, false, MouseEvent.BUTTON2));
    });
    plot row = ready(M, "XCUT_TCUT");
    for (int i = 0; i < 4; i++) assertEquals(10 + i, row.MP.getBaseLayer().getNearestYValue(i), "element " + i);
    // drawn as a line (z as y), not a one-row raster
    MPlot RP = row.MP;
    java.io.File png = dir.resolve("row.png").toFile();
    RP.exportImage().writeToFile(png.getPath(), "png");
    java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(png);
    int rgb = RP.getBaseLayer().getLine().getColor().getRGB() & 0xFFFFFF, ix = RP.getix(1.5), iy = RP.getiy(11.5);
    boolean seen = false;
    for (int y = iy - 2; y <= iy + 2; y++) seen |= (img.getRGB(ix, y) & 0xFFFFFF) == rgb;
    assertTrue(seen, "row line drawn");
    end(row, cut, p);
  }

  @Test
  void goToLocationDialogMarksAndZooms() throws Exception {
    Midas M = new Midas();
    plot p = start(M, "PLOT/BG/ID=TGOTO " + ramp(), "TGOTO");
    p.processMessage(new Message("MORE", 0, "GOTOLOCATION"));
    click("Zoom");
    click("Submit");
    await(() -> p.MP.getFeatures().get("GOTO_LOCATION") != null && p.MP.getZoomLevel() == 1, "marked and zoomed");
    assertEquals(-1, p.MP.rx1, 1e-9);
    assertEquals(1, p.MP.rx2, 1e-9);
    end(p);
  }

  @Test
  void mimicRepeatsZoomInTheOtherPlotWithoutLoops() throws Exception {
    Midas M = new Midas();
    String file = ramp();
    plot b = start(M, "PLOT/BG/ID=TMIMB " + file, "TMIMB");
    plot a = start(M, "PLOT/BG/ID=TMIMA " + file + " MIMIC=TMIMB", "TMIMA");
    b.setMimic("+TMIMA");
    a.processMessage(new Message("ZOOM", 0, new Table("{X1=0.5,X2=1.0,Y1=0.2,Y2=0.4}")));
    await(() -> b.MP.getZoomLevel() == 1, "zoom mimicked");
    Thread.sleep(300);
    assertEquals(1, a.MP.getZoomLevel());
    assertEquals(1, b.MP.getZoomLevel());
    assertEquals(0.5, b.MP.rx1, 1e-9);
    assertEquals(1.0, b.MP.rx2, 1e-9);
    assertNotEquals(0.2, b.MP.ry1, 1e-9);
    b.setMimic("-TMIMA");
    b.processMessage(new Message("UNZOOM", 0, null));
    await(() -> b.MP.getZoomLevel() == 0, "b unzoomed");
    Thread.sleep(300);
    assertEquals(1, a.MP.getZoomLevel());
    end(a, b);
  }
}
