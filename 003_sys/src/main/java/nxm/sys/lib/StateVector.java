package nxm.sys.lib;

/**
 * State vectors (position, velocity, acceleration) of a trajectory held in the records of a
 * type-5000 file: component POS (three doubles), optionally VEL and ACC. Record i holds the state
 * at XSTART + i*XDELTA seconds after the file's time code.
 */
public class StateVector {

  /**
   * The state at a time from the records in buf (the last ones read from df). With VEL (and ACC)
   * the nearest earlier record is propagated to the time; without them the positions of the two
   * records around it are interpolated. Times outside the records are extrapolated from the ends.
   * @param time seconds after the file's time code
   * @param toLLA convert the position by the file's reference frame (see Transform)
   * @return position [0..2] (lon, lat, alt with toLLA), velocity [3..5], acceleration [6..8];
   *         all zero when there are no records
   */
  public static double[] getPosVelAccAtTime(DataFile df, double time, Data buf, boolean toLLA) {
    double[] s = new double[9];
    int n = (buf == null)? 0 : buf.getSize();
    int iPos = (df == null)? -1 : df.findRec("POS");
    if (n == 0 || iPos < 0) return s;
    int iVel = df.findRec("VEL"), iAcc = df.findRec("ACC");
    double dt = df.getXDelta();
    double first = Math.max(0, df.seek() - n);          // element number of buf's first record
    double x = (time - df.getXStart())/dt - first;
    int i = (int)Math.max(0, Math.min(n - ((iVel < 0 && n > 1)? 2 : 1), Math.floor(x)));
    double t = (x - i)*dt;
    double[] p = vec(df, buf, iPos, i), v = vec(df, buf, iVel, i), a = vec(df, buf, iAcc, i);
    if (iVel < 0 && n > 1) {
      double[] q = vec(df, buf, iPos, i+1);
      for (int k=0; k<3; k++) v[k] = (q[k] - p[k])/dt;
    }
    for (int k=0; k<3; k++) {
      s[k] = p[k] + v[k]*t + a[k]*t*t/2;
      s[k+3] = v[k] + a[k]*t;
      s[k+6] = a[k];
    }
    if (toLLA) new Transform(df).toLonLatAlt(s, 1);
    return s;
  }

  /** The three doubles of component c of record i, zeros when the component is absent */
  private static double[] vec(DataFile df, Data buf, int c, int i) {
    double[] v = new double[3];
    if (c < 0) return v;
    int off = i*buf.bpe + (int)df.getCompOffset(c);
    for (int k=0; k<3; k++) v[k] = buf.unpackD(off + 8*k);
    return v;
  }
}
