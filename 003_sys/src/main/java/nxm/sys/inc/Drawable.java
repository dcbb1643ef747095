package nxm.sys.inc;

import nxm.sys.lib.Position;

/** Anything a plot can draw: layers and features. */
public interface Drawable {

  public boolean isEnabled(int mode);
  public void findRange();
  public double getXMin();
  public double getXMax();
  public double getYMin();
  public double getYMax();
  public double getZMin();
  public double getZMax();
  public boolean getNeedRefresh();
  public void clearNeedRefresh();
  public void draw(int mode);
  public String getName();

  /** @return true if the object is drawn at the position (within dpx,dpy pixels; -1 = default) */
  public boolean isAtPosition(Position pos, int dpx, int dpy);
}
