package nxm.sys.libg;

/**
 * A zoom or drag rectangle in data coordinates, sent as the data of zoom messages, with the time
 * bounds of the plot carried along.
 */
public class DragBox
{
	public double x1, x2, y1, y2;
	public double tmin, t1, tmax, t2;

	public DragBox(double x1, double x2, double y1, double y2)
	{
		this.x1 = x1; this.x2 = x2; this.y1 = y1; this.y2 = y2;
	}

	public void setTMin(double t) { tmin = t; }
	public void setT1(double t) { t1 = t; }
	public void setTMax(double t) { tmax = t; }
	public void setT2(double t) { t2 = t; }

	public String toString()
	{
		return "{X1=" + x1 + ",X2=" + x2 + ",Y1=" + y1 + ",Y2=" + y2 + ",TMIN=" + tmin + ",T1=" + t1 + ",TMAX=" + tmax + ",T2=" + t2 + "}";
	}
}
