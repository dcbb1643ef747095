package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.ListFile;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
 * One layer of a plot: the data of one file with its range, line style and drawing. This base
 * class draws type-1000 files (and the frames of type-2000 files) as LINE, POINT or DOT, and
 * type-2000 files as RASTER (an image through a colour map), CONTOUR or MESH. Subclasses named
 * nxm.sys.libg.Layer&lt;LT&gt; (XY, T5, Map, Drawable) handle other files and tables.
 */
public class Layer implements Drawable, MessageHandler
{
	public static final String CLASS_PREFIX = "nxm.sys.libg.Layer";
	public static final String enableList = "Global,Labels,BStore,Thin,Base,Zoom,FastBase,FastZoom";

	public PlotFile pf;
	public String name = "LAYER";
	public boolean isPaged;
	public MPlot MP;
	/** File type / 1000, set by setFile. */
	public int typeClass;
	/** Elements loaded. */
	public int ndata;
	public Line line = new Line(this);
	/** Enable bits of enableList; bit 1 displays the layer. */
	public int enable = 255;
	public boolean needRefresh = true;
	/** Elements per read (type 1000) or per frame (type 2000). */
	public int size;
	public Data data;
	public double time;
	public Color[] colors;
	/** Colour map (see MColor.mapList) of 2-D layers. */
	public int cmap = 2;
	/** Frame length; 0 means the whole buffer. */
	public int frame;
	public double x1, x2, y1, y2, z1, z2;
	public double a1, a2;
	public int debugMask;
	public Feature feature;

	/** A plot.T_* value; 0 until getLayer picks one. */
	protected int drawType;
	protected plot owner;
	private boolean baseLayer, needsRescale = true;
	private double xstart, xdelta = 1, ystart, ydelta = 1;
	/** Real and imaginary parts of every element read (im null for scalar data). */
	private double[] re, im;
	private int nread;

	public Layer() { }

	/** A drawable layer for a table without FILENAME; its class is Layer+LT (default Drawable). */
	public static Layer getLayer(Table settings)
	{
		String lt = (settings == null) ? null : settings.getS("LT");
		return forName(lt == null ? "Drawable" : lt);
	}

	/**
	 * The layer for a file: the class Layer+LT when the settings name one, otherwise by file type:
	 * ListFiles and type 3000 give LayerXY, 5000 LayerT5, and 1000/2000 this class. 2-D plot types
	 * need a type-2000 file. Null when unsupported.
	 */
	public static Layer getLayer(Table settings, PlotFile pf, int plotType)
	{
		String lt = (settings == null) ? null : settings.getS("LT");
		int tc = (pf instanceof DataFile) ? ((DataFile) pf).typeClass : 0;
		Layer lay = null;
		if (lt != null) lay = forName(lt);
		else if (pf instanceof ListFile || tc == 3) lay = forName("XY");
		else if (tc == 5) lay = forName("T5");
		else if (tc == 2 || (tc == 1 && !is2D(plotType))) lay = new Layer();
		if (lay != null) lay.drawType = plotType;
		return lay;
	}

	private static boolean is2D(int t) { return t == plot.T_RASTER || t == plot.T_CONT || t == plot.T_MESH; }

	private static Layer forName(String lt)
	{
		try
		{
			return (Layer) Class.forName(CLASS_PREFIX + lt).getDeclaredConstructor().newInstance();
		}
		catch (Exception | LinkageError e)
		{
			Shell.warning("No plot layer class " + CLASS_PREFIX + lt + ": " + e);
			return null;
		}
	}

	/** Attaches the file: sets pf, name (the file's tag) and typeClass. */
	public void setFile(PlotFile pf)
	{
		this.pf = pf;
		name = pf.getTag();
		typeClass = (pf instanceof DataFile) ? ((DataFile) pf).typeClass : 0;
		needsRescale = true;
	}

	/** Attaches an opened file with its layer settings; false if this class can not show it. */
	public boolean setFile(PlotFile pf, Table settings, Args MA)
	{
		setFile(pf);
		if (!(pf instanceof DataFile) || (typeClass != 1 && typeClass != 2)) return false;
		DataFile df = (DataFile) pf;
		// A single frame (e.g. an X cut, file(10.0:11.0)) is drawn as a line.
		if (drawType == 0) drawType = (typeClass == 2 && df.getSize() != 1) ? plot.T_RASTER : plot.T_LINE;
		line.setType(drawType == plot.T_POINT ? 32 : drawType == plot.T_DOT ? 2 : 1);
		setXAxis(df.getXStart(), df.getXDelta());
		frame = 0;
		if (typeClass == 2)
		{
			frame = Math.max(1, df.getFrameSize());
			setYAxis(df.getYStart(), df.getYDelta());
			colors = MColor.getColorMap(cmap, 64);
		}
		re = im = null;
		ndata = 0;
		setSize(typeClass == 2 ? frame : 4096);
		setData(df.getDataBuffer(typeClass == 2 ? Math.max(1, 4096 / frame) : size));
		return true;
	}

	/** Sets the layer up in the plot in place of the placeholder old. */
	public void init(plot owner, String name, int index, PlotFile pf, Table settings, Layer old)
	{
		this.owner = owner;
		MP = owner.MP;
		line.setColor(MColor.getColorByIndex(index));
		if (old != null && old.isBaseLayer()) baseLayer = true;
		setFile(pf, settings, owner.MA);
		if (name != null) this.name = name;
	}

	public void setSize(int n) { size = n; }
	public void setData(Data d) { data = d; }

	/** Converts the elements just read (by getData) into the layer's values. */
	public void process()
	{
		if ((typeClass != 1 && typeClass != 2) || data == null || nread <= 0) return;
		boolean cx = data.mode == 'C';
		if (typeClass == 2) nread *= frame;
		int bps = Data.getBPS(data.type), n = ndata + nread;
		if (re == null || re.length < n)
		{
			re = java.util.Arrays.copyOf(re == null ? new double[0] : re, Math.max(n, 2 * ndata));
			if (cx) im = java.util.Arrays.copyOf(im == null ? new double[0] : im, re.length);
		}
		for (int i = 0; i < nread; i++)
		{
			re[ndata + i] = unpack(data, i * data.bpe);
			if (cx) im[ndata + i] = unpack(data, i * data.bpe + bps);
		}
		ndata = n;
		nread = 0;
	}

	private static double unpack(Data d, int off)
	{
		switch (d.type)
		{
			case 'B': return d.unpackB(off);
			case 'I': return d.unpackI(off);
			case 'L': return d.unpackL(off);
			case 'X': return d.unpackX(off);
			case 'D': return d.unpackD(off);
			default: return d.unpackF(off);
		}
	}

	/** Reads new data: &gt;0 new data, 0 none now (a live file may still grow; a plain file has ended), -1 the pipe ended. */
	public int getData(int mode)
	{
		if (pf instanceof ListFile && !(pf instanceof DataFile))
		{
			// a list file's buffer holds all its records from setFile: processed once
			if (data == null || ndata == data.size) return 0;
			process();
			needRefresh = true;
			return 1;
		}
		if (!(pf instanceof DataFile) || data == null) return 0;
		DataFile df = (DataFile) pf;
		int cap = (typeClass == 2) ? data.size / Math.max(1, frame) : data.size;
		double avail = df.avail();
		int n = df.read(data, (int) Math.max(1, Math.min(avail, cap)));
		if (n <= 0) return (n < 0 && df.isPipe()) ? -1 : 0;
		nread = n;
		process();
		needRefresh = true;
		return 1;
	}

	/** Reloads the file from its start. */
	public void reread()
	{
		if (pf == null || owner == null) return;
		pf.close();
		if (pf.open(64)) setFile(pf, null, owner.MA);
		refresh();
	}

	public PlotFile getFile() { return pf; }
	public void setTime(double t) { time = t; refresh(); }
	public double getTime() { return time; }

	/** Value of element i in the plot's complex mode. */
	private double value(int i)
	{
		double r = re[i], m = (MP == null) ? 0 : MP.mode;
		if (im == null)
		{
			if (m == 1) return Math.abs(r);
			if (m == 2) return r < 0 ? Math.PI : 0;
			if (m == 4) return 0;
			if (m == 7 || m == 8) return (m - 6) * 10 * Math.log10(Math.max(1e-20, Math.abs(r)));
			return r;
		}
		double q = im[i];
		if (m == 2) return Math.atan2(q, r);
		if (m == 3 || m == 5 || m == 6 || m == 9) return r;
		if (m == 4 || m == 10) return q;
		if (m == 7) return 10 * Math.log10(Math.max(1e-40, r * r + q * q));
		if (m == 8) return 20 * Math.log10(Math.max(1e-20, Math.hypot(r, q)));
		return Math.hypot(r, q);
	}

	private boolean twoLines() { return im != null && MP != null && MP.mode == 5; }
	private boolean realVsImag() { return im != null && MP != null && MP.mode == 6; }
	private boolean draw2D() { return typeClass == 2 && is2D(drawType); }
	private int nframes() { return (frame > 0) ? ndata / frame : 1; }
	private double xAt(int i)
	{
		if (frame > 0) i %= frame;
		return (MP != null && MP.isAxisIndex()) ? i : xstart + i * xdelta;
	}

	public void findRange()
	{
		needsRescale = false;
		if (re == null || ndata == 0) return;
		int nx = (frame > 0) ? Math.min(frame, ndata) : ndata;
		x1 = Math.min(xAt(0), xAt(nx - 1));
		x2 = Math.max(xAt(0), xAt(nx - 1));
		double v1 = Double.MAX_VALUE, v2 = -Double.MAX_VALUE;
		for (int i = 0; i < ndata; i++)
		{
			double v = value(i);
			if (twoLines()) { v1 = Math.min(v1, im[i]); v2 = Math.max(v2, im[i]); }
			v1 = Math.min(v1, v);
			v2 = Math.max(v2, v);
		}
		z1 = 0; z2 = 0;
		if (draw2D())
		{
			z1 = v1; z2 = v2;
			double ylast = ystart + (nframes() - 1) * ydelta;
			y1 = Math.min(ystart, ylast);
			y2 = Math.max(ystart, ylast);
		}
		else if (realVsImag())
		{
			x1 = v1; x2 = v2; y1 = Double.MAX_VALUE; y2 = -Double.MAX_VALUE;
			for (int i = 0; i < ndata; i++) { y1 = Math.min(y1, im[i]); y2 = Math.max(y2, im[i]); }
		}
		else { y1 = v1; y2 = v2; }
		if (x1 == x2) { x1 -= 1; x2 += 1; }
		if (y1 == y2) { y1 -= 1; y2 += 1; }
		autoScale4FindRange(y1, y2);
	}

	/** The full range of the layer's own file. */
	public void findFullRange() { findFullRange(pf); }
	public void findFullRange(PlotFile pf) { findRange(); }
	public boolean getNeedsRescale() { return needsRescale; }
	public void setNeedsRescale(boolean b) { needsRescale = b; }
	public double getX1() { return x1; }
	public double getX2() { return x2; }
	public double getY1() { return y1; }
	public double getY2() { return y2; }
	public void setXAxis(double start, double delta) { xstart = start; xdelta = delta; }
	public void setYAxis(double start, double delta) { ystart = start; ydelta = delta; }
	public double getYStart() { return ystart; }
	public double getYDelta() { return ydelta; }

	/** Factor that turns ln|y| into dB in the log modes 7 and 8; 1 otherwise. */
	public double setScale(Data d, int mode)
	{
		return (mode == 7 || mode == 8) ? (mode - 6) * 10 / Math.log(10) : 1;
	}

	/** Records the value range found, also as the secondary range a1..a2. */
	public void autoScale4FindRange(double y1, double y2)
	{
		a1 = y1;
		a2 = y2;
	}

	/** Index of the first sample inside the plot's view. */
	public int getx1i() { return index(Math.min(MP.rx1, MP.rx2), false); }
	/** Index of the last sample inside the plot's view. */
	public int getx2i() { return index(Math.max(MP.rx1, MP.rx2), true); }

	private int index(double x, boolean up)
	{
		int n = (frame > 0) ? frame : ndata;
		if (n <= 0) return 0;
		double d = (MP != null && MP.isAxisIndex()) ? x : (x - xstart) / xdelta;
		if (xdelta < 0) up = !up;
		return (int) Math.max(0, Math.min(n - 1, up ? Math.ceil(d) : Math.floor(d)));
	}

	public double getNearestYValue(double x)
	{
		return value((int) Math.round((MP != null && MP.isAxisIndex()) ? x : (x - xstart) / xdelta));
	}

	/** Position on the layer's time axis of time t (seconds from the file start). */
	public double getPosAtTime(double t) { return t; }

	public boolean isBaseLayer() { return baseLayer; }
	public void setBaseLayer(boolean b) { baseLayer = b; }
	/** XY (1), or LatLon (11) for layers that do not show XY. */
	public int getDefaultView() { return (typeClass != 5 && isViewSupported(1)) ? 1 : 11; }
	/** Mag (1) for complex data, Real (3) otherwise. */
	public int getDefaultComplexMode() { return (pf != null && pf.getMode() == 2) ? 1 : 3; }
	public int getXUnits() { return (pf == null) ? 0 : pf.getXUnits(); }
	public int getYUnits() { return (typeClass == 2) ? ((DataFile) pf).getYUnits() : 0; }
	public int getZUnits() { return 0; }
	public boolean isViewSupported(int view) { return true; }

	public void draw(int flag)
	{
		clearNeedRefresh();
		if (MP == null || MP.gc == null || re == null || ndata == 0 || (typeClass != 1 && typeClass != 2)) return;
		if (draw2D())
		{
			if (drawType == plot.T_RASTER) drawRaster();
			else if (drawType == plot.T_CONT) drawContour();
			else drawMesh();
			return;
		}
		drawSegment(line, -Double.MAX_VALUE, Double.MAX_VALUE);
	}

	/** Draws the 1-D data with x in xmin..xmax, frame by frame; returns the number of points. */
	private int drawSegment(Line l, double xmin, double xmax)
	{
		int len = (frame > 0) ? frame : ndata, count = 0;
		int i1 = Math.max(getx1i() - 1, 0), i2 = Math.min(getx2i() + 1, len - 1);
		if (realVsImag()) { i1 = 0; i2 = len - 1; }
		if (i2 < i1) return 0;
		double[] xy = new double[2 * (i2 - i1 + 1)];
		for (int f = 0; f < nframes(); f++)
			for (int part = 0; part < (twoLines() ? 2 : 1); part++)
			{
				int n = 0;
				for (int i = i1; i <= i2; i++)
				{
					int k = f * len + i;
					double x = realVsImag() ? re[k] : xAt(k);
					if (x < xmin || x > xmax) continue;
					xy[2 * n] = x;
					xy[2 * n + 1] = (part == 1 || realVsImag()) ? im[k] : value(k);
					n++;
				}
				Line lp = l;
				if (part == 1) { lp = l.copy(); lp.setColor(l.getColor().darker()); }
				MP.drawLine(xy, 0, 2, n, lp);
				count += n;
			}
		return count;
	}

	/** z scaled to 0..1 over the plot's z range. */
	private double zfrac(double v)
	{
		double lo = MP.orz1, hi = MP.orz2;
		return (hi == lo) ? 0.5 : Math.max(0, Math.min(1, (v - lo) / (hi - lo)));
	}

	private void drawRaster()
	{
		int nf = nframes(), nc = colors.length;
		if (nf == 0) return;
		BufferedImage img = new BufferedImage(frame, nf, BufferedImage.TYPE_INT_RGB);
		for (int f = 0; f < nf; f++)
			for (int i = 0; i < frame; i++)
				img.setRGB(i, nf - 1 - f, colors[(int) Math.round(zfrac(value(f * frame + i)) * (nc - 1))].getRGB());
		double dx = xdelta / 2, dy = ydelta / 2;
		int ix1 = MP.getix(xAt(0) - dx), ix2 = MP.getix(xAt(frame - 1) + dx);
		int iy1 = MP.getiy(ystart + (nf - 1) * ydelta + dy), iy2 = MP.getiy(ystart - dy);
		MP.gc.drawImage(img, Math.min(ix1, ix2), Math.min(iy1, iy2), Math.abs(ix2 - ix1), Math.abs(iy2 - iy1), null);
	}

	/** Marching squares at 10 levels over the z range, each level in its colour. */
	private void drawContour()
	{
		int nf = nframes(), levels = 10;
		Graphics g = MP.gc;
		for (int f = 0; f + 1 < nf; f++)
			for (int i = 0; i + 1 < frame; i++)
			{
				double[] v = { zfrac(value(f * frame + i)), zfrac(value(f * frame + i + 1)),
						zfrac(value((f + 1) * frame + i + 1)), zfrac(value((f + 1) * frame + i)) };
				double[] cx = { i, i + 1, i + 1, i }, cy = { f, f, f + 1, f + 1 };
				for (int lv = 1; lv < levels; lv++)
				{
					double c = lv / (double) levels;
					int[] px = new int[4], py = new int[4];
					int n = 0;
					for (int e = 0; e < 4; e++)
					{
						int e2 = (e + 1) % 4;
						if ((v[e] < c) == (v[e2] < c)) continue;
						double t = (c - v[e]) / (v[e2] - v[e]);
						px[n] = MP.getix(xAt(0) + (cx[e] + t * (cx[e2] - cx[e])) * xdelta);
						py[n++] = MP.getiy(ystart + (cy[e] + t * (cy[e2] - cy[e])) * ydelta);
					}
					g.setColor(colors[(int) Math.round(c * (colors.length - 1))]);
					for (int k = 0; k + 1 < n; k += 2) g.drawLine(px[k], py[k], px[k + 1], py[k + 1]);
				}
			}
	}

	/** Each frame as a line lifted by its z values (up to 5 frame spacings at the top of the range), front frames last. */
	private void drawMesh()
	{
		int nf = nframes();
		int lift = Math.max(8, Math.min(MP.iy21 / 4, 5 * Math.abs(MP.getiy(ystart + ydelta) - MP.getiy(ystart))));
		int[] px = new int[frame], py = new int[frame];
		line.updateGraphics(MP.gc);
		for (int f = nf - 1; f >= 0; f--)
		{
			int iy = MP.getiy(ystart + f * ydelta);
			for (int i = 0; i < frame; i++)
			{
				px[i] = MP.getix(xAt(i));
				py[i] = iy - (int) (lift * zfrac(value(f * frame + i)));
			}
			MP.gc.drawPolyline(px, py, frame);
		}
	}

	public int drawDataSegment(Line l, double xmin, double xmax)
	{
		if (MP == null || MP.gc == null || re == null || draw2D()) return -1;
		return drawSegment(l, xmin, xmax);
	}

	public boolean getNeedRefresh() { return needRefresh || line.getNeedRefresh() || (feature != null && feature.getNeedRefresh()); }
	public void clearNeedRefresh() { needRefresh = false; line.clearNeedRefresh(); }
	public void refresh() { needRefresh = true; }
	public String getName() { return name; }
	public void setTag(String tag) { name = tag; }
	public Line getLine() { return line; }
	public boolean isEnabled(int mode) { return (enable & 1) != 0; }
	public double getXMin() { return x1; }
	public double getXMax() { return x2; }
	public double getYMin() { return y1; }
	public double getYMax() { return y2; }
	public double getZMin() { return z1; }
	public double getZMax() { return z2; }

	/** True when pos is within dpx, dpy pixels (-1: 4) of a sample (1-D) or inside the data (2-D). */
	public boolean isAtPosition(Position pos, int dpx, int dpy)
	{
		if (MP == null || re == null || ndata == 0) return false;
		if (draw2D()) return pos.x >= x1 && pos.x <= x2 && pos.y >= y1 && pos.y <= y2;
		try
		{
			double y = getNearestYValue(pos.x);
			return Math.abs(MP.getiy(y) - MP.getiy(pos.y)) <= (dpy < 0 ? 4 : dpy);
		}
		catch (ArrayIndexOutOfBoundsException e) { return false; }
	}

	public void configure()
	{
		new GMenu(MP, "Layer.cfg", "Rename,Delete,Enable,Scale,Line,Symbol,Surface,Feature,Color,Colors,ColorMap,Query,Effects", 0, 0, this);
	}

	/** Handles the Layer.cfg menu and the replies of the menus it opens. */
	public int processMessage(Message msg)
	{
		String text = Convert.o2s(msg.data);
		if (msg.name.equals("LAYER.CFG"))
		{
			if (text.equals("RENAME")) new GPrompt(MP, "Name", name, 0, this);
			else if (text.equals("DELETE")) MP.mh.processMessage(new Message("CLOSEFILE", 0, name));
			else if (text.equals("ENABLE")) new GMenu(MP, "Enable", enableList, enable, GMenu.MULTI, this);
			else if (text.equals("SCALE")) { setNeedsRescale(true); MP.rescale(true); }
			else if (text.equals("LINE")) line.configure();
			else if (text.equals("SYMBOL")) new GMenu(MP, "Symbol", Symbol.symbolList, 0, 0, this);
			else if (text.equals("COLOR")) new GMenu(MP, "Color", MColor.nameList, 0, 0, this);
			else if (text.equals("COLORMAP") || text.equals("COLORS")) new GMenu(MP, "ColorMap", MColor.mapList, cmap, 0, this);
			else if (text.equals("QUERY")) new GQuery(MP, "Layer " + name, this, 0, this);
			else if (text.equals("FEATURE")) { if (feature == null) feature = new Feature(this); feature.configure(); }
			else warning("Layer " + name + ": " + text + " is not available for this layer");
		}
		else if (msg.name.equals("NAME"))
		{
			MP.layers.rename(name, text);
			name = text;
		}
		else if (msg.name.equals("ENABLE")) enable = msg.info;
		else if (msg.name.equals("SYMBOL")) line.setSymbol(text);
		else if (msg.name.equals("COLOR")) line.setColor(text);
		else if (msg.name.equals("COLORMAP")) { cmap = msg.info; colors = MColor.getColorMap(cmap, 64); }
		else return 0;
		refresh();
		return 1;
	}

	/** A mouse event (action bits Click=1, Motion=2, Drag=4; msg.data a Position); layers that select points override it. */
	public void processMouseMessage(Message msg, int action) { }

	public void warning(String msg)
	{
		if (owner != null) owner.M.warning(msg);
		else Shell.warning(msg);
	}

	public String toString() { return "Layer " + name + (pf == null ? "" : " (" + pf + ")"); }
}
