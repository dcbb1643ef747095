package nxm.sys.inc;

import nxm.sys.lib.Table;

/** A file of records whose layout can be listed. */
public interface ListFile {

  /** @return the number of record fields */
  public int getRecordDefCount();

  /** @return field i (0-based) as a table with NAME, FORMAT and OFFSET */
  public Table getRecordDef(int i);
}
