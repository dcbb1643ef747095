package nxm.sys.libg;

import java.awt.image.BufferedImage;
import java.util.Locale;

/**
 * A map layer (LT=WMS) over a Web Map Service at its URL (OGC WMS 1.1.1): the visible lon/lat
 * area, or each tile when USETILES is on, is fetched as a GetMap image in EPSG:4326 and drawn in
 * place. The URL may carry the server's own parameters (LAYERS=, STYLES=, ...).
 */
public class LayerWMS extends LayerMap {

    public LayerWMS() {
        super("MAP");
    }

    /** @return true while a reachable server URL is set */
    @Override
    public boolean isConnected() {
        return mapServer != null;
    }

    /** Fetches the area (twice the pixels for hiRes) and draws it; 0 when drawn, -1 otherwise. */
    @Override
    protected int drawArea(double lon1, double lon2, double lat1, double lat2, int width, int height, boolean hiRes, String pos) {
        if (!isConnected() || width <= 0 || height <= 0 || lon2 <= lon1 || lat2 <= lat1) return -1;
        int k = hiRes ? 2 : 1;
        BufferedImage img = requestImage(getMapURL(lon1, lon2, lat1, lat2, k*width, k*height), 3, false, width, height);
        if (img == null) return -1;
        drawImage(img, lon1, lon2, lat1, lat2);
        return 0;
    }

    /** The GetMap request for an area of width by height pixels. */
    protected String getMapURL(double lon1, double lon2, double lat1, double lat2, int width, int height) {
        String url = getURL();
        return url + (url.indexOf('?') < 0 ? "?" : "&")
            + String.format(Locale.ROOT, "SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&SRS=EPSG:4326"
                + "&BBOX=%.6f,%.6f,%.6f,%.6f&WIDTH=%d&HEIGHT=%d&FORMAT=image/png",
                lon1, lat1, lon2, lat2, width, height);
    }
}
