package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Static conversions between text, objects, numbers and packed byte buffers. Packing without a
 * representation argument is little-endian; with one, 'I' (IEEE) is big-endian and any other
 * letter ('E' for EEEI) little-endian.
 */
public class Convert {

  // ---------------- object conversions ----------------

  /** @return a table from a Table, table text {...} or a .tbl file name; null otherwise */
  public static Table o2t(Object o) { return o2t(o, null); }

  /**
   * @return a table from a Table, table text {...} or a .tbl file name (its lines joined; lines
   * starting with '!' or '#' skipped); null otherwise
   */
  public static Table o2t(Object o, Midas M) {
    if (o == null || o instanceof Table) return (Table)o;
    String s = o.toString().trim();
    if (s.startsWith("{")) return new Table(s);
    if (!s.toLowerCase().endsWith(".tbl")) return null;
    Path p = Paths.get(s);
    if (!Files.isReadable(p)) return null;
    try {
      StringBuilder sb = new StringBuilder();
      for (String line : Files.readAllLines(p)) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("!") && !line.startsWith("#")) sb.append(line).append(',');
      }
      return new Table(sb.length() > 0? sb.substring(0, sb.length()-1) : "");
    }
    catch (java.io.IOException e) { throw new MidasException("Error reading table file " + s, e); }
  }

  /** @return the text form (an array as "(v1,v2,...)"), null for null */
  public static String o2s(Object o) {
    if (o == null || !o.getClass().isArray()) return (o == null)? null : o.toString();
    StringBuilder sb = new StringBuilder("(");
    for (int i=0; i<java.lang.reflect.Array.getLength(o); i++)
      sb.append(i > 0? "," : "").append(o2s(java.lang.reflect.Array.get(o, i)));
    return sb.append(')').toString();
  }

  public static double o2d(Object o) {
    if (o == null) return 0;
    if (o instanceof Number) return ((Number)o).doubleValue();
    if (o instanceof Boolean) return ((Boolean)o)? 1 : 0;
    if (o instanceof Data) return ((Data)o).toD();
    return s2d(o.toString());
  }

  /** @param ref the calling command (unused) */
  public static float o2f(Object o, Object ref) { return (float)o2d(o); }

  public static int o2l(Object o) {
    if (o == null) return 0;
    if (o instanceof Number) return ((Number)o).intValue();
    if (o instanceof Boolean) return ((Boolean)o)? 1 : 0;
    if (o instanceof Data) return ((Data)o).toL();
    return s2l(o.toString());
  }

  public static boolean o2z(Object o) {
    if (o == null) return false;
    if (o instanceof Boolean) return (Boolean)o;
    if (o instanceof Number) return ((Number)o).doubleValue() != 0;
    return s2state(o.toString(), false);
  }

  /** @return the context behind a reference: a Midas itself, a command's M, the current context for null */
  public static Midas ref2Midas(Object ref) {
    if (ref == null) return Shell.getMidasContext();
    if (ref instanceof Midas) return (Midas)ref;
    if (ref instanceof Command) return ((Command)ref).M;
    return null;
  }

  // ---------------- text conversions ----------------

  /** @return the int value of decimal or 0x hex text, or of a +/- sum of such terms */
  public static int s2l(String s) { return (int)s2xl(s); }

  /** @return the long value of decimal or 0x hex text, or of a +/- sum of such terms */
  public static long s2xl(String s) {
    s = s.trim();
    long sum = 0;
    int start = 0;
    for (int i=1; i<=s.length(); i++) {
      if (i < s.length()) {
        char c = s.charAt(i);
        String cur = s.substring(start, i).trim();
        char p = cur.isEmpty()? '+' : cur.charAt(cur.length()-1);
        boolean exp = cur.replaceFirst("^[+-]", "").matches("[0-9.]+[eE]");
        if ((c != '+' && c != '-') || p == '+' || p == '-' || exp) continue;
      }
      String t = s.substring(start, i).trim();
      boolean neg = t.startsWith("-");
      if (neg || t.startsWith("+")) t = t.substring(1).trim();
      long v;
      if (t.startsWith("0x") || t.startsWith("0X")) v = Long.parseUnsignedLong(t.substring(2), 16);
      else {
        try { v = Long.parseLong(t); }
        catch (NumberFormatException e) { v = (long)Double.parseDouble(t); }
      }
      sum += neg? -v : v;
      start = i;
    }
    return sum;
  }

  public static double s2d(String s) {
    try { return Double.parseDouble(s.trim()); }
    catch (NumberFormatException e) { return s2xl(s); }
  }

  /** @return the state of text such as T/F, TRUE/FALSE, Y/N, ON/OFF, 1/0 or a number; def otherwise */
  public static boolean s2state(String s, boolean def) {
    if (s == null) return def;
    s = s.trim().toUpperCase();
    if (s.equals("T") || s.equals("TRUE") || s.equals("Y") || s.equals("YES") || s.equals("ON") || s.equals("+")) return true;
    if (s.equals("F") || s.equals("FALSE") || s.equals("N") || s.equals("NO") || s.equals("OFF") || s.equals("-")) return false;
    try { return Double.parseDouble(s) != 0; }
    catch (NumberFormatException e) { return def; }
  }

  /** @return "0x" and the upper-case hex digits */
  public static String l2x(int v) { return "0x" + Integer.toHexString(v).toUpperCase(); }
  public static String l2x(long v) { return "0x" + Long.toHexString(v).toUpperCase(); }

  /** @return the bytes as upper-case hex digits, two per byte */
  public static String bb2hex(byte[] buf, int off, int len) {
    StringBuilder sb = new StringBuilder(2*len);
    for (int i=off; i<off+len; i++) sb.append(String.format("%02X", buf[i]));
    return sb.toString();
  }

  /** @return degrees as D°MM'SS.SS" with the first hemisphere letter for >=0, the second for <0 */
  public static String deg2dmsUnicode(double deg, String hemispheres) {
    char h = hemispheres.charAt(deg < 0? 1 : 0);
    long t = Math.round(Math.abs(deg) * 360000);
    return String.format("%d\u00B0%02d'%05.2f\"%c", t/360000, (t/6000)%60, (t%6000)/100.0, h);
  }

  // ---------------- cast views of byte buffers (little-endian) ----------------

  private static ByteBuffer bb(byte[] buf) { return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN); }

  public static short[] castI(byte[] buf, boolean copyIn) {
    short[] a = new short[buf.length/2];
    if (copyIn) bb(buf).asShortBuffer().get(a);
    return a;
  }
  public static float[] castF(byte[] buf, boolean copyIn) {
    float[] a = new float[buf.length/4];
    if (copyIn) bb(buf).asFloatBuffer().get(a);
    return a;
  }
  public static int[] castL(byte[] buf, boolean copyIn) {
    int[] a = new int[buf.length/4];
    if (copyIn) bb(buf).asIntBuffer().get(a);
    return a;
  }
  public static void uncast(short[] a, byte[] buf, boolean copyBack) { if (copyBack) bb(buf).asShortBuffer().put(a); }
  public static void uncast(float[] a, byte[] buf, boolean copyBack) { if (copyBack) bb(buf).asFloatBuffer().put(a); }
  public static void uncast(int[] a, byte[] buf, boolean copyBack) { if (copyBack) bb(buf).asIntBuffer().put(a); }

  // ---------------- typed array conversion ----------------

  /**
   * Converts n values of type srcType (B,I,L,X,F,D) from the bytes at srcOff into the Java array
   * dst (byte[], short[], int[], long[], float[] or double[]) from index dstOff. The kind of dst
   * decides the stored type.
   */
  public static void bb2ja(byte[] src, int srcOff, byte srcType, Object dst, int dstOff, byte dstType, int n) {
    int bps;
    switch (srcType) {
      case 'B': bps = 1; break;
      case 'I': bps = 2; break;
      case 'L': case 'F': bps = 4; break;
      case 'X': case 'D': bps = 8; break;
      default: throw new MidasException("Convert.bb2ja: unsupported type " + (char)srcType);
    }
    for (int i=0; i<n; i++) {
      int o = srcOff + i*bps;
      double v;
      switch (srcType) {
        case 'B': v = src[o]; break;
        case 'I': v = unpackI(src, o); break;
        case 'L': v = unpackL(src, o); break;
        case 'X': v = unpackX(src, o); break;
        case 'F': v = unpackF(src, o); break;
        default:  v = unpackD(src, o); break;
      }
      int j = dstOff + i;
      if (dst instanceof double[]) ((double[])dst)[j] = v;
      else if (dst instanceof float[]) ((float[])dst)[j] = (float)v;
      else if (dst instanceof int[]) ((int[])dst)[j] = (int)v;
      else if (dst instanceof long[]) ((long[])dst)[j] = (srcType == 'X')? unpackX(src, o) : (long)v;
      else if (dst instanceof short[]) ((short[])dst)[j] = (short)v;
      else ((byte[])dst)[j] = (byte)v;
    }
  }

  /** Swaps the bytes of n 2-byte elements in place. */
  public static void swap2(byte[] buf, int off, int n) {
    for (int i=off; i<off+2*n; i+=2) { byte b = buf[i]; buf[i] = buf[i+1]; buf[i+1] = b; }
  }

  // ---------------- packing ----------------

  private static void put(byte[] b, int off, long v, int n, boolean big) {
    for (int i=0; i<n; i++) b[off + (big? n-1-i : i)] = (byte)(v >>> (8*i));
  }
  private static long get(byte[] b, int off, int n, boolean big) {
    long v = 0;
    for (int i=0; i<n; i++) v |= (b[off + (big? n-1-i : i)] & 0xFFL) << (8*i);
    return v;
  }

  public static void packB(byte[] buf, int off, byte v) { buf[off] = v; }
  public static void packI(byte[] buf, int off, short v) { put(buf, off, v, 2, false); }
  public static void packL(byte[] buf, int off, int v) { put(buf, off, v, 4, false); }
  public static void packF(byte[] buf, int off, float v) { put(buf, off, Float.floatToRawIntBits(v), 4, false); }
  public static void packD(byte[] buf, int off, double v) { put(buf, off, Double.doubleToRawLongBits(v), 8, false); }
  public static void packX(byte[] buf, int off, long v) { put(buf, off, v, 8, false); }

  /** Stores the first len characters of s as bytes, padding with zeros. */
  public static void packS(byte[] buf, int off, int len, String s) {
    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
    for (int i=0; i<len; i++) buf[off+i] = (i < b.length)? b[i] : 0;
  }

  public static byte unpackB(byte[] buf, int off) { return buf[off]; }
  public static short unpackI(byte[] buf, int off) { return (short)get(buf, off, 2, false); }
  public static int unpackL(byte[] buf, int off) { return (int)get(buf, off, 4, false); }
  public static float unpackF(byte[] buf, int off) { return Float.intBitsToFloat((int)get(buf, off, 4, false)); }
  public static double unpackD(byte[] buf, int off) { return Double.longBitsToDouble(get(buf, off, 8, false)); }
  public static long unpackX(byte[] buf, int off) { return get(buf, off, 8, false); }

  /** @return the len bytes as text, up to the first zero byte */
  public static String unpackS(byte[] buf, int off, int len) {
    int n = 0;
    while (n < len && buf[off+n] != 0) n++;
    return new String(buf, off, n, StandardCharsets.ISO_8859_1);
  }

  public static short unpackI(byte[] buf, int off, byte rep) { return (short)get(buf, off, 2, rep == 'I'); }
  public static int unpackL(byte[] buf, int off, byte rep) { return (int)get(buf, off, 4, rep == 'I'); }
  public static long unpackX(byte[] buf, int off, byte rep) { return get(buf, off, 8, rep == 'I'); }
  public static void packL(byte[] buf, int off, int v, byte rep) { put(buf, off, v, 4, rep == 'I'); }
  public static void packX(byte[] buf, int off, long v, byte rep) { put(buf, off, v, 8, rep == 'I'); }
}
