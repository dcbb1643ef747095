package nxm.sys.inc;

import nxm.sys.lib.Data;

/** A file that a plot layer can show. */
public interface PlotFile {

  /** Reconnects to (or waits again for) a live file with a new nice value. */
  public void connect(int nice);
  public String getTag();
  public String getName();
  /** @return true if the file exists */
  public boolean find(int mode);
  public boolean open(int flags);
  public boolean isOpen();
  public void close();
  public Object getQualifier(String key);
  /** @return the number of elements */
  public double getSize();
  public Data getDataBuffer(int n);
  public int getXUnits();
  /** @return 1 for real (scalar) data, 2 for complex */
  public int getMode();
  public double getStart();
}
