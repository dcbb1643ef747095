package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import nxm.sys.inc.PacketHandler;
import nxm.sys.inc.PlotFile;

/**
 * A data file: a 512-byte header, the data from byte DATASTART on, then the keyword block.
 * <pre>
 * Header (hb), numbers big-endian:
 *   0  4 "NXMD"            4  4 data rep "IEEE" (big-endian) or "EEEI" (little-endian)
 *   8  4 type (int)       12  2 format ("SF", "CI", ...)    14 1 live (1 while being written)
 *  15  1 detached         16  8 data start (bytes)          24 8 data size (bytes)
 *  32  8 in-byte: data bytes written so far (pipes, real-time files)
 *  40  4 keyword block start (512-byte blocks, 0 none)     44 4 keyword block size (bytes)
 *  48  8 time code whole seconds                           56 8 time code fractional seconds
 *  64  8 xstart  72 8 xdelta  80 4 xunits  84 4 frame size (type 2000)
 *  88  8 ystart  96 8 ydelta 104 4 yunits 108 4 record length (bytes, types 3000/5000)
 * 112 48 packet configuration (text: "VRT", "ICE/DET", ...)   160 16 reference frame (text)
 * 192 320 up to 20 subrecords (3000) or components (5000), 16 bytes each:
 *         name (8 chars), format (2 chars), 2 spare, byte offset in the record (int)
 * </pre>
 * Types: 1000 one element per atom; 2000 frames of FS atoms (an element is a frame); 3000 and
 * 5000 records of named fields (an element is a record). Read and write convert between the
 * file's format and rep and a Data buffer's type and rep (native little-endian unless set).
 * A file is "live" while a writer has it open: readers then see in-byte grow; read returns 0
 * until enough data is there, and once the writer has closed, the rest and then -1.
 * Names: see FileName; no extension means ".tmp"; "_name" is a pipe (in memory); "NULL" is a
 * header that is never opened. Header fields in braces apply to a new file:
 * ram:cut_{TYPE=1000,XSTART=0,XDELTA=1,XUNITS=TIME}.
 */
public class DataFile extends BaseFile implements PlotFile {

  private static final int HSIZE = 512, O_REP = 4, O_TYPE = 8, O_FMT = 12, O_LIVE = 14, O_DET = 15,
      O_DSTART = 16, O_DSIZE = 24, O_INBYTE = 32, O_KSTART = 40, O_KSIZE = 44, O_TCW = 48, O_TCF = 56,
      O_XSTART = 64, O_XDELTA = 72, O_XUNITS = 80, O_FS = 84, O_YSTART = 88, O_YDELTA = 96,
      O_YUNITS = 104, O_RECLEN = 108, O_PACKET = 112, O_FRAME = 160, O_RECS = 192, NRECS = 20;
  private static final String unitList = "NONE,TIME,DELAY,FREQUENCY";

  public byte[] hb = new byte[HSIZE];
  private final ByteBuffer h = ByteBuffer.wrap(hb);
  public String filename = "";
  public Keywords keywords = new Keywords();
  /** Header I/O resource (the file's own resource: the header is at byte 0) */
  public IOResource ioh;
  /** Detached packet-header file, or null; aux is its auxiliary text */
  public DataFile hp;
  public String aux;
  public boolean isInput;
  /** Elements, data bytes per element, bytes per atom, type / 1000 */
  public double size;
  public double dbpe;
  public int bpa;
  public int typeClass;

  private String types = "", formats = "";
  private boolean output;
  private boolean rt;           // real-time (open 3): writes wrap at the data size, in-byte counts them all
  private PacketHandler ph;
  private int ape = 1;          // atoms per element
  private int dfs = -1;         // frame size of the data transfers (setDFS), -1 the header's
  private double pos;           // data byte position (packet headers not counted)
  private double written;       // data bytes written (physical extent)
  private double rstart, rend = Double.MAX_VALUE;  // element range as data bytes

  public DataFile() { blank(); }

  public DataFile(Object ref, String name) { blank(); setName(ref, name); }

  /** A file limited to the given types ("1000,2000") and formats ("S#,C#", '#' any type) */
  public DataFile(Object ref, String name, String types, String formats, int flags) {
    blank();
    setName(ref, name);
    this.types = types;
    this.formats = formats;
    this.flags = flags;
    if (types.length() > 0) setType(Parser.get(types, 1));
    if (formats.length() > 0) setFormat(Parser.get(formats, 1).replace('#', 'F'));
  }

  /** A new (output) file with the header of the template */
  public DataFile(Object ref, String name, DataFile template, int flags) {
    setName(ref, name);
    System.arraycopy(template.hb, 0, hb, 0, HSIZE);
    keywords = new Keywords(template.keywords.buf, template.keywords.size);
    ph = (template.ph != null)? template.ph.cloneOf() : (getPacket().length() > 0)? newHandler(getPacket()) : null;
    setDataStart(HSIZE); setDataSize(0); setInByte(0); setExtStart(0); setExtSize(0); setDetached(0);
    hb[O_LIVE] = 0;
    this.flags = flags;
    output = true;
    derive();
  }

  /** A new (output) file of the given type and format */
  public DataFile(Object ref, String name, String type, String format, int flags, double d, Object o) {
    this(ref, name, type, format, flags);
    output = true;
  }

  public void init(Object ref, FileName name, String type, String format, int flags) {
    setName(ref, name.toString());
    setType(type);
    setFormat(format);
    this.flags = flags;
    output = (flags & 3) != 1;
  }

  private void blank() {
    putS(0, 4, "NXMD"); putS(O_REP, 4, "EEEI");
    h.putInt(O_TYPE, 1000); putS(O_FMT, 2, "SF");
    h.putDouble(O_DSTART, HSIZE); h.putDouble(O_XDELTA, 1.0); h.putDouble(O_YDELTA, 1.0);
    derive();
  }

  private void setName(Object ref, String name) {
    init(ref, name);
    String s = fn.getScheme();
    if (fn.getExt() == null && (s.equals("") || s.equals("file:")) && !isPipe() && !name.equals("NULL") && name.length() > 0)
      fn.setExt("tmp");
    filename = fn.getURL();
  }

  // ---------------------------------------------------------------- header fields

  private void putS(int off, int len, String s) {
    for (int i=0; i<len; i++) hb[off+i] = (byte)((i < s.length())? s.charAt(i) : 0);
  }

  private String getS(int off, int len) {
    int n = 0;
    while (n < len && hb[off+n] != 0) n++;
    return new String(hb, off, n, StandardCharsets.ISO_8859_1);
  }

  /** Recomputes the values that follow from the header */
  private void derive() {
    typeClass = h.getInt(O_TYPE)/1000;
    String f = getFormat();
    int bps = Data.getBPS(f.charAt(1));
    double dbpa = Data.getSPA(f.charAt(0)) * ((bps < 0)? -bps/8.0 : bps);
    bpa = (int)Math.ceil(dbpa);
    ape = (dfs >= 0)? Math.max(dfs, 1) : (typeClass == 2 && getFrameSize() > 0)? getFrameSize() : 1;
    int rl = h.getInt(O_RECLEN);
    dbpe = ((typeClass == 3 || typeClass == 5) && rl > 0)? rl : dbpa*ape;
    double bytes = getDataSize();
    if (isOpen && isLive()) bytes = Math.max(bytes, getInByte());
    if (ph != null && dbpe > 0) bytes = ph.packetToDataOffset(this, bytes);
    bytes = Math.min(bytes, rend) - rstart;
    size = (dbpe > 0)? Math.max(Math.floor(bytes/dbpe), 0) : 0;
  }

  private boolean isLive() { return hb[O_LIVE] != 0; }

  private void setType(String type) {
    try { h.putInt(O_TYPE, Integer.parseInt(type.trim())); } catch (NumberFormatException e) { }
    derive();
  }

  private void setFormat(String format) { putS(O_FMT, 2, format.toUpperCase()); derive(); }

  public String getFormat() { return getS(O_FMT, 2) + "SF".substring(Math.min(2, getS(O_FMT, 2).length())); }
  public char getFormatMode() { return getFormat().charAt(0); }
  public int getMode() { return Data.getSPA(getFormatMode()); }
  public double getBPE() { return dbpe; }

  public double getSize() { return size; }
  /** Presets the length in elements */
  public void setSize(double n) { setDataSize(n*dbpe); }

  public double getXStart() { return h.getDouble(O_XSTART); }
  public void setXStart(double v) { h.putDouble(O_XSTART, v); }
  public double getStart() { return getXStart(); }
  public double getXDelta() { return h.getDouble(O_XDELTA); }
  public void setXDelta(double v) { h.putDouble(O_XDELTA, v); }
  public int getXUnits() { return h.getInt(O_XUNITS); }
  public void setXUnits(int v) { h.putInt(O_XUNITS, v); }
  public double getYStart() { return h.getDouble(O_YSTART); }
  public double getYDelta() { return h.getDouble(O_YDELTA); }
  public void setYDelta(double v) { h.putDouble(O_YDELTA, v); }
  public int getYUnits() { return h.getInt(O_YUNITS); }
  public void setYUnits(int v) { h.putInt(O_YUNITS, v); }
  /** Spacing of the elements: xdelta, or ydelta between the frames of a type-2000 file */
  public double getDelta() { return (typeClass == 2)? getYDelta() : getXDelta(); }
  public double getRate() { return 1.0/getDelta(); }

  public int getFrameSize() { return h.getInt(O_FS); }
  public void setFS(int fs) { h.putInt(O_FS, fs); if (fs > 0 && typeClass == 1) h.putInt(O_TYPE, 2000); derive(); }
  /** Sets the frame size the data are read and written in (0: by atoms); the header's frame size stays for display */
  public void setDFS(int fs) { dfs = fs; derive(); }
  public double getNumberOfRows() { return size; }

  public String getDataRep() { return getS(O_REP, 4); }
  public void setDataRep(String rep) { putS(O_REP, 4, rep); }
  public double getDataStart() { return h.getDouble(O_DSTART); }
  public void setDataStart(double v) { h.putDouble(O_DSTART, v); }
  public double getDataSize() { return h.getDouble(O_DSIZE); }
  public void setDataSize(double v) { h.putDouble(O_DSIZE, v); derive(); }
  public double getInByte() { return h.getDouble(O_INBYTE); }
  private void setInByte(double v) { h.putDouble(O_INBYTE, v); }
  public void setDetached(int v) { hb[O_DET] = (byte)v; }
  public void setExtStart(int blocks) { h.putInt(O_KSTART, blocks); }
  public void setExtSize(int bytes) { h.putInt(O_KSIZE, bytes); }
  public Keywords getKeywordsObject() { return keywords; }
  public String getReferenceFrame() { String s = getS(O_FRAME, 16); return (s.length() > 0)? s : "NONE"; }

  public Time getTime() { return new Time(h.getDouble(O_TCW), h.getDouble(O_TCF)); }
  public void setTime(Time t) { h.putDouble(O_TCW, t.getWSec()); h.putDouble(O_TCF, t.getFSec()); }
  public double getTimeCode() { return h.getDouble(O_TCW) + h.getDouble(O_TCF); }

  /** Time of an element (reuse is not needed: a new Time is returned) */
  public Time getTimeAt(double element, Time reuse) {
    Time t = getTime();
    t.addSec(element*getDelta());
    return t;
  }

  /** Size in bytes of the whole file described by a 512-byte header: data and keywords */
  public static long getFileSize(byte[] header) {
    ByteBuffer b = ByteBuffer.wrap(header);
    long end = (long)(b.getDouble(O_DSTART) + b.getDouble(O_DSIZE));
    return Math.max(end, 512L*b.getInt(O_KSTART) + b.getInt(O_KSIZE));
  }

  /**
   * Element index of a data value along an axis: 1 the frames (y) of a type-2000 file,
   * otherwise the abscissa (x). Mode 2 rounds to the nearest element, others truncate.
   */
  public double getIndex(double value, int axis, int mode) {
    double d = (axis == 1)? (value - getYStart())/getYDelta() : (value - getXStart())/getXDelta();
    return (mode == 2)? Math.round(d) : Math.floor(d);
  }

  // ---------------------------------------------------------------- records (3000, 5000)

  /** Sets the record layout from "NAME|FMT,NAME|FMT,..."; offsets follow one another */
  public void setSubRecords(String srec) {
    String[] recs = srec.split(",");
    int off = 0;
    for (int i=0; i<NRECS; i++) {
      int o = O_RECS + 16*i;
      String[] p = (i < recs.length)? recs[i].split("\\|") : new String[]{""};
      String f = (p.length > 1)? p[1].trim().toUpperCase() : "";
      putS(o, 8, p[0].trim().toUpperCase());
      putS(o+8, 4, f);
      h.putInt(o+12, off);
      if (f.length() == 2) off += Data.getBPA(f);
    }
    h.putInt(O_RECLEN, off);
    derive();
  }

  /** Index of the named subrecord or component, -1 if absent */
  public int findRec(String name) {
    for (int i=0; i<NRECS; i++) if (getS(O_RECS+16*i, 8).equalsIgnoreCase(name)) return i;
    return -1;
  }

  public int getRecOffset(int i) { return h.getInt(O_RECS+16*i+12); }
  public char getRecFormatType(int i) { return getCompFormat(i).charAt(1); }
  public double getCompOffset(int i) { return getRecOffset(i); }
  /** Format of a component, null for -1 */
  public String getCompFormat(int i) { return (i < 0)? null : getS(O_RECS+16*i+8, 2); }

  // ---------------------------------------------------------------- names

  public String getURL() { return fn.getURL(); }
  public Object getQualifiers() { return fn.getQualifiers(); }

  /** The TAG qualifier, else the base name */
  public String getTag() {
    Object t = getQualifier("TAG");
    return (t != null)? t.toString() : fn.getBase();
  }

  public boolean isPipe() { return fn.getURL().startsWith("_"); }
  public boolean isFile() { return io != null && io.isFile() && !isPipe(); }
  public boolean isOpen() { return isOpen; }
  public void setOutput(boolean output) { this.output = output; }

  @Override
  public boolean find(int mode) { return !name.equals("NULL") && super.find(mode); }

  /** Checks a format against a list such as "S#,C#" ('#' matches any letter) */
  public static boolean checkFormat(String format, String allowed) {
    if (allowed == null || allowed.length() == 0) return true;
    for (String a : allowed.split(",")) {
      a = a.trim();
      if (a.length() == 2 && format.length() == 2
          && (a.charAt(0) == '#' || a.charAt(0) == format.charAt(0))
          && (a.charAt(1) == '#' || a.charAt(1) == format.charAt(1))) return true;
    }
    return false;
  }

  // ---------------------------------------------------------------- packets

  public PacketHandler getPacketHandler() { return ph; }

  public void setPacketHandler(PacketHandler ph) {
    this.ph = ph;
    if (ph == null) hp = null;
    putS(O_PACKET, 48, (ph == null)? "" : ph.getConfiguration(this));
  }

  /** The packet configuration: handler name, then "/DET[=aux]" for a detached header file */
  public String getPacket() { return getS(O_PACKET, 48); }

  /** Sets the packet configuration; "NONE" drops packets, "/DET" alone detaches the current one */
  public void setPacket(String packet) {
    if (packet.equalsIgnoreCase("NONE") || packet.length() == 0) { setPacketHandler(null); return; }
    String cur = getPacket();
    int i = cur.indexOf('/');
    if (packet.startsWith("/")) packet = ((i < 0)? cur : cur.substring(0, i)) + packet;
    else if (ph == null || !packet.split("/")[0].equalsIgnoreCase(cur.split("/")[0])) ph = newHandler(packet);
    if (packet.indexOf("/DET") < 0) hp = null;
    putS(O_PACKET, 48, packet);
  }

  private PacketHandler newHandler(String packet) {
    String cname = "nxm.ice.lib." + packet.split("/")[0].trim().toUpperCase() + "Packet";
    try { return (PacketHandler)Class.forName(cname).getDeclaredConstructor().newInstance(); }
    catch (Exception e) {
      if (M != null) M.warning("No packet handler " + cname + " for " + name);
      return null;
    }
  }

  public int getPacketHandlerFlags() { return isInput? 1 : 2; }

  // ---------------------------------------------------------------- open and close

  public boolean open() { return open(0); }

  @Override
  public boolean open(int oflags) {
    if (isOpen) return true;
    int f = oflags | flags;
    int d = f & 3;
    if (d == 0) d = output? 2 : 1;
    isInput = (d == 1);
    if (d == 2) output = true;
    if (name.length() == 0 || name.equals("NULL")) return fail("No file name for " + name, f);
    io = resource();
    if (d == 2) return openOutput(f);
    io.dir = (d == 3)? 0 : -1;
    if (!io.exists() || !io.open()) return fail("File not found: " + name, f);
    ioh = io;
    if (ioh.read(hb, 0, HSIZE, 0) != HSIZE || !getS(0, 4).equals("NXMD")) return fail("Not a data file: " + name, f);
    derive();
    String err = checkTypes();
    if (err != null) return fail(err + " in " + name, f);
    int kb = h.getInt(O_KSTART), ks = h.getInt(O_KSIZE);
    if (kb > 0 && ks > 0) {
      byte[] kbuf = new byte[ks];
      ioh.read(kbuf, 0, ks, 512L*kb);
      keywords = new Keywords(kbuf, ks);
    }
    String range = fn.getRange();
    if (range != null) {
      String[] r = range.split(":");
      rstart = Math.floor(Double.parseDouble(r[0]))*dbpe;
      if (r.length > 1 && r[1].trim().length() > 0) rend = Math.floor(Double.parseDouble(r[1]))*dbpe;
      if (typeClass == 2) h.putDouble(O_YSTART, getYStart() + rstart/dbpe*getYDelta());
      else h.putDouble(O_XSTART, getXStart() + rstart/dbpe*getXDelta());
    }
    if (getPacket().length() > 0 && ph == null) ph = newHandler(getPacket());
    isOpen = true;
    startPackets();
    seek(0.0);
    derive();
    if (d == 3) { rt = true; setInByte(0); writeHeader(); }
    return true;
  }

  /** Checks the file against the allowed types and formats; a single allowed format that differs is taken as a view of the bytes */
  private String checkTypes() {
    if (types.length() > 0 && !Parser.get(types, 1).equals("") && ("," + types + ",").indexOf("," + typeClass + "000,") < 0) {
      if (typeClass == 2 && ("," + types + ",").indexOf(",1000,") >= 0) h.putInt(O_TYPE, 1000);
      else return "File type " + h.getInt(O_TYPE) + " not one of " + types;
    }
    if (!checkFormat(getFormat(), formats)) {
      if (formats.indexOf(',') >= 0 || formats.indexOf('#') >= 0) return "Format " + getFormat() + " not one of " + formats;
      if (typeClass == 2) h.putInt(O_TYPE, 1000);
      putS(O_FMT, 2, formats);
    }
    derive();
    return null;
  }

  private boolean openOutput(int f) {
    Table q = fn.getQualifiers();
    String[] keys = (q == null)? new String[0] : q.getKeys();
    for (String k : keys) {
      String v = String.valueOf(q.get(k));
      if (k.equals("TYPE")) setType(v);
      else if (k.equals("FORMAT")) setFormat(v);
      else if (k.equals("FS")) setFS(Integer.parseInt(v));
      else if (k.equals("XSTART")) setXStart(Double.parseDouble(v));
      else if (k.equals("XDELTA")) setXDelta(Double.parseDouble(v));
      else if (k.equals("XUNITS")) setXUnits(units(v));
      else if (k.equals("YSTART")) h.putDouble(O_YSTART, Double.parseDouble(v));
      else if (k.equals("YDELTA")) setYDelta(Double.parseDouble(v));
      else if (k.equals("YUNITS")) setYUnits(units(v));
    }
    hb[O_LIVE] = 1;
    setInByte(0);
    io.dir = 1;
    io.length = (long)(getDataStart() + getDataSize());
    if (!io.open()) return fail("Cannot create " + name, f);
    ioh = io;
    isOpen = true;
    startPackets();
    written = 0;
    writeHeader();
    seek(0.0);
    return true;
  }

  private static int units(String v) {
    try { return Integer.parseInt(v.trim()); }
    catch (NumberFormatException e) { return Math.max(0, Parser.find(unitList, v.trim().toUpperCase(), 0) - 1); }
  }

  /** Sets up the packet handler (and its detached header file) once the file is open */
  private void startPackets() {
    if (ph == null) return;
    String packet = getPacket();
    int i = packet.indexOf("/DET");
    if (i >= 0 && hp == null) {
      FileName hn = new FileName(fn.getURL());
      hn.setExt("pkt");
      ph.setFileName(this, hn);
      if (hp != null && packet.startsWith("=", i+4)) hp.aux = packet.substring(i+5);
    }
    if (!isInput) putS(O_PACKET, 48, ph.getConfiguration(this));
    io.seek((long)getDataStart());
    ph.open(this);
  }

  private void writeHeader() {
    if (io != null && isOpen && !isInput) ioh.write(hb, 0, HSIZE, 0);
  }

  public void flush() { writeHeader(); }

  /** Brings the header of a live file up to date */
  public void connect(int nice) {
    if (!isOpen || !isInput || !isLive()) return;
    byte[] t = new byte[HSIZE];
    if (ioh.read(t, 0, HSIZE, 0) != HSIZE) return;
    hb[O_LIVE] = t[O_LIVE];
    System.arraycopy(t, O_DSIZE, hb, O_DSIZE, 16);  // data size and in-byte
    derive();
  }

  @Override
  public void close() {
    if (!isOpen) return;
    if (ph != null) ph.close(this);
    if (output && !isInput) {
      hb[O_LIVE] = 0;
      setDataSize((io.dir == 1)? written : Math.max(written, getDataSize()));
      if (!rt) setInByte(written);
      if (keywords.size > 0) {
        int kb = (int)Math.ceil((getDataStart() + getDataSize())/512.0);
        setExtStart(kb);
        setExtSize(keywords.size);
        ioh.write(keywords.buf, 0, keywords.size, 512L*kb);
      }
      writeHeader();
    }
    io.close();
    isOpen = false;
  }

  // ---------------------------------------------------------------- data transfer

  /** A buffer for n elements in the file's format (type 2000: n frames, so Data.size = n*FS atoms; 3000/5000: n records of bpe bytes) */
  public Data getDataBuffer(int n) {
    Data d = new Data();
    if (typeClass == 3 || typeClass == 5) { d.type = 'B'; d.bpe = (int)dbpe; d.setSize(n); }
    else { d.setFormat(getFormat()); d.setSize(n*ape); }
    return d;
  }

  /** A buffer for n elements of the given type (the file's mode) */
  public Data getDataBuffer(int n, byte type) {
    Data d = getDataBuffer(0);
    if (typeClass != 3 && typeClass != 5) d.setType(type);
    d.setSize(n*ape);
    return d;
  }

  /** One frame (row) of the data */
  public Data getData(int row) {
    Data d = getDataBuffer(1);
    seek((double)row);
    read(d, 1);
    return d;
  }

  /** Data bytes that can be read from the current position now (re-reading a live header) */
  private double ready(double want) {
    double bytes = limit() - pos;
    if (bytes < want && isLive()) { connect(0); bytes = limit() - pos; }
    return bytes;
  }

  private double limit() {
    double b = isLive()? getInByte() : getDataSize();
    if (ph != null) b = ph.packetToDataOffset(this, b);
    return Math.min(b, rend);
  }

  public double avail() { return isOpen? Math.max(0, Math.floor(ready(Double.MAX_VALUE)/dbpe)) : 0; }

  public double seek() { return (pos - rstart)/dbpe; }
  public double getOffset() { return seek(); }

  /** Moves to an element */
  public void seek(double element) {
    pos = rstart + element*dbpe;
    if (ph != null) ph.seek(this, pos);
    else io.seek((long)(getDataStart() + pos));
  }

  /** Moves to a byte offset of the file (for a file without packets) */
  @Override
  public void seek(long offset) {
    pos = offset - getDataStart();
    io.seek(offset);
  }

  public int read(Data d) { return read(d, d.size/ape); }

  public int read(Data d, double element, int n) {
    seek(element);
    return read(d, n);
  }

  /** Reads n elements: the count read, 0 when none is ready yet (live file), -1 at the end */
  public int read(Data d, int n) {
    if (!isOpen) return -1;
    double have = ready(n*dbpe);
    if (have < n*dbpe) {
      if (isLive()) return 0;
      n = (int)Math.floor(have/dbpe);
      if (n <= 0) return -1;
    }
    int bytes = (int)Math.round(n*dbpe);
    boolean rec = (typeClass == 3 || typeClass == 5);
    byte ft = (byte)getFormat().charAt(1);
    int bps = Math.abs(Data.getBPS(ft));
    boolean swap = !rec && bps > 1 && getDataRep().equals("IEEE");
    boolean direct = rec || (d.type == ft && !swap);
    int need = direct? bytes : (bps > 0)? bytes/bps*Math.abs(Data.getBPS(d.type)) : bytes;
    if (d.buf.length < need) d.buf = java.util.Arrays.copyOf(d.buf, need);
    byte[] b = direct? d.buf : new byte[bytes];
    if (rawRead(b, 0, bytes) < bytes) return -1;
    if (swap) Data.swap(b, 0, bytes/bps, bps);
    if (!direct) Data.convert(b, 0, ft, d.buf, 0, d.type, bytes/bps);
    if (!rec && d.rep == 'I') Data.swap(d.buf, 0, bytes/bps, Data.getBPS(d.type));
    return n;
  }

  private int rawRead(byte[] b, int off, int bytes) {
    int got = 0;
    if (ph != null) got = ph.read(this, b, off, bytes, 0);
    else while (got < bytes) {
      int i = io.read(b, off+got, bytes-got);
      if (i <= 0) break;
      got += i;
    }
    if (got > 0) pos += got;
    return got;
  }

  /** Reads raw data bytes from the current position: the count, -1 at the end */
  public int read(byte[] buf, int off, int len) {
    if (!isOpen) return -1;
    int n = (int)Math.min(len, Math.max(0, ready(len)));
    if (n <= 0) return (isLive() || len == 0)? 0 : -1;
    return rawRead(buf, off, n);
  }

  public void write(Data d) { write(d, d.size/ape); }

  /** Writes n elements, converted to the file's format and rep */
  public void write(Data d, int n) {
    int bytes = (int)Math.round(n*dbpe);
    boolean rec = (typeClass == 3 || typeClass == 5);
    byte ft = (byte)getFormat().charAt(1);
    int bps = Math.abs(Data.getBPS(ft));
    boolean swap = !rec && bps > 1 && getDataRep().equals("IEEE");
    byte[] b = d.buf;
    if (!rec && d.rep == 'I') Data.swap(b = d.buf.clone(), 0, bytes/bps, Data.getBPS(d.type));
    if (!rec && (d.type != ft || swap)) {
      byte[] s = b;
      b = new byte[bytes];
      Data.convert(s, 0, d.type, b, 0, ft, bytes/bps);
      if (swap) Data.swap(b, 0, bytes/bps, bps);
    }
    write(b, 0, bytes);
  }

  /** Writes raw data bytes (in the file's format) at the current position */
  public void write(byte[] buf, int off, int len) {
    if (rt && pos + len > getDataSize() && getDataSize() > 0) {
      int n = (int)(getDataSize() - pos);
      write(buf, off, n);
      seek(0.0);
      write(buf, off+n, len-n);
      return;
    }
    if (ph != null) ph.write(this, buf, off, len, 0);
    else io.write(buf, off, len);
    pos += len;
    written = Math.max(written, io.offset - getDataStart());
    setInByte(rt? getInByte()+len : written);
    if (written > getDataSize()) h.putDouble(O_DSIZE, written);
    derive();
    writeHeader();
  }

  @Override
  public String toString() { return "DataFile " + name; }
}
