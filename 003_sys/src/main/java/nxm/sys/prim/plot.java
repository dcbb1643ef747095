/*
 * Runs an interactive plot command: open() reads the command arguments into a new MPlot (MP),
 * opens each named file or table as a layer and returns, after which process() is called
 * repeatedly to read new data from every layer, rescale, refresh and flush deferred zooms and
 * pointer events. processMessage() handles keyboard, mouse, menu, dialog and control messages;
 * messages that arrive off the command's own thread, other than paint, pointer, drag and pan, are
 * queued on MQ to be handled later. The fields rescale, nice, exiting, imageFlag and the pointer
 * fields carry state between processMessage(), getData() and refresh(). The overridden
 * sendMessage() also copies zoom and pan messages to the registered mimic handlers. open() must
 * run first, because it creates MP, which almost every other method uses.
 */
package nxm.sys.prim;

import java.awt.Graphics;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libg.DragBox;
import nxm.sys.libg.ExportImage;
import nxm.sys.libg.Feature;
import nxm.sys.libg.GAlert;
import nxm.sys.libg.GDialog;
import nxm.sys.libg.GFiles;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GQuery;
import nxm.sys.libg.GValue;
import nxm.sys.libg.GWidget;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerDrawable;
import nxm.sys.libg.MJPopup;
import nxm.sys.libg.MPlot;
import nxm.sys.libg.Theme;
import nxm.sys.net.Rmif;

/**
 * A GPrimitive whose whole display lives in MP. Layer index 0 is skipped by the loops that read,
 * close or reopen files, so only layers from index 1 up are treated as file or drawable layers.
 */
public class plot extends GPrimitive
{
	/**
	 * Plot type handed to Layer.getLayer() when a file layer is built: 0 for NONE, otherwise the
	 * 1-based position in typeList, so T_LINE=1 through T_DOT=6.
	 */
	protected int type;
	/**
	 * Bit mask of ONCLICK, ONMOTION and ONDRAG. sendMouseMessage() relays a mouse event to
	 * listeners only when its bit is set, so by default only clicks are relayed.
	 */
	protected int controls = ONCLICK;
	/**
	 * Defaults to 0 when pipeMode is 0 and to 1 otherwise. While it is positive, files are opened
	 * even when find() fails, and closed file layers are reopened on each getData() pass.
	 * process() swaps the values 2 and -2 as MP.status changes.
	 */
	private int nice;
	/**
	 * Complex mode fixed by the user at open or by setComplexMode(). When it is 0, each new base
	 * layer picks its own mode through determineComplexMode().
	 */
	private int ocm;
	/**
	 * View index captured after VIEW is applied. While it is 0, a new base layer sets the view to
	 * its own default.
	 */
	private int oview;
	private int realtime = 0;
	/**
	 * Mask of the EXIT_* bits that may end the plot. It is filled in open() from /EXIT.
	 */
	private int exit = -1;
	private int openWarn = OPENWARN_POPUP;
	/**
	 * 0 means no rescale is pending. openLayerFile() sets 1 when the plot is not zoomed. getData()
	 * sets 2 after it rescales. refresh() turns 2 back into 0 once a full refresh has been
	 * requested.
	 */
	private int rescale = 0;
	/**
	 * Mask passed to MP.autoScale(). It defaults to -1 with pipeMode 0 and to 2 otherwise, and
	 * AUTOM can override it.
	 */
	private int automask = 2;
	/**
	 * Default layer table from /LAYER or LAYER. It is applied to every file layer and chained
	 * behind any per-file layer table.
	 */
	private Table laytab;
	/**
	 * Animation time shown by the Time dialog, with range 0 to 86400 and step 1. A TIME message
	 * updates it and passes it on to MP.
	 */
	private double atime = 0;
	private double atime1 = 0;
	private double atime2 = 86400.;
	private double atinc = 1;
	/**
	 * While true, each process() pass asks MP for focus, and the field is cleared as soon as
	 * getFocus() returns true.
	 */
	private boolean focus;
	/**
	 * Once set, process() returns 9 on every pass and refresh() does nothing.
	 */
	private boolean exiting;
	/**
	 * Ensures axis units are taken only from the first base layer. Later base layer changes leave
	 * the units alone.
	 */
	private boolean unitsInit;
	/**
	 * Registry ID to handler, in insertion order. A null handler is looked up again the first time
	 * sendMessage() needs it.
	 */
	private final Map<String, MessageHandler> mimic = new LinkedHashMap<String, MessageHandler>();
	private rmif rmif;
	
	/**
	 * Pending zoom bounds. The next process() pass turns them into one ZOOM message and clears
	 * them. They come from the ZOOMTO argument, or are set on another plot by doXYCut().
	 */
	private Table zoomTo = null;
	private boolean ENABLE_JEFF_TITLE_CHANGES = false;
	
	/**
	 * Pointer and drag events are coalesced: processMessage() counts them and keeps the latest
	 * message, and updatePointer() handles only that one after a short delay.
	 */
	private int pointerCount;
	private double pointerTime;
	private Message pointerMsg;
	
	public static final int EXIT_RETURN  = 0x0001;
	public static final int EXIT_MENU    = 0x0002;
	public static final int EXIT_MESSAGE = 0x0004;
	public static final int EXIT_WINDOW  = 0x0008;
	/**
	 * The four user-triggered exits. EXIT_AUTO is left out, and getData() honours it only when it
	 * is the whole exit mask.
	 */
	public static final int EXIT_ALL     = (EXIT_RETURN|EXIT_MENU|EXIT_MESSAGE|EXIT_WINDOW);
	public static final int EXIT_AUTO    = 0x0010;
	
	/**
	 * Names in the same order as the EXIT_* bit values above, for getOptionMask().
	 */
	public static final String exitList = "RETURN,MENU,MESSAGE,WINDOW,AUTO";

	public static final int OPENWARN_POPUP = 0x01;
	public static final int OPENWARN_PRINT = 0x02;

	public static final String openWarnList = "POPUP,PRINT";

	/**
	 * Bits of the controls mask. pointerMessageList names them in the same order for
	 * Parser.mask().
	 */
	public static final int ONCLICK = 1;
	public static final int ONMOTION = 2;
	public static final int ONDRAG = 4;
	public static final String pointerMessageList = "Click,Motion,Drag";

	/**
	 * Lets another object take the next MARK click in place of the normal relay. It is used one
	 * time per registration through stealNextMouseClick().
	 */
	public interface StealsMouseClick
	{
		public void mouseClicked(Message msg);
	}

	/**
	 * Cleared before the callback is invoked, so the callback may register itself again.
	 */
	private StealsMouseClick stealNextClick = null;
	
	/**
	 * Created in open(). It is null before open() runs, and every method that touches the display
	 * depends on it.
	 */
	public MPlot MP;

	public static final String typeList = "LINE,RASTER,CONTOUR,MESH,POINT,DOT";
	public static final int T_LINE = 1;
	public static final int T_RASTER = 2;
	public static final int T_CONT = 3;
	public static final int T_MESH = 4;
	public static final int T_POINT = 5;
	public static final int T_DOT = 6;
	
	/**
	 * The field compression indexes this list. modifyRmifProperty() sends it as COMP minus one.
	 */
	public static String compressionList = "Off,Data,Plot";
	private int compression = 0;
	/**
	 * Maps the keys X, Y, Z and X+Y to result names. updateMtagResults() writes the pointer
	 * position under those names before each relayed mouse message.
	 */
	private Table mtag = null;

	public int open()
	{
		// The current type is passed as the default, so the field keeps its initial value when
		// TYPE is absent.
		type = MA.getSelectionIndex("TYPE", typeList, type);
		String controlsStr = MA.getS("CNT", "DEF");
		// /XCNT is consulted only when CNT is missing or left at DEF.
		if (controlsStr.equals("DEF")) controlsStr = MA.getS("/XCNT", "DEF");
		setXCnt(controlsStr);
		if (MA.find("/MTAG")) setMTag(MA.getTable("/MTAG", null));
		realtime = MA.getL("/RT", 0);
		nice = (M.pipeMode == 0) ? 0 : 1;
		nice = MA.getL("/NICE", nice);

		// With pipeMode 1 no exit trigger is enabled by default. Otherwise the four user exits are
		// enabled, but EXIT_AUTO is not.
		if (M.pipeMode == 1)
			exit = 0;
		else
			exit = EXIT_ALL;
		exit = MA.getOptionMask("/EXIT", exitList, exit);

		openWarn = MA.getOptionMask("/OPENWARN", openWarnList, OPENWARN_POPUP);
		
		focus = MA.getState("/FOCUS", M.macro == null);
		
		// MP must exist and be assigned to MW before MP.open() and everything after it.
		MP = new MPlot("Plot", this);
		MP.setButtonAction(MA.getTable("BUTTONACTION"));
		MW = MP;
		
		// Only warns, when both theme options are on. Drawing continues either way.
		if (Theme.getOption(64) && Theme.getOption(8)) {
			M.warning("Use of SWING-based widgets and menus in conjunction with REALTIME drawing mode for PLOTs can cause widgets/menus to disappear");
		}
		
		MP.open();
		MP.setAxisIndex(MA.getState("/INDEX", false));
		// /INDEX is read first, and its result is the default for /AXISINDEX, so /AXISINDEX wins
		// when both are given.
		MP.setAxisIndex(MA.getState("/AXISINDEX", MP.isAxisIndex()));
		if (MA.find("/AXISBUFFER"))
			MP.setAxisBuffer(MA.getD("/AXISBUFFER"));
		
		String specifiedView = MA.getS("VIEW");
		if (specifiedView.length() > 0)
			MP.setView(specifiedView);
		oview = MP.view;
		
		// /DB2 is checked after /DB, so it wins when both are set, and an explicit CM argument
		// overrides either.
		String defCM = "";
		if (MA.getState("/DB"))
			defCM = "10LOG";
		if (MA.getState("/DB2"))
			defCM = "20LOG";
		MP.setMode(MA.getS("CM",defCM));
		ocm = MP.mode;
		
		String specifiedAxis = MA.getS("AXIS");
		if (specifiedAxis.length() > 0)
			MP.setAxis(specifiedAxis);
		
		if (ENABLE_JEFF_TITLE_CHANGES && M.macro == null) 
			MP.setReadout("+ONAXIS|-ONTITLE");
		else if (M.macro == null)
			MP.setReadout("+ONAXIS");
		
		String readoutString = MA.getS("READOUT", ""); 
		// The /READOUT switch overrides the READOUT argument, which is only used as its default.
		MP.setReadout(MA.getS("/READOUT", readoutString));
		
		if (MA.find("/DATEFORMAT"))
			MP.setDateFormat(MA.getS("/DATEFORMAT"));

		if (MA.find("DRANGEUNITS"))
			MP.setDRangeUnits(MA.getS("DRANGEUNITS"));
	
		if (MA.find("/PRECISION"))
			MP.setPrecision(MA.getL("/PRECISION", -1));
		
		String opts = MA.getS("OPTIONS");
		MP.setOptions(opts);
		
		// Drag zoom is turned on unless OPTIONS mentions DRAGZOOM at all, so an explicit setting
		// in OPTIONS is kept.
		if (opts == null || opts.indexOf("DRAGZOOM") < 0)
			MP.setOptions("+DRAGZOOM");
		
		if (MA.getState("/ALL"))
			MP.setOptions("+ALL|BS");
		
		// A given lower bound clears bit 1 of MP.scale and a given upper bound clears bit 2.
		// getData() autoscales only while either bit is still set, so fixed ends stay fixed. SCALE
		// is applied afterwards and may change the bits again.
		if (MA.find("Y1") || MA.find("YMIN") || MA.find("Z1") || MA.find("ZMIN"))
			MP.scale &= ~1;
		if (MA.find("Y2") || MA.find("YMAX") || MA.find("Z2") || MA.find("ZMAX"))
			MP.scale &= ~2;
		MP.setScale(MA.getS("SCALE"));
		
		if (MA.find("RANGE"))
			MP.setRange(MA.getD("RANGE"));
		if (MA.find("MINRANGE"))
			MP.setMinRange(MA.getD("MINRANGE"));
		if (MA.find("MAXRANGE"))
			MP.setMaxRange(MA.getD("MAXRANGE"));
			
		// The /LAYER switch table is used first, and the LAYER argument only when the switch is
		// absent.
		laytab = MA.getTable("/LAYER", MA.getTable("LAYER"));
		automask = (M.pipeMode == 0) ? -1 : 2;
		automask = MA.getL("AUTOM", automask);
		
		// Open mode always replaces the mimic list and looks up each handler with a zero wait, so
		// a handler not yet registered stays null until sendMessage() retries.
		setMimic(MA.getS("MIMIC"), true);
		
		MP.addTo(this);
		resize(1);
		
		// SETUP keys are applied to this plot object itself, after MP is configured and before any
		// file is opened.
		Table setup = MA.getTable("SETUP");
		if (setup != null)
			KeyObject.setKeys(this, setup, args, 1);

		// Files are opened only after the view, mode and scale settings are in place, so
		// adjustPlotNewBaselayer() sees the user's choices in ocm and oview.
		openFile(MA.getRaw("FILE"));
		
		if (MA.find("AUTOL"))
			MP.setScaleAvg(MA.getL("AUTOL"));

		MP.setMult(MA.getO("/XMULT", new Data(0), false), 'X');
		MP.setMult(MA.getO("/YMULT", new Data(0), false), 'Y');
		
		MP.setZoomAdjust(MA.getF("/ZOOMADJ", MP.getZoomAdjust()));
		MP.setZoomMult(MA.getF("/ZOOMMULT", MP.getZoomMult()));
		
		MP.setDblClickZoom(MA.getState("/DBLCLICKZOOM", MP.getDblClickZoom()));
		MP.setMouseWheelZoom(MA.getState("/MOUSEWHEELZOOM", MP.getMouseWheelZoom()));
		
		// The key map is the PLOT entry of the ENV.KEYMAP results table. It is null when either
		// level is missing.
		Table tmp = MR.getTable("ENV.KEYMAP");
		MP.setKeyMapTable(tmp != null ? tmp.getTable("PLOT") : null);
		
		if (MA.find("/LEGEND"))
			parseLegend();
		
		Table ftab = MA.getTable("FEATURES");
		if (ftab != null)
			MP.loadFeatures(ftab);
		
		// Only a non-empty table is kept. The zoom itself waits for process(), after data has been
		// read.
		if (MA.find("ZOOMTO"))
		{
			Table zoomto = MA.getTable("ZOOMTO");
			if (zoomto != null && zoomto.size() > 0) zoomTo = zoomto;
		}
		
		if (MA.find("/DRAGDROP"))
			MP.setDragAndDrop(MA.getState("/DRAGDROP"), MQ);
		
		return 0;
	}
	
	/**
	 * Called only from getData() during a pending rescale, after MP.findRange(). Each limit is
	 * pushed to MP and also saved in the matching MP.or* field. Each MIN or MAX name is checked
	 * after its numbered name, so XMIN wins over X1 when both are given, and likewise for the
	 * other pairs.
	 */
	private void setBoundsFromArgs()
	{
		if (MA.find("X1"))
			{ MP.setUserLimits("X1",MA.getD("X1"),true); MP.orx1 = MA.getD("X1"); }
		if (MA.find("XMIN"))
			{ MP.setUserLimits("X1",MA.getD("XMIN"),true); MP.orx1 = MA.getD("XMIN"); }
		if (MA.find("X2"))
			{ MP.setUserLimits("X2",MA.getD("X2"),true); MP.orx2 = MA.getD("X2"); }
		if (MA.find("XMAX"))
			{ MP.setUserLimits("X2",MA.getD("XMAX"),true); MP.orx2 = MA.getD("XMAX"); }
			
		if (MA.find("Y1"))
			{ MP.setUserLimits("Y1",MA.getD("Y1"),true); MP.ory1 = MA.getD("Y1"); }
		if (MA.find("YMIN"))
			{ MP.setUserLimits("Y1",MA.getD("YMIN"),true); MP.ory1 = MA.getD("YMIN"); }
		if (MA.find("Y2"))
			{ MP.setUserLimits("Y2",MA.getD("Y2"),true); MP.ory2 = MA.getD("Y2"); }
		if (MA.find("YMAX"))
			{ MP.setUserLimits("Y2",MA.getD("YMAX"),true); MP.ory2 = MA.getD("YMAX"); }

		if (MA.find("Z1"))
			{ MP.setUserLimits("Z1",MA.getD("Z1"),true); MP.orz1 = MA.getD("Z1"); }
		if (MA.find("ZMIN"))
			{ MP.setUserLimits("Z1",MA.getD("ZMIN"),true); MP.orz1 = MA.getD("ZMIN"); }
		if (MA.find("Z2"))
			{ MP.setUserLimits("Z2",MA.getD("Z2"),true); MP.orz2 = MA.getD("Z2"); }
		if (MA.find("ZMAX"))
			{ MP.setUserLimits("Z2",MA.getD("ZMAX"),true); MP.orz2 = MA.getD("ZMAX"); }
	}
	
	/**
	 * A table value is applied to the legend key by key. Any other value is taken as a corner
	 * name, with TL used when it is missing or empty.
	 */
	private void parseLegend() 
	{
		Table tbl = MA.getTable("/LEGEND", null, 32);
		GWidget leg = MP.createLegend();
		if(tbl != null) {
			KeyObject.setKeys(leg, tbl);
		} else {
			String legStr = MA.getS("/LEGEND", "TL"); // default to top left for /legend
			if(legStr == null || legStr.length() == 0)
				legStr = "TL";

			MP.getLegend().setCorner(legStr);
		}
	}
	
	public int process()
	{
		// Once MP reports status -2, process() stops work and returns -1.
		if (MP.status == -2) return -1;
		if (exiting) return 9;
		if (focus) focus = !MP.getFocus();
		
		// nice swaps between 2 and -2 with MP.status, and every file layer is reconnected with the
		// new value. For example nice=2 and status=-1 gives nice=-2 and connect(-2), and a later
		// status of 1 swaps it back to 2.
		if (nice == 2 && MP.status == -1
		|| nice == -2 && MP.status == 1)
		{
			nice = -nice;
			for (int n=1; n<MP.layers.size(); ++n)
			{
				Layer lay = (Layer) MP.layers.get(n);
				if (lay.pf != null)	lay.pf.connect(nice);
			}
		}
		
		int stat = 0;
		// A dataMode of 0 skips reading. A negative mode still reads but skips any refresh in this
		// pass.
		int mode = MP.dataMode();
		if (mode != 0)
			stat = getData();
		
		if (mode >= 0)
		{
			// New data refreshes with the data status as the flag. With no new data but a pending
			// refresh, the pass waits 0.1 s and then refreshes fully (flag 0) if a layer needs it,
			// or with flag 1 otherwise.
			if (stat > 0)
				refresh(stat);
			else if (stat == 0 && MP.needRefresh())
			{
				Time.sleep(0.1);
				refresh(MP.needLayerRefresh() ? 0 : 1);
			}
		}
		
		// The deferred zoom is sent through processMessage() in the same way as a user ZOOM, so it
		// is refreshed, relayed and mimicked, and it is cleared so it runs once.
		if(zoomTo != null) {
			processMessage(new Message("ZOOM",0,zoomTo));
			zoomTo = null;
		}
		
		// Coalesced pointer events are handled once at least 0.1 s has passed since the first
		// event of the burst. For example, 30 motion events within 0.1 s give a single readout
		// update from the last one.
		if (!ENABLE_JEFF_TITLE_CHANGES && pointerCount > 0 && (Time.current() - pointerTime) > 0.1)
			updatePointer();

		if (MP.needCrossHairRefresh()) MP.updateCursor();
		
		// Returns 0 only when some layer delivered new data in this pass, and -1 otherwise.
		if (stat > 0) return 0;
		return -1;
	}

	public int close()
	{
		// Features are cleared first. closeFile("*") then closes every file layer and may refresh
		// before MP itself is closed.
		MP.features.clear();
		closeFile("*");
		MP.close();
		return 0;
	}
	
	public int processReady()
	{
		return 1;
	}

	public void setFile(String names)
	{
		openFile(names);
	}
	
	public void openFile(String names)
	{
		openFile(names, null);
	}
	
	/**
	 * Each '|'-separated entry becomes a layer. A results entry of the same name can stand in for
	 * it. A table with no FILENAME becomes a drawable layer, and any other entry must resolve to a
	 * PlotFile. viewLimits is reset, so earlier view limits from openFileWithLimits() are dropped.
	 */
	public void openFile(String names, Table newargs)
	{
		MP.setAxisIndex(MA.getState("/INDEX", false));
		MP.setAxisIndex(MA.getState("/AXISINDEX", MP.isAxisIndex()));

		MP.viewLimits = new Table();
		if (names == null) names = "";
		if (newargs != null) {
			updateArgs(newargs);
		}
		

		Args.SplitArg sa = MA.getSplitArg(names,'|');
		// Collects the tags opened in this call only, so a repeated name such as "a.tmp|a.tmp"
		// warns on its second entry but not when it matches a layer opened earlier.
		HashSet<String> tags = new HashSet<String>();
		
		for (int i=0; i<sa.getFields(); ++i)
		{
			String fname = sa.getField(i);
			if (fname.length()==0) continue;
			
			// A Table result is used as its string form, and a String result only when it looks
			// like a table (leading '{' or .tbl suffix). Any other result leaves the name as
			// written.
			if (MR.containsKey(fname.toUpperCase())) {
				Object nameO = MR.get(fname.toUpperCase());
				if(nameO instanceof Table)
					fname = ((Table)nameO).toString();
				else if(nameO instanceof String && (((String)nameO).startsWith("{") || ((String)nameO).endsWith(".tbl")))
					fname = (String)nameO;
			}
			
			Table tab = null;
			if (fname.startsWith("{") || fname.endsWith(".tbl"))
			{
				// FILENAME is removed below, so the keys left over form the per-file layer table
				// handed to openLayerFile().
				tab = Convert.o2t(fname,M);
				String fn = tab.getS("FILENAME");
				if (fn == null)
				{
					// create a drawable layer if specified in a table
					Layer lay = Layer.getLayer(tab);
					KeyObject.setKeys(lay, tab, args, 0);
					if(MP.getLayers() != null) {
						if(MP.getLayers().findKey(lay.getName()) >= 0) 
							M.warning("PLOT: Multiple layers found with TAG=" + lay.getName() + ". Use new TAG=<tag> qualifier in order to show both layers.");
					}
					MP.addLayer(lay);
					continue;
				}
				fname = fn;
				tab.remove("FILENAME");
			}
			
			BaseFile bf = BaseFile.getInstanceFor(this,fname);
			// Names starting with '_', and any name while nice is above 0, are opened even when
			// find() does not locate them.
			if (fname.startsWith("_") || nice > 0 || bf.find(-1))
			{
				if (bf instanceof PlotFile)
				{
					bf.setFlags(16384);
					Layer lay = new Layer();
					lay.setFile((PlotFile)bf);					
					if(tags.contains(lay.pf.getTag())) {
						M.warning("PLOT: Multiple layers found with TAG=" + lay.pf.getTag() + ". Use new TAG=<tag> qualifier in order to show both layers.");
					}
					tags.add(lay.pf.getTag());
					// A layer whose LAYER qualifier has GROUP is not added under its tag here.
					// openLayerFile() still adds the layer it builds.
					Table layquals=(Table)bf.getQualifier("LAYER");
					if (layquals==null || layquals.get("GROUP")==null)
						MP.addLayer(lay.pf.getTag(), lay);
					openLayerFile(lay, lay.pf, tab);
				}
				else
					M.warning("File "+bf.getName()+" is not a PlotFile");
			}
			else
			{
				// handle warning if file not found
				if ((openWarn & OPENWARN_POPUP) != 0)
				{
					if ( Theme.getOption(64) ) {
						MJPopup popup = MJPopup.createOk( MP.getPanel(), getID() + ": NoFile", 0, "File " +  bf.getName() + " not found");
						popup.display(0);
					} else {
						new GAlert(MP, "NoFile", "File " + bf.getName() + " not found", "OK", 1, 0, this);
					}
				}
				
				if ((openWarn & OPENWARN_PRINT) != 0)
				{
					M.warning("PLOT: File " + bf.getName() + " not found");
				}
			}
		}
	}

	/**
	 * Add/update the arguments in this plot instance from the given Table
	 * Can be used to change the nice or all values
	 * @param newArgs - the arguments to add or update
	 */
	private void updateArgs(Table newArgs) {
		// Every key is upper-cased and stored in args as a string, so later MA lookups see it.
		// Only /ALL and /NICE also change live state at once.
		if(newArgs == null)
			return;
		
		String[] keys = newArgs.getKeys();
		for(String key:keys) {
			key = key.toUpperCase();
			args.put(key, newArgs.get(key).toString());
			if(key.equals("/ALL")) {
				MP.setOptions("+ALL|BS");
			} else if(key.equals("/NICE")) {
				nice = newArgs.getL("/NICE", nice);
			}
		}
	}
	
	/**
	 * Builds the real layer for an opened PlotFile and replaces the placeholder under the same
	 * name and index. The layer table is the first one found among: the given table, the file's
	 * LAYER qualifier, the PLOTLAYERTABLE keyword of a DataFile, and laytab. A table found before
	 * laytab gets laytab chained as its previous table.
	 */
	private void openLayerFile(Layer oldLayer, PlotFile pf, Table flaytab)
	{
		MP.viewLimits = new Table();
		String layerName = oldLayer.name;
		int layerIndex = MP.layers.find(layerName);
		// With nice positive a missing file is skipped quietly. The layer keeps its closed
		// PlotFile, so getData() tries again on each pass.
		if (nice > 0 && !pf.find(-1)) return;
		
		if (!pf.open(64)) return;
		if (flaytab == null)
			flaytab = Convert.o2t(pf.getQualifier("LAYER"),M);
		if (flaytab==null && pf instanceof DataFile) {
			DataFile df=(DataFile)pf;
			flaytab = Convert.o2t(df.keywords.get("PLOTLAYERTABLE"),M);
		}
		if (flaytab == null)
			flaytab = laytab;
		else if (laytab != null)
			flaytab.setPrevious(laytab);
		Layer lay = Layer.getLayer(flaytab, pf, type);
		// A null layer means the file type is not supported for this plot type, so the file is
		// closed and no layer is added.
		if (lay == null)
		{
			M.warning("File type not supported by plotter: "+pf);
			pf.close();
			return;
		}
		
		lay.init(this, layerName, layerIndex, pf, flaytab, oldLayer);
		
		// apply layer settings
		if (laytab != null)
			KeyObject.setKeys(lay, laytab, args, 0);
		if (flaytab != laytab)
			KeyObject.setKeys(lay, flaytab, args, 0);
		
		MP.addLayer(lay);
		
		if (lay.isBaseLayer())
		{
			adjustPlotNewBaselayer(lay);
		}
		
		// rescale on the next data if not zoomed
		if (MP.getZoomLevel() == 0) rescale = 1;
	}

	/**
	 * Set the specified layer to be the Base Layer 
	 * @param layName - the name/tag of the layer to make the Base Layer
	 */
	public void setBaseLayer(String layName) {
		// Logs an error and leaves the current base layer when no layer has that name.
		Layer lay = (Layer) MP.layers.get(layName);
		if (lay != null) {
			setBaseLayer(lay);
		} else {
			M.error("Layer " + layName + " does not exist - not updating Base Layer");
		}
		
	}
	
	/**
	 * Set the specified layer to be the Base Layer 
	 * @param lay - the layer to make the Base Layer
	 */
	public void setBaseLayer(Layer lay) {
		// Does nothing when the layer is already the base. Otherwise the old base loses its flag
		// before the new one is set, so only one layer holds it.
		if (!lay.isBaseLayer())
		{
			Layer previousBaseLayer = MP.getBaseLayer();
			if (previousBaseLayer != null)
				previousBaseLayer.setBaseLayer(false);
			MP.setBaseLayer(lay);

			adjustPlotNewBaselayer(lay);
		}
	}

	/**
	 * Applies base-layer defaults only where the user set nothing. The complex mode is derived
	 * when ocm is 0, the plot rescales when unzoomed, the view is taken when oview is 0, and units
	 * are set once.
	 */
	private void adjustPlotNewBaselayer(Layer lay) {
		if (ocm == 0)
			MP.setMode(determineComplexMode(lay), false);

		if (MP.getZoomLevel() == 0) MP.rescale(true);
		if (oview == 0) MP.setView(lay.getDefaultView());
		if (!unitsInit)
		{
			MP.setXYZUnits(lay.getXUnits(), lay.getYUnits(),lay.getZUnits(), true);
			unitsInit=true;
		}
	}
	
	/**
	 * Goes from the top layer down to index 1, so removing a layer does not shift layers not yet
	 * visited. "*" removes every file layer. Otherwise a layer whose name matches, ignoring case,
	 * is removed, and drawable layers are asked to drop a drawable of that name.
	 */
	public void closeFile(String match)
	{
		MP.viewLimits = new Table();
		for (int n=MP.layers.size()-1; n>0; --n)
		{
			String layerName = MP.layers.getKey(n);
			Layer lay = (Layer) MP.layers.get(n);
			if (match.equals("*") || layerName.equalsIgnoreCase(match))
			{
				MP.removeLayer(layerName);
				if (lay.pf != null) lay.pf.close();
			}
			else if (lay instanceof LayerDrawable )
			{
				((LayerDrawable)lay).removeDrawable(match);
			}
		}
		
		// In states 3 and 10 the layers are removed but the plot is not reset or redrawn.
		if (state == 3 || state == 10) return;
		
		MP.reset(-1);
		// With only layer 0 left, the zoom is cleared completely before the refresh.
		if (MP.layers.size() == 1) MP.unzoom(0);
		refresh();
	}
	
	/**
	 * "*" removes every feature. Any other name is matched without regard to case. The same string
	 * is then passed to every drawable layer, so feature drawables of that name go as well.
	 */
	public void removeFeature(String match)
	{
		KeyVector features = MP.getFeatures();
		boolean all = match.equals("*");
		for (int i=features.size()-1; i>=0; --i)
		{
			String featureName = features.getKey(i);
			if (all || featureName.equalsIgnoreCase(match))	MP.removeFeature(featureName);
		}
		
		// also remove any feature drawables
		for (int n=MP.layers.size()-1; n>0; --n)
		{
			Layer lay = (Layer) MP.layers.get(n);
			if (lay instanceof LayerDrawable )
			{
				((LayerDrawable)lay).removeDrawable(match);
			}
		}
	}
	
	/**
	 * Reads once from every open file layer and every drawable layer, and returns the status of
	 * the last layer that reported new data (with values 1 then 3 the result is 3, and with 3 then
	 * 1 it is 1). Autoscaling runs only when no full rescale is pending, a low scale bit is set
	 * and the scale average is positive.
	 */
	private int getData()
	{
		int status = 0;
		boolean autoscale = (rescale == 0 && (MP.scale & 3) != 0 && MP.getScaleAvg() > 0); 
		
		for (int n=1; n<MP.layers.size(); ++n)
		{
			Layer lay = (Layer) MP.layers.get(n);
			if (lay==null) continue;
			PlotFile pf = lay.pf;
			
			if ((pf != null && pf.isOpen()) || (lay instanceof LayerDrawable))
			{
				int stat = lay.getData(0);
				if (stat > 0)
				{
					status = stat;
					// Paged layers are left out of range updates while autoscaling.
					if (autoscale && !lay.isPaged) lay.findRange();
				}
				else if (stat == -1)
					pf.close();

				// Compared with == on purpose: automatic exit happens only when the exit mask is
				// exactly EXIT_AUTO, and then any layer with no new data ends the plot.
				if (exit == EXIT_AUTO && stat <= 0) exiting = true;
			}
			else if (pf != null && nice > 0)
				openLayerFile(lay, pf, null);
			else if (autoscale && lay.getNeedsRescale())
			{
				
			}
		}

		if (status > 0 || imageFlag)
		{
			// Full rescale: the range is recomputed, user bounds and units are applied around it,
			// and rescale becomes 2 so the next refresh() redraws fully and clears it.
			if (rescale > 0)
			{
				MP.findRange();
				setBoundsFromArgs();
				MP.applyUserBounds("OUTER");
				if (MA.find("XU")) MP.setXUnits(MA.getS("XU"));
				if (MA.find("YU")) MP.setYUnits(MA.getS("YU"));
				if (MA.find("ZU")) MP.setZUnits(MA.getS("ZU"));
	
				MP.useRange();
				MP.applyUserBounds("VIEW");
				rescale = 2;
			}
			else if (autoscale && status != 3)
			{
				// Autoscale is skipped while zoomed and when the status is 3. A change of scale
				// also marks rescale 2 to force a full redraw.
				if (MP.getZoomLevel() == 0)
				if (MP.autoScale(automask, false))
					rescale = 2;
			}
		}
		
		// The view is re-applied once after an image flag and the flag cleared, so this happens
		// once for each setImageFlag(true).
		if (imageFlag)
		{
			MP.setView(MP.view, false, true);
			imageFlag = false;
		}
		
		return status;
	}

	private void refresh()
	{
		refresh(0);
	}
	private void refresh(int flag)
	{
		// No drawing happens in states 6, 3 or 10, or once exiting.
		if (state == 6 || state == 3 || state == 10 || exiting) return;
		// Any flag but 2 drops queued REFRESH messages, because this refresh supersedes them.
		if (flag != 2) MQ.remove("REFRESH");
		// A pending rescale forces a full redraw, whatever flag was asked for.
		if (rescale > 0) flag = 0;
		if (MP.status == 1) MP.refresh(flag);
		// Only 2 is cleared. A rescale of 1, pending from a newly opened file, survives until
		// getData() performs it.
		if (rescale == 2) rescale = 0;
	}
	
	private void resize(int mode)
	{
		MP.resize();
	}
	
	public boolean isRealTimeMode() { return realtime > 0; }
	public boolean isReverseColorsMode() { return MA.getState("/REVERSECOLORS", false); }
	/**
	 * When true, the next getData() pass rescales and re-applies the view even without new layer
	 * data. openFileWithLimits() clears it before opening files.
	 */
	private boolean imageFlag;
	
	@InternalUseOnly
	public void setImageFlag(boolean imgFlag)
	{
		imageFlag = imgFlag;
	}
	
	/**
	 * Turn on or off Drag and Drop functionality for the plot window.
	 * 
	 * @param allow - True for on, False for off.
	 */
	public void setDragAndDrop(boolean allow) {
		MP.setDragAndDrop(allow, MQ);
	}

	public void setXCnt(int mode) 
	{ 
		if (mode == controls) return;
		controls = mode; 
	}
	/**
	 * The current mask is the base for Parser.mask(), so the string is parsed against the existing
	 * control bits.
	 */
	public void setXCnt(String mode) { setXCnt(Parser.mask(pointerMessageList, mode, controls)); }

	public void setMTag(Table t) { mtag = t; }
	public Table getMTag() { return mtag; }
	
	public int processMessage(Message msg) { return processMessage(msg, false); }

	/**
	 * directSend forces handling on the calling thread. Returns 0 when the message was handled, 9
	 * for an allowed EXIT, and -1 when it was queued or ignored.
	 */
	public int processMessage(Message msg, boolean directSend)
	{
		Table quals = Convert.o2t(msg.quals);
		
		// The key M is turned into a MENU message and continues through the dispatch below. A and
		// Enter are handled here, and other keys end in the empty KEYPRESS branch.
		if (msg.name.equals("KEYPRESS"))
		{
			String text = (String)msg.data;
			if (text.equalsIgnoreCase("M"))
				msg.name = "MENU";
			else if (text.equalsIgnoreCase("A"))
			{
				MP.setReadout("~INDEX");
				return -1;
			}
			else if (text.equalsIgnoreCase("Enter"))
			{
				if ((exit & EXIT_RETURN) != 0)
					exiting = MP.cancel = true;
				return -1;
			}
		}
		
		// Key releases are always ignored.
		if (msg.name.equals("KEYRELEASE"))
		{
			return -1;
		}
		
		
		// In pipeMode 3 a drag rubber-band is drawn and relayed at once. The same message then
		// also goes through the normal dispatch below.
		if (M!=null && M.pipeMode == 3 && msg.name.equals("DRAG"))
		{
			MP.rubberbox(0);
			sendMouseMessage(msg, ONDRAG);
		}
		
		// Messages named PAINT, POINTER, DRAG and PAN (exact names only) are handled on any
		// thread. Every other message is handled only on the command's own thread or when
		// directSend is set, and is otherwise queued.
		if (thisIsMe() || directSend || "PAINT".equals(msg.name) || "POINTER".equals(msg.name)
				|| "DRAG".equals(msg.name) || "PAN".equals(msg.name))
		{
			if (msg.name.equals("PAINT"))
			{
				MP.paint((Graphics)msg.data);			
			}
			else if (msg.name.equals("KEYPRESS"))
			{
				// already handled above
			}
			else if (msg.name.equals("RESIZE"))
			{
				setCursor(null);
				resize(0);
				// In pipeMode 3 a resize clears MP.cancel.
				if (M.pipeMode == 3) MP.cancel = false;
			}
			else
			{
				// MP has the first chance and the superclass the second. The cases below run only
				// when both decline.
				if (MP!=null && MP.processMessage(msg, getMessageHandler(), this)==1) return 0;
				else if (super.processMessage(msg)!=-1) return 0;
				
				if (msg.name.equals("POINTER") || msg.name.equals("DRAG"))
				{
					// Pointer and drag messages with info 9 are dropped.
					if (msg.info == 9) 
						return 0;
					if (ENABLE_JEFF_TITLE_CHANGES) {
						msg.data = MP.getPosition();
						MP.formatReadout(msg.info);
						MP.updateCursor();

						if (msg.name.equals("DRAG"))
						{
							setCursor("Crosshair");
							MP.rubberbox(0);
							sendMouseMessage(msg, ONDRAG);
						}
						else 
						{
							setCursor(null);
							msg.name = "MARK";
							if (MP.px > MP.ix1 && MP.px < MP.ix2 && MP.py > MP.iy1 && MP.py < MP.iy2)
								sendMouseMessage(msg, ONMOTION);
						}
					}
					else {
						// otherwise track the number of incoming events;
						// they are handled later by updatePointer() from process()
						pointerCount++;
						// The delay is timed from the first event of a burst, so a steady stream
						// still updates about every 0.1 s.
						if (pointerCount == 1)
							pointerTime = Time.current();
						pointerMsg = msg;
					}
				}
				else if (msg.name.equals("FOCUS") || msg.name.equals("MOVED"))
				{
				}
				else if (msg.name.equals("HOVER"))
				{
					// A hover is relayed under the ONCLICK bit, with the pointer position as its
					// data.
					msg.data = MP.getPosition(MP.px, MP.py);			
					sendMouseMessage(msg, ONCLICK);
				}
				else if (msg.name.equals("MARK_MESSAGE") || (msg.name.equals("BUTTON") && msg.info%100 == 1))
				{
					msg.name = "MARK";
					msg.data = MP.getPosition(MP.px, MP.py);
					if (stealNextClick != null) {
						StealsMouseClick smc = stealNextClick;
						stealNextClick = null;
						smc.mouseClicked(msg);
					} else {
						sendMouseMessage(msg, ONCLICK);
					}
				}
				else if (msg.name.equals("BUTTON")) { /* skip */ }
				else if (msg.name.equals("REFRESH"))
				{
					// State is reset first so the following full refresh(0) redraws everything.
					MP.resetForRefresh();
					refresh();
				}
				else if (msg.name.equals("HOLDREFRESH"))
				{
					MP.setHoldRefresh((String)msg.data);
				}
				else if (msg.name.equals("RESIZE"))
				{
					setCursor(null);
					resize(0);
				}
				else if (msg.name.startsWith("DRAGBOX"))
				{
					setCursor(null);
					MP.rubberbox(-1);
					sendMessage(msg);
				}
				else if (msg.name.equals("DBLCLICK"))
				{
					// Sets whether double-click zoom is allowed from the message data.
					MP.setDblClickZoom(Convert.o2z(msg.data));
				}
				else if (msg.name.equals("DBLCLICKZOOM"))
				{
					sendMessage(msg);
				}
				else if (msg.name.equals("DBLCLICKUNZOOM"))
				{
					sendMessage(msg);
				}
				else if (msg.name.startsWith("ZOOMIN"))
				{
					handlePercentZoomMessage(msg);
				}
				else if (msg.name.startsWith("ZOOMOUT"))
				{
					handlePercentZoomMessage(msg);
				}
				else if (msg.name.startsWith("ZOOM"))
				{
					setCursor(null);
					int flags = 0;
					MP.rubberbox(-1);
					// Letters after the first character select axes: ZOOMX gives 1, ZOOMY gives 2,
					// ZOOMXY gives 3 and plain ZOOM gives 0.
					if (msg.name.indexOf('X') > 0) flags |= 1;
					if (msg.name.indexOf('Y') > 0) flags |= 2;
					// a mimicked message only applies to the X axis
					if (quals != null && !StringUtil.isEmpty(quals.getS("MIMIC_ORIGIN"))) {
						flags = 1;
					}
					// Only a zoom that changed the plot is refreshed and relayed, so listeners and
					// mimics see only real changes.
					if (MP.zoom(msg.data,flags))
					{
						refresh();
						sendMessage(msg);
					}
				}
				else if (msg.name.equals("UNZOOM"))
				{
					// info becomes the remaining zoom level, or -1 when nothing was zoomed. The
					// message is relayed in either case, with the current bounds and times
					// attached.
					if (MP.unzoom())
					{
						refresh();
						msg.info = MP.getZoomLevel();
					}
					else
						msg.info = -1;
					DragBox db = MP.getZoomBounds();
					addTimeValuesFromPlot(db);
					msg.data = db;
					sendMessage(msg);
				}
				else if (msg.name.equals("PANXY"))
				{
					// info -9 shows the NERESIZE cursor, and any other value shows the move
					// cursor.
					setCursor(msg.info == -9 ? "NERESIZE" : "MOVE");
					int flags = 3;
					// a mimicked message only applies to the X axis
					if (quals != null && !StringUtil.isEmpty(quals.getS("MIMIC_ORIGIN"))) {
						flags = 1;
					}
					if (MP.panxy(msg.data, flags))
					{
						refresh(3);
						sendMessage(msg);
					}
				}
				else if (msg.name.equals("PANX"))
				{
					setCursor("MOVE");
					if (MP.panxy(msg.data, 1))
					{
						refresh();
						sendMessage(msg);
					}
				}
				else if (msg.name.equals("PANY"))
				{
					setCursor("MOVE");
					int flags = 2;
					// a mimicked message only applies to the X axis
					if (quals != null && !StringUtil.isEmpty(quals.getS("MIMIC_ORIGIN"))) {
						flags = 1;
					}
					if (MP.panxy(msg.data, flags))
					{
						refresh();
						sendMessage(msg);
					}
				}
				else if (msg.name.equals("PANTW"))
				{				
					setCursor("MOVE");
					if (MP.pantw(msg.data,msg.info))
					{
						refresh();
						sendMessage(msg);
					}
				}
				else if (msg.name.equals("PANOBS") || msg.name.equals("PANGEO"))
				{
					setCursor("HAND");
					
					if (MP.panobs(msg.data))
					{
						refresh(3);
						sendMessage(msg);
					}
				}
				else if (msg.name.equals("MENU"))
				{
					// Menu replies come back as messages named after the upper-cased menu title.
					// The PLOT, MORE, FILE, FEATURE, WINDOW, TYPE and THEME branches below match
					// those titles.
					new GMenu(MP,"Plot","Files,Layers,Features,View,Mode,Scale,Axis,Readout,Legend,Options,Query,Export,More,Exit",0,0,this);
				}
				else if (msg.name.equals("PLOT"))
				{
					String text = (String) msg.data;
					if (text.equals("FILES"))
					{
						int i=MP.layers.size();
						// The menu lists layer names from index 1 up, so layer 0 is never offered.
						new GMenu(MP,"File","AddNew,Reread,"+MP.layers.getKeyList(1,i),0,0,this);
					}
					else if (text.equals("QUERY"))
					{
						new GQuery(MP,"Query Plot",this,0,this);
					}
					else if (text.equals("FEATURES"))
					{
						String menuitems;
						if (MP.features.size()>0)
							menuitems = "Load,Save,AddNew,DeleteAll,"+MP.features.getKeyList();
						else
							menuitems = "Load,Save,AddNew";
						new GMenu(MP,"Feature", menuitems, 0, 0, this);
					}
					else if (text.equals("MORE"))
					{
						new GMenu(MP,"More","About,Window,Controls,Animate,Theme," +
										    "Precision,Type,~Dots,Locate,GoToLocation",0,0,this);
					}
					else if (text.equals("TYPE"))
					{
						new GMenu(MP,"Type", typeList,0,0,this);
					}
					else if (text.equals("EXIT"))
					{
						if ((exit & EXIT_MENU) != 0)
							exiting = MP.cancel = true;
					}
					else if (text.equals("EXPORT"))
					{
						// With no usable image type a dialog explains why. Otherwise a file
						// chooser suggests myplot with the suggested extension, and its reply
						// arrives as EXPORTIMAGE.
						String types[] = ExportImage.getFileTypes(true);
						String ext = ExportImage.getSuggestedType();
						String filter = "*." + StringUtil.join(types, "|");
						if(types.length == 0) {
							new GDialog(MP, "Can not export plot: Java can not find an appropriate export library.", 0, 0, 0, null);
						} else {
							int flags = Parser.mask(GFiles.flagsList, "QUAL|SINGLEAUX|HIDEOPTS", 0);
							new GFiles(MP,"ExportImage", "myplot." + ext, filter, null, M, 0, 0, flags, this);
						}

					}
					else
						MP.configure(text);
				}
				else if (msg.name.equals("EXPORTIMAGE"))
				{
					// A file name without an extension gets the suggested type. Write errors are
					// printed with a stack trace and do not stop the plot.
					FileName fname = FileName.toFileName(msg.data);
					String ext = fname.getExt();
					if(ext == null || ext.length() == 0) {
						ext = ExportImage.getSuggestedType();
						fname.setExt(ext);
					}
					M.info("Exporting image " + fname);
					try {
						MP.exportImage().writeToFile(fname.toLocalFileName(), ext);
					} catch (Exception e) {
						M.printStackTrace("Unable to export image TYPE=" + fname.getExt() + " FILENAME=" + fname + ".", e);
					}					
				}
				else if (msg.name.equals("NOFILE"))
				{
				}
				else if (msg.name.equals("MORE"))
				{
					String text = (String) msg.data;
					if (text.equals("WINDOW"))
					{
						new GMenu(MP,"Window","Toggle,Push,Pop,Panel",0,0,this);
					}
					else if (text.equals("CONTROLS"))
					{
						// The menu starts at the current mask and allows several choices. Its
						// CONTROLS reply stores msg.info as the new mask.
						new GMenu(MP,"Controls", pointerMessageList, controls, GMenu.MULTI,this);
					}
					else if (text.equals("ANIMATE"))
					{
						new GValue(MP,"Time",atime,atime1,atime2,atinc,'T',0,this);
					}
					else if (text.equals("THEME"))
					{
						new GMenu(MP,"Theme",
								"DeskTop,Default,WoB,GoB,BoW,MnM,Browser,Gear1,Gear2,Gear3,Gear4,Nak",0,0,this);
					}
					else if (text.equals("PRECISION"))
					{
						// Precision can be chosen from -1 to 20 in steps of 1.
						new GValue(MP, "Precision", MP.getPrecision(), -1,  20, 1, 'L', 0, this);
					}
					else if (text.equals("TYPE"))
					{
						new GMenu(MP,"Type", typeList, type,0,this);
					}
					else if (text.equals("~DOTS"))
					{
						// Every layer from index 1 up gets the ~DOT line type. Type changes made
						// this way are not stored in the type field.
						for (int n=1; n<MP.layers.size(); ++n)
							((Layer)MP.layers.get(n)).getLine().setType("~DOT");
					}
					else if (text.equals("LOCATE"))
					{
						// Adds a red YOUAREHERE marker at the current position and opens its
						// dialog. Using it again replaces the feature under the same name.
						Position pos = MP.getPosition();
						Feature feature = new Feature();
						feature.getLine().setColor("RED");
						feature.setType("TEXT|OSYMBOL");
						feature.setText("YouAreHere");
						feature.setX(pos.x);
						feature.setY(pos.y);
						
						MP.addFeature("YOUAREHERE", feature);
						feature.dialog();
					}
					else if (text.equals("GOTOLOCATION"))
					{
						goToLocationDialog();
					}
					else if (text.equals("ABOUT"))
					{
						final String messageText = "NeXtMidas PLOT 3.7.1";
						if (Theme.getOption(64) ) {
							MJPopup popup = MJPopup.createOk(MP.getPanel(), "About PLOT", -1, messageText);
							popup.display(0);
						} else {
							new GAlert(MP, "ABOUT:PLOT", messageText , "OK",1,0,this);
						}
					}
				}
				else if (msg.name.equals("ABOUT:PLOT"))
				{
				}
				else if (msg.name.equals("GOTOLOCATION"))
				{
					goToLocationHandler((Table)msg.data);

				}
				else if (msg.name.equals("FILE") || msg.name.equals("LAYER"))
				{
					String text = (String) msg.data;
					// ADDNEW opens a chooser whose reply is OPENFILE, REREAD rereads every file
					// layer, and any other text is taken as a layer name to configure.
					if (text.equals("ADDNEW"))
					{
						int flags = Parser.mask(GFiles.flagsList, "PATH|EXT", 0);
						new GFiles(MP,"OpenFile",null,"*.tmp|prm|shp|jpg|png",null,M,0,0,flags, this);
					}
					else if (text.equals("REREAD"))
					{
						for (int n=1; n<MP.layers.size(); ++n)
							((Layer)MP.layers.get(n)).reread();
					}
					else
						((Layer)MP.layers.get((String)msg.data)).configure();
				}
				else if (msg.name.equals("FEATURE"))
				{
					String text = (String) msg.data;
					if (text.equals("LOAD"))
					{
						new GFiles(MP,"LoadFeaturesFromFile",null,"*.tbl",null,M,0,0,Parser.mask(GFiles.flagsList, "EXT", 0), this);
					}
					else if (text.equals("SAVE"))
					{
						new GFiles(MP,"SaveFeaturesToFile",null,"*.tbl",null,M,0,0,0, this);
					}
					else if (text.equals("ADDNEW"))
					{
						Position p = MP.getPosition(MP.px, MP.py);
						Feature f = new Feature();
						f.setX(p.x);
						f.setY(p.y);
						
						// New features get the first free name of the form F<n>.
						MP.addFeature(getAutoFeatureName("F"),f);
						f.configure();
					}
					else if (text.equals("DELETEALL"))
					{
						new GMenu(MP,"Delete All Features?","Yes,No",0,0,this);
					}
					else
					{
						Feature f = (Feature) MP.features.get(text);
						f.configure();
					}
				}
				else if (msg.name.equals("LOADFEATURESFROMFILE"))
				{
					MP.loadFeatures((String) msg.data);
				}
				else if (msg.name.equals("SAVEFEATURESTOFILE"))
				{
					MP.saveFeatures((String) msg.data);
				}
				else if (msg.name.equals("DELETE ALL FEATURES?"))
				{
					// Only an exact YES reply deletes the features.
					if ("YES".equals(msg.data))
						MP.removeAllFeatures();
				}
				else if (msg.name.equals("CONTROLS"))
				{
					controls = msg.info;
				}
				else if (msg.name.equals("SHOW"))
				{
					MP.display(msg.info);
				}
				else if (msg.name.equals("SHOWN"))
				{
					// Once the status is -2 it is never overwritten, so process() keeps returning
					// -1.
					if (MP.status != -2)
						MP.status = msg.info;
				}
				else if (msg.name.equals("WINDOW"))
				{
					String text = (String) msg.data;
					// Closing the window ends the plot only when EXIT_WINDOW is in the exit mask.
					if (text.equals("CLOSING") && (exit & EXIT_WINDOW) != 0)
						exiting = MP.cancel = true;
					else if (text.equals("TOGGLE"))
					{
						MP.pop(-1);
					}
					else if (text.equals("PUSH"))
					{
						MP.pop(0);
					}
					else if (text.equals("POP"))
					{
						MP.pop(1);
					}
				}
				else if (msg.name.equals("OPENFILE"))
				{
					openFileWithLimits(msg);
				}
				else if (msg.name.equals("CLOSEFILE"))
				{
					closeFile((String)msg.data);
				}
				else if (msg.name.equals("TIME"))
				{
					atime = Convert.o2d(msg.data);
					MP.setTime(atime);
				}
				else if (msg.name.equals("TYPE"))
				{
					setType((String)msg.data);
					refresh();
				}
				else if (msg.name.equals("PRECISION"))
				{
					MP.setPrecision(Convert.o2l(msg.data));
					refresh();
				}
				else if (msg.name.equals("THEME"))
				{
					MP.setTheme((String)msg.data);
					refresh();
				}
				else if (msg.name.equals("REPARENT"))
				{
					MP.reParent(msg.data);
					refresh();
				}
				else if (msg.name.equals("EXIT"))
				{
					if ((exit & EXIT_MESSAGE) != 0) return 9;
				}
				else if (msg.name.equals("XCUT"))
				{
					// Cuts read plot geometry, so a request from another thread is requeued to run
					// on the plot's own thread. Missing IX and IY default to the current pointer
					// pixel.
					if (!thisIsMe())
					{
						MQ.put(msg);
						return -1;
					}
					if (msg.data == null)
						msg.data = new Table("IX="+MP.px+",IY="+MP.py);
					doXYCut("X", ((Table)msg.data).getL("IX", MP.px),
								 ((Table)msg.data).getL("IY", MP.py),
									(plot)((Table)msg.data).getO("WIN"));
				}
				else if (msg.name.equals("YCUT"))
				{
					if (!thisIsMe())
					{
						MQ.put(msg);
						return -1;
					}
					if (msg.data == null)
						msg.data = new Table("IX="+MP.px+",IY="+MP.py);
					doXYCut("Y", ((Table)msg.data).getL("IX", MP.px),
								 ((Table)msg.data).getL("IY", MP.py),
									(plot)((Table)msg.data).getO("WIN"));
				}
				else if (msg.name.equals("DROPDATA")) {
					sendMessage(msg); // relay drop data message
				} else {
					M.warning("Unhandled message name=" + msg.name + " in PLOT from " + msg.from);
				}

			}
		}
		else
		{
			MQ.put(msg);
			return -1;
		}
		
		return 0;
	}

	/**
	 * An info of -1 closes every layer first. The qualifiers become new arguments for openFile(),
	 * and their OUTERLIMITS and VIEWLIMITS tables are applied key by key after the files are
	 * opened.
	 */
	protected void openFileWithLimits(Message msg)
	{
		if (msg.info == -1 ) 
			if( msg.name.equals("OVERLAY")) 
				M.warning("Plot.processOMessage: -1 cannot be msg.info value for opening overlays.");
			else 
				closeFile("*");
		
		Table quals = Convert.o2t(msg.quals);
		imageFlag = false;
		openFile(Convert.o2s(msg.data), quals);
		
		if (quals == null) return;
		
		Table olimits = quals.getTable("OUTERLIMITS");
		if (olimits != null)
		{
			String[] keys = olimits.getKeys();
			for(String key:keys)
				MP.setOuterLimits(key, olimits.getD(key));
		}				
		Table vlimits = quals.getTable("VIEWLIMITS");
		if (vlimits != null)
		{
			String[] keys = vlimits.getKeys();
			for(String key:keys)
				MP.setViewLimits(key, vlimits.getD(key));
		}				
	}

	/**
	 * Handles only the latest coalesced pointer event and resets the count. A drag draws the
	 * rubber-band and is relayed as ONDRAG. A move is renamed MARK and relayed as ONMOTION only
	 * when the pointer lies strictly inside the inner pixel box.
	 */
	private void updatePointer()
	{ 
		if (pointerMsg == null) return; // shouldn't happen
		pointerCount = 0;
		Message msg;
		
		msg = pointerMsg;
		msg.data = MP.getPosition();
		MP.formatReadout(msg.info);
		MP.updateCursor();

		if (msg.name.equals("DRAG"))
		{
			setCursor("Crosshair");
			MP.rubberbox(0);
			sendMouseMessage(msg, ONDRAG);
		}
		else 
		{
			setCursor(null);
			msg.name = "MARK";
			if (MP.px > MP.ix1 && MP.px < MP.ix2 && MP.py > MP.iy1 && MP.py < MP.iy2)
				sendMouseMessage(msg, ONMOTION);
		}
		
	}
	
	/**
	 * The percentage comes from the PERCENT qualifier when present. Otherwise it is read from the
	 * data and written into the qualifiers, so relayed and mimicked copies carry the same value. A
	 * positive value or -1 zooms by percent, and 0 or other negatives use MP's default step.
	 */
	private void handlePercentZoomMessage(Message msg) {
		float percent = 0.5f;
		boolean setInQuals = false;
		Table t = null;
		if (msg.quals != null) {
			t = (Table)msg.quals;
			if (t.containsKey("PERCENT")) {
				percent = t.getF("PERCENT", percent);
				setInQuals = true;
			}
		}
		if (!setInQuals) {
			percent = Convert.o2f(msg.data, this);
			if (t == null) t = new Table();
			t.put("PERCENT",  percent);
			msg.quals = t;
		}
		if (percent > 0 || percent == -1) {
			if (msg.name.equals("ZOOMIN")) {
				MP.zoomIn(percent);
			} else {
				MP.zoomOut(percent);
			}
		} else {
			if (msg.name.equals("ZOOMIN")) {
				MP.zoomIn();
			} else {
				MP.zoomOut();
			}
		}
		DragBox db = MP.getZoomBounds();
		addTimeValuesFromPlot(db);
		msg.data = db;
		sendMessage(msg);
	}

	/**
	 * The bounds are filled with TMin and TMax in ascending order, while T1 and T2 are copied as
	 * MP reports them.
	 */
	private void addTimeValuesFromPlot(DragBox db) {
		double tmin = Math.min( MP.getTMin(), MP.getTMax() );
		double tmax = Math.max( MP.getTMin(), MP.getTMax() );
		db.setTMin(tmin);
		db.setT1(MP.getT1());
		db.setTMax(tmax);
		db.setT2(MP.getT2());
	}
	
	/**
	 * Writes the pointer position into results under each mtag label. In a map view X, Y and Z are
	 * longitude, latitude and altitude, while X+Y always adds plain x and y. For example X=MX
	 * stores the x coordinate under MX.
	 */
	private void updateMtagResults() {
		if (mtag != null) {
			String [] keys = mtag.getKeys();
			Position p = MP.getPosition(MP.px, MP.py);
			
			for (String key: keys) {
				String resLabel = mtag.getS(key);
				if (key.equalsIgnoreCase("X")) MR.put(resLabel, MP.isMapView() ? p.lon : p.x);
				if (key.equalsIgnoreCase("Y")) MR.put(resLabel, MP.isMapView() ? p.lat : p.y);
				if (key.equalsIgnoreCase("Z")) MR.put(resLabel, MP.isMapView() ? p.alt : p.z);
				if (key.equalsIgnoreCase("X+Y")) MR.put(resLabel, (p.x + p.y));
			}
		}
	}		
	
	/**
	 * Zoom, unzoom and pan messages, including ZOOMIN and ZOOMOUT, are copied to every mimic
	 * handler with MIMIC_ORIGIN set to this plot's id. A message that already carries MIMIC_ORIGIN
	 * is not copied again, which stops two plots mimicking each other from echoing forever. Every
	 * message is still relayed normally at the end.
	 */
	@Override
	protected void sendMessage(Message msg) {
		// only process the mimic calls for things that scroll/pan/zoom
		if (msg.name.startsWith("ZOOM") || msg.name.startsWith("UNZOOM") || msg.name.startsWith("PAN")) {
			Table quals = Convert.o2t(msg.getQuals());
			// If we are "mimicking" a call, don't propagate the mimic or you could get into a loop
			if (!mimic.isEmpty() && (quals == null || StringUtil.isEmpty(quals.getS("MIMIC_ORIGIN")))) {
				if (quals == null) msg.setQuals(quals = new Table());
				// The copies get their own qualifier table, so MIMIC_ORIGIN is never added to the
				// original message.
				Table quals2 = quals.copy();
				quals2.put("MIMIC_ORIGIN", id);
				for (Map.Entry<String, MessageHandler> e : mimic.entrySet()) {
					if (e.getValue() == null)
						e.setValue(M.registry.getMessageHandler(e.getKey(), -1));
					Message mmsg = new Message(msg.name, msg.info, msg.data, null, this, quals2);
					e.getValue().processMessage(mmsg);
				}
			}
			if(rmif != null)
				modifyRmifProperty();
		}
		super.sendMessage(msg);		
	}
	
	/**
	 * Process XCUT or YCUT command by loading a plot with the cut data along the specified x,y
	 * pixel position. The base layer file must be a DataFile that is not a pipe.
	 * <br><br>
	 * If a pre-existing Plot is specified or registered under the cut plot ID, its files are
	 * replaced with the cut data via openFile(); otherwise a new PLOT is started.
	 * <br><br>
	 * The created Plot ID will be "[CUTTYPE]CUT_[PLOTID]", or "[CUTTYPE]CUT_[FILETAG]" if this plot has no ID.
	 * @param cutType X or Y -- case insensitive
	 * @param ix - pixel index of X position in plot,
	 * @param iy - pixel index of Y position in plot
	 * @param plotprim - null if plot for cut does not exist, otherwise, plot object to open new data on (See also openFile() )
	 */
	public void doXYCut(String cutType, int ix, int iy, plot plotprim)
	{
		// Pixels outside the plot area, with edges included, are refused. The base layer's file
		// must be a non-pipe DataFile, and any exception while checking this, including a missing
		// base layer, gives the same warning.
		if (ix < MP.ix1 || ix > MP.ix2 || iy < MP.iy1 || iy > MP.iy2) {
			M.warning("Mouse position out of bounds. Unable to create " + cutType + "Cut.");
			return;
		}

		char cutFlag = cutType.toUpperCase().charAt(0);
		double x = MP.getrx(ix, iy);
		double y = MP.getry(ix, iy);
		boolean xcut = cutFlag == 'X';
		boolean ycut = cutFlag == 'Y';
		Layer lay = getLayer();
		String qualString = "";
		boolean zoom = false;
		
		double boundsMin = xcut ? MP.getXMin() : MP.getYMin();
		double boundsMax = xcut ? MP.getXMax() : MP.getYMax();
		
		double fstart = 0;
		
		// Verify we have a DataFile
		DataFile tmpFile;
		try {
			tmpFile = (DataFile) lay.getFile();
			Table quals = (Table) tmpFile.getQualifiers();
			if (quals != null) {
				qualString = quals.toString();
			}
			if (tmpFile.isPipe()) {
				M.warning(cutFlag + "Cut not supported for piped files. File:[" + tmpFile.getTag() +"]");
				return;
			}
		} catch (Exception e) {
			M.warning("Missing or invalid file type for " + cutFlag + "Cut. File must be a DataFile (Midas Blue File)");
			return;
		}
		
		// A cut zooms its result plot only when the user set limits on the cut axis. The current X
		// or Y minimum and maximum become the zoom bounds.
		Table userBounds = MP.viewLimits;
		
		if (xcut) {
			if(userBounds.containsKey("X1") || userBounds.containsKey("X2")) {
				zoom = true;
			}
		} else if (ycut) {
			if(userBounds.containsKey("Y1") || userBounds.containsKey("Y2")) {
				zoom = true;
			}
		}
			
		String cutPlotID = null;
		// For example, an X cut of a plot with ID P1 is named XCUT_P1, and a plot with no ID uses
		// the file tag.
		if ( getID().isEmpty() ) {
			cutPlotID = cutFlag + "CUT_" + tmpFile.getTag();
		} else {
			cutPlotID = cutFlag + "CUT_" + getID();
		}
		
		String thinCmd;
		String plotCmd;
		String outFile;
		
		// Prepare and choose thin command 
		if (xcut) {
			// An X cut is the single frame at the pointer's y, read straight from the file with a
			// section (fstart:fstart+1). fstart is a double, so the section prints as, for
			// example, (12.0:13.0).
			fstart = tmpFile.getIndex(y,1, 2);
			// 1 sample cuts
			outFile = tmpFile.filename + "(" + fstart + ":" + (fstart + 1) + ")" + qualString;
			plotCmd = "PLOT/NICE=0/ID=" + cutPlotID + "/BG/READOUT=\"+OnAxis\" " + outFile
				+ " CM=" + MP.getMode()
				+ " VIEW=" + MP.getView()
				+ " READOUT=" + MP.getReadout(); 
		} else if (ycut) {
			// Pass in a starting index, end will be written out sample + 1
			fstart = tmpFile.getIndex(x,5,2);

			// A Y cut is written to a RAM file by thin. The file's X axis takes the layer's Y
			// start, delta and units.
			outFile = "ram:ycut_{type=1000,XStart=" + lay.getYStart() +
			",XDelta=" + lay.getYDelta() +
			",XUnits=" + MP.getYUnits() + ",YUnits=NONE}";
			
			thinCmd = "thin " 
				+ tmpFile.filename + qualString
				+ " " + outFile + " fstart=" + fstart + " fend=" + (fstart + 1);
			Shell.runCommand(M, thinCmd);
			
			plotCmd = "PLOT/NICE=0/ID=" + cutPlotID + "/BG/READOUT=\"+OnAxis\" " + outFile;
			
		} else {
			M.warning("Invalid CUT type of [" + cutType + "]Cut. Cut must be 'X' or 'Y'");
			return;
		}
		
		Command cmd = M.registry.getCommand(cutPlotID, 1);
		if ( plotprim == null && cmd != null && cmd instanceof plot ) {
				plotprim = (plot) cmd;
		}
		// An existing cut plot, passed in or found under the cut ID, is refilled and zoomed on its
		// next process() pass. Otherwise a new PLOT command runs with the Y range set from this
		// plot's original Z bounds.
		if (plotprim != null) {
			plotprim.closeFile("*");
			plotprim.openFile(outFile);
			
			if (zoom) {
				plotprim.zoomTo = new Table("{X1="+boundsMin+",X2="+boundsMax+"}");
			}
		} else {
			plotCmd += " Y1=" + MP.orz1 + " Y2=" + MP.orz2;
			if (zoom) {
				plotCmd += " ZOOMTO={X1="+boundsMin+",X2="+boundsMax+"}";
			}
			Shell.runCommand(M, plotCmd);
		}
	}
	
	// Show the Go To Location dialog
	private void goToLocationDialog()
	{
		final int TOGGLE_MASK = 0x00050410;
		
		double xDef = 0, xMin = -1.e37, xMax = 1.e37;
		String xName = "X";
		
		double yDef = 0, yMin = -1.e37, yMax = 1.e37;
		String yName = "Y";
		
		double rDef = 1, rMin = 0, rMax = 1.e37;
		
		boolean yFirst = false;
		
		if( MP.getView().equals("LatLon") || 
			MP.getView().equals("Mercator") ||
			MP.getView().equals("Geodetic") ) {
			rDef = 15;
			xMin = -180; xMax = 180;
			xName = "LON";
			yMin = -90; yMax = 90;
			yName = "LAT";
			yFirst = true;
		}
		
		GDialog gd = new GDialog(null, "GoToLocation", 200,75, "Submit,Cancel,Apply", "Apply", 0, this);
		gd.addTo(MP);
		GValue xValue = new GValue(null, "XVAL", xDef, xMin,xMax,1,16,this);
		GValue yValue = new GValue(null, "YVAL", yDef,yMin,yMax,1,16,this);
		
		xValue.setTitle(xName);
		yValue.setTitle(yName);
				
		if( yFirst ) {
			gd.addWidget(yValue);
			gd.addWidget(xValue);
		} else {
			gd.addWidget(xValue);
			gd.addWidget(yValue);
		}

		gd.addWidget(new GValue(null, "Radius", rDef, rMin, rMax, 0.1, 16, this));
		
		gd.addWidget(new GMenu(null, "Flags", "MarkLocation,Zoom", 1, TOGGLE_MASK, this));
		
		gd.resize(1);
	}
	
	// Process the popup dialog from the above method
	private void goToLocationHandler(Table tbl){
		double xPos = getDVal(tbl, "XVAL");
		double yPos = getDVal(tbl, "YVAL");
		double rad  = getDVal(tbl, "RADIUS");
		String flags = tbl.getS("FLAGS");
		
		boolean mark = Parser.find(flags, "MarkLocation", -1) >= 0;
		boolean zoom = Parser.find(flags, "Zoom", -1) >= 0;

		Feature feature = (Feature) MP.getFeatures().get("GOTO_LOCATION");	
		
		if( mark ) {
			if( feature == null )
			{
				feature = new Feature();
				feature.getLine().setColor("RED");
				feature.setType("HLINE|VLINE");
				MP.addFeature("GOTO_LOCATION",feature);
			}
			feature.setEnable( feature.getEnable() | 1 );
			feature.setX(xPos);
			feature.setY(yPos);
		} else if ( feature != null ) {
			MP.removeFeature("GOTO_LOCATION");
		}
		
		if( zoom ) {
			if( rad > 0 ) {
				// View 13 is switched to view 11 before the zoom box is applied.
				if(MP.view == 13)
					MP.setView(11);
				
				if( MP.zoom(new double[] {xPos-rad, xPos+rad, yPos-rad, yPos+rad}, 0) ) {
					MP.refresh();
				}	
			} else {
				M.warning("PLOT: Got GOTOLOCATION message with invalid radius, RADIUS=" + rad);
			}
		}
	}
	
	/**
	 * @return the registry IDs of the mimicked message handlers, separated by '|'.
	 */
	public String getMimic() { return StringUtil.join(mimic.keySet().toArray(), "|"); }

	/**
	 * Sets the registry IDs of the message handlers that mimic the zoom/pan of this plot.
	 * A leading '+' adds and a leading '-' removes an ID, otherwise the list is replaced.
	 * @param regIDs - registry IDs of the mimicking message handlers
	 */
	public void setMimic(String regIDs) { setMimic(regIDs, false); }

	@InternalUseOnly
	private void setMimic(String regIDs, boolean isOpen) {
		if (regIDs == null || regIDs.isEmpty()) {
			mimic.clear();
			return;
		}
		if (isOpen || !(regIDs.startsWith("+") || regIDs.startsWith("-"))) mimic.clear();
		// Outside open the lookup uses wait -1, and any handler still null is looked up again when
		// sendMessage() first uses it.
		int wait = (isOpen ? 0 : -1);
		String [] tokens = StringUtil.split(regIDs);
		for (String regID : tokens) {
			if (regID.startsWith("-")) {
				mimic.remove(regID.substring(1));
			} else {
				if (regID.startsWith("+")) regID = regID.substring(1);
				mimic.put(regID, M.registry.getMessageHandler(regID, wait));
			}
		}
	}

	/**
	 * Sets the RMIF primitive used for remote data, by registry ID.
	 * @param regID - registry ID of the RMIF primitive
	 */
	public void setRmif(String regID) { 
		// With compression still 0, linking an RMIF turns on option 3, so COMP=2 is sent.
		rmif = M.registry.get(regID, rmif.class, 0);
		if(compression == 0)
			compression = 3;
	}
	
	@InternalUseOnly
	public void modifyRmifProperty()
	{
		if (rmif == null) return;
		for (int i=1; i<MP.layers.size(); ++i) {
			Layer lay = (Layer) MP.layers.get(i);
			Rmif.Channel c = rmif.getChans().get(lay.name);
			if (c != null) {
				String modify = "{PROPERTY=" + c.rname + ",COMP=" + (compression - 1) + 
					   ",PLOTWIDTH=" + MP.ix21 + ",TRIM1=" + lay.getx1i() + ",TRIM2=" + lay.getx2i() + "}";
				
				MQ.put("MODIFY", 0, modify, c.r);
			}
		}
	}
	
	/**
	 * Sets the rmif compression option.
	 * @param rmifCmp - one of "Off", "Data", "Plot"
	 */
	public void setRMIFCompression(String rmifCmp) {
		// An unchanged option sends nothing. A change is pushed to the RMIF channels at once.
		int newCompression = Parser.find(compressionList, rmifCmp, compression, 0, 2);
		if(newCompression == compression)
			return;
		
		compression = newCompression;
		modifyRmifProperty();
	}
	
	/**
	 * Returns the current option for rmif compression
	 * @return the compression option: "Off", "Data" or "Plot"
	 */
	public String getRMIFCompression() {
		return Parser.get(compressionList, compression);
	}
	
	/**
	 * Deprecated: Use setRMIFCompression instead.  This method will be removed.
	 * @param cmp
	 */
	private void setCompression(String cmp) {
		M.deprecate("This method will be removed in a future release. Use reg.plot.rmifCompression");
		setRMIFCompression(cmp);
	}
	
	/**
	 * Sets the display mode of all layers in the PLOT to one of the following independent plot types:<br>
	 * "NONE", "LINE", "RASTER", "CONTOUR", "MESH", "POINT", "DOT"<br>
	 * When setting a new plot type all files are closed and reopened to recreate
	 * the layers, and the view is reset.
	 * 
	 * @param stype - plot type, ie: "LINE","RASTER","CONTOUR"
	 */
	public void setPlotType(String stype) {
		// NONE maps to 0, and any other name is looked up in typeList. An unchanged type is
		// ignored.
		int newType;
		
		if(stype.equalsIgnoreCase("NONE"))
			newType = 0;
		else
			newType = Parser.find(typeList, stype, type, 0, 2);
		
		if(newType == type)
			return;
		
		type = newType;
		
		// close/reopen the file to recreate the layers
		StringBuilder list = new StringBuilder();
		// Only layers backed by a file are collected, so table-only drawable layers are not
		// reopened after the switch.
		for(int i = 1;i < MP.layers.size();i++) {
			Layer l = (Layer) MP.layers.get(i);
			if(l != null && l.pf != null) {
				if(list.length() != 0)
					list.append("|");
				list.append(l.pf.getName());
			}
		}
		// Closing and reopening rebuilds every file layer through Layer.getLayer() with the new
		// type, and resetting the view to 0 lets the new base layer choose its default view.
		closeFile("*"); // close all and recreate
		MP.setView(0);
		openFile(list.toString());
	}
	
	/**
	 * Returns the plot type index
	 * @return 0 for "NONE", otherwise the 1-based index in typeList
	 */
	@InternalUseOnly
	public int getPlotTypeID() { return type; }
	
	/**
	 * Returns the specified plot file type in string format:<br>
	 * "LINE", "RASTER", "CONTOUR", "MESH", "POINT", "DOT"
	 * @return plot file type
	 */
	public String getPlotType() { return Parser.get(typeList, type); }


	// aliases for setPlotType/getPlotType
	public void setType(String stype) {setPlotType(stype);}
	public String getType() {return getPlotType();}


	public Layer getLayer()
	{
		return MP.getBaseLayer();
	}
	
	@InternalUseOnly
	public synchronized String getAutoFeatureName(String prefix)
	{
		// Counting starts past the current feature count and goes up until a free name is found.
		// With F1 and F3 present (size 2) it tries F3, then returns F4.
		KeyVector existingFeatures = MP.features;
		int featureNum = existingFeatures.size();
		int keyExists = 0;
		do {
			keyExists = existingFeatures.findKey(prefix + ++featureNum);
		} while(keyExists >= 0);
		return prefix + featureNum;
	}
		
	public void setXMult(int mult) {MP.setMult(mult, 'X');}
	public void setYMult(int mult) {MP.setMult(mult, 'Y');}
	public void setXMult(String mult) {MP.setMult(mult, 'X');}
	public void setYMult(String mult) {MP.setMult(mult, 'Y');}
	
	public void showLegend(String corner) {
		MP.createLegend();
		MP.getLegend().setCorner(corner);
	}
	
	public void hideLegend() {
		MP.getLegend().close();
	}
	
	public void stealNextMouseClick(StealsMouseClick smc) {
		stealNextClick = smc;
	}
	
	/**
	 * The controls bit decides only whether listeners get the message. Every layer, layer 0
	 * included, receives it through processMouseMessage() regardless.
	 */
	protected void sendMouseMessage(Message msg, int type) 
	{
		if ((controls & type) != 0) 
		{
			updateMtagResults();
			sendMessage(msg);
		}
		
		KeyVector layers = MP.getLayers();
		for(int i = 0;i < layers.size();i++) {
			((Layer)layers.get(i)).processMouseMessage(msg, type);
		}
	}
	
	/**
	 * A null cursor falls back to MP's user cursor and then to Default. An unchanged name,
	 * compared without case, is not set again.
	 */
	private void setCursor(String cursor)
	{	
		if (cursor == null) cursor = MP.getUserCursor();
		if (cursor == null) cursor = "Default";
		
		if (MP.getCursor().equalsIgnoreCase(cursor)) return;
		MP.setCursor(cursor,false);
	}
	
	/**
	 * Dialog replies may hold the widget itself in place of its value, so a widget is unwrapped
	 * before the value is converted to a double.
	 */
	private double getDVal(Table tbl, String name) {
		Object val = tbl.get(name);
		if(val instanceof GWidget)
			val = ((GWidget)val).getValue();
		return Convert.o2d(val);
	}
	
	/**
	 * Returns the user's fixed mode from the list, using the stored ocm.
	 */
	public String getComplexMode() { return Parser.get("Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z",ocm); }	
	
	/**
	 * An empty string makes the mode automatic. MP takes the base layer's derived mode, or 0 when
	 * there is no base layer, and ocm stays 0 so later base layers derive their own mode. Any
	 * other string fixes the mode.
	 */
	public void setComplexMode(String mode) 
	{
		if ("".equals(mode)) {
			int complexMode = 0;
			Layer lay = MP.getBaseLayer();
			if(lay != null) {
				complexMode = determineComplexMode(lay);
			}
			MP.setMode(complexMode);
			ocm = 0;
		} else {
			MP.setMode(mode);
			ocm = MP.mode;
		}
	}
	
	/**
	 * Checks in order: a file mode of 1 gives 3, X units of 3 give 1, and otherwise the layer's
	 * own default is used.
	 */
	private int determineComplexMode(Layer layer) {
		PlotFile pf = layer.getFile();
		if(pf.getMode() == 1)
			return 3;
		if(pf.getXUnits() == 3)
			return 1;
		return layer.getDefaultComplexMode();
	}
}
