package nxm.ice.lib;

import java.io.File;

import nxm.sys.lib.Primitive;

/**
 Names of an archive series: numbered files BASE_0001, BASE_0002 ... written one after another
 (by Archiver), each of a duration, up to a top time where reading the series stops.
 The mode starts the series at its lowest index present (mode<0) or at index mode.
 **/
public class ArchSFN
 {
  private String base;
  private int index, first;
  private double dur, top;

  public ArchSFN(Primitive owner, String baseName, int mode)
   {
    base = baseName;
    index = (mode > 0) ? mode : 1;
    if (mode < 0) index = lowest(base);
    first = index;
   }

  /** Lowest index of the series present on disk, 1 if none */
  static int lowest(String base)
   {
    File f = new File(base).getAbsoluteFile();
    String[] names = f.getParentFile().list();
    int low = Integer.MAX_VALUE;
    String pre = f.getName() + "_";
    for (int i = 0; names != null && i < names.length; i++)
     {
      String n = names[i];
      if (!n.startsWith(pre) || n.length() < pre.length()+4) continue;
      try { low = Math.min(low, Integer.parseInt(n.substring(pre.length(), pre.length()+4))); }
      catch (NumberFormatException e) { }
     }
    return (low == Integer.MAX_VALUE) ? 1 : low;
   }

  static String name(String base, int index)
   {
    return base + "_" + String.format("%04d", index);
   }

  public String getSFN()
   {
    return getSFN(index);
   }

  public String getSFN(int index)
   {
    return name(base, index);
   }

  public int getIndex()
   {
    return index;
   }

  public int nextIndex()
   {
    return ++index;
   }

  /** The files hold whole transfers already; the length does not change the series */
  public void setTL(int xfer)
   {
   }

  public void setDur(double seconds)
   {
    dur = seconds;
   }

  public void setTop(double time)
   {
    top = time;
   }

  /** The current file starts at or past the top time (with a duration and a top given) */
  public boolean isTop()
   {
    return dur > 0 && top > 0 && (index-first)*dur >= top;
   }
 }
