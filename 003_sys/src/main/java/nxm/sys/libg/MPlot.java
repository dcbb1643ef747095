package nxm.sys.libg;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import nxm.sys.inc.Drawable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.MessageQueue;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.prim.plot;

/**
 * The plot widget: a window whose panel shows the layers of a plot primitive over axes, with
 * features, legend, readout, zoom (a stack of zoom levels) and pan. It draws into an image that
 * the panel shows and exportImage() writes. Mouse, key and window events become messages to the
 * owner (mh); the owner calls back zoom(), panxy(), refresh() and the others on its own thread.
 */
public class MPlot extends MWindow
{
	public static final String modeList = "Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z";
	public static final String scaleList = "Manual,AutoMin,AutoMax,Auto";
	public static final String axisList = "Grid,NoBox,NoXLabels,NoYLabels";
	public static final String readoutList = "OnAxis,OnTitle,Index,Delta";
	public static final String optionsList = "DragZoom,All,BS,CrossHair";
	public static final String unitsList = "None,Time,Delay,Frequency,TimeCode,Distance,Velocity,Acceleration,Jerk,Doppler,DopplerRate";
	public static final String viewList = "XY,LatLon,Mercator,Geodetic";
	private static final int[] viewCodes = { 1, 11, 12, 13 };
	private static final String legendList = "Off,TL,TR,BL,BR";
	private static final int OPT_DRAGZOOM = 1, OPT_CROSSHAIR = 8, RO_ONAXIS = 1, RO_ONTITLE = 2, RO_INDEX = 4, RO_DELTA = 8;

	/** Window state: 0 not open, 1 shown, -1 hidden, -2 gone. */
	public int status;
	/** Set when the user asks to exit; also aborts long downloads of map layers. */
	public boolean cancel;
	public Theme theme = new Theme("Default");
	public Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	/** The graphics being drawn on while the layers and features draw; null otherwise. */
	public Graphics gc;
	public KeyVector layers = new Layers();
	public KeyVector features = new KeyVector();
	/** Autoscale bits: 1 lower, 2 upper bound. */
	public int scale = 3;
	/** Outer (full) range, and the visible range. */
	public double orx1, orx2 = 1, ory1, ory2 = 1, orz1, orz2 = 1;
	public double rx1, rx2 = 1, ry1, ry2 = 1;
	/** User view limits (X1, X2, Y1, Y2). */
	public Table viewLimits = new Table();
	/** View code: 0 none given, 1 XY, 11 LatLon, 12 Mercator, 13 Geodetic (globe). */
	public int view;
	/** Complex mode, 1-based in modeList; 0 follows the base layer. */
	public int mode;
	/** True unless the view is three-dimensional (the globe). */
	public boolean is2D = true;
	/** True when the x axis is drawn vertically (no such view here). */
	public boolean xvy;
	/** Pixel bounds, width and height of the plot area, character size, pixels per data unit. */
	public int ix1, ix2, iy1, iy2, ix21, iy21, tw = 7, th = 12;
	public double mxx, myy;
	public final Viewer viewer = new Viewer();

	private final String title;
	private final plot owner;
	private MJFrame frame;
	private JPanel holder;
	private JScrollBar hbar, vbar;
	private boolean settingBars;
	private volatile BufferedImage image;
	private Layer baseLayer;
	private Legend legend;
	private final List<double[]> zooms = new ArrayList<double[]>();
	private final double[] userLimits = new double[6];
	private final boolean[] userSet = new boolean[6];
	private boolean needFull = true, holdRefresh;
	private int axis, readout, options, precision = -1, scaleAvg = 1;
	private int xunits, yunits, zunits;
	private double axisBuffer, range, minRange, maxRange, xmult, ymult, time;
	private float zoomAdjust = 0.2f, zoomMult = 0.5f;
	private boolean dblClickZoom, mouseWheelZoom = true, axisIndex;
	private String dateFormat, drangeUnits = "km", cursorName = "Default", userCursor, readoutText = "";
	private Table buttonAction, keyMap;
	/** Drag start pixel and button, drag box state, crosshair position drawn, last MARK position. */
	private int pressX, pressY, pressButton, chx = -1, chy = -1;
	private boolean boxOn;
	private double[] pressView;
	private Position markPos;

	public MPlot(String title, plot owner)
	{
		this.title = title;
		this.owner = owner;
		mh = owner;
		Layer lay = new Layer();
		lay.name = "PLOT";
		lay.MP = this;
		layers.add(lay.name, lay);
	}

	// ---------------------------------------------------------------- window

	/** Creates the panel and, unless headless, its frame with scroll bars, and shows it. */
	public void open()
	{
		onEDT(() -> {
			MPanel p = new MPanel(this)
			{
				protected void paintComponent(Graphics g) { send(new Message("PAINT", 0, g)); }
			};
			p.setPreferredSize(new Dimension(640, 420));
			p.setFocusable(true);
			Events ev = new Events();
			p.addMouseListener(ev);
			p.addMouseMotionListener(ev);
			p.addMouseWheelListener(ev);
			p.addKeyListener(ev.keys);
			p.addComponentListener(ev.resize);
			hbar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 10000, 0, 10000);
			vbar = new JScrollBar(JScrollBar.VERTICAL, 0, 10000, 0, 10000);
			hbar.addAdjustmentListener(e -> scrolled(e, true));
			vbar.addAdjustmentListener(e -> scrolled(e, false));
			holder = new JPanel(new BorderLayout());
			holder.add(p, BorderLayout.CENTER);
			holder.add(hbar, BorderLayout.SOUTH);
			holder.add(vbar, BorderLayout.EAST);
			if (GraphicsEnvironment.isHeadless()) { p.setSize(640, 420); return; }
			frame = new MJFrame(this, title);
			frame.addWindowListener(ev.window);
			frame.add(holder);
			frame.pack();
			frame.setVisible(true);
		});
		status = 1;
		layout();
	}

	private static void onEDT(Runnable r)
	{
		try
		{
			if (SwingUtilities.isEventDispatchThread()) r.run();
			else SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}

	public void close()
	{
		status = -2;
		if (frame != null) SwingUtilities.invokeLater(frame::dispose);
	}

	/** Attaches the plot to its primitive: messages go to it and the frame carries its ID. */
	public void addTo(plot owner)
	{
		mh = owner;
		String id = owner.getID();
		if (frame != null && id.length() > 0) SwingUtilities.invokeLater(() -> frame.setTitle(title + " " + id));
	}

	/** Lays the plot area out for the current panel size. */
	public void resize()
	{
		layout();
		needFull = true;
	}

	/** Asks for the keyboard focus; true once the panel has it. */
	public boolean getFocus()
	{
		if (panel == null || panel.isFocusOwner()) return panel != null;
		panel.requestFocusInWindow();
		return false;
	}

	/** Shows (mode &gt; 0) or hides the window. */
	public void display(int mode)
	{
		if (frame != null) SwingUtilities.invokeLater(() -> frame.setVisible(mode > 0));
		status = (mode > 0) ? 1 : -1;
	}

	/** -1 toggles the window to the front or back, 0 pushes it back, 1 pops it to the front. */
	public void pop(int mode)
	{
		if (frame == null) return;
		SwingUtilities.invokeLater(() -> {
			if (mode > 0 || (mode < 0 && !frame.isActive())) frame.toFront();
			else frame.toBack();
		});
	}

	/** Moves the plot into the given container, or back into its own frame when it is not one. */
	public void reParent(Object container)
	{
		SwingUtilities.invokeLater(() -> {
			Container to = (container instanceof Container) ? (Container) container : frame;
			if (to == null || holder.getParent() == to) return;
			if (holder.getParent() != null) holder.getParent().remove(holder);
			to.add(holder);
			to.validate();
			if (frame != null) frame.setVisible(to == frame);
		});
	}

	public Component getPanel() { return panel; }

	public void setTheme(String name)
	{
		theme = new Theme(name);
		needFull = true;
	}

	/** A font from base with family ("" keeps it), style (-1 keeps it) and size (&lt;=0 keeps it). */
	public Font newFont(Font base, String family, int style, int size)
	{
		return new Font(family == null || family.isEmpty() ? base.getFamily() : family,
				style < 0 ? base.getStyle() : style, size <= 0 ? base.getSize() : size);
	}

	/** Sets the cursor by name (Default, Crosshair, Move, Hand, Wait, NEResize, Text); user true also makes it the user cursor. */
	public void setCursor(String name, boolean user)
	{
		String[] names = { "DEFAULT", "CROSSHAIR", "TEXT", "WAIT", "", "", "", "NERESIZE", "", "", "", "", "HAND", "MOVE" };
		int type = java.util.Arrays.asList(names).indexOf(name.toUpperCase());
		cursorName = name;
		if (user) userCursor = name;
		if (panel != null) panel.setCursor(Cursor.getPredefinedCursor(Math.max(0, type)));
	}

	public void setCursor(String name) { setCursor(name, false); }
	public String getCursor() { return cursorName; }
	public String getUserCursor() { return userCursor; }

	/** Files and text dropped on the plot are posted to queue as DROPDATA ('|'-separated names). */
	public void setDragAndDrop(boolean allow, MessageQueue queue)
	{
		if (panel == null) return;
		panel.setDropTarget(!allow ? null : new DropTarget(panel, new DropTargetAdapter()
		{
			public void drop(DropTargetDropEvent e)
			{
				try
				{
					e.acceptDrop(DnDConstants.ACTION_COPY);
					Object data;
					if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					{
						StringBuilder sb = new StringBuilder();
						for (Object f : (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor))
							sb.append(sb.length() > 0 ? "|" : "").append(((File) f).getPath());
						data = sb.toString();
					}
					else data = e.getTransferable().getTransferData(DataFlavor.stringFlavor);
					queue.put(new Message("DROPDATA", 0, data));
					e.dropComplete(true);
				}
				catch (Exception ex) { e.dropComplete(false); }
			}
		}));
	}

	/** Message names sent (with no data: XCUT, YCUT take the pointer) for clicks of the LEFT, MIDDLE and RIGHT buttons (defaults MARK, MARK, MENU). */
	public void setButtonAction(Table t) { buttonAction = t; }
	/** Message names sent (with no data) for keys, by key name (e.g. {U=UNZOOM}), in place of KEYPRESS. */
	public void setKeyMapTable(Table t) { keyMap = t; }

	/** Opens the menu of a main-menu item; the choice comes back to mh as a message named after the menu. */
	public void configure(String item)
	{
		if (item.equals("LAYERS")) new GMenu(this, "Layer", layers.getKeyList(1, layers.size()), 0, 0, mh);
		else if (item.equals("VIEW")) new GMenu(this, "View", viewList, Math.max(0, viewIndex()), 0, mh);
		else if (item.equals("MODE")) new GMenu(this, "Mode", modeList, mode, 0, mh);
		else if (item.equals("SCALE")) new GMenu(this, "Scale", scaleList, scale + 1, 0, mh);
		else if (item.equals("AXIS")) new GMenu(this, "Axis", axisList, axis, GMenu.MULTI, mh);
		else if (item.equals("READOUT")) new GMenu(this, "Readout", readoutList, readout, GMenu.MULTI, mh);
		else if (item.equals("OPTIONS")) new GMenu(this, "Options", optionsList, options, GMenu.MULTI, mh);
		else if (item.equals("LEGEND")) new GMenu(this, "Legend", legendList, 0, 0, mh);
	}

	/** Handles the replies of the configure() menus. @return 1 when handled, 0 otherwise */
	public int processMessage(Message msg, MessageHandler h, plot owner)
	{
		String text = Convert.o2s(msg.data);
		if (msg.name.equals("VIEW")) setView(text);
		else if (msg.name.equals("MODE")) setMode(text);
		else if (msg.name.equals("SCALE")) { setScale(text); if (zooms.isEmpty()) rescale(true); }
		else if (msg.name.equals("AXIS")) axis = msg.info;
		else if (msg.name.equals("READOUT")) readout = msg.info;
		else if (msg.name.equals("OPTIONS")) options = msg.info;
		else if (msg.name.equals("LEGEND"))
		{
			if ("OFF".equals(text)) { if (legend != null) legend.close(); }
			else { createLegend(); legend.setCorner(text); }
		}
		else return 0;
		needFull = true;
		return 1;
	}

	// ---------------------------------------------------------------- layers

	/** The layers by tag; tags match in any case, since menus reply in upper case. */
	private static class Layers extends KeyVector
	{
		private String key(String k)
		{
			for (int i = 0; i < size(); i++) if (getKey(i).equalsIgnoreCase(k)) return getKey(i);
			return k;
		}

		public synchronized int find(String k) { return super.find(key(k)); }
		public synchronized Object get(String k) { return super.get(key(k)); }
		public synchronized Object put(String k, Object v) { return super.put(key(k), v); }
		public synchronized Object remove(String k) { return super.remove(key(k)); }
		public synchronized boolean rename(String k, String to) { return super.rename(key(k), to); }
	}

	public KeyVector getLayers() { return layers; }

	/** Adds a layer, replacing the one with the same name; the first file layer becomes the base layer. */
	public void addLayer(Layer lay)
	{
		lay.MP = this;
		layers.put(lay.name, lay);
		if (baseLayer == null && lay.pf != null) setBaseLayer(lay);
		needFull = true;
	}

	/** Adds a placeholder layer under a tag. */
	public void addLayer(String tag, Layer lay)
	{
		lay.MP = this;
		layers.put(tag, lay);
	}

	public void removeLayer(String name)
	{
		Layer lay = (Layer) layers.remove(name);
		if (lay != null && lay == baseLayer)
		{
			baseLayer = null;
			for (int i = 1; i < layers.size() && baseLayer == null; i++)
				if (((Layer) layers.get(i)).pf != null) setBaseLayer((Layer) layers.get(i));
		}
		needFull = true;
	}

	public Layer getBaseLayer() { return baseLayer; }

	public void setBaseLayer(Layer lay)
	{
		if (baseLayer != null && baseLayer != lay) baseLayer.setBaseLayer(false);
		baseLayer = lay;
		lay.setBaseLayer(true);
		needFull = true;
	}

	/** Non-zero reads data; -1 (window hidden or refresh held) reads without drawing. */
	public int dataMode() { return (status == 1 && !holdRefresh) ? 1 : -1; }

	public boolean needRefresh() { return needFull || needLayerRefresh(); }

	/** True when a layer or feature asks to be redrawn. */
	public boolean needLayerRefresh()
	{
		for (int i = 0; i < layers.size(); i++)
			if (((Layer) layers.get(i)).getNeedRefresh()) return true;
		for (int i = 0; i < features.size(); i++)
			if (((Drawable) features.get(i)).getNeedRefresh()) return true;
		return false;
	}

	public boolean needCrossHairRefresh() { return (options & OPT_CROSSHAIR) != 0 && (chx != px || chy != py); }

	/** Moves the crosshair to the pointer. */
	public void updateCursor()
	{
		chx = px;
		chy = py;
		if (panel != null) panel.repaint();
	}

	public void refresh() { refresh(0); }

	/** Redraws the plot into its image (flag 0 full, 1 partial, 3 after pan: all redraw fully) and shows it. */
	public synchronized void refresh(int flag)
	{
		if (holdRefresh) return;
		layout();
		int w = Math.max(ix2 + 2 * tw, 50), h = Math.max(iy2 + 2 * th + 8, 50);
		if (panel != null && panel.getWidth() > 0) { w = panel.getWidth(); h = panel.getHeight(); }
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setFont(font);
		g.setColor(theme.cbg);
		g.fillRect(0, 0, w, h);
		drawAxes(g);
		g.setClip(ix1, iy1, ix21 + 1, iy21 + 1);
		gc = g;
		try
		{
			for (int i = 0; i < layers.size(); i++)
			{
				Layer lay = (Layer) layers.get(i);
				if (lay.isEnabled(0)) { g.setStroke(new BasicStroke(1f)); lay.draw(flag); if (lay.feature != null) doDraw(lay.feature, flag, 9); }
				else lay.clearNeedRefresh();
			}
			for (int i = 0; i < features.size(); i++)
				doDraw((Drawable) features.get(i), flag, 9);
		}
		finally { gc = null; }
		g.setClip(null);
		if (legend != null) drawLegend(g);
		g.dispose();
		image = img;
		needFull = false;
		updateScrollBars();
		if (panel != null) panel.repaint();
	}

	/** Forces the next refresh to redraw everything. */
	public void resetForRefresh() { needFull = true; }

	/** "ON" (or true) holds drawing until "OFF". */
	public void setHoldRefresh(String s)
	{
		holdRefresh = Convert.s2state(s, holdRefresh);
		if (!holdRefresh) needFull = true;
	}

	/** Shows the last drawn image with the drag box, crosshair and readout over it. */
	public void paint(Graphics g)
	{
		BufferedImage img = image;
		g.setColor(theme.cbg);
		g.fillRect(0, 0, panel.getWidth(), panel.getHeight());
		if (img == null) return;
		g.drawImage(img, 0, 0, null);
		g.setColor(theme.cfg);
		if (boxOn) g.drawRect(Math.min(pressX, px), Math.min(pressY, py), Math.abs(px - pressX), Math.abs(py - pressY));
		if ((options & OPT_CROSSHAIR) != 0 && chx > ix1 && chx < ix2 && chy > iy1 && chy < iy2)
		{
			g.setXORMode(theme.cbg);
			g.drawLine(ix1, chy, ix2, chy);
			g.drawLine(chx, iy1, chx, iy2);
			g.setPaintMode();
		}
		if ((readout & RO_ONAXIS) != 0) { g.setFont(font); g.drawString(readoutText, ix1, img.getHeight() - 4); }
	}

	/** Resets the outer range to the remaining layers, and the view to it when unzoomed (mode -1: all axes). */
	public void reset(int mode)
	{
		findRange();
		if (zooms.isEmpty()) useRange();
		needFull = true;
	}

	/** Draws d when mode is not 0 and a drawing is in progress; true when d is enabled (drawable).
	    A disabled d passed over by a draw has its refresh request cleared, as a disabled layer has. */
	public boolean doDraw(Drawable d, int flag, int mode)
	{
		if (!d.isEnabled(0)) { if (mode != 0) d.clearNeedRefresh(); return false; }
		if (mode != 0 && gc != null) d.draw(flag);
		return true;
	}

	/** 0 shows the drag box from the button press to the pointer, -1 clears it. */
	public void rubberbox(int mode)
	{
		boxOn = (mode == 0) && pressButton == 1;
		if (panel != null) panel.repaint();
	}

	// ---------------------------------------------------------------- ranges

	/** Autoscale bits from scaleList (Manual, AutoMin, AutoMax, Auto); "" keeps them. */
	public void setScale(String s) { scale = Parser.find(scaleList, s, scale + 1) - 1; }
	/** Running autoscale averages each new range over this many updates (0 turns it off). */
	public void setScaleAvg(int n) { scaleAvg = n; }
	public int getScaleAvg() { return scaleAvg; }
	/** Fixed value-axis span (0 none). */
	public void setRange(double r) { range = r; }
	public void setMinRange(double r) { minRange = r; }
	public void setMaxRange(double r) { maxRange = r; }

	/** The outer range: the union of the enabled layers' ranges (0..1 when none has data), padded by the axis buffer. */
	public void findRange()
	{
		double[] u = union(true);
		if (u == null) return;
		orx1 = u[0]; orx2 = u[1]; ory1 = u[2]; ory2 = u[3]; orz1 = u[4]; orz2 = u[5];
	}

	/** Union of the layers' ranges (calling their findRange first when find is true); null when none has a range. */
	private double[] union(boolean find)
	{
		double[] u = { Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0, 1 };
		boolean any = false, anyz = false;
		for (int i = 1; i < layers.size(); i++)
		{
			Layer lay = (Layer) layers.get(i);
			if (!lay.isEnabled(0)) continue;
			if (find) lay.findRange();
			if (lay.x2 <= lay.x1 && lay.y2 <= lay.y1) continue;
			double[] r = { lay.x1, lay.x2, lay.y1, lay.y2, lay.z1, lay.z2 };
			for (int k = 0; k < 4; k += 2) { u[k] = any ? Math.min(u[k], r[k]) : r[k]; u[k + 1] = any ? Math.max(u[k + 1], r[k + 1]) : r[k + 1]; }
			if (r[5] > r[4]) { u[4] = anyz ? Math.min(u[4], r[4]) : r[4]; u[5] = anyz ? Math.max(u[5], r[5]) : r[5]; anyz = true; }
			any = true;
		}
		if (!any) return null;
		for (int k = 0; k < 4; k += 2)
			if (u[k + 1] == u[k]) { u[k] -= 1; u[k + 1] += 1; }
		double pad = axisBuffer * (u[3] - u[2]);
		u[2] -= pad;
		u[3] += pad;
		// map layers skip points on the border: a 5% margin within the globe keeps them in view
		if (isMapView())
			for (int k = 0; k < 4; k += 2)
			{
				double m = 0.05 * (u[k + 1] - u[k]), lim = (k == 0) ? 180 : 90;
				u[k] = Math.max(u[k] - m, -lim);
				u[k + 1] = Math.min(u[k + 1] + m, lim);
			}
		limitSpan(u, 2);
		return u;
	}

	/** Applies RANGE, MINRANGE and MAXRANGE to the value axis u[k..k+1], keeping its top. */
	private void limitSpan(double[] u, int k)
	{
		double span = u[k + 1] - u[k];
		if (range > 0) span = range;
		if (minRange > 0) span = Math.max(span, minRange);
		if (maxRange > 0) span = Math.min(span, maxRange);
		if (span != u[k + 1] - u[k]) u[k] = u[k + 1] - span;
	}

	/** Shows the outer range. */
	public void useRange()
	{
		rx1 = orx1; rx2 = orx2; ry1 = ory1; ry2 = ory2;
		needFull = true;
	}

	/** Finds the range again and shows it. */
	public void rescale(boolean refresh)
	{
		findRange();
		useRange();
		if (refresh) needFull = true;
	}

	/**
	 * Running autoscale from the layers' current ranges, for the axes in mask (1 x, 2 y, 4 z) and
	 * the bounds in scale (1 lower, 2 upper), each averaged over getScaleAvg() updates. Only while
	 * unzoomed unless force. @return true when the range changed
	 */
	public boolean autoScale(int mask, boolean force)
	{
		if (!zooms.isEmpty() && !force) return false;
		double[] u = union(false);
		if (u == null) return false;
		double[] or = { orx1, orx2, ory1, ory2, orz1, orz2 };
		boolean changed = false;
		for (int k = 0; k < 6; k++)
		{
			if ((mask & (1 << (k / 2))) == 0 || (scale & (1 << (k % 2))) == 0 || (k < 4 && userSet[k])) continue;
			double v = or[k] + (u[k] - or[k]) / Math.max(1, scaleAvg);
			if (v != or[k]) { or[k] = v; changed = true; }
		}
		if (!changed) return false;
		orx1 = or[0]; orx2 = or[1]; ory1 = or[2]; ory2 = or[3]; orz1 = or[4]; orz2 = or[5];
		if (zooms.isEmpty()) useRange();
		return true;
	}

	private static int limitIndex(String key)
	{
		return Parser.find("X1,X2,Y1,Y2,Z1,Z2", key, 0) - 1;
	}

	/** Sets (flag true) or clears a user limit X1..Z2, applied by applyUserBounds("OUTER") and kept by autoscale. */
	public void setUserLimits(String key, double value, boolean flag)
	{
		int k = limitIndex(key);
		if (k < 0) return;
		userLimits[k] = value;
		userSet[k] = flag;
	}

	/** "OUTER" clamps the outer range to the user limits; "VIEW" applies viewLimits to the visible range. */
	public void applyUserBounds(String which)
	{
		if (which.equalsIgnoreCase("OUTER"))
		{
			for (int k = 0; k < 6; k++)
				if (userSet[k]) setOuterLimits(Parser.get("X1,X2,Y1,Y2,Z1,Z2", k + 1), userLimits[k]);
		}
		else for (String key : viewLimits.getKeys()) setView(key, viewLimits.getD(key));
		needFull = true;
	}

	public void setOuterLimits(String key, double v)
	{
		switch (limitIndex(key))
		{
			case 0: orx1 = v; break;
			case 1: orx2 = v; break;
			case 2: ory1 = v; break;
			case 3: ory2 = v; break;
			case 4: orz1 = v; break;
			case 5: orz2 = v; break;
			default: return;
		}
		if (zooms.isEmpty()) useRange();
	}

	public void setViewLimits(String key, double v)
	{
		viewLimits.put(key.toUpperCase(), v);
		setView(key, v);
		needFull = true;
	}

	private void setView(String key, double v)
	{
		switch (limitIndex(key))
		{
			case 0: rx1 = v; break;
			case 1: rx2 = v; break;
			case 2: ry1 = v; break;
			case 3: ry2 = v; break;
			default: break;
		}
	}

	public double getXMin() { return Math.min(rx1, rx2); }
	public double getXMax() { return Math.max(rx1, rx2); }
	public double getYMin() { return Math.min(ry1, ry2); }
	public double getYMax() { return Math.max(ry1, ry2); }

	/** The time axis is y when only y has time units, x otherwise. */
	private boolean timeOnY() { return yunits == 1 && xunits != 1 && xunits != 4; }
	public double getTMin() { return timeOnY() ? ory1 : orx1; }
	public double getTMax() { return timeOnY() ? ory2 : orx2; }
	public double getT1() { return timeOnY() ? ry1 : rx1; }
	public double getT2() { return timeOnY() ? ry2 : rx2; }

	// ---------------------------------------------------------------- zoom and pan

	public int getZoomLevel() { return zooms.size(); }

	/** A box {x1,x2,y1,y2} from a double[4], a DragBox, a Table (X1..Y2; missing keys keep cur) or table text. */
	private static double[] toBox(Object data, double[] cur)
	{
		double[] b = cur.clone();
		if (data instanceof double[] && ((double[]) data).length >= 4) return ((double[]) data).clone();
		if (data instanceof DragBox) { DragBox d = (DragBox) data; return new double[] { d.x1, d.x2, d.y1, d.y2 }; }
		if (data instanceof String && ((String) data).startsWith("{")) data = new Table((String) data);
		if (!(data instanceof Table)) return null;
		Table t = (Table) data;
		String[] keys = { "X1", "X2", "Y1", "Y2" };
		for (int k = 0; k < 4; k++) b[k] = t.getD(keys[k], b[k]);
		return b;
	}

	private double[] current() { return new double[] { rx1, rx2, ry1, ry2 }; }

	/** Shows box b on the axes in flags (1 x, 2 y, 0 or 3 both); push keeps the current view as a zoom level. */
	private synchronized boolean show(double[] b, int flags, boolean push)
	{
		if (b == null) return false;
		if (flags == 0) flags = 3;
		double[] c = current(), n = c.clone();
		if ((flags & 1) != 0 && b[1] != b[0]) { n[0] = b[0]; n[1] = b[1]; }
		if ((flags & 2) != 0 && b[3] != b[2]) { n[2] = b[2]; n[3] = b[3]; }
		if (java.util.Arrays.equals(n, c)) return false;
		if (push) zooms.add(c);
		rx1 = n[0]; rx2 = n[1]; ry1 = n[2]; ry2 = n[3];
		needFull = true;
		return true;
	}

	/** Zooms to the box in data (see toBox) on the axes in flags, as a new zoom level. @return true if the view changed */
	public boolean zoom(Object data, int flags) { return show(toBox(data, current()), flags, true); }

	/** One zoom level out (to the full range at the top). @return false when not zoomed */
	public boolean unzoom() { return unzoomTo(zooms.size() - 1); }

	/** Unzooms to the given level (0: the full range). */
	public void unzoom(int level) { unzoomTo(Math.max(level, 0)); }

	private synchronized boolean unzoomTo(int level)
	{
		if (level < 0 || level >= zooms.size()) return false;
		double[] b = zooms.get(level);
		while (zooms.size() > level) zooms.remove(zooms.size() - 1);
		rx1 = b[0]; rx2 = b[1]; ry1 = b[2]; ry2 = b[3];
		if (level == 0) useRange();
		needFull = true;
		return true;
	}

	/** Zooms in around the center, keeping 1-percent of each span (percent &lt;= 0 uses the zoom multiplier). */
	public void zoomIn(float percent)
	{
		double f = 1 - ((percent <= 0 || percent >= 1) ? zoomMult : percent);
		show(scaled(f), 3, true);
	}

	/** Zooms out around the center by the inverse factor, up to the full range. */
	public synchronized void zoomOut(float percent)
	{
		double f = 1 / (1 - ((percent <= 0 || percent >= 1) ? zoomMult : percent));
		double[] b = scaled(f);
		if (b[0] <= Math.min(orx1, orx2) && b[1] >= Math.max(orx1, orx2) && b[2] <= Math.min(ory1, ory2) && b[3] >= Math.max(ory1, ory2)) unzoom(0);
		else if (!zooms.isEmpty()) show(b, 3, false);
	}

	public void zoomIn() { zoomIn(zoomMult); }
	public void zoomOut() { zoomOut(zoomMult); }

	private double[] scaled(double f)
	{
		double cx = (rx1 + rx2) / 2, cy = (ry1 + ry2) / 2, hx = (rx2 - rx1) * f / 2, hy = (ry2 - ry1) * f / 2;
		return new double[] { cx - hx, cx + hx, cy - hy, cy + hy };
	}

	/** The visible range as a DragBox. */
	public DragBox getZoomBounds() { return new DragBox(rx1, rx2, ry1, ry2); }

	/** Pans to the box in data (see toBox) on the axes in flags; panning from the full view adds a zoom level. */
	public boolean panxy(Object data, int flags) { return show(toBox(data, current()), flags, zooms.isEmpty()); }

	/** Pans the time axis so that it starts at the time in data (a number). */
	public boolean pantw(Object data, int info)
	{
		double t = Convert.o2d(data);
		boolean y = timeOnY();
		double span = y ? ry2 - ry1 : rx2 - rx1;
		return y ? panxy(new double[] { rx1, rx2, t, t + span }, 2) : panxy(new double[] { t, t + span, ry1, ry2 }, 1);
	}

	/** Centers the view on the observer position in data (a Position, a Table with LON and LAT, or double[]{lon,lat}). */
	public boolean panobs(Object data)
	{
		double lon, lat;
		if (data instanceof Position) { Position p = (Position) data; lon = p.referenceFrame == 1 ? p.lon : p.x; lat = p.referenceFrame == 1 ? p.lat : p.y; }
		else if (data instanceof double[]) { lon = ((double[]) data)[0]; lat = ((double[]) data)[1]; }
		else
		{
			Table t = Convert.o2t(data);
			if (t == null) return false;
			lon = t.getD("LON", (rx1 + rx2) / 2);
			lat = t.getD("LAT", (ry1 + ry2) / 2);
		}
		double hx = (rx2 - rx1) / 2, hy = (ry2 - ry1) / 2;
		return panxy(new double[] { lon - hx, lon + hx, lat - hy, lat + hy }, 3);
	}

	/** Fraction of the span the mouse wheel zooms by. */
	public void setZoomAdjust(float f) { zoomAdjust = f; }
	public float getZoomAdjust() { return zoomAdjust; }
	/** Fraction of the span ZOOMIN and ZOOMOUT remove or add by default. */
	public void setZoomMult(float f) { zoomMult = f; }
	public float getZoomMult() { return zoomMult; }
	public void setDblClickZoom(boolean b) { dblClickZoom = b; }
	public boolean getDblClickZoom() { return dblClickZoom; }
	public void setMouseWheelZoom(boolean b) { mouseWheelZoom = b; }
	public boolean getMouseWheelZoom() { return mouseWheelZoom; }

	private void scrolled(AdjustmentEvent e, boolean horizontal)
	{
		if (settingBars) return;
		double f = e.getValue() / 10000.0;
		if (horizontal)
		{
			double x1 = orx1 + f * (orx2 - orx1);
			send(new Message("PANX", 0, new double[] { x1, x1 + rx2 - rx1, ry1, ry2 }));
		}
		else
		{
			double y2 = ory2 - f * (ory2 - ory1);
			send(new Message("PANY", 0, new double[] { rx1, rx2, y2 - (ry2 - ry1), y2 }));
		}
	}

	private void updateScrollBars()
	{
		if (hbar == null) return;
		int hv = bar(rx1 - orx1, orx2 - orx1), hs = bar(rx2 - rx1, orx2 - orx1);
		int vv = bar(ory2 - ry2, ory2 - ory1), vs = bar(ry2 - ry1, ory2 - ory1);
		SwingUtilities.invokeLater(() -> {
			settingBars = true;
			hbar.setValues(hv, Math.max(1, hs), 0, 10000);
			vbar.setValues(vv, Math.max(1, vs), 0, 10000);
			settingBars = false;
		});
	}

	private static int bar(double part, double whole)
	{
		return (whole == 0) ? 0 : (int) Math.max(0, Math.min(10000, Math.round(10000 * part / whole)));
	}

	// ---------------------------------------------------------------- view, mode, axes, readout

	private int viewIndex()
	{
		for (int i = 0; i < viewCodes.length; i++) if (viewCodes[i] == view) return i + 1;
		return view == 0 ? 1 : 0;
	}

	/** By name from viewList or by number; rescales when unzoomed. */
	public void setView(String s)
	{
		int i = Parser.find(viewList, s, 0);
		if (i > 0) setView(viewCodes[i - 1], zooms.isEmpty(), true);
		else if (s.matches("\\d+")) setView(Integer.parseInt(s), zooms.isEmpty(), true);
	}

	public void setView(int v) { setView(v, false, true); }

	/** Sets the view; map views keep the ranges within longitude -180..180 and latitude -90..90. */
	public void setView(int v, boolean rescale, boolean refresh)
	{
		view = v;
		is2D = (v != 13 && v != 10);
		if (rescale) rescale(true);
		if (isMapView())
		{
			orx1 = Math.max(orx1, -180); orx2 = Math.min(orx2, 180);
			ory1 = Math.max(ory1, -90); ory2 = Math.min(ory2, 90);
			rx1 = Math.max(rx1, -180); rx2 = Math.min(rx2, 180);
			ry1 = Math.max(ry1, -90); ry2 = Math.min(ry2, 90);
		}
		if (refresh) needFull = true;
	}

	public String getView()
	{
		int i = viewIndex();
		return i > 0 ? Parser.get(viewList, i) : String.valueOf(view);
	}

	public boolean isMapView() { return view >= 11 && view <= 13; }

	/** By name from modeList or number; "" follows the base layer (0). */
	public void setMode(String s)
	{
		if (s == null || s.isEmpty()) setMode(0);
		else setMode(s.matches("\\d+") ? Integer.parseInt(s) : Parser.find(modeList, s, mode));
	}

	public void setMode(int m) { setMode(m, true); }

	/** Sets the complex mode; rescale true rescales now when unzoomed. */
	public void setMode(int m, boolean rescale)
	{
		if (m == mode) return;
		mode = m;
		for (int i = 1; i < layers.size(); i++) ((Layer) layers.get(i)).setNeedsRescale(true);
		if (rescale && zooms.isEmpty()) rescale(true);
		needFull = true;
	}

	public String getMode() { return mode > 0 ? Parser.get(modeList, mode) : ""; }

	/** Axis options from axisList (+ sets, - clears, ~ toggles). */
	public void setAxis(String s) { axis = mask(axisList, s, axis); needFull = true; }
	/** Shows sample indexes on the x axis instead of the abscissa. */
	public void setAxisIndex(boolean b) { if (b != axisIndex) needFull = true; axisIndex = b; }
	public boolean isAxisIndex() { return axisIndex; }
	/** Fraction of the value span added above and below the data range. */
	public void setAxisBuffer(double f) { axisBuffer = f; }
	public void setXUnits(String s) { xunits = units(s); needFull = true; }
	public void setYUnits(String s) { yunits = units(s); needFull = true; }
	public void setZUnits(String s) { zunits = units(s); needFull = true; }

	private static int units(String s)
	{
		return s.matches("-?\\d+") ? Integer.parseInt(s) : Parser.find(unitsList, s, 1) - 1;
	}

	/** Unit codes (see unitsList) of the axes; flag true redraws. */
	public void setXYZUnits(int x, int y, int z, boolean flag)
	{
		xunits = x; yunits = y; zunits = z;
		if (flag) needFull = true;
	}

	public int getYUnits() { return yunits; }

	/** Axis multiplier (number, Data, or a prefix letter k, M, G, m, u, n); labels show values divided by it; 0 none. */
	public void setMult(Object m, char axis)
	{
		double v;
		if (m instanceof Data) v = ((Data) m).toD();
		else if (m instanceof Number) v = ((Number) m).doubleValue();
		else
		{
			String s = String.valueOf(m).trim();
			int p = (s.length() == 1) ? "numkMG".indexOf(s) : -1;
			v = (p >= 0) ? new double[] { 1e-9, 1e-6, 1e-3, 1e3, 1e6, 1e9 }[p] : Convert.o2d(s);
		}
		if (Character.toUpperCase(axis) == 'X') xmult = v;
		else ymult = v;
		needFull = true;
	}

	/** Readout options from readoutList (+ sets, - clears, ~ toggles). */
	public void setReadout(String s) { readout = mask(readoutList, s, readout); }
	public String getReadout() { return Parser.mask2s(readoutList, readout); }

	/** Formats the pointer position (and index, delta) into the readout shown on the axis or title; info 9 (pointer gone) clears it. */
	public void formatReadout(int info)
	{
		Position p = getPosition();
		StringBuilder sb = new StringBuilder();
		if (info != 9)
		{
			boolean geo = isMapView();
			sb.append(geo ? "Lon: " : "X: ").append(format(geo ? p.lon : p.x, xunits)).append(geo ? "  Lat: " : "  Y: ").append(format(geo ? p.lat : p.y, yunits));
			Layer lay = baseLayer;
			if ((readout & RO_INDEX) != 0 && lay != null && lay.pf instanceof DataFile)
			{
				DataFile df = (DataFile) lay.pf;
				sb.append("  I: ").append(Math.round(axisIndex ? p.x : (p.x - df.getXStart()) / df.getXDelta()));
			}
			if ((readout & RO_DELTA) != 0 && markPos != null)
			{
				if (geo) sb.append("  dR: ").append(format(distance(markPos, p), 0)).append(' ').append(drangeUnits);
				else sb.append("  dX: ").append(format(p.x - markPos.x, 0)).append("  dY: ").append(format(p.y - markPos.y, 0));
			}
		}
		readoutText = sb.toString();
		if ((readout & RO_ONTITLE) != 0 && frame != null)
			SwingUtilities.invokeLater(() -> frame.setTitle(title + " " + readoutText));
		if (panel != null) panel.repaint();
	}

	/** Great-circle distance of two map positions in the delta-range units (m, km, nmi, mi). */
	private double distance(Position a, Position b)
	{
		double la1 = Math.toRadians(a.lat), la2 = Math.toRadians(b.lat), dl = Math.toRadians(b.lon - a.lon);
		double c = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2)));
		double[] per = { 1, 1000, 1852, 1609.344 };
		int u = Parser.find("m,km,nmi,mi", drangeUnits, 2) - 1;
		return c * 6371008.8 / per[u];
	}

	/** Date format (SimpleDateFormat, UTC) for values of time-code units. */
	public void setDateFormat(String s) { dateFormat = s; needFull = true; }
	/** Units of the readout's distance from the last mark in map views: m, km, nmi or mi. */
	public void setDRangeUnits(String s) { drangeUnits = s; }
	/** Significant digits of the readout, -1 automatic. */
	public void setPrecision(int p) { precision = p; }
	public int getPrecision() { return precision; }
	/** Options from optionsList (+ sets, - clears, ~ toggles). */
	public void setOptions(String s) { options = mask(optionsList, s, options); }

	/** Sets the animation time of every layer. */
	public void setTime(double t)
	{
		time = t;
		for (int i = 1; i < layers.size(); i++) ((Layer) layers.get(i)).setTime(t);
	}

	private String format(double v, int units)
	{
		if (units == 4 && dateFormat != null)
		{
			SimpleDateFormat f = new SimpleDateFormat(dateFormat);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.format(new java.util.Date(Math.round((v - Time.J1970) * 1000)));
		}
		String s = String.format("%." + (precision < 0 ? 6 : Math.max(1, precision)) + "g", v);
		return s.contains("e") || !s.contains(".") ? s : s.replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	/** A mask from names in list: "~names" toggles those bits; otherwise as Parser.mask (+ sets, - clears). */
	static int mask(String list, String spec, int current)
	{
		if (spec != null && spec.startsWith("~")) return current ^ Parser.mask(list, spec.substring(1), 0);
		return Parser.mask(list, spec, current);
	}

	// ---------------------------------------------------------------- pixels and positions

	private void layout()
	{
		int w = 640, h = 420;
		if (panel != null && panel.getWidth() > 0) { w = panel.getWidth(); h = panel.getHeight(); }
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
		tw = fm.charWidth('0');
		th = fm.getHeight();
		ix1 = 10 * tw; ix2 = Math.max(ix1 + 10, w - 2 * tw);
		iy1 = th + 4; iy2 = Math.max(iy1 + 10, h - 2 * th - 8);
		ix21 = ix2 - ix1; iy21 = iy2 - iy1;
		mxx = (rx2 == rx1) ? 1 : ix21 / (rx2 - rx1);
		myy = (ry2 == ry1) ? 1 : iy21 / (ry2 - ry1);
	}

	private static double merc(double lat)
	{
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(Math.max(-85, Math.min(85, lat))) / 2)));
	}

	private static int clampPix(double v) { return (int) Math.round(Math.max(-1e6, Math.min(1e6, v))); }

	public int getix(double x) { return clampPix(ix1 + (x - rx1) * mxx); }

	public int getiy(double y)
	{
		if (view == 12) return clampPix(iy2 - (merc(y) - merc(ry1)) * iy21 / (merc(ry2) - merc(ry1)));
		return clampPix(iy2 - (y - ry1) * myy);
	}

	/** Globe radius in pixels: 45% of the smaller side when the whole longitude range shows. */
	private double globeRadius() { return 0.45 * Math.min(ix21, iy21) * 360 / Math.max(1e-9, Math.abs(rx2 - rx1)); }

	/** Data (or lon, lat) to pixel; false when the point is on the far side of the globe. */
	private boolean toPix(double x, double y, MPoint p)
	{
		if (view != 13) { p.x = getix(x); p.y = getiy(y); return true; }
		double r = globeRadius(), cl = Math.toRadians((ry1 + ry2) / 2), dl = Math.toRadians(x - (rx1 + rx2) / 2), la = Math.toRadians(y);
		p.x = clampPix((ix1 + ix2) / 2.0 + r * Math.cos(la) * Math.sin(dl));
		p.y = clampPix((iy1 + iy2) / 2.0 - r * (Math.cos(cl) * Math.sin(la) - Math.sin(cl) * Math.cos(la) * Math.cos(dl)));
		return Math.sin(cl) * Math.sin(la) + Math.cos(cl) * Math.cos(la) * Math.cos(dl) >= 0;
	}

	/** Pixel to data (or lon, lat). */
	private double[] fromPix(int ix, int iy)
	{
		double x = rx1 + (ix - ix1) / mxx, y = ry1 + (iy2 - iy) / myy;
		if (view == 12)
		{
			double m = merc(ry1) + (iy2 - iy) * (merc(ry2) - merc(ry1)) / iy21;
			y = Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(m))) - Math.PI / 2);
		}
		else if (view == 13)
		{
			double r = globeRadius(), cl = Math.toRadians((ry1 + ry2) / 2), cx = ix - (ix1 + ix2) / 2.0, cy = (iy1 + iy2) / 2.0 - iy;
			double rho = Math.min(Math.hypot(cx, cy), r), c = Math.asin(rho / r);
			y = (rho == 0) ? (ry1 + ry2) / 2 : Math.toDegrees(Math.asin(Math.cos(c) * Math.sin(cl) + cy * Math.sin(c) * Math.cos(cl) / rho));
			x = (rx1 + rx2) / 2 + Math.toDegrees(Math.atan2(cx * Math.sin(c), rho * Math.cos(c) * Math.cos(cl) - cy * Math.sin(cl) * Math.sin(c)));
		}
		return new double[] { x, y };
	}

	public Position getPosition() { return getPosition(px, py); }

	/** The data position of a pixel; in map views also (and geographic) lon, lat. */
	public Position getPosition(int px, int py)
	{
		double[] d = fromPix(px, py);
		Position p = isMapView() ? Position.fromGeo(0, d[1], d[0]) : new Position(0);
		p.x = d[0];
		p.y = d[1];
		return p;
	}

	public double getrx(int ix, int iy) { return fromPix(ix, iy)[0]; }
	public double getry(int ix, int iy) { return fromPix(ix, iy)[1]; }
	public void getPoint(double x, double y, double z, MPoint out) { toPix(x, y, out); }
	public void getPoint(Position p, MPoint out) { if (p.referenceFrame == 1) toPix(p.lon, p.lat, out); else toPix(p.x, p.y, out); }

	/** Projects points of data (or lon, lat, alt) coordinates to pixels. */
	public class Viewer
	{
		public void rwc2pix(double[] xyz, MPoint out) { toPix(xyz[0], xyz[1], out); }

		/** count points from coords[offset], stride apart, into out. @return the number on the visible side */
		public int rwc2pix(double[] coords, int offset, int stride, int count, Pix out)
		{
			out.ensure(count);
			MPoint p = new MPoint();
			int n = 0;
			for (int k = 0; k < count; k++)
			{
				if (toPix(coords[offset + k * stride], coords[offset + k * stride + 1], p)) n++;
				out.x[k] = p.x;
				out.y[k] = p.y;
			}
			return n;
		}
	}

	// ---------------------------------------------------------------- drawing services

	/** Draws npts interleaved x,y pairs by the line's type: 1 line, 2 dots, 8 filled to the x axis, 32 symbols. */
	public void drawLine(double[] xy, int offset, int stride, int npts, Line l)
	{
		if (gc == null || npts <= 0) return;
		l.updateGraphics(gc);
		int[] px = new int[npts], py = new int[npts];
		MPoint p = new MPoint();
		int n = 0;
		for (int k = 0; k <= npts; k++)
		{
			boolean vis = k < npts && toPix(xy[offset + k * stride], xy[offset + k * stride + 1], p);
			if (vis) { px[n] = p.x; py[n++] = p.y; }
			if (vis || n == 0) continue;
			if (l.isTypeSet(8))
			{
				int[] fx = java.util.Arrays.copyOf(px, n + 2), fy = java.util.Arrays.copyOf(py, n + 2);
				int base = Math.max(iy1, Math.min(iy2, getiy(0)));
				fx[n] = px[n - 1]; fy[n] = base; fx[n + 1] = px[0]; fy[n + 1] = base;
				gc.setColor(l.getFillColor());
				gc.fillPolygon(fx, fy, n + 2);
				gc.setColor(l.getColor());
			}
			if (l.isTypeSet(1)) gc.drawPolyline(px, py, n);
			if (l.isTypeSet(2)) for (int i = 0; i < n; i++) gc.fillRect(px[i], py[i], 1, 1);
			if (l.isTypeSet(32)) for (int i = 0; i < n; i++) l.getSymbol().draw(px[i], py[i], gc);
			n = 0;
		}
	}

	/** Meters to degrees of latitude (and of longitude at lat) in map views; 1:1 otherwise. */
	private double[] perMeter(double lat)
	{
		if (!isMapView()) return new double[] { 1, 1 };
		double d = 1 / 111320.0;
		return new double[] { d / Math.max(1e-6, Math.cos(Math.toRadians(lat))), d };
	}

	/** An ellipse around x, y with the semi-axes in meters (map views) or data units, the major axis angleDeg from the x axis, n points (-1: 72). */
	public void drawEllipse(double x, double y, double z, double semiMajorMeters, double semiMinorMeters, double angleDeg, int n, Line l)
	{
		if (n <= 0) n = 72;
		double[] k = perMeter(y), xy = new double[2 * (n + 1)];
		double a = Math.toRadians(angleDeg);
		for (int i = 0; i <= n; i++)
		{
			double t = 2 * Math.PI * i / n, u = semiMajorMeters * Math.cos(t), v = semiMinorMeters * Math.sin(t);
			xy[2 * i] = x + (u * Math.cos(a) - v * Math.sin(a)) * k[0];
			xy[2 * i + 1] = y + (u * Math.sin(a) + v * Math.cos(a)) * k[1];
		}
		Line lin = l.copy();
		lin.setType(1);
		drawLine(xy, 0, 2, n + 1, lin);
	}

	/**
	 * A cone from p toward q: which 1 (horizontal) draws the two edges at +-cangle degrees around
	 * the bearing to q, crange (meters in map views) long, joined by an arc of cdiv steps; which 0
	 * (vertical) draws the axis from p to q.
	 */
	public void drawCone(Position p, Position q, int conic, int cdiv, double cangle, double crange, Line l, int which)
	{
		double x0 = p.referenceFrame == 1 ? p.lon : p.x, y0 = p.referenceFrame == 1 ? p.lat : p.y;
		double x1 = q.referenceFrame == 1 ? q.lon : q.x, y1 = q.referenceFrame == 1 ? q.lat : q.y;
		Line lin = l.copy();
		lin.setType(1);
		if (which == 0) { drawLine(new double[] { x0, y0, x1, y1 }, 0, 2, 2, lin); return; }
		double[] k = perMeter(y0);
		double b = Math.atan2((y1 - y0) / k[1], (x1 - x0) / k[0]), c = Math.toRadians(cangle);
		int m = Math.max(1, cdiv);
		double[] xy = new double[2 * (m + 3)];
		xy[0] = x0; xy[1] = y0;
		for (int i = 0; i <= m; i++)
		{
			double t = b - c + 2 * c * i / m;
			xy[2 * i + 2] = x0 + crange * Math.cos(t) * k[0];
			xy[2 * i + 3] = y0 + crange * Math.sin(t) * k[1];
		}
		xy[2 * m + 4] = x0; xy[2 * m + 5] = y0;
		drawLine(xy, 0, 2, m + 3, lin);
	}

	/**
	 * A geo-referenced image: nx columns from xstart by xdelta, ny rows from ystart by ydelta (rows even
	 * in Mercator latitude when mercator), placed as the view projects it: each screen row of the
	 * Mercator or LatLon view, or each pixel of the globe, takes the image pixel at its lon, lat.
	 */
	public void drawImage(BufferedImage img, Object ref, boolean mercator, double xstart, double xdelta, int nx, double ystart, double ydelta, int ny)
	{
		if (gc == null || img == null) return;
		int ia = getix(xstart), ib = getix(xstart + nx * xdelta), ja = getiy(ystart), jb = getiy(ystart + ny * ydelta);
		double m1 = merc(ystart), m2 = merc(ystart + ny * ydelta), sx = img.getWidth() / (double) nx, sy = img.getHeight() / (double) ny;
		if (view == 13)
		{
			double r = globeRadius(), cx = (ix1 + ix2) / 2.0, cy = (iy1 + iy2) / 2.0;
			int x0 = (int) Math.max(ix1, cx - r), y0 = (int) Math.max(iy1, cy - r), w = (int) Math.min(ix2, cx + r) - x0 + 1, h = (int) Math.min(iy2, cy + r) - y0 + 1;
			if (w <= 0 || h <= 0) return;
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
				{
					if (Math.hypot(x0 + i - cx, cy - y0 - j) > r) continue;
					double[] d = fromPix(x0 + i, y0 + j);
					double u = (d[0] - 360 * Math.floor((d[0] - xstart) / 360) - xstart) / xdelta;
					double v = mercator ? (merc(d[1]) - m1) / (m2 - m1) * ny : (d[1] - ystart) / ydelta;
					if (u >= 0 && u < nx && v >= 0 && v < ny) out.setRGB(i, j, img.getRGB((int) (u * sx), (int) (v * sy)));
				}
			gc.drawImage(out, x0, y0, null);
		}
		else if ((view == 12) != mercator)
		{
			int xa = Math.min(ia, ib), xb = Math.max(ia, ib);
			for (int iy = Math.max(iy1, Math.min(ja, jb)); iy <= Math.min(iy2, Math.max(ja, jb)); iy++)
			{
				double lat = fromPix(xa, iy)[1], v = mercator ? (merc(lat) - m1) / (m2 - m1) * ny : (lat - ystart) / ydelta;
				if (v >= 0 && v < ny) gc.drawImage(img, xa, iy, xb, iy + 1, 0, (int) (v * sy), img.getWidth(), (int) (v * sy) + 1, null);
			}
		}
		else gc.drawImage(img, Math.min(ia, ib), Math.min(ja, jb), Math.abs(ib - ia), Math.abs(jb - ja), null);
	}

	private void drawAxes(Graphics2D g)
	{
		g.setColor(theme.cfg);
		if (view == 13)
		{
			int r = (int) globeRadius();
			g.drawOval((ix1 + ix2) / 2 - r, (iy1 + iy2) / 2 - r, 2 * r, 2 * r);
			Line grid = new Line(this);
			grid.setColor(theme.cgrid);
			g.setClip(ix1, iy1, ix21 + 1, iy21 + 1);
			gc = g;
			for (int lon = -180; lon < 180; lon += 30)
			{
				double[] xy = new double[2 * 37];
				for (int i = 0; i <= 36; i++) { xy[2 * i] = lon; xy[2 * i + 1] = -90 + 5 * i; }
				drawLine(xy, 0, 2, 37, grid);
			}
			for (int lat = -60; lat <= 60; lat += 30)
			{
				double[] xy = new double[2 * 73];
				for (int i = 0; i <= 72; i++) { xy[2 * i] = -180 + 5 * i; xy[2 * i + 1] = lat; }
				drawLine(xy, 0, 2, 73, grid);
			}
			gc = null;
			g.setClip(null);
			g.setStroke(new BasicStroke(1f));
			return;
		}
		if ((axis & 2) == 0) g.drawRect(ix1, iy1, ix21, iy21);
		FontMetrics fm = g.getFontMetrics();
		double[] xt = ticks(rx1, rx2), yt = ticks(ry1, ry2);
		for (double v = xt[0]; v <= xt[1] + xt[2] / 2; v += xt[2])
		{
			int ix = getix(v);
			if (ix < ix1 || ix > ix2) continue;
			if ((axis & 1) != 0) { g.setColor(theme.cgrid); g.drawLine(ix, iy1, ix, iy2); g.setColor(theme.cfg); }
			g.drawLine(ix, iy2, ix, iy2 - 5);
			String s = label(v, xt[2], xmult, xunits);
			if ((axis & 4) == 0) g.drawString(s, ix - fm.stringWidth(s) / 2, iy2 + th);
		}
		for (double v = yt[0]; v <= yt[1] + yt[2] / 2; v += yt[2])
		{
			int iy = getiy(v);
			if (iy < iy1 || iy > iy2) continue;
			if ((axis & 1) != 0) { g.setColor(theme.cgrid); g.drawLine(ix1, iy, ix2, iy); g.setColor(theme.cfg); }
			g.drawLine(ix1, iy, ix1 + 5, iy);
			// the Mercator view draws a tick past 85 degrees (merc) at 85, so it is labelled 85
			String s = label(view == 12 ? Math.max(-85, Math.min(85, v)) : v, yt[2], ymult, yunits);
			if ((axis & 8) == 0) g.drawString(s, ix1 - fm.stringWidth(s) - tw / 2, iy + th / 3);
		}
		String xl = Parser.get(unitsList, xunits + 1), yl = Parser.get(unitsList, yunits + 1);
		if (xunits > 0 && xl != null) g.drawString(xl + (xmult > 0 ? " /" + format(xmult, 0) : ""), ix2 - fm.stringWidth(xl) - 4 * tw, iy2 + 2 * th);
		if (yunits > 0 && yl != null) g.drawString(yl + (ymult > 0 ? " /" + format(ymult, 0) : ""), tw, th);
	}

	/** First tick, last value and a 1-2-5 step giving about 6 ticks over lo..hi. */
	private static double[] ticks(double lo, double hi)
	{
		double a = Math.min(lo, hi), b = Math.max(lo, hi), span = (b > a) ? b - a : 1;
		double step = Math.pow(10, Math.floor(Math.log10(span / 6))), f = span / 6 / step;
		step *= (f > 5) ? 10 : (f > 2) ? 5 : (f > 1) ? 2 : 1;
		return new double[] { Math.ceil(a / step) * step, b, step };
	}

	private String label(double v, double step, double mult, int units)
	{
		if (units == 4 && dateFormat != null) return format(v, 4);
		if (mult > 0) { v /= mult; step /= mult; }
		int dec = (int) Math.max(0, Math.ceil(-Math.log10(step)));
		return String.format("%." + Math.min(dec, 10) + "f", Math.abs(v) < step / 1e6 ? 0.0 : v);
	}

	// ---------------------------------------------------------------- features, legend, export

	public KeyVector getFeatures() { return features; }

	/** Adds a feature under its name (upper case), replacing one of the same name. */
	public void addFeature(String name, Feature f)
	{
		f.setMPlot(this);
		f.setName(name);
		features.put(name.toUpperCase(), f);
		needFull = true;
	}

	public void removeFeature(String name)
	{
		features.remove(name.toUpperCase());
		needFull = true;
	}

	public void removeAllFeatures()
	{
		features.clear();
		needFull = true;
	}

	/** Adds a feature for each entry (name = feature table) of t. */
	public void loadFeatures(Table t)
	{
		for (String key : t.getKeys())
		{
			Table ft = t.getTable(key);
			if (ft != null) addFeature(key, new Feature(ft));
		}
	}

	/** Loads features from a .tbl file. */
	public void loadFeatures(String file)
	{
		Table t = Convert.o2t(file, owner.M);
		if (t != null) loadFeatures(t);
		else owner.M.warning("PLOT: No features in " + file);
	}

	/** Saves the features to a .tbl file, one entry per feature. */
	public void saveFeatures(String file)
	{
		Table t = new Table();
		for (int i = 0; i < features.size(); i++) t.put(features.getKey(i), ((Feature) features.get(i)).toTable());
		try { Files.write(Paths.get(file), t.toString().getBytes()); }
		catch (Exception e) { owner.M.warning("PLOT: Can not save features to " + file + ": " + e); }
	}

	/** Shows the legend (layer names in their line colours), creating it when needed. */
	public GWidget createLegend()
	{
		if (legend == null) legend = new Legend(this);
		needFull = true;
		return legend;
	}

	public Legend getLegend() { return legend; }

	private void drawLegend(Graphics2D g)
	{
		List<Layer> list = new ArrayList<Layer>();
		int w = 0;
		FontMetrics fm = g.getFontMetrics();
		for (int i = 1; i < layers.size(); i++)
		{
			Layer lay = (Layer) layers.get(i);
			if (!lay.isEnabled(0)) continue;
			list.add(lay);
			w = Math.max(w, fm.stringWidth(lay.name));
		}
		if (list.isEmpty()) return;
		w += 4 * tw;
		int h = list.size() * th + 6;
		String c = legend.corner;
		int x = c.endsWith("R") ? ix2 - w - 4 : ix1 + 4, y = c.startsWith("B") ? iy2 - h - 4 : iy1 + 4;
		g.setColor(theme.cbg);
		g.fillRect(x, y, w, h);
		g.setColor(theme.cfg);
		g.drawRect(x, y, w, h);
		for (int i = 0; i < list.size(); i++)
		{
			Layer lay = list.get(i);
			int ly = y + 3 + (i + 1) * th - th / 3;
			g.setColor(lay.line.getColor());
			g.drawLine(x + 4, ly - th / 3, x + 3 * tw, ly - th / 3);
			g.setColor(theme.cfg);
			g.drawString(lay.name, x + 3 * tw + 4, ly);
		}
	}

	/** The legend of a plot, drawn in a corner (TL, TR, BL, BR) of the plot area. */
	public static class Legend extends GWidget
	{
		private final MPlot plot;
		private String corner = "TL";

		Legend(MPlot plot)
		{
			super(null, "Legend", 0, null);
			this.plot = plot;
		}

		public void setCorner(String c)
		{
			int i = Parser.find(legendList, c, 2);
			corner = Parser.get(legendList, Math.max(2, i)).toUpperCase();
			plot.needFull = true;
		}

		/** Removes the legend from the plot. */
		public void close()
		{
			if (plot.legend == this) plot.legend = null;
			plot.needFull = true;
		}
	}

	/** The plot as drawn now, ready to be written to an image file. */
	public synchronized ExportImage exportImage()
	{
		if (image == null || needRefresh()) refresh(0);
		BufferedImage img = image, copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(img, 0, 0, null);
		return new ExportImage(copy);
	}

	// ---------------------------------------------------------------- events

	private void send(Message msg)
	{
		if (mh != null) mh.processMessage(msg);
		else if (msg.name.equals("PAINT")) paint((Graphics) msg.data);
	}

	/** The message name of a click of a button (1 left, 2 middle, 3 right) from the button actions. */
	private String action(int button)
	{
		String key = (button == 1) ? "LEFT" : (button == 2) ? "MIDDLE" : "RIGHT";
		String a = (buttonAction == null) ? null : buttonAction.getS(key);
		return (a != null) ? a.toUpperCase() : (button == 3) ? "MENU" : "MARK";
	}

	/** Mouse, key, resize and window events of the plot, turned into messages to mh. */
	private class Events extends MouseAdapter
	{
		final KeyAdapter keys = new KeyAdapter()
		{
			public void keyPressed(KeyEvent e) { key(e, "KEYPRESS"); }
			public void keyReleased(KeyEvent e) { key(e, "KEYRELEASE"); }
		};
		final ComponentAdapter resize = new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e) { send(new Message("RESIZE", 0, null)); }
		};
		final WindowAdapter window = new WindowAdapter()
		{
			public void windowOpened(WindowEvent e) { send(new Message("SHOWN", 1, null)); }
			public void windowDeiconified(WindowEvent e) { send(new Message("SHOWN", 1, null)); }
			public void windowIconified(WindowEvent e) { send(new Message("SHOWN", -1, null)); }
			public void windowClosing(WindowEvent e) { send(new Message("WINDOW", 0, "CLOSING")); }
			public void windowClosed(WindowEvent e) { send(new Message("SHOWN", -2, null)); }
			public void windowActivated(WindowEvent e) { send(new Message("FOCUS", 1, null)); }
		};

		private void key(KeyEvent e, String name)
		{
			if (e.getKeyCode() == KeyEvent.VK_F1) return;
			String text = KeyEvent.getKeyText(e.getKeyCode());
			String mapped = (keyMap == null || name.equals("KEYRELEASE")) ? null : keyMap.getS(text);
			send(mapped != null ? new Message(mapped.toUpperCase(), 0, null) : new Message(name, 0, text));
		}

		private void at(MouseEvent e) { px = e.getX(); py = e.getY(); }

		public void mouseMoved(MouseEvent e) { at(e); send(new Message("POINTER", 0, null)); }
		public void mouseExited(MouseEvent e) { send(new Message("POINTER", 9, null)); }

		public void mousePressed(MouseEvent e)
		{
			at(e);
			panel.requestFocusInWindow();
			pressX = px; pressY = py;
			pressButton = e.getButton();
			pressView = current();
		}

		public void mouseDragged(MouseEvent e)
		{
			at(e);
			if (pressButton == 2 && pressView != null)
			{
				double dx = (pressX - px) / mxx, dy = (py - pressY) / myy;
				double[] v = pressView;
				send(new Message("PANXY", 0, new double[] { v[0] + dx, v[1] + dx, v[2] + dy, v[3] + dy }));
				return;
			}
			boxOn = pressButton == 1;
			panel.repaint();
			send(new Message("DRAG", pressButton, null));
		}

		public void mouseReleased(MouseEvent e)
		{
			at(e);
			boolean dragged = Math.abs(px - pressX) > 3 || Math.abs(py - pressY) > 3;
			int button = pressButton;
			boxOn = false;
			panel.repaint();
			pressButton = 0;
			if (!dragged)
			{
				String a = action(button);
				if (e.getClickCount() == 2 && dblClickZoom && button != 2)
				{
					if (button == 1 ? zoom(scaledAt(px, py), 3) : unzoom())
						send(new Message(button == 1 ? "DBLCLICKZOOM" : "DBLCLICKUNZOOM", button, getZoomBounds()));
				}
				else if (a.equals("MARK"))
				{
					markPos = getPosition();
					send(new Message("BUTTON", button, null));
				}
				else send(new Message(a, button, null));
				return;
			}
			if (button != 1) return;
			double[] a = fromPix(pressX, pressY), b = fromPix(px, py);
			DragBox box = new DragBox(Math.min(a[0], b[0]), Math.max(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[1], b[1]));
			String name = "DRAGBOX";
			if ((options & OPT_DRAGZOOM) != 0)
				name = Math.abs(py - pressY) <= 3 ? "ZOOMX" : Math.abs(px - pressX) <= 3 ? "ZOOMY" : "ZOOM";
			send(new Message(name, 0, box));
		}

		public void mouseWheelMoved(MouseWheelEvent e)
		{
			if (!mouseWheelZoom) return;
			send(new Message(e.getWheelRotation() < 0 ? "ZOOMIN" : "ZOOMOUT", 0, zoomAdjust));
		}
	}

	/** The view scaled by the zoom multiplier around pixel ix, iy. */
	private double[] scaledAt(int ix, int iy)
	{
		double[] c = fromPix(ix, iy);
		double hx = (rx2 - rx1) * (1 - zoomMult) / 2, hy = (ry2 - ry1) * (1 - zoomMult) / 2;
		return new double[] { c[0] - hx, c[0] + hx, c[1] - hy, c[1] + hy };
	}
}
