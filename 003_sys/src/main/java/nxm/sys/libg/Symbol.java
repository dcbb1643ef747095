package nxm.sys.libg;

import java.awt.Graphics;

import nxm.sys.lib.Parser;

/** A plot symbol (cross, circle, ...) of a given size in pixels, drawn centered on a point. */
public class Symbol
{
	public static final String symbolList = "Dot,Cross,Plus,Circle,Square,Triangle,Filled";

	private final int kind;
	private int size;

	private Symbol(int kind, int size)
	{
		this.kind = kind;
		this.size = size;
	}

	/** A new symbol by name (case ignored; unknown names give a cross). */
	public static Symbol get(String name, int size)
	{
		return new Symbol(Math.max(1, Parser.find(symbolList, name, 2)), size);
	}

	public void draw(int ix, int iy, Graphics g)
	{
		int r = Math.max(1, size / 2), d = 2 * r;
		switch (kind)
		{
			case 1: g.fillRect(ix, iy, 1, 1); break;
			case 2: g.drawLine(ix - r, iy - r, ix + r, iy + r); g.drawLine(ix - r, iy + r, ix + r, iy - r); break;
			case 3: g.drawLine(ix - r, iy, ix + r, iy); g.drawLine(ix, iy - r, ix, iy + r); break;
			case 4: g.drawOval(ix - r, iy - r, d, d); break;
			case 5: g.drawRect(ix - r, iy - r, d, d); break;
			case 6: g.drawPolygon(new int[] { ix - r, ix + r, ix }, new int[] { iy + r, iy + r, iy - r }, 3); break;
			default: g.fillOval(ix - r, iy - r, d, d);
		}
	}

	public String getName() { return Parser.get(symbolList, kind).toUpperCase(); }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
}
