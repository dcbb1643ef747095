package nxm.sys.libg;

/** A pixel point. */
public class MPoint
{
	public int x, y;

	public MPoint() { }
}
