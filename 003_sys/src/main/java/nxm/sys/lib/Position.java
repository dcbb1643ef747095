package nxm.sys.lib;

/**
 * A point in cartesian (x, y, z) or geographic (lon, lat, alt) coordinates. Geographic values are
 * in degrees and meters on the WGS-84 ellipsoid; cartesian ones are earth-centered meters when
 * converted with car2geo.
 */
public class Position
{
	/** WGS-84 semi-major axis (m) and first eccentricity squared. */
	private static final double A = 6378137.0, E2 = 6.69437999014e-3;

	public double x, y, z;
	public double lon, lat, alt;
	/** 0 cartesian, 1 geographic. */
	public int referenceFrame;

	public Position(int referenceFrame)
	{
		this.referenceFrame = referenceFrame;
	}

	public double getLon() { return lon; }
	public double getLat() { return lat; }
	public double getAlt() { return alt; }

	/** Converts the earth-centered x, y, z to lon, lat, alt in place and marks the position geographic (a geographic one is left as it is). */
	public void car2geo()
	{
		if (referenceFrame == 1) return;
		double p = Math.hypot(x, y);
		double la = Math.atan2(z, p * (1 - E2)), h = 0;
		for (int i = 0; i < 6; i++)
		{
			double s = Math.sin(la);
			double n = A / Math.sqrt(1 - E2 * s * s);
			h = (Math.abs(la) < 1.5) ? p / Math.cos(la) - n : z / s - n * (1 - E2);
			la = Math.atan2(z, p * (1 - E2 * n / (n + h)));
		}
		lon = Math.toDegrees(Math.atan2(y, x));
		lat = Math.toDegrees(la);
		alt = h;
		referenceFrame = 1;
	}

	/** A geographic position; note the argument order alt, lat, lon. x, y, z hold lon, lat, alt. */
	public static Position fromGeo(double alt, double lat, double lon)
	{
		Position p = new Position(1);
		p.x = p.lon = lon;
		p.y = p.lat = lat;
		p.z = p.alt = alt;
		return p;
	}

	public String toString()
	{
		return referenceFrame == 1 ? "{LON=" + lon + ",LAT=" + lat + ",ALT=" + alt + "}"
				: "{X=" + x + ",Y=" + y + ",Z=" + z + "}";
	}
}
