package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/** The plot's rules, without a window: the layer class per file type, autoscale and the zoom levels. */
class MPlotTest {

  @TempDir Path dir;

  /** An opened input file of the type holding v (frames of 2 for 2000, records X|SD for 3000). */
  private DataFile file(String type, double... v) {
    String name = dir.resolve("f" + type).toString();
    DataFile out = new DataFile(null, name, type, type.equals("3000") ? "NH" : "SD", 0);
    if (type.equals("2000")) out.setFS(2);
    if (type.equals("3000")) out.setSubRecords("X|SD");
    out.setXStart(10);
    out.open(2);
    out.write(new Data(v), type.equals("2000") ? v.length / 2 : v.length);
    out.close();
    DataFile in = new DataFile(null, name);
    assertTrue(in.open(1));
    return in;
  }

  @Test
  void layerClassPerFileType() {
    DataFile f1 = file("1000", 1, 2), f2 = file("2000", 1, 2, 3, 4), f3 = file("3000", 1, 2);
    assertEquals(Layer.class, Layer.getLayer(null, f1, 0).getClass());
    assertEquals(Layer.class, Layer.getLayer(null, f1, plot.T_DOT).getClass());
    assertNull(Layer.getLayer(null, f1, plot.T_RASTER), "2-D types need a 2000 file");
    assertEquals(Layer.class, Layer.getLayer(null, f2, plot.T_CONT).getClass());
    assertEquals(Layer.class, Layer.getLayer(null, f2, plot.T_LINE).getClass());
    assertEquals(LayerXY.class, Layer.getLayer(null, f3, 0).getClass());
    assertEquals(LayerDrawable.class, Layer.getLayer(new Table("{LT=Drawable}"), f1, plot.T_LINE).getClass());
    assertEquals(LayerDrawable.class, Layer.getLayer(new Table()).getClass());
    assertNull(Layer.getLayer(new Table("{LT=Nope}")));
  }

  /** A plot with one line layer over the file. */
  private MPlot plotOf(DataFile f) {
    MPlot mp = new MPlot("Plot", null);
    Layer lay = Layer.getLayer(null, f, plot.T_LINE);
    lay.setFile(f, null, null);
    mp.addLayer(lay);
    while (lay.getData(0) > 0) { }
    return mp;
  }

  @Test
  void autoscaleFollowsTheDataWithinTheUserLimits() {
    MPlot mp = plotOf(file("1000", 3, -2, 5, 1));
    mp.rescale(true);
    assertArrayEquals(new double[] { 10, 13, -2, 5 }, new double[] { mp.rx1, mp.rx2, mp.ry1, mp.ry2 });

    // a lower user limit stays through autoscale; the upper bound follows the layers
    mp.setUserLimits("Y1", -10, true);
    mp.applyUserBounds("OUTER");
    mp.getBaseLayer().y2 = 9;
    assertTrue(mp.autoScale(-1, false));
    assertEquals(-10, mp.ry1);
    assertEquals(9, mp.ry2);
    // averaged over 2 updates, and only the upper bound (SCALE=AutoMax)
    mp.setScaleAvg(2);
    mp.setScale("AutoMax");
    mp.getBaseLayer().y1 = -20;
    mp.getBaseLayer().y2 = 1;
    assertTrue(mp.autoScale(-1, false));
    assertEquals(-10, mp.ry1);
    assertEquals(5, mp.ry2);
    // RANGE fixes the value span below the top
    mp.setRange(4);
    mp.rescale(true);
    assertEquals(1, mp.ry1);
    // a complex-mode change rescales: 20Log of |5| at the top
    mp.setRange(0);
    mp.setMode("20Log");
    assertEquals(20 * Math.log10(5), mp.ry2, 1e-9);
  }

  @Test
  void growingFileIsReadAsItGrows() {
    String name = dir.resolve("live").toString();
    DataFile out = new DataFile(null, name, "1000", "SD", 0);
    out.open(2);
    out.write(new Data(new double[] { 1, 2 }), 2);
    DataFile in = new DataFile(null, name);
    assertTrue(in.open(1));
    MPlot mp = new MPlot("Plot", null);
    Layer lay = Layer.getLayer(null, in, plot.T_LINE);
    lay.setFile(in, null, null);
    mp.addLayer(lay);
    assertEquals(1, lay.getData(0));
    assertEquals(0, lay.getData(0), "nothing new yet");
    out.write(new Data(new double[] { 3, 7 }), 2);
    assertEquals(1, lay.getData(0));
    assertEquals(4, lay.ndata);
    lay.findRange();
    assertTrue(mp.autoScale(-1, false));
    assertEquals(7, mp.ry2);
    out.close();
    assertEquals(0, lay.getData(0), "a closed plain file has ended");
  }
}
