package nxm.sys.lib;

/**
 * Coordinate transforms for a data file's reference frame. Positions in an earth-centered,
 * earth-fixed frame (ECR, ECEF or ECF: x, y, z in meters) are turned into longitude, latitude
 * (degrees, WGS-84) and altitude (meters); positions in any other frame are taken as lon, lat, alt
 * already.
 */
public class Transform {

  /** Mean earth radius in meters */
  private static final double RADIUS = 6371008.8;

  private final boolean earthFixed;

  /** @param df the file whose reference frame applies (null: none) */
  public Transform(DataFile df) {
    String frame = (df == null)? "NONE" : df.getReferenceFrame().trim().toUpperCase();
    earthFixed = frame.equals("ECR") || frame.equals("ECEF") || frame.equals("ECF");
  }

  /** Converts npts positions (x, y, z each) in place to lon, lat, alt */
  public void toLonLatAlt(double[] pos, int npts) {
    if (!earthFixed) return;
    Position p = new Position(0);
    for (int i=0; i<3*npts; i+=3) {
      p.x = pos[i]; p.y = pos[i+1]; p.z = pos[i+2];
      p.referenceFrame = 0;
      p.car2geo();
      pos[i] = p.lon; pos[i+1] = p.lat; pos[i+2] = p.alt;
    }
  }

  /** Great-circle distance in meters between two geographic positions (altitudes ignored) */
  public static double greatArc(Position a, Position b) {
    double la1 = Math.toRadians(a.lat), la2 = Math.toRadians(b.lat);
    double sdla = Math.sin((la2 - la1)/2), sdlo = Math.sin(Math.toRadians(b.lon - a.lon)/2);
    double h = sdla*sdla + Math.cos(la1)*Math.cos(la2)*sdlo*sdlo;
    return 2*RADIUS*Math.asin(Math.min(1, Math.sqrt(h)));
  }
}
