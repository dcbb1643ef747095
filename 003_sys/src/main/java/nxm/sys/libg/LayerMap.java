package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Cache;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public abstract class LayerMap extends Layer implements ImageObserver {

    // if NULL_IMAGE is returned, we assume the requested image is NOT available
    private static final BufferedImage NULL_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    
    private static final Color TRANSPARENT = new Color(0,0,0,0);   // transparent color
    private static final String CLASS_PREFIX = "nxm.sys.libg.Layer";
    private static final String LIBG_PREFIX = "nxm.sys.libg.";
    private static long instanceCount = 0;  // static counter for unique thread names

    private static final double MAX_COMP_DEF = 1;  // default maximum component
    private static final double MIN_COMP_DEF = 0.001;  // default minimum component
    private static final int GEO_LEVEL_DEF = 3;  // default geostationary resolution level

    // static hashmap of all image cache recently used by any LayerMap
    protected static final WeakHashMap<String, Cache.TimeStampedValue> SHARED_VCACHE = new WeakHashMap<>();

    /** URL of map server */
    protected String mapServer = null;
    /** ArrayList of URLs to map servers */
    protected ArrayList<String> mapServerList = new ArrayList<>();
    /** brightness of images **/
    protected int brightness = 50;
    /** contrast of images **/
    protected int contrast = 50;
    /** greyscale for images **/
    protected boolean greyscale = false;
    /** download progress in percent, or -1 when nothing is being downloaded */
    protected int progress = -1;
    /** Is map a Mercator map */
    protected boolean mercator = getDefMercator();

    /** MIDAS context */
    protected Midas midas = null;
    /** layer class name */
    protected final String className = getDefClassName();
    /** hashmap of recently used/unavailable images */
    protected final Cache imgCache = getDefImgCache();
    private int imgCacheSize = -1;

    protected boolean debug = false;  // debug flag

    private final long instance = getInstance();  // is layer instance, used in creating thread names.

    // private variables for requesting/downloading images from servers in bulk and
    // loading/drawing them (asynchronously) as they become available.
    private final Stack<DownloadRequest> toDownload = new Stack<>();
    private DownloadThread[] downloadThreads = null;

    private BufferedImage lastBlankImage = null;
    private String lastBlankText = null;

    /** Default quality; true = regular tiles, false = scaled tiles */
    protected final boolean tileDefault = getDefUseTile();
    /** Operating quality; true = regular tiles, false = scaled tiles */
    protected boolean tileEnable = getDefUseTile();

    // maximum nominal tile height (at global scale)
    protected final int tileHeight = getDefTileHeight();
    // maximum nominal tile width (at global scale)
    protected final int tileWidth = getDefTileWidth();
    // Maximum number of arc seconds per tile pixel (applies to both lon and lat)
    protected double tileMaxComp = MAX_COMP_DEF;
    // Minimum number of arc seconds per tile pixel (applies to both lon and lat)
    protected double tileMinComp = MIN_COMP_DEF;
    /** geostationary resolution level, range from 0-5 */
    protected int tileGeoLevel = GEO_LEVEL_DEF;
    /** maximum/finest tile resolution level allowed (applies to both lon and lat) */
    protected final int tileMaxLevel = getDefTileLevels();

    /** Number of seconds to wait for connection (default=15)
     */
    protected double connectTimeout = 15;
    /** Amount of time in seconds (default=300) to wait
     * for more any incoming data before connection time out
     */
    protected double readTimeout = 300;

    /** <b>PAUSE</b> variable (inherited from Midas) for waiting until file retrievable */
    private double pause = 0.0125;

    /** Constructor for layer
     * @param _name name of the layer
     */
    protected LayerMap(String _name) {
        this.name = _name;

        // Field initializers, including imgCache and the getDef* calls, have already run before
        // this body. Subclass overrides of getDef* therefore run before the subclass's own fields
        // are set and must not rely on them.
        midas = Shell.getSharedMidasContext();
        if (midas != null) pause = midas.pause;

        // Starts in sequential mode, with no download threads.
        setDownloadThreads(0);

        setCacheSize(-1);
    }
    
    /**
     * The download stack is the single lock for the queue, the thread array and each thread's
     * request state.
     */
    final Object getLockObj() {
    	return toDownload;
    }

    private String getDefClassName() {
        String _className = this.getClass().getName();
        if (_className.startsWith(LIBG_PREFIX))
            _className = _className.substring(LIBG_PREFIX.length());
        return _className;
    }

    protected int getDefTileLevels() {
        return 32;
    }

    protected int getDefTileWidth() {
        return 256;
    }

    protected int getDefTileHeight() {
        return 256;
    }

    protected boolean getDefMercator() {
        return false;
    }

    private Cache getDefImgCache() {
        return new Cache(2, 4, 3600, SHARED_VCACHE);
    }

    protected boolean getDefUseTile() {
        return false;
    }

    /**
     * Synchronized so layers built concurrently still get distinct numbers for their thread names.
     */
    private static synchronized long getInstance() {
        return instanceCount++;
    }

    /**
     * Set cache size
     * @param size desired cache size or -1 for default size
     */
    public void setCacheSize(int size) {
        // The default depends on tileEnable at the time of the call; later calls to setUseTiles()
        // do not re-run it.
        int def = tileEnable ? 16 : 4;  // use more tiles than full image
        setCacheSize(size, 0, def);
    }

    /**
     * Set cache size
     * @param size desired cache size or -1 for default size
     */
    protected final void setCacheSize(int size, int min, int def) {
        // -1 applies the default without a warning and leaves getConfig() without a CACHESIZE
        // entry. An explicit size below min is raised with a warning, and the size the cache
        // actually accepted is recorded.
        if (size == -1) {
            // set max size to the maximum of the given default and minimum value
            imgCache.setMaxSize(Math.max(def, min));
            imgCacheSize = -1;
        } else {
            if (size < min) {
                warn("Current image cache (CacheSize="+imgCacheSize+") is too small "+
                        "given the current configuration and current size of the PLOT window,"+
                        " increasing size to "+min+".");
                size = min;
            }
            imgCache.setMaxSize(size);
            imgCacheSize = imgCache.getMaxSize();
        }
    }

    /** Returns currently set cache size.  A value of -1 indicates dynamically calculated
     * size based on type of layer.
     * @return -1 or size of image cache for layer.
     */
    public final int getCacheSize() {
        return imgCacheSize;
    }

    /** Returns currently active cache size (always positive integer).
     * @return size of currently active cache
     */
    public final int getCurrentCacheSize() {
        return imgCache.getMaxSize();
    }

    /** if true use regular maptiles; else use sharp magnified tiles
     * @param tile if true use regular maptile; else use sharp magnified tiles by retrieving larger tiles and scaling them down.
     */
    public void setUseTiles(boolean tile) {
        if (tile != tileEnable) {
            tileEnable = tile;
            refresh();
        }
    }

    /** if true use regular maptiles; else use sharp magnified tiles.
     * @return true for regular maptiles; false for linear interpolated tiles
     */
    public boolean getUseTiles() {
        return tileEnable;
    }

    /** specifies the best resolution image in arc seconds per pixel to display
     * @param val minimum resolution in arc seconds per pixel to display
     */
    public void setMinComp(double val) {
        if (tileMinComp != val && val > 0) {
            tileMinComp = val;
            refresh();
        }
    }

    /** returns the best resolution image in arc seconds per pixel to display
     * @return current minimum resolution in arc seconds per pixel to display
     */
    public double getMinComp() {
        return tileMinComp;
    }

    /** specifies the coarsest image resolution in arc seconds per pixel to display
     * @param val coarsest image resolution in arc seconds per pixel to display
     */
    public void setMaxComp(double val) {
        if (tileMaxComp != val && val > 0) {
            tileMaxComp = val;
            refresh();
        }
    }

    /** returns the coarsest image resolution in arc seconds per pixel to display
     * @return current coarsest image resolution in arc seconds per pixel to display
     */
    public double getMaxComp() {
        return tileMaxComp;
    }

    /** Variable resolution geo stationary tile level 0(lowest) to 5(highest)
     * @param level geo stationary resolution level 0(lowest) to 5(highest)
     */
    public void setGeoResLevel(int level) {
        // level 1 is skipped and mapped to level 2
        level = Math.max(0, Math.min(level, 5));  // set bounds to range from 0 to 5
        if (level==1) level = 2;
        if (level != tileGeoLevel) {
            tileGeoLevel = level;
            refresh();
        }
    }

    /** gets the geostationary resolution level
     * @return geostationary resolution level
     */
    public int getGeoResLevel() {
        return tileGeoLevel;
    }

    /** Returns configuration parameters for this layer as a TABLE. */
    public Table getConfig() {
        Table tbl = new Table();
        // LT holds the class name with "nxm.sys.libg.Layer" removed; other keys appear only when
        // they differ from their defaults.
        String clazz = getClass().getName();
        if (clazz.startsWith(CLASS_PREFIX))
            clazz = clazz.substring(CLASS_PREFIX.length());
        tbl.put("LT", clazz);
        if (debug) tbl.put("DEBUG", "TRUE");

        tbl.put("URL", getURL());
        if (brightness != 50) tbl.put("BRIGHTNESS", brightness);
        if (contrast != 50) tbl.put("CONTRAST", contrast);
        if (greyscale) tbl.put("GREYSCALE", greyscale);

        if (downloadThreads != null)
            tbl.put("DOWNLOADTHREADS", getDownloadThreads());

        if (tileEnable != tileDefault) tbl.put("USETILES", getUseTiles());
        if (tileMaxComp != MAX_COMP_DEF) tbl.put("MAXCOMP", getMaxComp());
        if (tileMinComp != MIN_COMP_DEF) tbl.put("MINCOMP", getMinComp());
        if (tileGeoLevel != GEO_LEVEL_DEF) tbl.put("GEOLEVEL", getGeoResLevel());

        if (imgCacheSize != -1) tbl.put("CACHESIZE", getCacheSize());

        return tbl;
    }

    /** Passes parameter values to a map layer.
     * @param pf The plot file for this layer.
     * @param tab Parameter values for this layer.
     * @param MA Arguments of MODIFY LAYER or ADD LAYER command or null
     * @return always true for map layers
     */
    @Override
    public boolean setFile(PlotFile pf, Table tab, Args MA) {
        return true;
    }

    /** set url for map layer
     * @param url url for map server
     */
    public void setURL(String url) {
        // An unreachable URL is warned about and treated as null, which clears the server.
        if (url != null && !isReachable(url, true))
            url = null;
        // The test handles null on either side; rescale and redraw happen only on a real change.
        // The server list is updated either way.
        if (url != mapServer && (url==null || !url.equals(mapServer))) {
            mapServer = url;
            setNeedsRescale(true);
            refresh();
        }
        updateMapServerList(mapServer);
        if (debug) Shell.info("LayerMap url="+url+" mapServer="+mapServer+" mapListSize="+mapServerList.size());
    }

    /**get url for map layer
     * @return mapServer url for map layer
     */
    public String getURL() {
        return mapServer;
    }

    /** update list of map servers
     * @param url new url to add to list
     * @return first entry
     */
    public String updateMapServerList(String url) {
        // "a,b" adds a and b if absent and returns "a"; a single URL is added if absent and
        // returned. Null or empty adds nothing and returns null.
        if (url != null && ! url.isEmpty()) {
            int comma = url.indexOf(',');
            if (comma >= 0) {
                // if not already in list, add all servers from comma delimited list
                String first = null;
                String[] urls = url.split(",");
                for (String u : urls) {
                    if (first == null) first = u;
                    if (u != null && ! mapServerList.contains(u))
                        mapServerList.add(u);
                }
                return first;
            } else {
                if (url != null && ! mapServerList.contains(url))
                    mapServerList.add(url);
                return url;
            }
        }
        return null;
    }

    /** Turn off connection to server */
    public void disconnect() {
        mapServer = null;
        setNeedsRescale(true);
        refresh();
    }

    /** Check whether connection is reachable or not
     * @param href connection address string
     * @param warn flag to add warning if connection is not reachable
     * @return true if connection is reacheable
     */
    boolean isReachable(String href, boolean warn) {
        boolean valid;
        try {
            checkReachable(href);
            valid = true;
        } catch (Exception e) {
            if (warn) warn(e.getMessage());
            valid = false;
        }
        return valid;
    }

    /** Opens a socket to the host and port of the given address, throwing if it fails.
     * @param  href Connection address string
     */
    void checkReachable(String href) {
        URL url = null;
        try {
            url = new URL(href);
            String host = url.getHost();
            int port = url.getPort();
            // Only http and https get default ports. Any other scheme without an explicit port
            // reaches InetSocketAddress with -1, which rejects it, so the call ends in the
            // MidasException below.
            if (port == -1) {
                if (url.getProtocol().equals("http")) port = 80;
                if (url.getProtocol().equals("https")) port = 443;
            }
            Socket socket = new Socket();
            // Seconds are converted to milliseconds, for example 15 becomes 15000. A timeout of 0
            // means Socket.connect waits without limit.
            socket.connect(new InetSocketAddress(host, port), (int) (connectTimeout*1000));
            socket.close();
        } catch (Exception e) {
            // A null url means the string did not parse; otherwise the connect failed.
            if (url == null)
                throw new MidasException("Unable to access '"+href+"' invalid URL: "+e.getMessage(), e);
            else
                throw new MidasException("Unable to access '"+url.getHost()+"' using port "+url.getPort()+": "+e.getMessage(), e);
        }
    }

    protected String getHostPort() {
        String hostPort;
        try {
            URL url = new URL(getURL());
            hostPort = url.getHost();
            // The port is appended only when one is written in the URL.
            if (url.getPort() > 0) hostPort += ":"+url.getPort();
        } catch (MalformedURLException e) {
            hostPort = "<invalid url>";
        }
        return hostPort;
    }

    /**
     * @return true if connected to the map server
     */
    public abstract boolean isConnected();

    /** sets the debug flag on or off
     * @param dbg debug flag on or off
     * */
    public void setDebug(boolean dbg) {
        info("Turning debug "+(dbg?"on":"off")+" for "+getName());
        debug = dbg;
    }

    /** gets the debug flag
     * @return boolean debug flag for layer
     */
    public boolean getDebug() {
        return debug;
    }

    /**
     * Sets the range of the layer to the whole globe.
     *
     * @see Layer#findFullRange()
     */
    @Override
    public void findRange() {
        // The latitude range is copied into a1/a2.
        x1 = -180;
        x2 = 180;
        y1 = -90;
        y2 = 90;
        z1 = 0;
        z2 = 0;
        a1 = y1;
        a2 = y2;
    }

    /**
     * Return the range of the specific georeferenced variable in the file.
     *
     * @see Layer#findRange()
     * @see Layer#findFullRange(PlotFile)
     */
    @Override
    public void findFullRange() {
        findFullRange(pf);
    }

    /**
     * Override this method to draw a specific latitude-longitude window of LayerMap using the given
     * image width and image height
     * @param lon1 left longitude coordinate
     * @param lon2 right longitude coordinate
     * @param lat1 bottom latitude coordinate
     * @param lat2 top latitude coordinate
     * @param width image width to request from server
     * @param height image height to request from server
     * @param hiRes if true use high resolution image; else use medium resolution image
     * @param pos tile position string, or null when not drawing tiles
     * @return status code
     */
    protected abstract int drawArea(double lon1, double lon2, double lat1, double lat2, int width, int height, boolean hiRes, String pos);

    /** Draws the visible map area, either as tiles or as a single area. */
    @Override
    public void process() {
        // Clamped to the globe. Height is yMin-yMax because screen y grows downward, so the lower
        // latitude has the larger pixel row.
        double minLon = Math.max(-180, MP.rx1);
        double maxLon = Math.min( 180, MP.rx2);
        double minLat = Math.max( -90, MP.ry1);
        double maxLat = Math.min(  90, MP.ry2);
        int xMin = MP.getix(minLon);
        int xMax = MP.getix(maxLon);
        int yMin = MP.getiy(minLat);
        int yMax = MP.getiy(maxLat);
        int width  = (xMax - xMin);
        int height = (yMin - yMax);

        boolean hiRes = false;
        // Mercator view (12) asks for high resolution when any window edge lies beyond 60 degrees
        // latitude. The geostationary view (13) always draws the whole globe at a 2:1 size based
        // on the larger panel side.
        if (MP.view == 12) {
            hiRes = (minLat>60 || minLat<-60) || (maxLat>60 || maxLat<-60);
        } else if (MP.view == 13) {
            // geo-stationary view uses the whole globe
            // at the highest resolution
            minLon = -180;
            maxLon = 180;
            minLat = -90;
            maxLat = 90;
            width  = Math.max(MP.panel.getWidth(), MP.panel.getHeight());
            height = width/2;
            hiRes = true;
        }

        if (tileEnable) {
            drawTiles(minLon, maxLon, minLat, maxLat, width, height, hiRes);
        } else {
            drawArea(minLon, maxLon, minLat, maxLat, width, height, hiRes, null);
        }
    }

    /**
     * @param minLon left longitude coordinate
     * @param maxLon right longitude coordinate
     * @param minLat bottom latitude coordinate
     * @param maxLat top latitude coordinate
     * @param width image width to request from server
     * @param height image height to request from server
     * @param hiRes if true use high resolution image; else use medium resolution image
     */
    protected void drawTiles(double minLon, double maxLon, double minLat, double maxLat, int width, int height, boolean hiRes) {
        HashMap<String, double[]> tiles = new HashMap<>();
        // Halving the coarsest allowed pixels-per-tile-pixel in hiRes mode makes the loop below
        // refine one or more levels further.
        double compLimit = (hiRes ? tileMaxComp/2: tileMaxComp);
        int maxLevel = (MP.view==13 ? tileGeoLevel: tileMaxLevel);

        int div = 1;
        int level = 1;
        // ppd is screen pixels per degree. Refinement stops once a tile pixel covers fewer screen
        // pixels than compLimit. Example: 1000 px over 360 degrees gives ppd=2.78; with 256-pixel
        // tiles and limit 1, div=1 gives 3.9, div=2 gives 1.95 and div=4 gives 0.98, so level 3 is
        // used. The geostationary view skips the test and always goes to tileGeoLevel.
        double ppd = width / (maxLon - minLon);
        while (level < maxLevel) {
            if (MP.view != 13) {
                double dpc = (360.0 / div) / tileWidth;
                double ppc = ppd * dpc;
                if (ppc < compLimit) break;
            }
            level++;
            div *= 2;
        }

        // The step is half a tile's span (360/div), so every tile touching the window is sampled
        // at least once. Stepping past max by one step picks up the right and top edge tiles, and
        // repeat samples collapse because tiles are keyed by position.
        double dlon = 360.0 / div / 2;
        double dlat = 360.0 / div / 2;
        for (double lon = minLon; lon < maxLon+dlon; lon += dlon) {
            for (double lat = minLat; lat < maxLat+dlat; lat += dlat) {
                // Quadtree key: 't' for the root, then one letter per level: t lower-left, q
                // upper-left, s lower-right, r upper-right.
                StringBuilder pos = new StringBuilder("t");
                double dx = 180;  // delta longitude
                double dy = 180;  // delta latitude
                double x1 = - 180;  // minimum longitude
                // Latitude uses the same -180..180 square as longitude so tiles are square in
                // degrees. Only part of the square lies on the globe, hence the isValidPos()
                // filter.
                double y1 = - 180;  // minimum latitude
                double x2 =   180;  // maximum longitude
                double y2 =   180;  // maximum latitude
                for (int i=2; i<=level; i++) {
                    boolean left = lon < x1+dx;
                    boolean down = lat < y1+dy;
                    if (left && down) {
                        x2 = x2 - dx;    // make tile to left (1/4 size)
                        y2 = y2 - dy;    // make tile to bottom (1/4 size)
                        pos.append('t');
                    } else if (left) {
                        x2 = x2 - dx;    // make tile to left (1/4 size)
                        y1 = y1 + dy;    // lift bottom of tile off ground
                        pos.append('q');
                    } else if (down) {
                        x1 = x1 + dx;    // lift left side of tile off ground
                        y2 = y2 - dy;    // make tile to bottom (1/4 size)
                        pos.append('s');
                    } else {
                        x1 = x1 + dx;    // lift left side of tile off ground
                        y1 = y1 + dy;    // lift bottom of tile off ground
                        pos.append('r');
                    }
                    dx = dx / 2;     // divide tile into 1/4 size
                    dy = dy / 2;
                }
                String posStr = pos.toString();
                if (isValidPos(posStr)) tiles.put(posStr, new double[] {x1, x2, y1, y2});
            }
        }

        // ensure number of tiles in memory cache is large enough
        // to hold all the tiles that are visible.
        setCacheSize(imgCacheSize, tiles.size(), 0);

        for (Map.Entry<String, double[]> mapentry : tiles.entrySet()) {
            String pos = mapentry.getKey();    // get the subtile that need to be drawn
            double[] box = mapentry.getValue();    // get the subtile that need to be drawn
            drawArea(box[0], box[1], box[2], box[3], tileWidth, tileHeight, hiRes, pos);
        }
    }

    /**
     * At level 3 the square is cut into 90-degree latitude bands. The eight accepted prefixes are
     * the tiles lying within -90..90; keys of up to two letters are always accepted.
     */
    private boolean isValidPos(String pos) {
        // only positions starting with one of the listed second level prefixes are valid
        boolean valid = pos.startsWith("t");
        if (pos.length() > 2) {  
            if (!(
                    pos.startsWith("trs") || pos.startsWith("trt")
                    ||   pos.startsWith("tsq") || pos.startsWith("tsr")
                    ||   pos.startsWith("ttq") || pos.startsWith("ttr")
                    ||   pos.startsWith("tqs") || pos.startsWith("tqt") 
                ) ) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * This method is called in every layer to initiate drawing of the layer.
     * @param flag A flag that is used when definining customized MapPlotter layers to draw e.g. (background color, etc.).
     */
    @Override
    public void draw(int flag) {
        super.draw(flag);
        process();
        // Called after process() so the wait cursor reflects requests queued by this draw.
        setProgress(progress());  // update busy indicator
    }

    /** Draws an image at a specific position on the map
     * @param img image to draw
     * @param minLon left longitude coordinate
     * @param maxLon right longitude coordinate
     * @param minLat bottom latitude coordinate
     * @param maxLat top latitude coordinate
     * */
    protected final void drawImage(BufferedImage img, double minLon, double maxLon, double minLat, double maxLat) {
        drawImage(img, 0, img.getWidth(), 0, img.getHeight(), minLon, maxLon, minLat, maxLat);
    }

    /** Draws an image at a specific position on the map
     * @param img image to draw
     * @param xMin minimum x value
     * @param xMax maximum x value
     * @param yMin minimum y value
     * @param yMax maximum y value
     * @param minLon left longitude coordinate
     * @param maxLon right longitude coordinate
     * @param minLat bottom latitude coordinate
     * @param maxLat top latitude coordinate
     * */
    protected void drawImage(BufferedImage img, int xMin, int xMax, int yMin, int yMax,
            double minLon, double maxLon, double minLat, double maxLat) {
        if (img != null) {
            if (!isViewSupported(MP.view)) {
                warn("VIEW="+MP.getView()+" not supported at this time."); return;
            }
            int    xSize   = xMax-xMin;
            int    ySize   = yMax-yMin;
            double lonSize = maxLon-minLon;
            double latSize = maxLat-minLat;

            // Rows run from the top, so y starts at maxLat with a negative step. For example, 256
            // rows over 90 degrees give -0.3516 degrees per row.
            double xstart = minLon;
            double xdelta = lonSize/xSize;
            int    nx     = xSize;

            double ystart = maxLat;
            double ydelta = -latSize/ySize;
            int    ny     = ySize;

            // These only warn; drawing still goes ahead.
            if (xMin!=0) warn("Can not plot xMin!=0 at this time.");
            if (yMin!=0) warn("Can not plot yMin!=0 at this time.");

            img = MColor.adjustImage(img, xMin, yMin, xMax, yMax, contrast, brightness, -1, greyscale);

            MP.drawImage(img, null, mercator, xstart, xdelta, nx, ystart, ydelta, ny);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageObserver#imageUpdate(java.awt.Image, int, int, int, int, int)
     */
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        return true;  // return true if notification is complete (else false).
    }

    /** set a value describing the relative difference between lightest and darkest parts of images
     * @param percent  value describing the relative difference between lightest and darkest parts of images
     * */
    public void setContrast(int percent) {
        int oldval = contrast;
        // Clamped to 0..100, with a refresh only when the value changes.
        contrast = Math.max(0, Math.min(100, percent));
        if (contrast!=oldval) refresh();
    }

    /** get a value describing the relative difference between lightest and darkest parts of images
     * @return value describing the relative difference between lightest and darkest parts of images
     * */
    public int getContrast() {
        return contrast;
    }

    /** set image relative brightness
     * @param percent  image relative brightness
     * */
    public void setBrightness(int percent) {
        int oldval = brightness;
        brightness = Math.max(0, Math.min(100, percent));
        if (brightness!=oldval) refresh();
    }

    /** get image relative brightness
     * @return image relative brightness
     * */
    public int getBrightness() {
        return brightness;
    }

    /** set greyscale boolean
     * @param gs greyscale boolean
     * */
    public void setGreyscale(boolean gs) {
        boolean oldval = greyscale;
        greyscale = gs;
        if (greyscale!=oldval) refresh();
    }

    /** get greyscale boolean
     * @return greyscale boolean
     * */
    public boolean getGreyscale() {
        return greyscale;
    }

    /** get progress value < 0 for non busy, > 0 + means busy a %
     * @return progress
     */
    public final int getBusy() {
        return getProgress();
    }

    /** get progress value < 0 for non busy, > 0 + means busy a %
     * @return progress
     */
    public int getProgress() {
        return progress;
    }

    protected void setProgress(int val) {
        progress = val;
        // set cursor to wait if waiting on a response from the server
        String userCursor = null;
        if (val<0 && MP != null) userCursor = MP.getUserCursor();
        String defCursor = (userCursor != null ? userCursor  : "DEFAULT");
        // Any non-negative progress shows WAIT; -1 restores the user's cursor, or DEFAULT.
        String cursor = (progress >= 0 ? "WAIT" : defCursor);
        if (MP != null) MP.setCursor(cursor);
    }

    /** check if a given VIEW= is supported by this layer
     * @param view VIEW= to be checked
     * @return true if the view is supported
     */
    @Override
    public boolean isViewSupported(int view) {
        return ((view==11) || (view==12) || (view==13));
    }

    /**
     * @return connectTimeout in seconds
     */
    public double getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * @param val connectTimeout in seconds
     */
    public void setConnectTimeout(double val) {
        connectTimeout = val;
    }

    /**
     * @return readTimeout in seconds
     */
    public double getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param val readTimeout in seconds
     */
    public void setReadTimeout(double val) {
        readTimeout = val;
    }

    /** Opens a connection to the URL given as a parameter and returns
     * an HttpURLConnection, or an exception is thrown.
     *
     * @param url URL to connect to
     * @return HttpURLConnection connection connected to the URL
     * @throws IOException
     * @throws MapServerException
     */
    protected HttpURLConnection openConnection(String url)
            throws IOException, MapServerException {
        URLConnection conn = new URL(url).openConnection();
        // A timeout of zero or less leaves the URLConnection default in place.
        if (connectTimeout > 0) conn.setConnectTimeout((int) (connectTimeout*1000));
        if (readTimeout > 0) conn.setReadTimeout((int) (readTimeout*1000));
        // A URL with a non-HTTP scheme makes this cast throw ClassCastException.
        return (HttpURLConnection) conn;
    }

    /** Retrieve image from the cache or request it from the server
     * @param url URL of the image
     * @param trys number of download attempts
     * @param checkLength if true treat a missing content length as an error
     * @param width width of generated placeholder image
     * @param height height of generated placeholder image
     * @return image, a placeholder image while downloading, or null if not available
     */
    protected BufferedImage requestImage(String url, int trys, boolean checkLength, int width, int height) {
        // A cache hit may be NULL_IMAGE or a cached failure placeholder. A null or empty URL is
        // never downloaded. With threads, a placeholder is returned now, the real image is cached
        // when it arrives, and the refresh redraws it.
        BufferedImage img = (BufferedImage) imgCache.get(url);
        if (img == null && url!=null && url.length()>0) {
            DownloadRequest req = new DownloadRequest(url, trys, checkLength, width, height);
            if (downloadThreads == null) {
                if (debug) info("Downloading URL="+req);
                img = downloadImage(req);
                if (img != null) imgCache.put(url, img);
            } else {
                addDownloadRequest(req);
                img = getBlankImage("Downloading...", req, Color.darkGray);
            }
        }
        return (img==NULL_IMAGE ? null : img);
    }

    // download the image for the given request, retry if necessary
    // return downloaded buffered image at full resolution
    private BufferedImage downloadImage(DownloadRequest request) {
        BufferedImage img = null;

        // if one of the trys worked (no exception), then we're done.
        boolean done = false;
        // if we found an error other than an invalid http length, stop trying.
        boolean error = false;
        int code = 0;
        // Tries stop at the first success, at a non-retryable MapServerException, or when the plot
        // is cancelled.
        for (int i = 1; !done && !error && i <= request.trys && !MP.cancel; i++) {
            HttpURLConnection conn = null;
            try {
                try {
                    conn = openConnection(request.url);
                } catch (MapServerException e) {
                    // if exception, check if response is image or forward error message
                    conn = e.conn;
                    error = true;  // do not try again
                    if (e.isInImage() && conn != null && !MP.cancel)
                        img = ImageIO.read(new BufferedInputStream(conn.getInputStream()));
                    else
                        img = getBlankImage("Error Accessing Image", request, Color.red);
                    throw e;
                }
                code = conn.getResponseCode();
                // HttpURLConnection reports -1 when the response has no valid status line; this
                // counts as a failed try and is retried.
                if (code < 0) {
                    // a negative response code means the HTTP response is not valid
                    warn("LayerMap: Error accessing URL="+request.url+" (try "+i+") possible conflict in content length and status in HTML packet. HTTP response code="+code);
                    done = false;
                } else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    // 204 = No Content
                    img = NULL_IMAGE;
                    done = true;
                } else if (request.checkLength && conn.getContentLength() < 0) {
                    // missing content length, try again
                    done = false;
                    if (i == request.trys) {
                        warn("LayerMap: Error accessing URL="+request.url+" (try "+i+"): Invalid content length in HTTP header. HTTP response code="+code);
                    }
                } else if (!MP.cancel) {
                    // read the image
                    img = ImageIO.read(new BufferedInputStream(conn.getInputStream()));
                    done = true;
                }
            } catch (MapServerException e) {
                // get here if MapServerException
                warn("Error accessing URL="+request.url+" HTTP response code="+code, e);
            } catch (Exception e) {
                // get here if MalformedURLException, UnknownHostException...
                warn("Error accessing URL="+request.url+" (try "+i+") HTTP response code="+code, e);
            }
            if (conn!=null) conn.disconnect();
            // Waits the MIDAS PAUSE time between tries. By default that is 0.0125 s, or the shared
            // context's value when there is one.
            if (!done) Time.sleep(pause);
        }
        // After every try fails, a red "Image Not Available" box is returned. Being non-null, it
        // is cached under the URL like a real image.
        if (!done && !error && !MP.cancel) {
            warn("LayerMap: Unable to access URL="+request.url+" after "+request.trys+" trys.");
            img = getBlankImage("Image Not Available", request, Color.red);
        }

        return img;
    }

    private BufferedImage getBlankImage(String text, DownloadRequest request, Color fgcolor) {
        Color bgcolor = TRANSPARENT;

        // if image is same text, width and height, just return it.
        BufferedImage img = lastBlankImage;
        int w = request.width; int h = request.height;
        // The last placeholder is reused while the text and size match. Requests no larger than 4
        // pixels in either direction get that last image unchanged, which may be null or a
        // different size.
        if (img == null || (!text.equals(lastBlankText)) || img.getHeight()!=h || img.getWidth()!=w) {
            // don't bother making image if dimensions are small.
            if (w > 4 && h > 4) {
                img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics g = img.getGraphics();
                g.setColor(bgcolor);
                g.fillRect(0, 0, w, h);  // make transparent
                g.setColor(fgcolor);
                g.drawRect(1, 1, w-2, h-2);  // draw box
                // Text is drawn only above 36 pixels and clipped inside the border, with its
                // baseline 16 pixels down.
                if (w > 36 && h > 36) {
                    // only put text on image if its large enough.
                    g.setClip(2, 2, w-4, h-4);
                    g.drawString(text, 4, 16);
                }
                g.dispose();
                lastBlankImage = img;
                lastBlankText = text;
            }
        }
        return img;
    }

    /** Post an informational message to the Java console and log file(s)
     * @param msg The informational message
     */
    protected void info(String msg) {
        midas.info(className+": "+msg);
    }

    /** Post a warning message to the Java console and log file(s)
     * @param msg The informational message
     */
    protected void warn(String msg) {
        midas.warning(className+": "+msg);
    }

    /** Post a warning message to the Java console and log file(s)
     * @param msg The informational message
     * @param t The exception generating the warning
     */
    protected void warn(String msg, Throwable t) {
        // The full stack trace is shown only in debug mode; otherwise just the message.
        if (debug) {
            midas.printStackTrace(className+": "+msg, t);
        } else {
            midas.warning(className+": "+msg+": "+t.getMessage());
        }
    }

      /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Stops the threads. Because threads hold the layer only weakly, they also exit on their
        // own once it is collected.
        setDownloadThreads(0);  // turn off image loading threads
        super.finalize();
    }

    // ********************************** Loading methods ***********************************


    /** Set the number of threads to use when downloading images from a map server, or zero
     * to download images sequentially in the same draw thread.
     * @param count number of threads to use.
     */
    public void setDownloadThreads(int count) {
        DownloadThread[]  toStop;
        // The thread array is swapped under the lock, but the old threads are stopped only after
        // it is released. abort() joins a thread that itself takes this lock, so joining inside it
        // would wait forever.
        synchronized (getLockObj()) {
            toStop = downloadThreads;
            // Zero leaves downloadThreads null, which requestImage() treats as "download in the
            // draw thread". Any other count starts fresh threads named "<instance>.<index>".
            if (count == 0) {
                downloadThreads = null;
            } else {
                downloadThreads = new DownloadThread[count];
                for (int i=0; i<downloadThreads.length; i++) {
                    downloadThreads[i] = new DownloadThread(this, ""+instance+"."+i);
                    downloadThreads[i].start();
                }
            }
        }
        // stop old threads outside the lock, they need it to finish
        if (toStop != null) {
            for (int i=0; i<toStop.length; i++) {
                toStop[i].abort();
            }
        }
    }

    /** Get the number of threads used to download images in the background.
     * A value of zero is returned when images are retrieved sequentially in the draw thread.
     * @return number of download threads.
     */
    public int getDownloadThreads() {
        return (downloadThreads == null ? 0: downloadThreads.length);
    }

    /**
     * The queue is a stack, so the most recently requested image (usually from the newest view) is
     * downloaded first.
     */
    DownloadRequest getDownloadRequest() {
        DownloadRequest request = null;
        synchronized (getLockObj()) {
            if (!toDownload.empty()) {
                request = toDownload.pop();
            }
        }
        return request;
    }

    // put request into the download queue unless it is already
    // in the queue or being downloaded.
    void addDownloadRequest(DownloadRequest request) {
        // A duplicate is a request equal in URL, size, tries and length check that is already
        // queued or in a thread's hands; it is not queued a second time.
        synchronized (getLockObj()) {
            boolean skip = toDownload.contains(request);
            for (int i=0; !skip && downloadThreads != null && i<downloadThreads.length; i++) {
                skip = request.equals(downloadThreads[i].getRequest());
            }
            if (!skip) {
                if (debug) info("Adding to download queue URL="+request);
                toDownload.push(request);
            }
        }
    }

    /**
     * Called from download threads with the lock held. Only non-null images are cached. Once
     * nothing is queued or downloading, one refresh redraws everything from the cache.
     */
    void imageDownloaded(DownloadRequest request, BufferedImage img) {
        if (img != null) imgCache.put(request.url, img);
        int prog = progress();
        setProgress(prog);
        if (prog == -1) {
            // when progress() == -1 no more images are being downloaded
            // (for this instance of LayerMap), a simple refresh is all that
            // is needed to reload the cached images and draw them.
            refresh();
        }
    }

    // calculate metric for progress indicator:
    // -1 = button is hidden
    // positive = busy indicator showing progress on download images
    private int progress() {
        int count;
        synchronized (getLockObj()) {
            count = toDownload.size();
            if (downloadThreads != null) {
                for (int i=0; i<downloadThreads.length; i++) {
                    if (downloadThreads[i].isDownloading()) count++;
                }
            }
        }
        int status;
        if (count == 0) {
            status = -1;
        } else {
            // progress relative to the size of the image cache
            status = (int) ((((float) getCurrentCacheSize()) - ((float) count)) * 100 / getCurrentCacheSize());
        }
        return status;
    }

    /**
     * inImage marks a server error whose response body is an image to be shown in place of the
     * tile; that image is read from conn, the connection given to the exception.
     */
    protected static class MapServerException extends MidasException {

        private final boolean inImage;
        private HttpURLConnection conn = null;

        protected MapServerException(String msg) {
            this(msg, false);
        }

        protected MapServerException(String msg, Throwable t) {
            this(msg, t, false);
        }

        protected MapServerException(String msg, boolean inImage) {
            super(msg);
            this.inImage = inImage;
        }

        protected MapServerException(String msg, Throwable t, boolean inImage) {
            super(msg, t);
            this.inImage = inImage;
        }

        /** A server error whose response body, on conn, is the image to show. */
        protected MapServerException(String msg, HttpURLConnection conn) {
            this(msg, true);
            this.conn = conn;
        }

        public boolean isInImage() {
            return inImage;
        }

        @Override
        public String toString() {
            return super.toString()+" inImage="+inImage;
        }

    }

    // a simple class that defines a request to the server to retrieve an image of
    // given dimensions.  Implement equals() to test whether or
    // not the exact same request is already in the queue or being downloaded.
    private static class DownloadRequest {

        private final String url;
        private final int trys;
        private final boolean checkLength;
        private final int width;
        private final int height;

        DownloadRequest(String url, int trys, boolean checkLength, int width, int height) {
            this.url = url;
            this.trys = trys;
            this.checkLength = checkLength;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return url;
        }

        @Override
        public boolean equals(Object obj) {
            // equals and hashCode use the same five fields, so the queue's contains() and the
            // threads' comparisons agree.
            if (obj == null || (!(obj instanceof DownloadRequest))) return false;
            DownloadRequest req = (DownloadRequest) obj;
            return url.equals(req.url) && width == req.width && height == req.height
                && trys == req.trys && checkLength == req.checkLength;
        }

        @Override
        public int hashCode() {
            // XOR of the field hashes; equal requests always hash alike.
            return url.hashCode() ^ width ^ height ^ trys ^ (checkLength ? 1: 0);
        }

    }

    // DownloadThread class, objects of this class pop requests off the
    // LayerMap.toDownload queue and calls LayerMap.downloadImage() to retrieve
    // the requested images (in the background, as opposed to the draw thread).

    private static class DownloadThread extends Thread {

        /**
         * Held weakly so a running thread does not keep its layer alive; once the layer is
         * collected, get() returns null and run() ends.
         */
        private final WeakReference<LayerMap> layer;
        // polling time for retrieving elements from request queue (initial poll)
        private final double minWait;
        // polling time for retrieving elements from request queue (max poll)
        private final double maxWait;

        private boolean abort = false;
        private boolean downloading = false;
        private DownloadRequest request = null;

        DownloadThread(LayerMap layer, String threadID) {
            super(layer.getClass().getName()+": DownloadThread "+threadID);
            this.layer = new WeakReference<>(layer);
            minWait = 0.010;
            maxWait = 0.100;
        }

        @Override
        public void run() {
            // Idle polling backs off from 10 ms, doubling to 20, 40, 80 and then holding at the
            // 100 ms cap; it drops back to 10 ms after every completed download.
            double wait = minWait;
            while (!abort) {
                LayerMap lay = layer.get();
                if (lay == null) break;
                // The request and the downloading flag are set under the layer lock, so progress()
                // and addDownloadRequest() never see a popped request that is counted neither in
                // the queue nor as downloading.
                synchronized (lay.getLockObj()) {
                    request = lay.getDownloadRequest();
                    downloading = (request != null);
                }
                if (request != null) {
                    BufferedImage img = lay.downloadImage(request);
                    // The image is handed back while the lock is held, so the cache update, the
                    // progress count and clearing the request happen as one step for other
                    // threads.
                    synchronized (lay.getLockObj()) {
                        downloading = false;
                        lay.imageDownloaded(request, img);
                        request = null;
                    }
                    wait = minWait;
                } else {
                    Time.sleep(wait);
                    wait = Math.min(wait*2, maxWait);
                }
            }
        }

        /**
         * Sets the flag and then joins, so this returns only after any download in progress and
         * the current sleep have finished. Callers must not hold the layer lock here, because
         * run() needs it to finish.
         */
        public void abort() {
            abort = true;
            try {
                join();
            } catch (InterruptedException e) {
                Shell.printStackTrace(e);
            }
        }

        private DownloadRequest getRequest() {
            return request;
        }

        private boolean isDownloading() {
            return downloading;
        }
    }


}
