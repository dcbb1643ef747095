/*
 * Exercises PLOT's features, drawable layers, X and Y cuts, the go-to-location dialog and MIMIC.
 * Plots are started in the background on a ramp file or the 5x4 grid file. The local start and
 * ready count a plot as ready once its base layer has any data. Menus and dialogs are driven with
 * click(text), which waits up to 300 polls of 50 ms for a showing button. Every plot is ended with
 * an EXIT message.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.*;
import static nxm.sys.prim.PlotSupport.*;

import java.awt.event.MouseEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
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
    double[] v = new double[200];
    // y equals x, so in these plots a y value can be read straight off an x position.
    for (int i = 0; i < v.length; i++) v[i] = i * 0.01;
    return write(dir.resolve("ramp").toString(), 0.01, 0, new Data(v));
  }

  private static plot start(Midas M, String line, String id) throws InterruptedException {
    return PlotSupport.start(M, line, id, l -> l.ndata > 0);
  }

  private static plot ready(Midas M, String id) throws InterruptedException {
    return PlotSupport.ready(M, id, l -> l.ndata > 0);
  }

  /**
   * Callers list derived plots (cuts) before the plot they came from.
   */
  private static void end(plot... plots) {
    for (plot p : plots) p.processMessage(new Message("EXIT", 0, null));
  }

  @Test
  void featureAnchoredByItsMenuIsSavedAndLoadedBack() throws Exception {
    Midas M = new Midas();
    // The FEATURES table on the command line creates F1 as a vertical line at x=1; getType reports
    // it as "VLine".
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
    // Removal is given the name in lower case; only one feature is loaded back below, so F1 is
    // gone before the save.
    p.removeFeature("f1");

    String tbl = dir.resolve("feat.tbl").toString();
    p.processMessage(new Message("SAVEFEATURESTOFILE", 0, tbl));
    await(() -> new java.io.File(tbl).length() > 0, "saved");
    // A NO answer is sent first and a YES answer second; the test checks the feature count only
    // after the YES.
    p.processMessage(new Message("DELETE ALL FEATURES?", 2, "NO"));
    p.processMessage(new Message("DELETE ALL FEATURES?", 1, "YES"));
    await(() -> MP.features.size() == 0, "deleted");
    p.processMessage(new Message("LOADFEATURESFROMFILE", 0, tbl));
    await(() -> MP.features.size() == 1, "loaded");
    // Tables are compared by their text, so the anchor, x and type set above must all survive the
    // save and load.
    assertEquals(before.toString(), ((Feature) MP.features.get("F2")).toTable().toString());

    p.processMessage(new Message("MORE", 0, "LOCATE"));
    await(() -> MP.features.get("YOUAREHERE") != null, "YouAreHere");
    p.removeFeature("*");
    assertEquals(0, MP.features.size());

    // the layer menu's Feature item gives the layer a feature of its own, drawn with the layer
    Layer base = MP.getBaseLayer();
    // Info 8 with "FEATURE" creates the layer's feature during the call, so it is checked without
    // waiting.
    base.processMessage(new Message("LAYER.CFG", 8, "FEATURE"));
    assertNotNull(base.feature);
    base.feature.setX(0.5);
    // After setX the test waits until the feature no longer needs a refresh, that is until it has
    // been drawn.
    await(() -> !base.feature.getNeedRefresh(), "layer feature drawn");
    end(p);
  }

  @Test
  void tableWithoutFileNameIsADrawableLayer() throws Exception {
    Midas M = new Midas();
    // The second input, a table with only a NAME, becomes a drawable layer registered as MARKS.
    plot p = start(M, "PLOT/BG/ID=TDRAW " + ramp() + "|{NAME=MARKS}", "TDRAW");
    Layer lay = (Layer) p.MP.layers.get("MARKS");
    assertTrue(lay instanceof LayerDrawable, String.valueOf(lay));
    LayerDrawable ld = (LayerDrawable) lay;
    // The box spans x and y 0.5..1.5 if DX and DY are half widths; either way (1.1, 0.9) lies
    // inside it and (0.2, 0.9) outside.
    Feature box = new Feature(new Table("{NAME=B1,TYPE=BOX,X=1,Y=1,DX=0.5,DY=0.5}"));
    box.setMPlot(p.MP);
    ld.addDrawable(box);
    p.MP.refresh();
    assertEquals(1, ld.getDrawablesAt(p.MP.getPosition(p.MP.getix(1.1), p.MP.getiy(0.9))).size());
    assertEquals(0, ld.getDrawablesAt(p.MP.getPosition(p.MP.getix(0.2), p.MP.getiy(0.9))).size());
    // Removing the feature by name also empties the drawable layer.
    p.removeFeature("B1");
    assertTrue(ld.getAllDrawables().isEmpty());
    end(p);
  }

  @Test
  void yCutOfA2DFileShowsTheColumnInASecondPlot() throws Exception {
    Midas M = new Midas();
    plot p = start(M, "PLOT/BG/ID=TCUT " + grid(dir) + " BUTTONACTION={MIDDLE=XCUT}", "TCUT");
    MPlot MP = p.MP;
    // Pixel x=2 in the grid is element 2 of every frame, so the column is 10*f+2: 2, 12, 22, 32,
    // 42.
    p.processMessage(new Message("YCUT", 0, new Table("{IX=" + MP.getix(2) + ",IY=" + MP.getiy(1) + "}")));
    plot cut = ready(M, "YCUT_TCUT");
    Layer col = cut.MP.getBaseLayer();
    await(() -> col.ndata == 5, "column read");
    for (int f = 0; f < 5; f++) assertEquals(10 * f + 2, col.getNearestYValue(f), "frame " + f);
    // the next cut goes to the plot already registered under that ID
    p.processMessage(new Message("YCUT", 0, new Table("{IX=" + MP.getix(3) + ",IY=" + MP.getiy(1) + "}")));
    // The second cut replaces the base layer of the same YCUT_TCUT plot; at x=3, frame 4 holds
    // 10*4+3 = 43.
    await(() -> cut.MP.getBaseLayer() != col && cut.MP.getBaseLayer() != null && cut.MP.getBaseLayer().ndata == 5, "second cut");
    assertEquals(43, cut.MP.getBaseLayer().getNearestYValue(4));
    assertSame(cut, M.registry.getCommand("YCUT_TCUT", 0));
    // the X cut at the pointer (a middle click, by BUTTONACTION) at y=1 is frame 1
    click(MP, MP.getix(2), MP.getiy(1), MouseEvent.BUTTON2);
    plot row = ready(M, "XCUT_TCUT");
    for (int i = 0; i < 4; i++) assertEquals(10 + i, row.MP.getBaseLayer().getNearestYValue(i), "element " + i);
    // drawn as a line (z as y), not a one-row raster
    MPlot RP = row.MP;
    java.awt.image.BufferedImage img = image(RP, dir.resolve("row.png").toFile());
    // At x=1.5 a line between elements 1 (11) and 2 (12) passes through y=11.5; only the column
    // itself (dx 0) and two pixels up and down are searched.
    assertTrue(hasColor(img, RP.getix(1.5), RP.getiy(11.5), 0, 2, RP.getBaseLayer().getLine().getColor().getRGB()), "row line drawn");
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
    // The test expects the dialog's zoom to leave an x range of -1..1 at zoom level 1.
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
    // Both plots now mimic each other; after the 300 ms wait both must still be at level 1, so the
    // zoom did not bounce back and forth.
    b.setMimic("+TMIMA");
    a.processMessage(new Message("ZOOM", 0, new Table("{X1=0.5,X2=1.0,Y1=0.2,Y2=0.4}")));
    await(() -> b.MP.getZoomLevel() == 1, "zoom mimicked");
    Thread.sleep(300);
    assertEquals(1, a.MP.getZoomLevel());
    assertEquals(1, b.MP.getZoomLevel());
    assertEquals(0.5, b.MP.rx1, 1e-9);
    assertEquals(1.0, b.MP.rx2, 1e-9);
    // Only the x range carries over to b; its y start is not set to 0.2.
    assertNotEquals(0.2, b.MP.ry1, 1e-9);
    b.setMimic("-TMIMA");
    b.processMessage(new Message("UNZOOM", 0, null));
    await(() -> b.MP.getZoomLevel() == 0, "b unzoomed");
    Thread.sleep(300);
    // Once b drops TMIMA, its unzoom must leave a at level 1.
    assertEquals(1, a.MP.getZoomLevel());
    end(a, b);
  }
}
