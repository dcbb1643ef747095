package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.*;
import static nxm.sys.prim.PlotSupport.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntConsumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.prim.PlotSupport;
import nxm.sys.prim.plot;

/** PLOT's XY and T5 layers (under Xvfb), and the rules of the T5 and map layers. */
class PlotLayersTest {

  @TempDir Path dir;

  /** Records of little-endian doubles (and 8-character names after them when names is given). */
  private static byte[] records(double[][] recs, String... names) {
    int nd = recs[0].length, len = 8 * nd + (names.length > 0 ? 8 : 0);
    ByteBuffer b = ByteBuffer.allocate(recs.length * len).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < recs.length; i++) {
      for (double v : recs[i]) b.putDouble(v);
      if (names.length > 0) b.put(String.format("%-8s", names[i]).getBytes(StandardCharsets.ISO_8859_1));
    }
    return b.array();
  }

  private static DataFile output(String name, String type, String subrecs) {
    DataFile out = new DataFile(null, name, type, "NH", 0);
    out.setSubRecords(subrecs);
    out.open(2);
    return out;
  }

  /** A type-5000 file of points (lon, lat, alt) named N0, N1... */
  private String points(double[][] pos) {
    String name = dir.resolve("pts").toString();
    String[] names = new String[pos.length];
    for (int i = 0; i < names.length; i++) names[i] = "N" + i;
    byte[] b = records(pos, names);
    DataFile out = output(name, "5000", "POS|VD,NAME|1A");
    out.write(b, 0, b.length);
    out.close();
    return name;
  }

  /** A PLOT started in the background, once its base layer has read its data and drawn it. */
  private static plot start(Midas M, String line, String id) throws InterruptedException {
    return PlotSupport.start(M, line, id, l -> l.data != null && ((DataFile) l.pf).seek() > 0);
  }

  /** The plot as exported to a PNG file. */
  BufferedImage image(MPlot MP) throws Exception {
    return PlotSupport.image(MP, dir.resolve("plot.png").toFile());
  }

  @Test
  void recordFileDrawnXAgainstY() throws Exception {
    String name = dir.resolve("xy").toString();
    double[][] recs = new double[21][];
    for (int i = 0; i <= 20; i++) recs[i] = new double[] { 7, i - 10, (i - 10) * (i - 10) };
    byte[] b = records(recs);
    DataFile out = output(name, "3000", "N|SD,X|SD,Y|SD");
    out.write(b, 0, b.length);
    out.close();

    Midas M = new Midas();
    assertParabola(start(M, "PLOT/BG/ID=TXY " + name + " /LAYER={X=X,Y=Y}", "TXY"));
  }

  @Test
  void listFileDrawnXAgainstY() throws Exception {
    // a list file: a name, X as 4-byte integers and Y as doubles placed at byte 16
    StringBuilder sb = new StringBuilder("{NAME=NAME,FORMAT=SA}\n{NAME=X,FORMAT=SL}\n{NAME=Y,FORMAT=SD,OFFSET=16}\n");
    for (int x = -10; x <= 10; x++) sb.append("P").append(x + 10).append(", ").append(x).append(", ").append(x * x).append('\n');
    Path lst = dir.resolve("xy.lst");
    java.nio.file.Files.writeString(lst, sb);
    Midas M = new Midas();
    assertParabola(PlotSupport.start(M, "PLOT/BG/ID=TLS " + lst + " /LAYER={X=X,Y=Y}", "TLS", l -> l instanceof LayerXY && ((LayerXY) l).dbuf != null));
  }

  /** A plot of y = x*x for x from -10 to 10 */
  private void assertParabola(plot p) throws Exception {
    MPlot MP = p.MP;
    assertTrue(MP.getBaseLayer() instanceof LayerXY);
    assertArrayEquals(new double[] { -10, 10, 0, 100 }, new double[] { MP.rx1, MP.rx2, MP.ry1, MP.ry2 });
    BufferedImage img = image(MP);
    int rgb = MP.getBaseLayer().getLine().getColor().getRGB();
    assertTrue(hasColor(img, MP.getix(5), MP.getiy(25), 1, 1, rgb), "y = x*x at x=5");
    assertTrue(hasColor(img, MP.getix(-8), MP.getiy(64), 1, 1, rgb), "y = x*x at x=-8");
    assertFalse(hasColor(img, MP.getix(5), MP.getiy(75), 1, 1, rgb), "nothing off the curve");
    p.processMessage(new Message("WINDOW", 0, "CLOSING"));
  }

  @Test
  void featuresDrawnWhereTheirAxisPutsThem() throws Exception {
    // a type-1000 ramp: x 0..99, y 1000..1099
    double[] v = new double[100];
    for (int i = 0; i < v.length; i++) v[i] = 1000 + i;
    String name = write(dir.resolve("ramp").toString(), 1, 0, new Data(v));
    Midas M = new Midas();
    plot p = start(M, "PLOT/BG/ID=TFT " + name + " FEATURES={TL={TYPE=HLINE,T=1050,DT=2},HB={TYPE=HBAR,Y=1010,DY=4},VB={TYPE=VBAR,X=85,DX=4}}", "TFT");
    MPlot MP = p.MP;
    BufferedImage img = image(MP);
    int bg = MP.theme.cbg.getRGB();
    // a time on a 1-D layer (not xvy) goes on y, at 1050 +- 1, and is shown while in the y range
    assertTrue(hasColor(img, MP.getix(30), MP.getiy(1049), 0, 1, ((Feature) MP.getFeatures().get("TL")).getLine().getColor().getRGB()), "time line at y=1049");
    // the bars end inside the plot's right and bottom edges
    assertFalse(hasColor(img, MP.ix1 + 20, MP.getiy(1010), 0, 0, bg), "horizontal bar drawn");
    assertTrue(hasColor(img, MP.ix2 - 1, MP.getiy(1010), 0, 0, bg), "horizontal bar inside the right edge");
    assertFalse(hasColor(img, MP.getix(85), MP.getiy(1020), 0, 0, bg), "vertical bar drawn");
    assertTrue(hasColor(img, MP.getix(85), MP.iy2 - 1, 0, 0, bg), "vertical bar inside the bottom edge");

    // clearing Global in the feature's Enable menu takes it off the plot
    ((Feature) MP.getFeatures().get("HB")).configure();
    click("Enable");
    click("Global");
    await(() -> {
      try { return hasColor(image(MP), MP.ix1 + 20, MP.getiy(1010), 0, 0, bg); }
      catch (Exception e) { throw new RuntimeException(e); }
    }, "horizontal bar gone");
    p.processMessage(new Message("WINDOW", 0, "CLOSING"));
  }

  @Test
  void pointOfATrackSelectedByAClick() throws Exception {
    String name = points(new double[][] { { -30, 40, 0 }, { 10, 10, 0 }, { 20, -5, 0 }, { 12, 14, 0 } });
    Midas M = new Midas();
    plot p = start(M, "PLOT/BG/ID=TT5 " + name + " /LAYER={AUTOSELECTENABLE=Click}", "TT5");
    MPlot MP = p.MP;
    LayerT5 lay = (LayerT5) MP.getBaseLayer();
    assertEquals("LatLon", MP.getView());
    assertEquals(-1, lay.getSelectedIndex());

    // a click a few pixels off N1 selects it (the nearest by great arc), which is then drawn red
    click(MP, MP.getix(10) + 3, MP.getiy(10) - 2, MouseEvent.BUTTON1);
    await(() -> lay.getSelectedIndex() == 1, "N1 selected");
    assertEquals("N1", lay.getSelected().getS("NAME"));
    await(() -> !MP.needRefresh(), "redrawn");
    BufferedImage img = image(MP);
    assertTrue(hasColor(img, MP.getix(10), MP.getiy(10), 1, 1, lay.getSelectColor().getRGB()), "selected point drawn red");
    assertFalse(hasColor(img, MP.getix(12), MP.getiy(14), 1, 1, lay.getSelectColor().getRGB()), "others not");
    assertTrue(hasColor(img, MP.getix(-30), MP.getiy(40), 1, 1, lay.getLine().getColor().getRGB()), "N0 on the data's corner drawn");

    // the layer's menu switches selection to the nearest by pixels
    lay.configure();
    click("AutoSelect");
    click("SelectionMode");
    click("Pixel");
    assertEquals("Pixel", lay.getAutoSelectMode());
    click(MP, MP.getix(12) - 2, MP.getiy(14) + 2, MouseEvent.BUTTON1);
    await(() -> lay.getSelectedIndex() == 3, "N3 selected");
    p.processMessage(new Message("WINDOW", 0, "CLOSING"));
  }

  @Test
  void recordFileWithoutRecordsKeepsTheUnitRange() {
    String name = dir.resolve("none").toString();
    output(name, "3000", "N|SD,X|SD,Y|SD").close();
    DataFile f = new DataFile(null, name);
    assertTrue(f.open(1));
    LayerXY lay = new LayerXY();
    lay.MP = new MPlot("Plot", null);
    lay.setFile(f, new Table("{X=X,Y=Y}"), null);
    lay.process();
    lay.findRange();
    assertArrayEquals(new double[] { 0, 1, 0, 1 }, new double[] { lay.getX1(), lay.getX2(), lay.getY1(), lay.getY2() });
  }

  private static LayerT5 tableLayer(double[][] lonLat) {
    LayerT5 lay = new LayerT5();
    for (int i = 0; i < lonLat.length; i++) {
      Table t = new Table();
      t.put("NAME", "P" + i);
      t.put("POS", Position.fromGeo(0, lonLat[i][1], lonLat[i][0]));
      lay.setPoint(-1, t);
    }
    return lay;
  }

  @Test
  void nearestPointByGreatArc() {
    // across the date line and near the pole the nearest point is not the nearest in degrees
    LayerT5 lay = tableLayer(new double[][] { { 175, 0 }, { -178, 0 }, { 0, 80 }, { 100, 85 } });
    assertEquals(1, lay.getNearest("GreatArc", Position.fromGeo(0, 1, 179)));
    assertEquals(3, lay.getNearest("GreatArc", Position.fromGeo(0, 86, 60)));
    // the range is in meters: -178 lies 333 km from 179 on the equator
    assertEquals(-1, lay.getNearest("GreatArc", Position.fromGeo(0, 0, 179), 300e3));
    assertEquals("P1", lay.selectNearest("GreatArc", Position.fromGeo(0, 0, 179), 340e3).getS("NAME"));
    assertThrows(IllegalArgumentException.class, () -> lay.getNearest(7, Position.fromGeo(0, 0, 0), 1));
  }

  @Test
  void pointsAddedAndDeletedByIndex() {
    // a point deleted from a file's layer leaves a hole; the records are not read in again
    DataFile f = new DataFile(null, points(new double[][] { { 0, 0, 0 }, { 10, 20, 100 }, { 20, 30, 300 } }));
    assertTrue(f.open(1));
    LayerT5 lay = new LayerT5();
    lay.setFile(f, null, new Args(new Midas(), "PLOT"));
    lay.getData(0);
    lay.deletePoint(1);
    assertNull(lay.getPoint(1));
    assertEquals("N2", lay.getPoint(2).getS("NAME"));
    assertNull(lay.getPoint(3));

    // merging at -1 appends, to an empty layer too
    LayerT5 tab = new LayerT5();
    Table t = new Table();
    t.put("NAME", "P0");
    t.put("POS", Position.fromGeo(0, 1, 2));
    tab.mergePoint(-1, t);
    assertEquals("P0", tab.getPoint(0).getS("NAME"));
    t.put("NAME", "P1");
    tab.mergePoint(-1, t);
    assertEquals("P1", tab.getPoint(1).getS("NAME"));
    assertEquals("P0", tab.getPoint(0).getS("NAME"));
  }

  @Test
  void timeCodeGivesThePointAtThatTime() {
    // a track sampled every 10 s from time code 1e9: the point at 1e9+15 lies halfway between N1 and N2
    String name = points(new double[][] { { 0, 0, 0 }, { 10, 20, 100 }, { 20, 30, 300 } });
    DataFile f = new DataFile(null, name);
    assertTrue(f.open(1));
    f.setXDelta(10);
    f.setTime(new Time(1e9, 0));
    LayerT5 lay = new LayerT5();
    lay.setFile(f, null, new Args(new Midas(), "PLOT"));
    lay.getData(0);
    assertTrue(lay.setTimeCode(1e9 + 15));
    assertEquals(15, lay.getTime());
    Position pos = (Position) lay.getPoint(0).get("POS");
    assertArrayEquals(new double[] { 15, 25, 200 }, new double[] { pos.lon, pos.lat, pos.alt }, 1e-9);
    assertNull(lay.getPoint(1));
    assertFalse(lay.setTimeCode(1e9 + 40), "past the end");

    // a layer of table points (no file) takes a time code as its time
    LayerT5 tab = tableLayer(new double[][] { { 1, 2 } });
    assertFalse(tab.setTimeCode(1e9));
    assertEquals(1e9, tab.getTimeCode());
  }

  @Test
  void pipeLayerKeepsTheNewestPointsInARing() {
    String pipe = "_ring" + System.nanoTime();
    DataFile out = output(pipe, "5000", "POS|VD,NAME|1A");
    double[][] pos = new double[4][];
    IntConsumer write4 = k -> {
      String[] names = new String[4];
      for (int i = 0; i < 4; i++) { pos[i] = new double[] { k + i, 0, 0 }; names[i] = "N" + (k + i); }
      byte[] b = records(pos, names);
      out.write(b, 0, b.length);
    };
    write4.accept(0);
    DataFile in = new DataFile(null, pipe);
    assertTrue(in.open(1));
    LayerT5 lay = new LayerT5();
    lay.setFile(in, null, new Args(new Midas(), "PLOT"));
    assertEquals(1, lay.getData(0));
    assertEquals("N0", lay.getPoint(0).getS("NAME"));
    write4.accept(4);
    write4.accept(8);
    while (lay.getData(0) > 0) { }
    // 12 points in a ring of 4: the newest four, each in the slot of the one it replaced
    for (int i = 0; i < 4; i++) assertEquals("N" + (8 + i), lay.getPoint(i).getS("NAME"));
    assertNull(lay.getPoint(4));
    // one more point replaces the oldest (N8 in slot 0), the next one N9 (slot 1)
    lay.copyPoint(2, -1);
    assertEquals("N10", lay.getPoint(0).getS("NAME"));
    lay.copyPoint(3, -1);
    assertEquals("N11", lay.getPoint(1).getS("NAME"));
    assertEquals("N10", lay.getPoint(2).getS("NAME"));
    // a deleted point leaves a hole in the ring; the last records read are not added again
    lay.deletePoint(0);
    assertNull(lay.getPoint(0));
    assertEquals("N10", lay.getPoint(2).getS("NAME"));
    out.close();
  }

  @Test
  void tileKeysFollowTheQuadtree() {
    Map<String, double[]> tiles = new TreeMap<>();
    LayerMap lay = new LayerMap("M") {
      public boolean isConnected() { return true; }
      protected int drawArea(double lon1, double lon2, double lat1, double lat2, int w, int h, boolean hiRes, String pos) {
        tiles.put(pos, new double[] { lon1, lon2, lat1, lat2 });
        return 0;
      }
    };
    lay.MP = new MPlot("Plot", null);
    lay.MP.view = 11;
    // the globe on 1000 pixels: level 3, the 8 tiles of 90 degrees that lie on it
    lay.drawTiles(-180, 180, -90, 90, 1000, 500, false);
    assertEquals("[tqs, tqt, trs, trt, tsq, tsr, ttq, ttr]", tiles.keySet().toString());
    assertArrayEquals(new double[] { -180, -90, 0, 90 }, tiles.get("tqt"));
    assertArrayEquals(new double[] { 90, 180, -90, 0 }, tiles.get("tsr"));
    // 10 by 10 degrees NE of 0,0 on 1000 pixels: tiles of 360/256 degrees (level 9), all in "trt"
    tiles.clear();
    lay.drawTiles(0, 10, 0, 10, 1000, 1000, false);
    assertEquals(64, tiles.size());
    for (Map.Entry<String, double[]> e : tiles.entrySet()) {
      assertTrue(e.getKey().matches("trt[qrst]{6}"), e.getKey());
      assertEquals(360.0 / 256, e.getValue()[1] - e.getValue()[0], 1e-12);
    }
    assertArrayEquals(new double[] { 0, 360.0 / 256, 0, 360.0 / 256 }, tiles.get("trttttttt"));
    assertTrue(lay.getCurrentCacheSize() >= 64, "the cache holds every visible tile");

    // tiles of a layer's own width and height are asked for at that size
    int[] asked = new int[2];
    LayerMap wide = new LayerMap("W") {
      protected int getDefTileWidth() { return 512; }
      protected int getDefTileHeight() { return 256; }
      public boolean isConnected() { return true; }
      protected int drawArea(double lon1, double lon2, double lat1, double lat2, int w, int h, boolean hiRes, String pos) {
        asked[0] = w;
        asked[1] = h;
        return 0;
      }
    };
    wide.MP = lay.MP;
    wide.drawTiles(-180, 180, -90, 90, 1000, 500, false);
    assertArrayEquals(new int[] { 512, 256 }, asked);
  }
}
