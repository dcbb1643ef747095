package nxm.sys.inc;

import nxm.sys.lib.Table;

/** An object that can be saved to and loaded from a Table. */
public interface Tablizable {

  public Table toTable();
  public void fromTable(Table t);
}
