package nxm.sys.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.PlotFile;

/**
 * A list file (.lst): a text table of records. Lines starting with '{' define the fields of a
 * record, in order, as tables {NAME=X,FORMAT=SD} with an optional OFFSET in bytes (by default
 * the field follows the one before it). Every other line is one record: the values of its fields
 * in that order, separated by commas or blanks (an ASCII field takes one word, a field of several
 * atoms such as VD that many values). Blank lines and lines starting with '!' or '#' are skipped.
 * Opening packs the records into binary records of their formats, in Data's byte order.
 */
public class ListTableFile extends BaseFile implements PlotFile, ListFile {

  private final List<Table> defs = new ArrayList<Table>();
  private byte[] recs = new byte[0];
  private int nrec, bpr;

  public ListTableFile(Object ref, String name) { init(ref, name); }

  @Override
  public boolean open(int flags) {
    if (!super.open(flags)) return false;
    String text;
    try { text = new String(io.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1); }
    catch (IOException e) { return fail("Cannot read " + name + ": " + e.getMessage(), flags); }
    defs.clear();
    List<String[]> rows = new ArrayList<String[]>();
    for (String s : text.split("\r?\n")) {
      s = s.trim();
      if (s.length() == 0 || s.startsWith("!") || s.startsWith("#")) continue;
      if (s.startsWith("{")) defs.add(new Table(s));
      else rows.add(s.split("[,\\s]+"));
    }
    bpr = 0;
    for (int i = 0, next = 0; i < defs.size(); i++) {
      Table d = defs.get(i);
      int off = d.getL("OFFSET", next);
      d.put("OFFSET", off);
      next = off + Data.getBPA(d.getS("FORMAT"));
      bpr = Math.max(bpr, next);
    }
    nrec = rows.size();
    recs = new byte[nrec * bpr];
    ByteBuffer bb = Data.le(recs);
    for (int r = 0; r < nrec; r++) {
      String[] v = rows.get(r);
      int k = 0;
      for (Table d : defs) {
        String fmt = d.getS("FORMAT");
        int off = r * bpr + d.getL("OFFSET");
        byte type = (byte) fmt.charAt(1);
        if (type == 'A' || type == 'S') {
          byte[] a = (k < v.length) ? v[k++].getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
          System.arraycopy(a, 0, recs, off, Math.min(a.length, Data.getBPA(fmt)));
        }
        else for (int i = 0; i < Data.getSPA(fmt.charAt(0)) && k < v.length; i++)
          Data.putScalar(bb, off, type, i, Convert.s2d(v[k++]));
      }
    }
    return true;
  }

  /** The TAG qualifier, else the base name */
  public String getTag() {
    Object t = getQualifier("TAG");
    return (t != null) ? t.toString() : fn.getBase();
  }

  public boolean isOpen() { return isOpen; }
  public void connect(int nice) { }

  /** @return the number of records */
  @Override
  public double getSize() { return nrec; }

  /** The first n records (of getRecordDef's layout), already read: the file is read whole at open */
  public Data getDataBuffer(int n) {
    Data d = new Data();
    d.type = 'B';
    d.bpe = bpr;
    d.setSize(n);
    System.arraycopy(recs, 0, d.buf, 0, Math.min(n, nrec) * bpr);
    return d;
  }

  public int getXUnits() { return 0; }
  public int getMode() { return 1; }
  public double getStart() { return 0; }
  public int getRecordDefCount() { return defs.size(); }
  public Table getRecordDef(int i) { return defs.get(i); }
}
