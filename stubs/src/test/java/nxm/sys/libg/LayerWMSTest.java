package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;
import stubs.map.MapServer;

/** PLOT's map layer (LT=WMS) drawing the images of the stand-in map server (needs a display: Xvfb). */
class LayerWMSTest {

  @TempDir Path dir;

  /**
   * Polls up to 300 times at 50 ms, about 15 seconds, then asserts, so a condition that stays
   * false fails with its message instead of hanging.
   */
  private static void await(BooleanSupplier ok, String what) throws InterruptedException {
    for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(ok.getAsBoolean(), what);
  }

  @Test
  void mapAreaFetchedFromTheServerAndDrawnInPlace() throws Exception {
    MapServer server = new MapServer(0);
    try {
      Midas M = new Midas();
      assertTrue(Shell.runCommand(M, "PLOT/BG/ID=TMAP {LT=WMS,URL=" + server.getURL() + ",DOWNLOADTHREADS=1} VIEW=LatLon"));
      plot p = (plot) M.registry.getCommand("TMAP", 20);
      assertNotNull(p);
      // Two layers means the map layer is in; the one at index 1 is then taken as the WMS layer.
      await(() -> p.MP != null && p.MP.getLayers().size() == 2, "map layer added");
      LayerWMS lay = (LayerWMS) p.MP.getLayers().get(1);
      assertTrue(lay.isConnected());
      p.processMessage(new Message("ZOOM", 0, new Table("{X1=-25,X2=25,Y1=-15,Y2=15}")));
      await(() -> p.MP.rx1 == -25 && p.MP.ry2 == 15, "zoomed");
      await(() -> lay.getProgress() == -1 && !p.MP.needRefresh() && p.MP.getCursor().equals("DEFAULT"), "downloaded and drawn");

      File png = dir.resolve("map.png").toFile();
      p.MP.exportImage().writeToFile(png.getPath(), "png");
      BufferedImage img = ImageIO.read(png);
      MPlot MP = p.MP;
      // Worked colours: (5,5) is cell 0+0, even, so sea blue; (15,5) is cell 1+0, odd, so land
      // green. (22,0) lies on the equator and (0,12) on the zero meridian, so both expect the dark
      // line colour 0x202020.
      for (double[] ll : new double[][] { { 5, 5 }, { 15, 5 }, { -5, 5 }, { -15, -12 }, { 22, 0 }, { 0, 12 } })
        assertEquals(MapServer.colorAt(ll[0], ll[1]), img.getRGB(MP.getix(ll[0]), MP.getiy(ll[1])) & 0xFFFFFF, "at " + ll[0] + "," + ll[1]);

      // in the Mercator view the cells sit under points projected as the view projects them
      p.processMessage(new Message("ZOOM", 0, new Table("{X1=-25,X2=25,Y1=-10,Y2=80}")));
      await(() -> MP.ry2 == 80 && lay.getProgress() == -1 && !MP.needRefresh(), "zoomed north");
      MP.setView("Mercator");
      await(() -> lay.getProgress() == -1 && !MP.needRefresh(), "drawn in Mercator");
      MP.exportImage().writeToFile(png.getPath(), "png");
      img = ImageIO.read(png);
      for (double[] ll : new double[][] { { 5, 75 }, { -15, 65 }, { 15, 55 }, { -5, 45 }, { 5, 25 }, { 15, -5 } })
        assertEquals(MapServer.colorAt(ll[0], ll[1]), img.getRGB(MP.getix(ll[0]), MP.getiy(ll[1])) & 0xFFFFFF, "Mercator at " + ll[0] + "," + ll[1]);

      // greyscale (a layer setting) draws the same map in grey
      lay.setGreyscale(true);
      await(() -> !MP.needRefresh(), "redrawn");
      MP.exportImage().writeToFile(png.getPath(), "png");
      int rgb = ImageIO.read(png).getRGB(MP.getix(15), MP.getiy(5));
      // Grey means equal red, green and blue bytes; in colour this pixel at (15,5) would be land
      // green, 0x50A050, which fails the check.
      assertTrue(((rgb >> 16) & 255) == (rgb & 255) && (rgb & 255) == ((rgb >> 8) & 255), "grey");
      assertEquals("WMS", lay.getConfig().getS("LT"));
      p.processMessage(new Message("WINDOW", 0, "CLOSING"));
    }
    finally { server.stop(); }
  }

  @Test
  void errorShownInTheServersImageAtTheFirstTry() throws Exception {
    MapServer server = new MapServer(0);
    try {
      new Midas();
      int[] opened = { 0 };
      // a layer whose server answers errors with an image: the connection comes with the exception
      LayerWMS lay = new LayerWMS() {
        protected HttpURLConnection openConnection(String url) throws IOException, MapServerException {
          opened[0]++;
          throw new MapServerException("error in image", super.openConnection(url));
        }
      };
      lay.MP = new MPlot("Plot", null);
      lay.setURL(server.getURL());
      // Pixel (20,20) of the 40 by 40 image is expected to show lon 5, lat 15: cell 0+1, odd, so
      // land green. A count of 1 opening shows the image came from the connection carried by the
      // exception, with no second request.
      BufferedImage img = lay.requestImage(lay.getMapURL(0, 10, 10, 20, 40, 40), 3, false, 40, 40);
      assertEquals(1, opened[0], "not tried again");
      assertEquals(MapServer.colorAt(5, 15), img.getRGB(20, 20) & 0xFFFFFF, "the server's image");
    }
    finally { server.stop(); }
  }
}
