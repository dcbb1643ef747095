package nxm.sys.libg;

/** A multi-point pixel buffer filled by projections; it holds at least two points. */
public class Pix
{
	public int[] x, y;

	/** n points (at least 2); m is unused room for more coordinates per point. */
	public Pix(int n, int m)
	{
		ensure(n);
	}

	/** Grows the buffer to hold n points. */
	void ensure(int n)
	{
		n = Math.max(n, 2);
		if (x == null || x.length < n) { x = new int[n]; y = new int[n]; }
	}
}
