package nxm.sys.libg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;

/**
 * A line style: colour, type bits (typeList: 1 line, 2 dots, 4 dashed, 8 filled, 16 thick, 32
 * symbols), symbol and radius. configure() opens its menu, whose replies come back here.
 */
public class Line implements MessageHandler
{
	public static final String typeList = "Line,Dot,Dash,Fill,Thick,Symbol";

	private Object parent;
	private MPlot plot;
	private Color color = Color.WHITE;
	private int type = 1;
	private Symbol symbol = Symbol.get("Cross", 6);
	private float heading;
	private int radius;
	private boolean needRefresh;

	/** parent is the owning Layer or Feature. */
	public Line(Object parent)
	{
		this.parent = parent;
	}

	public Line copy()
	{
		Line l = new Line(parent);
		l.plot = plot;
		l.color = color;
		l.type = type;
		l.symbol = Symbol.get(symbol.getName(), symbol.getSize());
		l.heading = heading;
		l.radius = radius;
		return l;
	}

	public void setColor(Color c)
	{
		if (c == null || c.equals(color)) return;
		color = c;
		needRefresh = true;
	}

	/** By name, "#RRGGBB" or index; unknown names keep the colour. */
	public void setColor(String name) { setColor(MColor.getColor(name)); }
	public Color getColor() { return color; }
	/** The colour, half transparent, for filled areas. */
	public Color getFillColor() { return new Color(color.getRed(), color.getGreen(), color.getBlue(), 128); }

	public void setType(int bits)
	{
		if (bits == type) return;
		type = bits;
		needRefresh = true;
	}

	/** Type names from typeList; +name sets, -name clears, ~name toggles, others replace. */
	public void setType(String spec) { setType(MPlot.mask(typeList, spec, type)); }
	public int getTypeInt() { return type; }
	public boolean isTypeSet(int bit) { return (type & bit) != 0; }

	public void setSymbol(String name)
	{
		symbol = Symbol.get(name, symbol.getSize());
		needRefresh = true;
	}
	public Symbol getSymbol() { return symbol; }
	public int getSymbolSize() { return symbol.getSize(); }
	public float getSymbolHeading() { return heading; }
	public void setSymbolHeading(float h) { heading = h; }
	public void setRadius(int r) { radius = r; }
	public int getRadius() { return radius; }

	/** Applies the colour and the stroke (thick, dashed) to g. */
	public void updateGraphics(Graphics g)
	{
		g.setColor(color);
		if (g instanceof Graphics2D)
		{
			float w = isTypeSet(16) ? 2.5f : 1f;
			((Graphics2D) g).setStroke(isTypeSet(4)
					? new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f)
					: new BasicStroke(w));
		}
	}

	public boolean getNeedRefresh() { return needRefresh; }
	public void clearNeedRefresh() { needRefresh = false; }
	public void setPlot(MPlot p) { plot = p; }
	public void setParent(Layer lay) { parent = lay; }

	private MPlot getPlot()
	{
		if (plot != null) return plot;
		if (parent instanceof Layer) return ((Layer) parent).MP;
		if (parent instanceof Feature) return ((Feature) parent).getMPlot();
		return null;
	}

	public void configure()
	{
		new GMenu(getPlot(), "Line.cfg", "Color,Type,Symbol", 0, 0, this);
	}

	public int processMessage(Message msg)
	{
		String text = Convert.o2s(msg.data);
		if (msg.name.equals("LINE.CFG"))
		{
			if (text.equals("COLOR")) new GMenu(getPlot(), "Color", MColor.nameList, 0, 0, this);
			else if (text.equals("TYPE")) new GMenu(getPlot(), "Type", typeList, type, GMenu.MULTI, this);
			else if (text.equals("SYMBOL")) new GMenu(getPlot(), "Symbol", Symbol.symbolList, 0, 0, this);
			else return 0;
		}
		else if (msg.name.equals("COLOR")) setColor(text);
		else if (msg.name.equals("TYPE")) setType(msg.info);
		else if (msg.name.equals("SYMBOL")) setSymbol(text);
		else return 0;
		return 1;
	}
}
