package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A typed data buffer: raw bytes in native (little-endian, "EEEI") order (see rep), a mode letter
 * (atoms: 'S' scalar, 'C' complex, 'V' 3-vector, 'Q' 4, 'M' 9, 'X' 10, 'T' 16, a digit that many)
 * and a type letter (scalars: 'B' 1, 'I' 2, 'L' 4, 'X' 8 byte integers, 'F' float, 'D' double,
 * 'A' 8 ASCII characters, 'S' 1 character, and the packed 'P' 1 bit, 'N' 4 bits).
 * size counts elements of bpe bytes each.
 */
public class Data {

  public byte[] buf = new byte[0];
  public byte mode = 'S';
  public byte type = 'D';
  public int size;
  public int bpe = 8;
  /** Byte order of buf as DataFile read and write keep it: 'E' native (the accessors read it), 'I' big-endian */
  public byte rep = 'E';
  private ByteBuffer bb;

  public Data() { }

  public Data(int v) { this((byte)'L', 1); bb().putInt(0, v); }
  public Data(double v) { this((byte)'D', 1); bb().putDouble(0, v); }
  public Data(float v) { this((byte)'F', 1); bb().putFloat(0, v); }

  /** An ASCII string, zero padded to whole 8-character elements */
  public Data(String s) {
    this((byte)'A', (s.length()+7)/8);
    System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, buf, 0, s.length());
  }

  public Data(float[] a) { this((byte)'F', a.length); for (int i=0; i<a.length; i++) bb().putFloat(4*i, a[i]); }
  public Data(int[] a) { this((byte)'L', a.length); for (int i=0; i<a.length; i++) bb().putInt(4*i, a[i]); }
  public Data(short[] a) { this((byte)'I', a.length); for (int i=0; i<a.length; i++) bb().putShort(2*i, a[i]); }
  public Data(double[] a) { this((byte)'D', a.length); for (int i=0; i<a.length; i++) bb().putDouble(8*i, a[i]); }
  public Data(byte[] a) { type = 'B'; bpe = 1; buf = a; size = a.length; }

  /** Wraps bytes bytes of buf (from off) of the given type, with spa scalars per element */
  public Data(byte[] buf, int off, int bytes, byte type, int spa) {
    this.buf = (off == 0)? buf : Arrays.copyOfRange(buf, off, off+bytes);
    this.mode = (byte)(spa == 1 ? 'S' : spa == 2 ? 'C' : '0'+spa);
    setType(type);
    size = (bpe > 0)? bytes/bpe : 0;
  }

  private Data(byte type, int n) { setType(type); setSize(n); }

  private ByteBuffer bb() {
    if (bb == null || bb.array() != buf) bb = le(buf);
    return bb;
  }

  static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

  /** Sets the type letter (and so bpe); the buffer is resized by setSize. */
  public void setType(byte type) {
    this.type = type;
    bpe = getBPA(""+(char)mode+(char)type);
  }

  /** Sets mode and type from a two-letter format such as "SF" or "CI". */
  public void setFormat(String format) {
    mode = (byte)format.charAt(0);
    setType((byte)format.charAt(1));
  }

  public String getFormat() { return ""+(char)mode+(char)type; }

  /** Sets the element count, growing the buffer (contents kept) when needed. */
  public void setSize(int n) {
    size = n;
    if (buf.length < n*bpe) buf = Arrays.copyOf(buf, n*bpe);
  }

  public int getSize() { return size; }

  /** Number of scalars held (elements times scalars per element). */
  private int scalars() {
    int bps = getBPS(type);
    return (bps > 0)? Math.min(size*bpe, buf.length)/bps : 0;
  }

  @Override
  public String toString() {
    if (type == 'A' || type == 'S') return unpackS(0, Math.min(size*bpe, buf.length));
    if (size == 1 && getSPA(mode) == 1) return num(0);
    StringBuilder sb = new StringBuilder("(");
    for (int i=0, n=scalars(); i<n; i++) sb.append(i>0? "," : "").append(num(i));
    return sb.append(')').toString();
  }

  private String num(int i) {
    double d = getScalar(bb(), 0, type, i);
    return (type == 'F' || type == 'D')? Double.toString(d) : Long.toString((long)d);
  }

  public double toD() { return getScalar(bb(), 0, type, 0); }
  public float toF() { return (float)toD(); }
  public int toL() { return (int)toD(); }

  /** Scalar at the given index, as a 16-bit integer */
  public short getI(int index) { return (short)getScalar(bb(), 0, type, index); }

  public byte unpackB(int off) { return buf[off]; }
  public short unpackI(int off) { return bb().getShort(off); }
  public int unpackL(int off) { return bb().getInt(off); }
  public long unpackX(int off) { return bb().getLong(off); }
  public float unpackF(int off) { return bb().getFloat(off); }
  public double unpackD(int off) { return bb().getDouble(off); }

  /** String of up to len bytes at off, ending at the first zero, trailing blanks removed */
  public String unpackS(int off, int len) {
    int n = 0;
    while (n < len && off+n < buf.length && buf[off+n] != 0) n++;
    return new String(buf, off, n, StandardCharsets.ISO_8859_1).replaceAll("\\s+$", "");
  }

  /** Copies the values into the given array (byte[], short[], int[], float[] or double[]). */
  public void toArray(Object array) {
    int n = Math.min(java.lang.reflect.Array.getLength(array), scalars());
    for (int i=0; i<n; i++) {
      double d = getScalar(bb(), 0, type, i);
      if (array instanceof double[]) ((double[])array)[i] = d;
      else if (array instanceof float[]) ((float[])array)[i] = (float)d;
      else if (array instanceof int[]) ((int[])array)[i] = (int)d;
      else if (array instanceof short[]) ((short[])array)[i] = (short)d;
      else if (array instanceof byte[]) ((byte[])array)[i] = (byte)d;
    }
  }

  /** Float view of the scalars; copyIn converts the current contents in. Release with uncast. */
  public float[] castF(boolean copyIn) {
    float[] a = new float[Math.max(size*getSPA(mode), scalars())];
    if (copyIn) for (int i=0, n=scalars(); i<n; i++) a[i] = (float)getScalar(bb(), 0, type, i);
    return a;
  }

  /** Releases a castF view; copyBack writes its values into the buffer. */
  public void uncast(float[] a, boolean copyBack) {
    if (!copyBack) return;
    for (int i=0, n=Math.min(a.length, scalars()); i<n; i++) putScalar(bb(), 0, type, i, a[i]);
  }

  /** Scalars per atom of a mode letter */
  public static int getSPA(int mode) {
    switch (mode) {
      case 'C': return 2;
      case 'V': return 3;
      case 'Q': return 4;
      case 'M': return 9;
      case 'X': return 10;
      case 'T': return 16;
    }
    return (mode > '0' && mode <= '9')? mode-'0' : 1;
  }

  /** Bytes per scalar of a type letter; negative for packed types: minus the bits per scalar */
  public static int getBPS(int type) {
    switch (type) {
      case 'B': case 'S': return 1;
      case 'I': return 2;
      case 'L': case 'F': return 4;
      case 'X': case 'D': case 'A': return 8;
      case 'P': return -1;
      case 'N': return -4;
    }
    return 0;
  }

  /** Bytes per atom of a two-letter format (packed types round up to whole bytes) */
  public static int getBPA(String format) {
    int spa = getSPA(format.charAt(0)), bps = getBPS(format.charAt(1));
    return (bps >= 0)? spa*bps : (spa*-bps + 7)/8;
  }

  /** Scalar i of a native-order buffer of the given type, from byte offset off */
  static double getScalar(ByteBuffer x, int off, byte type, int i) {
    switch (type) {
      case 'B': return x.get(off+i);
      case 'I': return x.getShort(off+2*i);
      case 'L': return x.getInt(off+4*i);
      case 'X': return x.getLong(off+8*i);
      case 'F': return x.getFloat(off+4*i);
      case 'D': return x.getDouble(off+8*i);
    }
    return 0;
  }

  static void putScalar(ByteBuffer x, int off, byte type, int i, double v) {
    switch (type) {
      case 'B': x.put(off+i, (byte)Math.round(v)); break;
      case 'I': x.putShort(off+2*i, (short)Math.round(v)); break;
      case 'L': x.putInt(off+4*i, (int)Math.round(v)); break;
      case 'X': x.putLong(off+8*i, Math.round(v)); break;
      case 'F': x.putFloat(off+4*i, (float)v); break;
      case 'D': x.putDouble(off+8*i, v); break;
    }
  }

  /** Converts n scalars of native-order bytes from one type to another */
  static void convert(byte[] src, int soff, byte stype, byte[] dst, int doff, byte dtype, int n) {
    if (stype == dtype || getBPS(stype) <= 0 || stype == 'A' || dtype == 'A') {
      System.arraycopy(src, soff, dst, doff, n*Math.abs(getBPS(dtype)));
      return;
    }
    ByteBuffer s = le(src), d = le(dst);
    for (int i=0; i<n; i++) putScalar(d, doff, dtype, i, getScalar(s, soff, stype, i));
  }

  /** Reverses the byte order of n scalars of bps bytes each, in place */
  static void swap(byte[] b, int off, int n, int bps) {
    if (bps < 2) return;
    for (int i=0; i<n; i++, off+=bps)
      for (int j=0; j<bps/2; j++) { byte t = b[off+j]; b[off+j] = b[off+bps-1-j]; b[off+bps-1-j] = t; }
  }
}
