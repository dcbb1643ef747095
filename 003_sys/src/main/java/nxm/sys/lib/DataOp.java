package nxm.sys.lib;

/**
 * Operations on Data buffers, from complex (or scalar) input to scalar output of the output's
 * type; in place when in and out are the same. n is the element count (-1: all of in); the
 * flags are not used here.
 */
public class DataOp {

  private static final int MAG = 0, PHASE = 1, REAL = 2, IMAG = 3, LOG10 = 4, LOG20 = 5;

  public static void mag(Data in, Data out, int n, int flags) { op(in, out, n, MAG); }
  public static void phase(Data in, Data out, int n, int flags) { op(in, out, n, PHASE); }
  public static void real(Data in, Data out, int n, int flags) { op(in, out, n, REAL); }
  public static void imag(Data in, Data out, int n, int flags) { op(in, out, n, IMAG); }
  /** 10*log10 of the magnitude */
  public static void dblogb(Data in, Data out, int n, int flags) { op(in, out, n, LOG10); }
  /** 20*log10 of the magnitude */
  public static void dblogb2(Data in, Data out, int n, int flags) { op(in, out, n, LOG20); }

  private static void op(Data in, Data out, int n, int kind) {
    if (n < 0) n = in.size;
    boolean cx = (in.mode == 'C');
    java.nio.ByteBuffer bi = Data.le(in.buf);
    double[] v = new double[n];
    for (int i=0; i<n; i++) {
      double x = Data.getScalar(bi, 0, in.type, cx? 2*i : i), y = cx? Data.getScalar(bi, 0, in.type, 2*i+1) : 0;
      double m = Math.sqrt(x*x + y*y);
      v[i] = (kind == MAG)? m : (kind == PHASE)? Math.atan2(y, x) : (kind == REAL)? x : (kind == IMAG)? y
           : ((kind == LOG10)? 10 : 20) * Math.log10(Math.max(m, 1e-30));
    }
    out.mode = 'S';
    out.setType(out.type);
    out.setSize(n);
    java.nio.ByteBuffer bo = Data.le(out.buf);
    for (int i=0; i<n; i++) Data.putScalar(bo, 0, out.type, i, v[i]);
  }
}
