/*
 Stand-in for a map server (an OGC Web Map Service), which can't be had here: an HTTP server on
 127.0.0.1 that answers the GetMap requests of PLOT's map layer (LT=WMS) with a PNG it draws for the
 requested area: BBOX=lon1,lat1,lon2,lat2 (degrees, EPSG:4326), WIDTH and HEIGHT pixels. Its "map" is
 a chequerboard of 10-degree cells (sea blue and land green, see colorAt) with the equator and the
 zero meridian drawn as dark lines. Run: java -cp <nxm-stubs jar> stubs.map.MapServer [port]
 (port 0 picks a free one); the URL it prints is the layer's URL=.
*/
package stubs.map;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MapServer {

  private final HttpServer server;

  /** Starts serving on 127.0.0.1:port (0: a free port) at path /wms */
  public MapServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/wms", this::handle);
    server.start();
  }

  /** The URL to give the map layer */
  public String getURL() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/wms"; }

  public void stop() { server.stop(0); }

  /** The map's colour (RGB) at a point: 10-degree cells alternating sea and land, dark grid lines on the equator and the zero meridian within 0.2 degrees */
  public static int colorAt(double lon, double lat) {
    if (Math.abs(lon) < 0.2 || Math.abs(lat) < 0.2) return 0x202020;
    return ((((int)Math.floor(lon/10) + (int)Math.floor(lat/10)) & 1) == 0)? 0x2050A0 : 0x50A050;
  }

  private void handle(HttpExchange ex) throws IOException {
    Map<String,String> q = new HashMap<>();
    String query = ex.getRequestURI().getRawQuery();
    if (query != null) for (String kv : query.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) q.put(kv.substring(0, i).toUpperCase(), URLDecoder.decode(kv.substring(i+1), StandardCharsets.UTF_8));
    }
    byte[] body;
    int code = 200;
    String type = "image/png";
    try {
      if (!"GetMap".equalsIgnoreCase(q.get("REQUEST"))) throw new IllegalArgumentException("only REQUEST=GetMap is served");
      String[] b = q.get("BBOX").split(",");
      double lon1 = Double.parseDouble(b[0]), lat1 = Double.parseDouble(b[1]);
      double lon2 = Double.parseDouble(b[2]), lat2 = Double.parseDouble(b[3]);
      int w = Integer.parseInt(q.get("WIDTH")), h = Integer.parseInt(q.get("HEIGHT"));
      if (w < 1 || h < 1 || w > 8192 || h > 8192 || lon2 <= lon1 || lat2 <= lat1) throw new IllegalArgumentException("bad BBOX, WIDTH or HEIGHT");
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int j=0; j<h; j++)
        for (int i=0; i<w; i++)
          img.setRGB(i, j, colorAt(lon1 + (i+0.5)*(lon2-lon1)/w, lat2 - (j+0.5)*(lat2-lat1)/h));
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      body = png.toByteArray();
    }
    catch (RuntimeException e) {
      code = 400;
      type = "text/plain";
      body = ("ServiceException: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }

  public static void main(String[] args) throws IOException {
    MapServer s = new MapServer((args.length > 0)? Integer.parseInt(args[0]) : 0);
    System.out.println("Map server at " + s.getURL());
  }
}
