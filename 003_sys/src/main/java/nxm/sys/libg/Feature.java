/*
 * Holds one plot annotation: a point x,y,z,t with extents dx,dy,dz,dt, a bit mask of drawing
 * types, and an anchor that says whether x,y are data values, screen percentages or pixels.
 * Setters and message handlers change these fields and call refresh, which marks the feature for a
 * redraw; draw then maps the point through the layer (for time) and the plot (for pixels), drops
 * it if it is out of view, and paints every selected shape and label on the plot's Graphics.
 * toTable and fromTable save and restore the settings, and isAtPosition hit-tests a mouse position
 * against the pixels found by the latest draw.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Drawable;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.Tablizable;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Util;

/**
 * Also a chain link whose next link is its line style and whose previous link is its plot, so one
 * feature ties a Line to an MPlot.
 */
public class Feature implements MessageHandler, Chainable, Drawable, Tablizable {
  private static final boolean FAST_DT2DY = true;

  // The following flags indicate what types of features to draw;
  // they are not to be modified during program execution.
  //
  public static final String typeList
      = "Symbol,Data,HLine,VLine,Box,Circle,Oval,Elps,Ltag,Rtag,Ttag,Btag," +
        "Dtag,Peak,IPlot,VRide,OSymbol,Text,Inverse,Tri,Filled,XLine,YLine,HBar,VBar";
  public static final int SYMBOL   = 0x00000001; // place symbol
  public static final int DATA     = 0x00000002; // place data from layer
  public static final int HLINE    = 0x00000004; // draw horizontal line
  public static final int VLINE    = 0x00000008; // draw vertical line
  public static final int BOX      = 0x00000010; // draw box
  public static final int CIRC     = 0x00000020; // draw circle
  public static final int OVAL     = 0x00000040; // draw oval
  public static final int ELPS     = 0x00000080; // draw ellipse
  public static final int LTAG     = 0x00000100; // draw label to left
  public static final int RTAG     = 0x00000200; // draw label to right
  public static final int TTAG     = 0x00000400; // draw label on top
  public static final int BTAG     = 0x00000800; // draw label on bottom
  public static final int DTAG     = 0x00001000; // draw label in center of feature
  public static final int PEAK     = 0x00002000;
  public static final int IPLT     = 0x00004000; // draw line labels inside the plot area
  public static final int VRIDE    = 0x00008000; // take y from the nearest layer value at x
  public static final int OSYMBOL  = 0x00010000; // draw small circle at feature x,y
  public static final int TEXT     = 0x00020000; // draw feature label
  public static final int INVERSE  = 0x00040000; // use XOR painting
  public static final int TRI      = 0x00080000; // draw triangle
  public static final int FILLED   = 0x00100000; // fill box, circle or oval
  public static final int XLINE    = 0x00200000; // draw line that extends along x axis - like HLINE but throughout entire x range
  public static final int YLINE    = 0x00400000; // draw line that extends along y axis - like VLINE but throughout entire y range
  public static final int HBAR     = 0x00800000; // draw filled bar that extends along x axis
  public static final int VBAR     = 0x01000000; // draw filled bar that extends along y axis

  /**
   * The A_ constants count from 1 in this list's order; setAnchor(String) passes A_DATA to
   * Parser.find as the fallback.
   */
  public static final String anchorList = "Data,Screen,Pixel";
  public static final int    A_DATA     = 1;
  public static final int    A_SCREEN   = 2;
  public static final int    A_PIXEL    = 3;

  protected String name;
  /**
   * Mask of the Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom options; bit 1 gates display
   * in isEnabled and refresh, and bit 4 flips the mode test in isEnabled.
   */
  protected int enable = 251;
  /**
   * Set only through refresh while the feature is displayed, or by setEnable when it is switched
   * off; draw clears it before painting.
   */
  protected boolean needRefresh = false;
  /**
   * Carries the color, fill color and symbol; draw paints with a copy of it.
   */
  protected Line line;
  protected MPlot MP;
  /**
   * Layer set explicitly; when null, getLayer falls back to the plot's base layer.
   */
  private Layer layer;

  private int type = SYMBOL;
  private int anchor = A_DATA;
  private String text;
  /**
   * Semi axes feed the ELPS drawing and the range and hit-test extents; tilt is passed to
   * drawEllipse as 90 - tilt.
   */
  private double semiMajor = 10000;
  private double semiMinor = 1000;
  private double tilt = 30;

  /**
   * Scratch point for MP.getPoint; after draw it holds the last pixel computed there, and
   * isAtPosition reads it as the feature's screen position, so hit tests rely on an earlier draw.
   */
  private final MPoint pix = new MPoint();
  /**
   * Position of the window's start time t - dt/2 plus the file start, filled in by draw and
   * checked against the axis range.
   */
  private double timeAtTop;
  private double x, y, z, t;
  private double dx, dy, dz;
  /**
   * A negative dt means no time span, so draw uses x and y as given; any dt >= 0 makes draw derive
   * the position from t.
   */
  private double dt = -1;
  private boolean featureNotSupportedWarning = false;

  final double DT_GAP = 0.1;

/******************************************************************************/
public Feature() {
  // The line is owned by this feature and starts with a CROSS symbol, which SYMBOL features paint.
  line = new Line(this);
  line.setSymbol("CROSS");
}
public Feature(Layer layer) {
  this();
  // A feature made for a layer draws that layer's data and takes its plot from the layer.
  type = DATA;
  this.layer = layer;
  MP = layer.MP;
}
public Feature(Table t) {
  this();
  // The defaults from this() are set first, so keys missing from the table keep them.
  fromTable(t);
}

public boolean getNeedRefresh() {
  // A change to the line style also counts as needing a redraw.
  return needRefresh || line.getNeedRefresh();
}
public void clearNeedRefresh() {
  needRefresh = false;
  line.clearNeedRefresh();
}

public void draw(int mode) {
  if (MP == null || MP.gc == null)
    return;

  // Flags are cleared before painting, so a setter called while drawing asks for another redraw.
  clearNeedRefresh();
  if (MP == null)
    return;
  
  Layer lay = getLayer();
  Line lin = line.copy();
  // A layer whose source is a DataFile with typeClass 1 has its time mapped onto x when the plot
  // shows x versus y.
  boolean lay1d = (lay != null) && lay.pf instanceof DataFile && lay.typeClass == 1;
  boolean lay2d = (lay != null) && lay.pf instanceof DataFile && lay.typeClass == 2;

  // A non-empty text wins over the name as the label; with neither, the label is empty.
  String tag = "";
  if (text != null && text.length() != 0)
    tag = text; // text trumps name
  else if (name != null)
    tag = name;

  // VRIDE overwrites the field y with the layer value nearest x, so the stored y follows the data;
  // a lookup that throws leaves y as it was.
  if ((type & VRIDE) != 0 && lay != null && lay.ndata > 0)
  try {
    y = lay.getNearestYValue(x);
  } catch (ArrayIndexOutOfBoundsException | ArithmeticException ignored) {
  }

  // With a time span, t goes through the layer to a position plus the file's start, and dt becomes
  // the extent on that axis. Example: t=5, dt=2 sets the center from position(5) and timeAtTop
  // from position(4), each plus the start.
  if (lay != null && dt >= 0) {
    double startAdj = lay.pf.getStart();
    double tmpVal = lay.getPosAtTime(t);
    tmpVal += startAdj;
    timeAtTop = lay.getPosAtTime(t-dt/2);
    timeAtTop += startAdj;
    double tmpDelta = dt;
    if (lay1d && MP.xvy) {
      x = tmpVal;
      dx = tmpDelta;
    } else {
      y = tmpVal;
      dy = tmpDelta;
    }
  }

  int ix, iy;
  // Pixel anchor uses x,y directly; screen anchor scales percentages by the plot width and height,
  // e.g. x=50 with ix21=400 gives ix=200; data anchor maps through the plot.
  if (anchor == A_PIXEL) {
    ix = (int)x;
    iy = (int)y;
  } else if (anchor == A_SCREEN) {
    ix = (int)(MP.ix21 * (x/100));
    iy = (int)(MP.iy21 * (y/100));
  } else {
    MP.getPoint(x, y, z, pix);
    ix = pix.x;
    iy = pix.y;
  }
  int ix2, ix1;
  int iy2, iy1;
  // With no extents both corners collapse to the center; otherwise the corners come from the
  // data-space box, swapped so ix1<=ix2 and iy1<=iy2 whichever way the axes run.
  if (dx == 0 && dy == 0) {
    ix1 = ix2 = ix;
    iy1 = iy2 = iy; 
  } else {
    MP.getPoint(x - dx/2, y - dy/2, z - dz/2, pix);
    ix1 = pix.x;
    iy1 = pix.y;
    MP.getPoint(x + dx/2, y + dy/2, z + dz/2, pix);
    ix2 = pix.x;
    iy2 = pix.y;
    
    if (ix2 < ix1) {
      int i = ix1;
      ix1 = ix2;
      ix2 = i;
    }
    if (iy2 < iy1) {
      int i = iy1;
      iy1 = iy2;
      iy2 = i;
    }
  }

  // Visibility is tested only for data anchors, as overlap of the feature's pixel span with the
  // plot area; screen and pixel anchors count as visible.
  boolean xok = anchor == A_DATA ? (ix2 >= MP.ix1 && ix1 <= MP.ix2) : true;
  boolean yok = anchor == A_DATA ? (iy2 >= MP.iy1 && iy1 <= MP.iy2) : true;

  // An ellipse's bounding square uses the larger semi axis with the same meters-to-degrees factor
  // as getMaxDX, and widens visibility so an ellipse only partly in view is still drawn.
  if (isType(ELPS)) {
    double len = Math.max(semiMajor, semiMinor);
    double radius = 8.983152841195214e-06 * len;
    MP.getPoint(x - radius, y - radius, z - dz/2, pix);
    int ex1 = pix.x;
    int ey1 = pix.y;
    MP.getPoint(x + radius, y + radius, z + dz/2, pix);
    int ex2 = pix.x;
    int ey2 = pix.y;
    if (ex2 < ex1) {
      int i = ex1;
      ex1 = ex2;
      ex2 = i;
    }
    if (ey2 < ey1) {
      int i = ey1;
      ey1 = ey2;
      ey2 = i;
    }

    xok = xok || (ex2 >= MP.ix1 && ex1 <= MP.ix2);
    yok = yok || (ey2 >= MP.iy1 && ey1 <= MP.iy2);
  }

  // A circle is tested with its widened square bounds instead of the raw box.
  if (isType(CIRC)) {
    MPoint[] minMax = calcCircleMinMaxPoints();
    final int cx1 = minMax[0].x;
    final int cy1 = minMax[0].y;
    final int cx2 = minMax[1].x;
    final int cy2 = minMax[1].y;
    xok = xok || (cx2 >= MP.ix1 && cx1 <= MP.ix2);
    yok = yok || (cy2 >= MP.iy1 && cy1 <= MP.iy2);
  }

  // Bars and lines that span the full width need only y in view, and those that span the height
  // need only x; a DATA feature is not stopped by y here.
  if (!xok && !isType(HBAR | HLINE))
    return;
  if (!yok && !isType(VBAR | VLINE | DATA))
    return;

  if (dt >= 0) {
    double min = (lay1d && MP.xvy) ? MP.orx1 : MP.ory1;
    double max = (lay1d && MP.xvy) ? MP.orx2 : MP.ory2;
    // timeAtTop was computed against the layer start, so it is compared with the range of the axis
    // the time was placed on above: x for a 1-D layer shown with xvy, y otherwise.
    if (timeAtTop <  min || timeAtTop > max)
      return; // not visible
  }

  Graphics gc = MP.gc;
  // Both names refer to the plot's Graphics; XOR mode against the theme foreground lets the same
  // draw repeated erase the first one.
  Graphics gt = MP.gc;
  lin.updateGraphics(gc);
  if ((type & INVERSE) != 0) {
    gc.setXORMode(MP.theme.cfg);
    gt.setXORMode(MP.theme.cfg);
  }

  // The bar fills the whole plot width between iy1 and iy2, inset one pixel: iy1=100 and iy2=120
  // fill rows 101 to 119.
  if ((type & HBAR) != 0 && yok) {
    gc.setColor(line.getFillColor());
    gc.fillRect(MP.ix1, iy1+1, MP.ix21-2, iy2-iy1-1);
    gc.setColor(line.getColor());
  }
  // Same inset as HBAR, across the plot height between ix1 and ix2.
  if ((type & VBAR) != 0 && xok) {
    gc.setColor(line.getFillColor());
    gc.fillRect(ix1+1, MP.iy1, ix2-ix1-1, MP.iy21-2);
    gc.setColor(line.getColor());
  }

  // Horizontal line across the plot at iy1 (and at iy2 if dy>0)
  if (isType(HLINE)) {
    if (yok) {
      gc.drawLine(MP.ix1, iy1, MP.ix2-2, iy1);
      if (iy2 != iy1) // if dy>0 need to draw both
        gc.drawLine(MP.ix1, iy2, MP.ix2-2, iy2);
      if ((type & IPLT) != 0) {
        if ((type & LTAG) != 0)
          gt.drawString(tag, MP.ix1, iy);
        if ((type & RTAG) != 0)
          gt.drawString(tag, MP.ix2 - MP.tw*(1+tag.length()), iy);
      } else {
        if ((type & LTAG) != 0)
          gt.drawString(tag, MP.ix1 - MP.tw*(1+tag.length()), iy);
        if ((type & RTAG) != 0)
          gt.drawString(tag, MP.ix2 + MP.tw, iy);
      }
    }
  }

  // Vertical line across the plot at ix1 (and at ix2 if dx>0)
  if (isType(VLINE)) {
    if (xok) {
      gc.drawLine(ix1, MP.iy1, ix1, MP.iy2-2);
      if (ix2 != ix1) // if dx>0 need to draw both
        gc.drawLine(ix2, MP.iy1, ix2, MP.iy2-2);

      // If dx>0, center the label on x.
      int iix = ix;
      // With a width, the label is moved left by half its length so it centers on x.
      if (dx > 0)
        iix = ix - MP.tw * tag.length() / 2;

      if ((type & IPLT) != 0) {
        if ((type & TTAG) != 0)
          gt.drawString(tag, iix, MP.iy1 + MP.th - 2);
        if ((type & BTAG) != 0)
          gt.drawString(tag, iix, MP.iy2);
      } else {
        if ((type & TTAG) != 0)
          gt.drawString(tag, iix, MP.iy1 - 5);
        if ((type & BTAG) != 0)
          gt.drawString(tag, iix, MP.iy2 + MP.th);
      }
    }
  }

  // Shapes are drawn only when both axes are in view; fills go first so the outline stays on top.
  if (xok && yok) {
    int idx = ix2 - ix1;
    int idy = iy2 - iy1;
    // A circle uses the larger of the box width and height as its diameter around the center:
    // idx=20 and idy=10 give a 20-pixel circle starting at ix-10.
    int idc = Math.max(idx, idy);
    int radius = idc / 2;
    if ((type & FILLED) != 0) {
      gc.setColor(line.getFillColor());
      if ((type & BOX) != 0)
        gc.fillRect(ix1, iy1, idx, idy);
      if ((type & CIRC) != 0)
        gc.fillOval(ix - radius, iy - radius, idc, idc);
      if ((type & OVAL) != 0)
        gc.fillOval(ix1, iy1, idx, idy);
      gc.setColor(line.getColor());
    }

    if ((type & BOX) != 0)
      gc.drawRect(ix1, iy1, idx, idy);

    if ((type & CIRC) != 0)
      gc.drawOval(ix - radius, iy - radius, idc, idc);

    if ((type & OVAL) != 0)
      gc.drawOval(ix1, iy1, idx, idy);

    // The raw dx, truncated to int, is used as the triangle's size in pixels.
    if ((type & TRI) != 0)
      drawTriangle(ix, iy, (int)dx, gc);

    // The ellipse is drawn by the plot in data coordinates with the copied line.
    if ((type & ELPS) != 0)
      MP.drawEllipse(x, y, z, semiMajor, semiMinor, 90 - tilt, -1, lin);

    if ((type & SYMBOL) != 0)
      lin.getSymbol().draw(ix, iy, gc);

    if ((type & OSYMBOL) != 0)
      gc.drawOval(ix - 2, iy - 2, 4, 4);

    if ((type & TEXT) != 0) {
      drawText(gc, tag, ix, ix1, ix2, iy, iy1, iy2);
    }
  }

  // The layer draws its own data between x-dx/2 and x+dx/2 and returns -1 when it cannot; the flag
  // keeps the warning to once per feature.
  if ((type & DATA) != 0 && xok) {
    if (lay != null) {
      int npts;
      npts = lay.drawDataSegment(lin, x - dx/2, x + dx/2);
      if (npts == -1 && featureNotSupportedWarning == false) {
        Shell.warning("Features of TYPE=|DATA| are not supported by " + lay.getClass().getSimpleName() + ". Turning off |DATA| for feature " + getName() + " on layer " + lay.getName() + ".");
        featureNotSupportedWarning = true;
      }
    }
  }

  // Restores the foreground color and, after XOR drawing, normal paint mode for later drawing on
  // the shared context.
  gt.setColor(MP.theme.cfg);
  if ((type & INVERSE) != 0) {
    gc.setPaintMode();
    gt.setPaintMode();
  }
}

/**
 * Clips the feature box to the plot area, then places the label by each tag bit set; several bits
 * draw several copies. Width counts one extra character: tw=6 and "ABC" give 24 pixels.
 */
private void drawText(Graphics gc, String tag, int ix, int ix1, int ix2, int iy, int iy1, int iy2) {
  ix1 = Math.max(ix1, MP.ix1);
  ix2 = Math.min(ix2, MP.ix2);
  iy1 = Math.max(iy1, MP.iy1);
  iy2 = Math.min(iy2, MP.iy2);

  final int CENTER_OFFSET = 2;
  final int centerx = ix1 + (ix2 - ix1) / 2 + CENTER_OFFSET;
  final int centery = iy1 + (iy2 - iy1) / 2 - CENTER_OFFSET;
  final int charWidth = MP.tw;
  final int textWidth = (charWidth * (1 + tag.length()));
  final int textHeight = MP.th;

  if ((type & LTAG) != 0) {
    int posx = ix1 - textWidth; // to the left of the left edge (rect)
    int posy = centery + textHeight / 2; // down half-a-height (center by text height)
    gc.drawString(tag, posx, posy);
  }
  if ((type & RTAG) != 0) {
    int posx = ix2 + charWidth; // shift a bit to right so text does not touch right edge (rect)
    int posy = centery + textHeight / 2; // down half-a-height (center by text height)
    gc.drawString(tag, posx, posy);
  }
  if ((type & TTAG) != 0) {
    int posx = centerx - textWidth / 2; // left half-a-width (center by text width)
    int posy = iy1 - 2; // up a bit (top edge of rect)
    gc.drawString(tag, posx, posy);
  }
  if ((type & BTAG) != 0) {
    int posx = centerx - textWidth / 2; // left half-a-width (center by text width)
    int posy = iy2 + textHeight; /* down a bit (bottom edge of rect) */
    gc.drawString(tag, posx, posy);
  }
  if ((type & DTAG) != 0) {
    int posx = centerx - textWidth / 2; // left half-a-width (center by text width)
    int posy = centery + textHeight / 2; // down half-a-height (center by text height)
    gc.drawString(tag, posx, posy);
  }
  // With no tag bit, the label goes just up and right of the center point.
  if (
      ((type & BTAG) == 0) &&
      ((type & TTAG) == 0) &&
      ((type & RTAG) == 0) &&
      ((type & LTAG) == 0) &&
      ((type & DTAG) == 0)
  ) {
      int posx = ix + 2; /* right of center point */
      int posy = iy - 2; /* up a bit */
    gc.drawString(tag, posx, posy);
  }
}

/**
 * Fills a triangle whose top edge runs from ix-size to ix+size at iy and whose tip is size pixels
 * lower, since screen y grows downward: size 5 at (100,50) gives (95,50), (100,55), (105,50).
 */
private void drawTriangle(int ix, int iy, int size, Graphics gc) {
  int[] xpoints = new int[4];
  int[] ypoints = new int[4];
  xpoints[0] = ix - size;
  ypoints[0] = iy;
  xpoints[1] = ix;
  ypoints[1] = iy + size;
  xpoints[2] = ix + size;
  ypoints[2] = iy;
  xpoints[3] = xpoints[0];
  ypoints[3] = ypoints[0];
  gc.fillPolygon(xpoints, ypoints, xpoints.length);
}

/**
 * Marks only a displayed feature; a hidden one needs no redraw.
 */
public void refresh() {
  if (isEnabled(0))
    needRefresh = true;
}

public boolean reset() {
  // There is no cached state to reset, so this reports false.
  return false;
}

/**********************************************************************/
public String getText() {
  return text;
}
public String getType() {
  // Turns the mask back into comma-separated names from typeList.
  return Parser.mask2s(typeList, type);
}
public String getAnchor() {
  return Parser.get(anchorList, anchor);
}
public double getX() {
  return x;
}
public double getY() {
  return y;
}
public double getZ() {
  return z;
}
public double getT() {
  return t;
}
public double getDX() {
  return dx;
}
public double getDY() {
  return dy;
}
public double getDZ() {
  return dz;
}
public double getDT() {
  return dt;
}
/**
 * The Major and Minor accessors are aliases of the semi axis ones and share the same fields.
 */
public double getMajor() {
  return semiMajor;
}
public double getSemiMajor() {
  return semiMajor;
}
public double getMinor() {
  return semiMinor;
}
public double getSemiMinor() {
  return semiMinor;
}
public double getTilt() {
  return tilt;
}

/**********************************************************************/
public void setAnchor(String value) {
  // Unknown names fall back to the data anchor.
  setAnchor(Parser.find(anchorList, value, A_DATA));
}
public void setName(String value) {
  // Names are stored in upper case; a named feature on a plot is also renamed in the plot's
  // feature list, so lookups by the new name work. Null or empty names are ignored.
  if (value == null || value.length() == 0 || value.equals(name))
    return;
  
  value = value.toUpperCase();
  if (MP != null && name != null)
    MP.features.rename(name, value);
  name = value;
  refresh();
}
public void setText(String value) {
  // Values StringUtil.isNull accepts are stored as null, so toTable and draw treat them as no
  // text.
  if (StringUtil.isNull(value)) {
    value = null;
  }

  if (Util.equals(text, value)) {
    return;
  }

  text = value;
  refresh();
}
/**
 * refresh marks only when the new mask is displayed, so switching display off sets the flag
 * directly below to get the feature erased.
 */
public void setEnable(int value) {
  if (enable == value)
    return;
  
  boolean wasDisplayed = (enable & 1) != 0;
  enable = value;
  refresh();
  boolean nowDisplayed = (enable & 1) != 0;
  
  if (wasDisplayed && !nowDisplayed) {
    /* disabling a displayed feature should trigger refresh so it is undisplayed */
    needRefresh = true;
  }
}
public void setEnable(String value) {
  // The current mask is passed to Parser as the base for the named options.
  setEnable(Parser.mask("Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", value, enable));
}
public int getEnable() {
  return enable;
}
public String getEnableString() {
  return Parser.mask2s("Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", enable);
}

/**********************************************************************/
public String getName() {
  return name;
}
public Line getLine() {
  return line;
}
public MPlot getMPlot() {
  return MP;
}
public Object getNextLink() {
  return getLine();
}
public Object getPrevLink() {
  return getMPlot();
}

/**
 * Nothing to compute; the min and max getters work out the range from the fields when called.
 */
public void findRange() {
}
public double getXMin() {
  // Extents include circle and ellipse sizes through getMaxDX and getMaxDY, so a zero-width circle
  // or ellipse still has a range.
  return x - getMaxDX() / 2;
}
public double getXMax() {
  return x + getMaxDX() / 2;
}
public double getYMin() {
  return y - getMaxDY() / 2;
}
public double getYMax() {
  return y + getMaxDY() / 2;
}
public double getZMin() {
  return z - dz / 2;
}
public double getZMax() {
  return z + dz / 2;
}

/**
 * A circle widens to the larger of dx and dy (dx=2, dy=6 gives 6); an ellipse to twice its larger
 * semi axis after conversion, whichever is largest.
 */
private double getMaxDX() {
  double maxDX = dx;
  if (isType(CIRC)) {
    final double diameter = Math.max(dx, dy);
    maxDX = diameter > maxDX ? diameter : maxDX;
  }
  if (isType(ELPS)) {
    /* semi axes are in meters, converted to degrees */
    double len = Math.max(semiMajor, semiMinor);
    double diameter = 8.983152841195214e-06 * len * 2;
    maxDX = diameter > maxDX ? diameter : maxDX;
  }
  return maxDX;
}

private double getMaxDY() {
  double maxDY = dy;
  if (isType(CIRC)) {
    final double diameter = Math.max(dx, dy);
    maxDY = diameter > maxDY ? diameter : maxDY;
  }
  if (isType(ELPS)) {
    /* semi axes are in meters, converted to degrees */
    double len = Math.max(semiMajor, semiMinor);
    double diameter = 8.983152841195214e-06 * len * 2;
    maxDY = diameter > maxDY ? diameter : maxDY;
  }
  return maxDY;
}

/**********************************************************************/
public void setType(String value) {
  // The current mask is passed as the base Parser.mask starts from.
  setType(Parser.mask(typeList, value, type));
}
public void setType(int val) {
  // Every setter from here on refreshes only when the value changes.
  if (type != val) {
    type = val;
    refresh();
  }
}
public void setAnchor(int val) {
  if (anchor != val) {
    anchor = val;
    refresh();
  }
}
public void setX(double val) {
  if (x != val) {
    x = val;
    refresh();
  }
}
public void setY(double val) {
  if (y != val) {
    y = val;
    refresh();
  }
}
public void setZ(double val) {
  if (z != val) {
    z = val;
    refresh();
  }
}
public void setT(double val) {
  if (t != val) {
    t = val;
    refresh();
  }
}
public void setDX(double val) {
  if (dx != val) {
    dx = val;
    refresh();
  }
}
public void setDY(double val) {
  if (dy != val) {
    dy = val;
    refresh();
  }
}
public void setDZ(double val) {
  if (dz != val) {
    dz = val;
    refresh();
  }
}
public void setDT(double val) {
  if (dt!=val) {
    dt=val;
    refresh();
  }
}
/**
 * Stores a range as center and width, swapping reversed bounds: min 10, max 4 gives dx=6 and x=7.
 */
public void setXMinMax(double min, double max) {
  if (min > max) {
    double temp = min;
    min = max;
    max = temp;
  }
  if (dx!=max-min || x != min+(max-min)/2) {
    dx=max-min;
    x=min+dx/2;
    refresh();
  }
}
public void setYMinMax(double min, double max) {
  if (min > max) {
    double temp = min;
    min = max;
    max = temp;
  }
  if (dy!=max-min || y != min+(max-min)/2) {
    dy=max-min;
    y=min+dy/2;
    refresh();
  }
}
/**
 * Same as setXMinMax for time; any range sets dt >= 0, which makes draw position the feature from
 * t.
 */
public void setTMinMax(double min, double max) {
  if (min > max) {
    double temp = min;
    min = max;
    max = temp;
  }
  if (dt!=max-min || t != min+(max-min)/2) {
    dt=max-min;
    t=min+dt/2;
    refresh();
  }
}

public double getTMin() {
  // Inverse of setTMinMax: the window start and end from center and width.
  return t - dt / 2;
}

public double getTMax() {
  return t + dt / 2;
}

public void setMajor(double value) {
  setSemiMajor(value);
}

public void setSemiMajor(double value) {
  if (semiMajor != value) {
    semiMajor = value;
    refresh();
  }
}

public void setMinor(double value) {
  setSemiMinor(value);
}

public void setSemiMinor(double value) {
  if (semiMinor != value) {
    semiMinor = value;
    refresh();
  }
}

public void setTilt(double value) {
  if (tilt != value) {
    tilt = value;
    refresh();
  }
}

public void delete() {
  // A named feature is removed from the plot by name; an unnamed one is unlinked from its layer's
  // feature field.
  if (name != null)
    MP.removeFeature(name);
  else if (layer != null)
    layer.feature = null;
}

/**********************************************************************/
public boolean isEnabled(int mode) {
  // Mode 0 asks only whether bit 1 is on; for other modes the sign of mode is XORed with bit 4:
  // with bit 4 on, mode 1 gives false and mode -1 gives true.
  if ((enable & 1) == 0)
    return false;
  if (mode == 0)
    return true;
  return (((mode > 0) ^ ((enable & 4) != 0)));
}

/**********************************************************************/
public void configure() {
  // Menu choices come back to processMessage under the FEATURE.CFG branch.
  new GMenu(MP, "Feature.cfg",
    "Rename,Delete,Enable,Type,Line,Anchor,Dialog,Query", 0, 0, this);
}
/**
 * Returns 1 for any handled message name and 0 for an unknown one; an unknown FEATURE.CFG choice
 * gets a warning but still returns 1.
 */
public int processMessage(Message msg) {
  // This local shadows the text field; the label changes only through setText.
  String text = Convert.o2s(msg.data);

  if (msg.name.equals("FEATURE.CFG")) {
    if (text.equals("RENAME")) {
     new GPrompt(MP, "Name", name, 0, this);
    } else if (text.equals("QUERY")) {
      new GQuery(MP, "Feature " + name, this, 0, this);
    } else if (text.equals("ENABLE")) {
      new GMenu(MP, "Enable", "Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom", enable, GMenu.MULTI, this);
    } else if (text.equals("TYPE")) {
      new GMenu(MP, "Type", typeList, type, GMenu.MULTI, this);
    } else if (text.equals("ANCHOR")) {
      new GMenu(MP, "Anchor", anchorList, anchor, 0, this);
    } else if (text.equals("DELETE")) {
      MP.removeFeature(name);
    } else if (text.equals("LINE")) {
      line.configure();
    } else if (text.equals("DIALOG")) {
      dialog();
    } else
      Shell.warning("FEATURE: Unknown message name=" + msg.getName() + " data=" + msg.getData());

  } else if (msg.name.equals("ENABLE")) {
    // setEnable also asks for a redraw when the menu switches a displayed feature off.
    setEnable(msg.info);
  } else if (msg.name.equals("TYPE")) {
    // Menu masks are stored directly and always refresh, even when unchanged.
    type = msg.info;
    refresh();
  } else if (msg.name.equals("ANCHOR")) {
    anchor = msg.info;
    refresh();
  } else if (msg.name.equals("NAME")) {
    setName(text);
  } else if (msg.name.equals("RENAME")) {
    setName(text);
  } else if (msg.name.equals("NEWNAME")) {
    setName(text);
  } else if (msg.name.equals("FEATURE.DIALOG")) {
    // Dialog results set X, Y and TEXT through the setters; ZOOMTO then zooms to a square of
    // half-width ZoomRange around the point: x=5, y=3, zr=1 gives {4,6,2,4}.
    Table tbl = (Table)msg.data;
    String action = tbl.getS("DIALOG.VALUE");
    setX(tbl.getD("X.VALUE"));
    setY(tbl.getD("Y.VALUE"));
    setText(tbl.getString("TEXT.VALUE"));
    if (action.equals("ZOOMTO")) {
      double zr = tbl.getD("ZOOMRANGE.VALUE");
      double[] zoom = {x-zr,x+zr,y-zr,y+zr};
      MP.mh.processMessage(new Message("ZOOM", 0, zoom));
    }
  } else {
    Shell.warning("FEATURE: Unknown message name=" + msg.getName() + " data=" + msg.getData());
    return 0;
  }
  return 1;
}
public void dialog() {
  String sticky = "Apply,ZoomTo";
  String actions = "Submit,Cancel," + sticky;
  // An absent text is shown as the string "null" in the prompt.
  String ptext = text == null ? "null" : text;

  // For plot views 11, 12 and 13 the X, Y and Z fields are titled Lon, Lat and Alt.
  final boolean geo = (MP.view == 11 || MP.view == 12 || MP.view == 13);
  GDialog gd = new GDialog(MP, "Feature.Dialog", 250, 75, actions, sticky, 0, this);
  new GPrompt(gd, "Text", ptext, 16, this);
  GValue gx = new GValue(gd, "X  ", x, MP.orx1, MP.orx2, 1.0, 16, this);
  GValue gy = new GValue(gd, "Y  ", y, MP.ory1, MP.ory2, 1.0, 16, this);
  GValue gz = new GValue(gd, "Z  ", z, MP.orz1, MP.orz2, 1.0, 16, this);
  // ZoomRange starts at a tenth of the smaller axis span, with a hundredth of it as both minimum
  // and step.
  double zr = Math.min(Math.abs(MP.orx2 - MP.orx1), Math.abs(MP.ory2 - MP.ory1));
  new GValue(gd, "ZoomRange", zr / 10, zr / 100, zr, zr / 100, 16, this);
  if (geo) {
    gx.setTitle("Lon");
    gy.setTitle("Lat");
    gz.setTitle("Alt");
  }
  gd.resize(1);
}

/**********************************************************************/
public void setMPlot(MPlot plot) {
  // The line is given the plot as well, so its drawing settings follow the feature's plot.
  MP = plot;
  line.setPlot(plot);
}
public void setPlot(MPlot plot) {
  setMPlot(plot);
}
public void setLayer(String layerName) {
  // Without a plot or layers, or with an unknown name, the current layer stays.
  if (MP == null || MP.layers == null || MP.layers.size() == 0)
    return;

  Layer lay = (Layer)MP.layers.get(layerName);
  if (lay != null)
    setLayer(lay);
}
public void setLayer(Layer layer) {
  // The layer also becomes the line's parent.
  this.layer = layer;
  line.setParent(layer);
}
public MPlot getPlot() {
  return getMPlot();
}
public Layer getLayer() {
  Layer result = layer;
  if (result == null && MP != null)
    result = MP.getBaseLayer();
  return result;
}

/**
 * NAME and TYPE are always written; the symbol only for SYMBOL features; the semi axes and tilt
 * are not written.
 */
public Table toTable() {
  final Table ft = new Table();
  final Color color = line.getColor();

  ft.put("NAME", name);
  ft.put("TYPE", getType());
  if (isType(SYMBOL))
    ft.put("SYMBOL", line.getSymbol().getName());
  if (anchor != A_DATA)
    ft.put("ANCHOR", getAnchor());
  if (color != null)
    ft.put("COLOR", MColor.toString(color));
  // Zero coordinates and the data anchor are left out. dt is left out only at its default -1, so
  // a zero or other negative dt is read back as it was.
  if (x != 0)
    ft.put("X", x);
  if (y != 0)
    ft.put("Y", y);
  if (z != 0)
    ft.put("Z", z);
  if (t != 0)
    ft.put("T", t);
  if (dx != 0)
    ft.put("DX", dx);
  if (dy != 0)
    ft.put("DY", dy);
  if (dz != 0)
    ft.put("DZ", dz);
  if (dt != -1)
    ft.put("DT", dt);
  if (text != null)
    ft.put("TEXT", text);
  return ft;
}

public void fromTable(Table t) {
  // KeyObject.setKeys applies the table's keys to this feature.
  KeyObject.setKeys(this, t);
}

/**
 * The meaning of the line types depends on the plot's xvy: with xvy, HLINE and XLINE match each
 * other, as do VLINE and YLINE; otherwise VLINE matches XLINE and HLINE matches YLINE. Example:
 * type XLINE without xvy makes isType(VLINE) true. Without a plot the mask is tested as given.
 */
public final boolean isType(int typeOptionMask) {
  if (MP != null) {
    if (MP.xvy) {
      if ((typeOptionMask & (HLINE | XLINE)) != 0)
        typeOptionMask |= (HLINE | XLINE);
      if ((typeOptionMask & (VLINE | YLINE)) != 0)
        typeOptionMask |= (VLINE | YLINE);
    } else {
      if ((typeOptionMask & (VLINE | XLINE)) != 0)
        typeOptionMask |= (VLINE | XLINE);
      if ((typeOptionMask & (HLINE | YLINE)) != 0)
        typeOptionMask |= (HLINE | YLINE);
    }
  }

  return (type & typeOptionMask) != 0;
}

@InternalUseOnly
public void setRef(Object ref) {
  // do nothing
}

/**
 * Maps the box corners to pixels, orders them, then grows the shorter side by the difference on
 * each end: a 20x10 box becomes 20 wide and 30 high, and a 10x20 box becomes 30 wide and 20 high.
 */
private MPoint[] calcCircleMinMaxPoints() {
  MPoint pixMin = new MPoint();
  MPoint pixMax = new MPoint();
  MP.getPoint(x - dx / 2, y - dy / 2, z - dz / 2, pixMin);
  MP.getPoint(x + dx / 2, y + dy / 2, z + dz / 2, pixMax);
  if (pixMax.x < pixMin.x) {
    int i = pixMin.x;
    pixMin.x = pixMax.x;
    pixMax.x = i;
  }
  if (pixMax.y < pixMin.y) {
    int i = pixMin.y;
    pixMin.y = pixMax.y;
    pixMax.y = i;
  }
  final int diffPixelsX = pixMax.x - pixMin.x;
  final int diffPixelsY = pixMax.y - pixMin.y;
  final int pixelsXGTY = diffPixelsX - diffPixelsY;
  if (pixelsXGTY > 0) {
    pixMin.y -= pixelsXGTY;
    pixMax.y += pixelsXGTY;
  } else {
    pixMin.x += pixelsXGTY;
    pixMax.x -= pixelsXGTY;
  }

  final MPoint[] minMaxPoints = {pixMin, pixMax};
  return minMaxPoints;
}

/**
 * dpx and dpy set the tolerance per axis: -2 accepts any position on that axis, 0 on both axes
 * allows only the area test, -1 uses the default distance, and any other negative value skips the
 * distance test.
 */
public boolean isAtPosition(Position pos, int dpx, int dpy) {
  // set pixel positions of "selectable"area of this feature
  MPoint pixMin = new MPoint();
  MPoint pixMax = new MPoint();
  // Without any extent the selectable area is the single pixel from the last draw.
  if (getMaxDX() == 0 && getMaxDY() == 0) {
    pixMin.x = pixMax.x = pix.x;
    pixMin.y = pixMax.y = pix.y;
  } else if (isType(CIRC)) {
    MPoint[] minMax = calcCircleMinMaxPoints();
    pixMin = minMax[0];
    pixMax = minMax[1];
  } else {
    final double maxDX = getMaxDX();
    final double maxDY = getMaxDY();
    MP.getPoint(x - maxDX / 2, y - maxDY / 2, z - dz / 2, pixMin);
    MP.getPoint(x + maxDX / 2, y + maxDY / 2, z + dz / 2, pixMax);
    if (pixMax.x < pixMin.x) {
      int i = pixMin.x;
      pixMin.x = pixMax.x;
      pixMax.x = i;
    }
    if (pixMax.y < pixMin.y) {
      int i = pixMin.y;
      pixMin.y = pixMax.y;
      pixMax.y = i;
    }
  }

  // determine current pixel position
  MPoint posPix = new MPoint();
  MP.getPoint(pos, posPix);

  boolean okX = dpx == -2; // -2 means ignore distance
  boolean okY = dpy == -2;
  // Area types pass when the pointer is inside their pixel box; bars pass on the axis they span,
  // and HLINE and VLINE pass on the axis they cross.
  if (isType(HBAR | VBAR | BOX | CIRC | OVAL | ELPS)) {
    // check if current position lies within area of pixMin and pixMax
    okX = okX || ((pixMin.x <= posPix.x && posPix.x <= pixMax.x) || isType(HBAR));
    okY = okY || ((pixMin.y <= posPix.y && posPix.y <= pixMax.y) || isType(VBAR));
  } else {
    okX = okX || isType(HLINE);
    okY = okY || isType(VLINE);
  }
  if (okX && okY) {
    return true;
  }

  // distances of zero means do not do the following "distance="based checks
  if (dpx == 0 && dpy == 0) {
    return false;
  }

  // consider distance of posPix to pix
  int defDP = (type & SYMBOL) == 0 ? 4 : line.getSymbolSize() / 2; // distance of feature position to mouse position
  // symbol size/2 (symbol is centered on pixel coordinate), else 4
  // -1 means use default
  if (dpx == -1) {
    dpx = defDP;
  }
  if (dpy == -1) {
    dpy = defDP;
  }

  // negative distance means no "distance"based check
  okX = okX || (dpx >= 0 && Math.abs(posPix.x - pix.x) < dpx);
  okY = okY || (dpy >= 0 && Math.abs(posPix.y - pix.y) < dpy);
  return okX && okY;
}

/**
 * Goes through setXMinMax and setYMinMax, so reversed bounds are swapped and a change refreshes
 * the feature.
 */
public void setBoundsFromTable(Table tblWithOuterBounds) {
  final double xmin = tblWithOuterBounds.getD("XMIN.VALUE");
  final double xmax = tblWithOuterBounds.getD("XMAX.VALUE");
  final double ymin = tblWithOuterBounds.getD("YMIN.VALUE");
  final double ymax = tblWithOuterBounds.getD("YMAX.VALUE");
  setXMinMax(xmin, xmax);
  setYMinMax(ymin, ymax);
}
}
