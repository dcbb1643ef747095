package nxm.sys.libg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;

/**
 * A implementation of Layer that allows multiple Drawables.
 * Each contained Drawables is drawn in the same plane.
 */
@ProvisionalUseOnly("Added in NeXtMidas 3.5.0")
public final class LayerDrawable extends Layer {

  /**
   * Iteration works on a snapshot, so drawables can be added or removed while a draw or range scan
   * is looping without a ConcurrentModificationException. Each change copies the array.
   */
  private final List<Drawable> drawables = new CopyOnWriteArrayList<Drawable>();
  /**
   * A read-only view that still shows later adds and removes.
   */
  private final List<Drawable> unmodifiableDrawables = Collections.unmodifiableList(drawables);

  /**
   * Get the status of the drawable's data
   *
   * @param mode the drawable mode bit mask
   * @return 0 if there are no drawables or any Feature is present, otherwise the lowest
   * non-negative status of the contained Layers, or 3 if there is none
   */
  public int getData(int mode) {
    // With no drawables at all the result is 0, not 3.
    if (drawables.isEmpty()) {
      return 0;
    }
    // 3 means no usable status was found. A Feature forces 0, and no Layer can then lower it
    // because negative statuses are skipped. For example, Layers returning 2, -1 and 1 give 1.
    int stat = 3;
    for (Drawable d : drawables) {
      if (d instanceof Feature) {
        stat = 0;
      }
      if (d instanceof Layer) {
        int tmpStat = ((Layer) d).getData(mode);
        if (tmpStat >= 0 && tmpStat < stat) {
          stat = tmpStat;
        }
      }
    }
    return stat;
  }

  /**
   * Finds the range of the drawable extent, and updates the current ranges.
   * Generally only called when needsRescale is true.
   */
  public void findRange() {
    // Only enabled drawables count. The first sets the range and the rest widen it.
    boolean first = true;
    for (Drawable d : drawables) {
      if (d.isEnabled(0)) {
        d.findRange();
        if (first) {
          setRange(d);
        } else {
          addRange(d);
        }
        first = false;
      }
    }
    // When no drawable is enabled, the base layer's range is used.
    if (first) {
      MP.getBaseLayer().findRange();
      setRange(MP.getBaseLayer());
    }
    // Pads a zero-width X range by 1% of the base layer's X span on each side. With a base span of
    // 0 to 200 and x1 = x2 = 5, the result is 3 to 7. With a zero base span, dx becomes 1 and the
    // result is 4.99 to 5.01.
    if (x1 == x2) {
      //If all data has the same X value vertical lines are drawn so prevent this from occurring
      double dx = Math.abs(MP.getBaseLayer().getX2() - MP.getBaseLayer().getX1());
      if (dx == 0) {
        dx = 1.0;
      }
      x1 -= dx / 100.0;
      x2 += dx / 100.0;
    }
    if (y1 == y2) {
      //If all data has the same Y value horizontal lines are drawn so prevent this from occurring
      double dy = Math.abs(MP.getBaseLayer().getY2() - MP.getBaseLayer().getY1());
      if (dy == 0) {
        dy = 1.0;
      }
      y1 -= dy / 100.0;
      y2 += dy / 100.0;
    }
    // The a range follows the Y range after padding.
    a1 = y1;
    a2 = y2;
  }

  private void setRange(Drawable d) {
    x1 = d.getXMin();
    x2 = d.getXMax();
    y1 = d.getYMin();
    y2 = d.getYMax();
    z1 = d.getZMin();
    z2 = d.getZMax();
  }

  private void addRange(Drawable d) {
    x1 = Math.min(x1, d.getXMin());
    x2 = Math.max(x2, d.getXMax());
    y1 = Math.min(y1, d.getYMin());
    y2 = Math.max(y2, d.getYMax());
    z1 = Math.min(z1, d.getZMin());
    z2 = Math.max(z2, d.getZMax());
  }

  /**
   * Draws all active drawables to the panel.
   *
   * @param flag drawable mode mask
   */
  public void draw(int flag) {
    // The flag is cleared before drawing, so a refresh requested while drawing stays set.
    clearNeedRefresh();
    for (Drawable d : drawables) {
      MP.doDraw(d, flag, 9);
    }
  }

  /**
   * Get the state of the layer's need to refresh.
   * @return true if  need to refresh otherwise false.
   */
  public boolean getNeedRefresh() {
    if (super.getNeedRefresh()) {
      return true;
    }
    for (Drawable d : drawables) {
      if (d.getNeedRefresh()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the state of the layer's need to rescale.
   *
   * @return true if  need to rescale otherwise false.
   */
  public boolean getNeedsRescale() {
    if (super.getNeedsRescale()) {
      return true;
    }
    for (Drawable d : drawables) {
      // Only nested Layers are asked; Features never force a rescale.
      if (d instanceof Layer && ((Layer) d).getNeedsRescale()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds a Drawable.
   *
   * @param d the drawable to add to the layer
   */
  public void addDrawable(Drawable d) {
    drawables.add(d);
    needRefresh = true;
  }

  /**
   * Gets a drawable with a given name.
   *
   * @param n name of the drawable
   * @return the drawable with the given name or a null if none is present.
   */
  public Drawable getDrawable(String n) {
    for (Drawable d : drawables) {
      // Names are matched exactly, and the first match wins when names repeat.
      if (n.equals(d.getName())) {
        return d;
      }
    }
    return null;
  }

  /**
   * Removes the drawable or drawables if * is given
   *
   * @param n name of the drawable or * for all
   * @return true on success, otherwise false
   */
  public boolean removeDrawable(String n) {
    // For "*", false is returned when the layer was already empty.
    return n.equals("*") ? clearAllDrawables() : removeDrawable(getDrawable(n));
  }

  /**
   * Remove all drawables the layer.
   * @return true if drawables was removed from the layer;
   * otherwise false.
   */
  public boolean clearAllDrawables() {
    if (drawables.isEmpty()) {
      return false;
    }
    drawables.clear();
    needRefresh = true;
    return true;
  }

  /**
   * Removes the given drawable from the layer.
   *
   * @param d the drawable to remove
   * @return true if drawable was removed from the layer; otherwise false.
   */
  public boolean removeDrawable(Drawable d) {
    if (d == null) {
      return false;
    }
    boolean anyRemoved = drawables.remove(d);
    if (anyRemoved) {
      needRefresh = true;
    }
    return anyRemoved;
  }

  /**
   * Removes the drawable with the given index.
   *
   * @param index index of the drawable to remove, starts at 0
   * @return true, always
   */
  public boolean removeDrawable(int index) {
    drawables.remove(index);
    needRefresh = true;
    return true;
  }

  /**
   * Get the status of the given type of drawable as a Table.
   *
   * @param type the drawable type (FEAT, LAY, or ALL)
   * @param nameOnly get only the name ('true') or a pointer to the drawable
   * ('false')
   * @return a Table with the drawables/names in it
   */
  public Table getDrawables(String type, boolean nameOnly) {
    String dtype = type.toUpperCase();
    final int itype;
    // Prefix match, so FEAT and FEATURES both work. ALL sets both bits.
    if (dtype.startsWith("FEAT")) {
      itype = 1;
    } else if (dtype.startsWith("LAY")) {
      itype = 2;
    } else if (dtype.equals("ALL")) {
      itype = 3;
    } else {
      throw new IllegalArgumentException("Invalid type '" + type + "', expected FEATURES, LAYERS, or ALL.");
    }
    Table t = new Table();
    int featIndex = 0;
    int layIndex = 0;
    // Each kind gets its own numbering. With ALL, [Feature, Layer, Feature] gives FEAT_0, LAY_0
    // and FEAT_1.
    for (Drawable d : drawables) {
      String key = null;
      if ((itype & 1) != 0) {
        if (d instanceof Feature) {
          key = "FEAT_" + (featIndex++);
        }
      }
      if ((itype & 2) != 0) {
        if (d instanceof Layer) {
          key = "LAY_" + (layIndex++);
        }
      }

      if (key != null) {
        if (nameOnly) {
          t.put(key, d.getName());
        } else {
          t.put(key, d);
        }
      }
    }
    return t;
  }

  /**
   * Get  a Drawable's list.
   * @return a Drawable array.
   * @deprecated Use the utility List returning method {@link #getAllDrawables()}
   */
  @Deprecated
  public Drawable[] getDrawables() {
    // A copy of the list; later changes are not reflected.
    return drawables.toArray(new Drawable[drawables.size()]);
  }

  /**
   * Returns an unmodifiable List of all contained Drawables
   * @return unmodifiable List of all contained Drawables
   */
  public List<Drawable> getAllDrawables() {
    return unmodifiableDrawables;
  }

  /**
   * Returns a List of Drawables at the given Position.
   * @param pos Position of point to check for selection.
   * @return List of Drawables at the given point.  List is always empty, never null.
   */
  public List<Drawable> getDrawablesAt(Position pos) {
    List<Drawable> matches = new ArrayList<Drawable>(8);
    for (Drawable d : drawables) {
      // Only drawables for which MP.doDraw returns true with these arguments are tested against
      // the position.
      if (MP.doDraw(d, 0, 0) && d.isAtPosition(pos,-1,-1)) {
        matches.add(d);
      }
    }
    return matches;
  }
}
