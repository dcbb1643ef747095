package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Arrays;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Transform;
import nxm.sys.lib.XmUtil;

/**
   Layer class to display Table 5000 format data.
 */
public class LayerT5 extends Layer {

    /**
     * This converts meters to degrees of latitude. Example: a 1000 m radius becomes 1000 *
     * 45.07e-7 = 0.0045 degrees.
     */
    private static final double METERS_TO_DEG_LAT = 45.06686487146308e-7;
    /**
     * This converts meters to degrees of longitude. Example: 1000 m becomes 0.0090 degrees.
     */
    private static final double METERS_TO_DEG_LON = 89.83152841195214e-7;

    public static final String selectionModes = "Pixel,GreatArc";
    /**
     * setField(String) and getField() convert these names to and from the bit values below with
     * Parser.mask and Parser.mask2s, so a name added here needs a matching bit.
     */
    public static final String fieldList      = "Symbols,Labels,Elps,Cones,Connect";

    /**
     * setFlags(String) and getFlags() convert these names with Parser.mask and Parser.mask2s, so a
     * name added here needs a matching flag bit.
     */
    public static final String flagsList = "ConeFlagHoriz,ConeFlagVert,TimeScaleLabels,"
                                         + "AutoScaleLabels,FillCones";

    /**
     * Field and flag values are single bits so they can be OR'ed. The two selection codes are
     * plain values, not bits.
     */
    public static final int NEAREST_BY_PIXELS    = 1,
                            NEAREST_BY_GREAT_ARC = 2,
                            SYMBOLS   = 1,
                            LABELS    = 2,
                            ELLIPSES  = 4,
                            CONES     = 8,
                            CONNECT   = 16,
                            CONE_FLAG_HORIZ     = 1,
                            CONE_FLAG_VERT      = 2,
                            SHOW_TIME_SCALE_LABELS = 4,
                            AUTO_SCALE_LABELS   = 8,
                            FILL_CONES      = 16;

    /**
     * This splits on a comma or pipe with any spaces around it. Example: "name, pos|note" after
     * upper-casing gives NAME, POS, NOTE.
     */
    private static final String SPLIT_REGEX = "\\s*[,|]\\s*";

    /**
     * Storage for points. In linear mode deleted entries stay as null holes. In pipe mode the
     * array is a ring starting at firstPoint. Index-based public methods use storage indices.
     */
    private Pnt []points                = null;
    /**
     * This counts used slots including null holes. nullPoints counts the holes that addPoint may
     * reuse.
     */
    private int numPoints               = 0,
                nullPoints              = 0;            // number of null points (deleted)
    /**
     * -1 means linear storage. Any other value marks a ring buffer and is the storage index of the
     * oldest point.
     */
    private int firstPoint              = -1;

    private int autoSelMode             = NEAREST_BY_GREAT_ARC;
    /**
     * This is passed as the range to getNearest on mouse selection. It is a squared pixel distance
     * in pixel mode and a Transform.greatArc distance in great-arc mode.
     */
    private double autoSelRange         = 500000;
    /**
     * These bits are matched against the mouse action in processMouseMessage.
     */
    private int autoSelEnable           = 0;           // Button enable flag

    /** @deprecated */
    @Deprecated
    public int field                    = -1;           // enabled features (SYMBOLS, LABELS, ELLIPSES, CONES, CONNECT)
    /** @deprecated */
    @Deprecated
    public int select                   = -1;

    /** @deprecated */
    @Deprecated
    public double tlreg               = 10;           // labels zoom range

    /**
     * null shows only NAME in the selected label.
     */
    private String[] selectedKeys       = null;

    /**
     * These are byte offsets of each component inside one record, -1 when absent. Points built
     * from tables use -2 to mean present with no offset. Every check compares against -1, so -2
     * counts as present.
     */
    private int     bName           =-1,
                    bPos            =-1,
                    bPosp           =-1,
                    bCone           =-1,
                    bElps           =-1,
                    bFlag           =-1,
                    bConn           =-1,
                    bNote           =-1;

    private int     bHdg            =-1;

    // this is for vectors
    private int     bVec            =-1;
    private int     dVec            =-1;

    private  String fName           =null,
            fNote           =null,
            fCone           =null;

    private Transform transform     =null;

    private boolean  timeAxis       =false;

    private int      fontsize       = 0;
    private Font     font           = null;

    private Pix  pix                = null;

    private DataFile df            = null;
    /**
     * A value of 0 turns cone drawing off in draw.
     */
    private int      conic         = 1;
    private int      cdiv          = 60;
    private double   cangle        = 1;
    private double   crange        = 0;
    private boolean  leftLabels    = false;

    private Color selectColor      = Color.RED;

    /** Rendering flag. This determines which components/features are to be
        shown or used for rendering the plot cones. Values for flags are
        ConeFlagHoriz, ConeFlagVert, TimeScaleLabels, AutoScaleLabels, FillCones. */
    private int flags = CONE_FLAG_HORIZ | AUTO_SCALE_LABELS;

    /**
     * process rebuilds points only until this is set, and draw returns early while it is false.
     */
    private boolean initialized      =false;
    private boolean toLLA            =false;
    private boolean _labelZoom       =false;
    private boolean _symbols         =false;
    private boolean _labels          =false;
    private boolean _connect         =false;
    private boolean _connectAll      =false;
    private boolean _selected        =false;
    private Color   _color           =null;
    private boolean showAll          =false;

    /**
     * This stays false until the first point extends the range.
     */
    private boolean minMaxSet = false;
    private double minLon=0, maxLon=0;
    private double minLat=0, maxLat=0;
    private double minAlt=0, maxAlt=0;

    /**
     * This multiplies vector values before they are added to POS. With 0, every vector tip sits on
     * its position.
     */
    private double vscale =0;

    private boolean quickDraw = false;

    /**
     * This holds the single interpolated point for the current time, kept so the next time point
     * can restart the range from it.
     */
    private Pnt timePoint = null;   // to support current time point for pipe data

    /**
     * The file position (in records) the points were last built up to, so process adds the
     * records of each read once.
     */
    private double builtTo = -1;

    /** Constructor. */
    public LayerT5() {
        name          = "T5";
        // This clears the 4 bit of the inherited enable mask. draw reads the 2 bit to allow
        // labels.
        enable       &= ~4;
        line.setRadius(3);
        line.setSymbol("CROSS");
        line.getSymbol().setSize(4);
        // 33 is 32|1. The 32 bit is what draw tests to decide whether symbols are drawn.
        line.setType(33);
        needRefresh = true;
        // One scratch Pix is shared by every projection call. Values read from it hold only until
        // the next rwc2pix.
        pix = new Pix(1, 0);
    }

    /** Constructor. */
    public LayerT5(int size) {
        this();
        setSize(size);
    }

    /**
     * Turn on/off certain features (labels, symbols, ellipses, cones).
     * Multiple fields can be OR'ed with '|' to turn on multiple fields.
     *
     * @param field  Field to turn on/off.  SYMBOLS, LABELS, ELLIPSES, CONES and
     *               CONNECT.
     */
    public void setField(int field) {
        this.field = field;
        refresh();
    }

   /**
    * Turn on/off certain features (labels, symbols, ellipses, cones). Multiple
    * field names can be specified in a comma(,) or pipe(|) separated list.
     *
     * @param value A comma or pipe separated list with valid values:
     *              Symbols,Labels,Elps,Cones,Connect.
     * @see #fieldList
     */
    public void setField(String value) {
        setField(Parser.mask(fieldList, value, this.field));
    }

   /**
    * Get currently enabled plot features.
    *
    * @return A comma joined list of the currently enabled plot features:
    *         Symbols,Labels,Elps,Cones,Connect.
    */
    public String getField() {
        return Parser.mask2s(fieldList, this.field);
    }

    /**
     * Set this layer's data source with an existing NXM plot file and a
     * geometry definition (geodetic reference frame, geodetic projection, etc.)
     * Can only load Table 5000.
     */
    @Override
    public synchronized boolean setFile(PlotFile pf, Table A, Args MA) {
        setFile(pf);
        // setFile(pf) has already run, so on a non-type-5 file the base state points at pf while
        // this returns false.
        if(typeClass!=5) return false;

        if(pf instanceof DataFile) {
            this.df=(DataFile) pf;
            DataFile df=(DataFile) pf;
            int iPos=df.findRec("POS");
            int iPosp=df.findRec("POSP");
            int iCone=df.findRec("CONE");
            int iName=df.findRec("NAME");
            int iNote=df.findRec("NOTE");
            int iFlag=df.findRec("FLAG");
            int iElps=df.findRec("ELPS");
            int iConn=df.findRec("CONN");
            int iHdg=df.findRec("HDG");

            // Offsets are bytes from the start of a record. process adds i*bpe to reach record i.
            bPos=iPos>=0 ? (int) df.getCompOffset(iPos) :-1;
            bPosp=iPosp>=0 ? (int) df.getCompOffset(iPosp):-1;
            bCone=iCone>=0 ? (int) df.getCompOffset(iCone):-1;
            bName=iName>=0 ? (int) df.getCompOffset(iName):-1;
            bNote=iNote>=0 ? (int) df.getCompOffset(iNote):-1;
            bFlag=iFlag>=0 ? (int) df.getCompOffset(iFlag):-1;
            bElps=iElps>=0 ? (int) df.getCompOffset(iElps):-1;
            bConn=iConn>=0 ? (int) df.getCompOffset(iConn):-1;

            bHdg=iHdg>=0 ? (int) df.getCompOffset(iHdg):-1;

            fCone=df.getCompFormat(iCone);
            fName=df.getCompFormat(iName);
            fNote=df.getCompFormat(iNote);
            // A pipe file switches addPoint to ring-buffer mode, so the newest points overwrite
            // the oldest once the array is full.
            if(df.isPipe()) firstPoint=0;
        }

        // Because df is set, setSize drops the points here, and process rebuilds them from this
        // buffer.
        setSize((int) pf.getSize());
        setData(pf.getDataBuffer(size));
        transform=new Transform(this.df);

        // Time-based x units let draw connect every point when time-scale labels are off.
        timeAxis=pf.getXUnits()==1;
        // Any frame other than NONE makes process convert each POS and POSP to lon/lat/alt before
        // storing it.
        toLLA=!this.df.getReferenceFrame().equals("NONE");

        quickDraw = MA.getState("/QUICKDRAW", quickDraw);
        return true;
    }

    /** Set vector name */
    public void setVName(String nam) {
        // setFile must have run first, since df is read directly.
        int iVec=df.findRec(nam);
        bVec=iVec>=0 ? (int) df.getCompOffset(iVec):-1;
        // dVec is the count of values per atom of the vector. Example: 2 makes process offset
        // POS[1] and POS[2] only. An unknown name leaves bVec at -1 and vectors off.
        dVec=iVec>=0 ? Data.getSPA(df.getCompFormat(iVec).charAt(0)) : 1;
    }

    public void setVScale(double d) {
        this.vscale=d;
    }

    @Override
    public synchronized void setSize(int size) {
        super.setSize(size);

        // Without a file, points are kept across a resize. Arrays.copyOf pads with nulls or cuts
        // the tail.
        if(df==null) {
            initialized=true;
            if(points==null) {
                points=new Pnt[size];
            }
            else if(points.length!=size) {
                points=Arrays.copyOf(points, size);
            }
        }
        else {
            // an empty or piped file counts as initialized; points are rebuilt
            initialized=size==0 || df.isPipe();
            points=null;
            builtTo=-1;
        }
        // The color map is rebuilt on every resize, which also resets the line color to entry 5.
        colors=MColor.getColorMap(7, -1);
        line.setColor(colors[5]);
    }

    @Override
    public synchronized void process() {
        super.process();

        // When a time is already set before the first pass, only the single point interpolated at
        // that time is built, and the record loop is skipped.
        if(time>0 && !initialized) {
            initialized=true;
            matchTimePoint();
            return;
        }
        // Points built from tables have no records to read.
        if(this.df==null) {
            initialized=true;
            return;
        }
        // Once built, records are added again only after a read has moved the file on, so a call
        // from deletePoint adds none.
        if(initialized && df.seek()==builtTo) return;
        builtTo=df.seek();

        for(int i=0; i<data.getSize(); i++) {

            // This is the byte offset of record i. Example: bpe 64 puts record 3 at byte 192.
            int boff = i*data.bpe;

            Pnt point = new Pnt();

            if(bPos!=-1) {
                        int off=bPos+boff;
                        // These are three doubles in record order. After the optional transform
                        // they are lon, lat, alt, which is why setPos receives them reversed.
                        double[] pos={data.unpackD(off), data.unpackD(off+8), data.unpackD(off+16)};
                if(toLLA) transform.toLonLatAlt(pos, 1);
                point.setPos(pos[2], pos[1], pos[0]);
            }

            // A vector builds POSP as POS plus vscale times the vector. Example: dVec 1, POS (10,
            // 20, 100), vector 50 and vscale 2 give POSP (10, 20, 200).
            if(bVec!=-1) {
                        int off=bPos+boff;
                        int voff=bVec+boff;
                        double[] posp={data.unpackD(off+0), data.unpackD(off+8), data.unpackD(off+16)};
                // this only unpacks values to fill remaining slots:
                for(int j=3-dVec; j<3; j++, voff+=8) {
                    posp[j]+=vscale*data.unpackD(voff);
                }
                if(toLLA) transform.toLonLatAlt(posp, 1);
                point.setPosp(posp[2], posp[1], posp[0]);
            }

            // This runs after the vector block, so a real POSP component replaces the vector tip
            // when both exist.
            if(bPosp!=-1) {
                        int off=bPosp+boff;
                        double[] posp={data.unpackD(off), data.unpackD(off+8), data.unpackD(off+16)};
                if(toLLA) transform.toLonLatAlt(posp, 1);
                point.setPosp(posp[2], posp[1], posp[0]);
            }

            if(bCone!=-1) {
                        int off=bCone+boff;
                // A 'V' format holds three values. Any other format holds only the angle, stored
                // with zero A and B.
                if(fCone.charAt(0)=='V') {
                    point.setCone(data.unpackD(off), data.unpackD(off+8), data.unpackD(off+16));
                }
                else {
                    point.setCone( 0, 0, data.unpackD(off));
                }
            }

            if(bElps!=-1) {
                        int off=bElps+boff;
                point.setElps(data.unpackD(off), data.unpackD(off+8), data.unpackD(off+16));
            }

            if(bFlag!=-1) {
                        int off=bFlag+boff;
                // Byte 0: name length
                // Byte 1: name position
                // Byte 2: foreground color
                // Byte 3: background color
                // Byte 4: cone enable
                // Byte 5: invert
                // Byte 6: symbol ID
                // Byte 7: symbol size
               point.setFlagNameLen( data.unpackB(off+0));
               point.setFlagNamePos( data.unpackB(off+1));
               point.setFlagFgColor( data.unpackB(off+2));
               point.setFlagBgColor( data.unpackB(off+3));
               point.setFlagCone( data.unpackB(off+4));
               point.setFlagInvert( data.unpackB(off+5));
               point.setFlagSymCode( data.unpackB(off+6));
               point.setFlagSymSize( data.unpackB(off+7));
            }

            if(bConn!=-1) {
                        int off=bConn+boff;
                // setConn(byte) treats only the value 1 as connected.
                point.setConn( data.unpackB(off));
            }

            if(bHdg!=-1) {
                point.setHdg( data.unpackF(bHdg+boff));
            }

            if(bName!=-1) {
                        int off=bName+boff;
                        // Names are fixed-width fields whose width comes from the format's bytes
                        // per atom.
                        int len=Data.getBPA(fName);
                point.setName(data.unpackS(off, len));
            }

            if(bNote!=-1) {
                        int off=bNote+boff;
                        int len=Data.getBPA(fNote);
                point.setNote(data.unpackS(off, len));
            }

            // adds Pnt to points array:
            addPoint(point);

        }
        initialized=true;
    }

    private void matchTimePoint() {
        // just support timePoint which is required for first point for pipe files
        Pnt point = new Pnt();
        // p comes back as lon, lat, alt.
        double[] p = StateVector.getPosVelAccAtTime(df, time, data, toLLA);
        point.setPos(p[2], p[1], p[0]);
        if(timePoint!=null) {
            // restart the range from the previous time point
            minMaxSet=false;
            updateRange(timePoint);
        }
        // The range now spans only the previous and the new time point.
        timePoint=point;
        updateRange(point);
        // adds Pnt to points array:
        addPoint(point);
    }

    public void setConeAttr(Table atr) {
    }

    @Override
    public void setTime(double x) {
        // large values are taken as a time code
        if(x>8.64E06) setTimeCode(x);
        else doSetTime(x);
    }

    /**
     * Any time change discards all points. After initialization, the single point at the new time
     * replaces them.
     */
    private void doSetTime(double x) {
        super.setTime(x);
        points=null;
        if(initialized) {
            matchTimePoint();
        }
    }

    @Override
    public double getTime() {
        return super.getTime();
    }

    /** Set time by time code.
     *  @return true if time code within range, false otherwise.
     */
    public boolean setTimeCode(double x) {
        if(df!=null && data!=null) {
            // Example: time code 1000, xdelta 0.5 and size 200 give tmax 1100. x=1050 then sets
            // time 50 and returns true.
            double tmin=df.getTimeCode();
            double tmax=tmin + df.getXDelta() * df.getSize();
            doSetTime(x-tmin);
            // The time is applied even when x falls outside the file; only the return value
            // reports it.
            return x>=tmin && x<=tmax;
        }
        else {
            doSetTime(x);
            return false;
        }
    }

    public double getTimeCode() {
        if(df!=null && data!=null) return getTime()+df.getTimeCode();
        else return getTime();
    }

    private void updateRange(Pnt point) {
        // The first point after a reset sets the range outright, so stale values from before the
        // reset are not kept.
        if(!minMaxSet) {
            minLon=point.minLon;
            maxLon=point.maxLon;
            minLat=point.minLat;
            maxLat=point.maxLat;
            minAlt=point.minAlt;
            maxAlt=point.maxAlt;
            minMaxSet=true;
        }
        else  {
            minLon=Math.min(minLon, point.minLon);
            maxLon=Math.max(maxLon, point.maxLon);
            minLat=Math.min(minLat, point.minLat);
            maxLat=Math.max(maxLat, point.maxLat);
            minAlt=Math.min(minAlt, point.minAlt);
            maxAlt=Math.max(maxAlt, point.maxAlt);
        }
    }

    @Override
    public void findRange() {
        // Until a point sets the range, the base range is left unchanged.
        if(minMaxSet) {
            x1=minLon;
            x2=maxLon;
            y1=minLat;
            y2=maxLat;
            z1=minAlt;
            z2=maxAlt;
            // a1 and a2 repeat the latitude range.
            a1=y1;
            a2=y2;
        }
    }

    public void setSelectColor(Object value) {
        // An empty string keeps the current color.
        if(value instanceof String && value.toString().length()==0) return;
        setSelectColor(MColor.getColor(value));
    }

    public void setSelectColor(Color c) {
        if(c.equals(selectColor)) return;
        selectColor=c;
        refresh();
    }

    public Color getSelectColor() {
        return selectColor;
    }

    @Override
    public synchronized void draw(int mode) {

      // Nothing is drawn until process or setTime has built the points.
      if(!initialized) return;
      if(size==0 && pf==null) return;
      if(MP.gc==null) return;

      super.draw(mode);
      Line lin=line.copy();

      double vreg;

      // calculate a span to compare to the enabled labels zoom range
      if(MP.view==13 || MP.view==10) {
         // Example: a view spanning 0.1 by 0.2 gives vreg 0.1, or 5 in views 13 and 10. With the
         // default tlreg of 10, those views show labels only below a span of 0.2.
         vreg=50*Math.min(MP.rx2-MP.rx1, MP.ry2-MP.ry1);
      }
      else {
         vreg=Math.min(MP.rx2-MP.rx1, MP.ry2-MP.ry1);
      }

      _labels = showField(LABELS) && bName!=-1 && (enable&2)!=0;
      // Labels count as zoomed in when the view span is narrower than tlreg.
      _labelZoom  = vreg<tlreg;
      // Symbols need both the SYMBOLS field and the 32 bit of the line type set in the
      // constructor.
      _symbols = showField(SYMBOLS) && lin.isTypeSet(32);
      _connect = showField(CONNECT) && bConn!=-1;
      _connectAll = timeAxis && (flags&SHOW_TIME_SCALE_LABELS)==0;  // show all time marks, if enabled

      // Cones need conic to be on and both POS and POSP present.
      boolean coneFile = conic!=0 && bPos!=-1 && bPosp!=-1;
      boolean elpsFile = bElps!=-1 && bPos!=-1;

      // With vectors, POS labels and symbols are not drawn; drawVec draws the vector instead.
      boolean doPos   = bPos!=-1 && bVec==-1;
      boolean doPosp  = bPosp!=-1;
      boolean doVec = bVec!=-1;

      boolean doCones     = showField(CONES) && coneFile;
      boolean doEllipses  = showField(ELLIPSES) && elpsFile;

      // if connecting all - show all points, so every point must
      // be sent to draw().  if not, then only send points within plot region
      showAll = !MP.is2D  ||  _connect || _connectAll || doCones;
      if(!showAll) {
          showAll = minLat>=MP.ry1 && maxLat<=MP.ry2 && minLon>=MP.rx1 && maxLon<=MP.rx2;
      }

      Font f = null;
      // The layer font is used only while symbols are drawn, and it is restored after the loop.
      if(fontsize>0 && _symbols) {
        f=MP.gc.getFont();
        MP.gc.setFont(font);
      }

      MP.gc.setColor( lin.getColor());

      Pnt point = null, last = null;
      int saveType = lin.getTypeInt();
      Color saveColor = MP.gc.getColor();

      for(int i=0; i<numPoints; i++) {
          point = getVisiblePoint(i, doPosp||doVec, doCones, doEllipses);
          if(point!=null && !point.hidden) {
            point.prep(doPosp);
            _selected = select == i;

            _color=saveColor;
            // With FLAG data, every point picks its color by foreground index, clamped to the last
            // map entry. Example: with the 7-entry map, index 9 uses colors[6].
            if(bFlag!=-1) {
              _color = colors[Math.min(point.flagFgColor, colors.length-1)];
            }
            else if(point.flagFgColor > 0) {
              _color = colors[Math.min(point.flagFgColor, colors.length-1)];
            }

            // override point color if selected
            if(_selected) {
              _color = selectColor;
            }
            MP.gc.setColor(_color);
            lin.setColor(_color);
            lin.setType(1);

            // continue skips the bookkeeping at the end of the loop, so last stays on the last
            // vector drawn and the 5-pixel gap is measured from that one.
            if(doVec && last!=null) {
              // if we have vectors, don't draw them if they are in the same pixel (5 pixel tolerance)
              if(Math.abs(point._ixPos-last._ixPos)<5 && Math.abs(point._iyPos-last._iyPos)<5) {
                continue;
              }
            }

            if(doVec) drawVec(lin, point);

            if(doPos) drawLabel(lin, point, last, true);
            if(doPosp) drawLabel(lin, point, null, false);

            // draw the geometry for the point:
            if(doCones) drawCone(lin, point);
            if(doEllipses) drawEllipse(lin, point);
          }
          if(last!=null) last.done();
          // A hidden or missing point breaks the chain, so the next point is not connected to it.
          last = (point!=null && point.hidden) ? null : point;
          MP.gc.setColor(saveColor);
          lin.setColor(saveColor);
          lin.setType(saveType);
      }
      if(last!=null) last.done();
      if(f!=null) MP.gc.setFont(f);
      // The graphics color is left at the first map entry, not at the color found on entry.
      MP.gc.setColor(colors[0]);

    }

    private void drawLabel(Line lin, Pnt point, Pnt last, boolean isPos) {
      if(MP.gc==null) return;

      int ix = isPos ? point._ixPos : point._ixPosp;
      int iy = isPos ? point._iyPos : point._iyPosp;

      Symbol symbol = lin.getSymbol();
      float prevSymAng = lin.getSymbolHeading();
      String name = point.name;
      boolean sym = true;
      boolean conn = (_connect && point.conn) || _connectAll;
      // if auto scale labels not enabled, labels show at all zoom levels
      boolean noAuto = (flags&AUTO_SCALE_LABELS)==0;
      boolean lbl = noAuto || _selected || _labelZoom;

      // If we have flag data then we can take control over the label,
      // else don't change anything about the label
      if(bFlag!=-1) {
        // With FLAG data, the bounds check further down is skipped, and each point's flags decide
        // its label and symbol.
        lbl=true;
        sym=true;

        // if the user specifed that they want to display a symbol for this
        // point, and we are on a label (pos), we need to get the
        // properties for this label's symbol (e.g. the symbol id and size)
        if(_symbols && isPos) {
          String xmSym = XmUtil.getXmSymbolName(point.flagSymCode);
          int xmSymSize = point.flagSymSize;

          // An unknown symbol code warns and keeps the line's default symbol.
          if(xmSym==null) {
            warn("Invalid symbol ID ("+point.flagSymCode+") for plot ("+name+") using default.");
          }
          else if(xmSymSize<=0 || xmSym.equals("NULL")) {
            sym=false;
          }
          else {
            symbol = Symbol.get(xmSym, point.flagSymSize);
          }
        }

        // if enabled and we are drawing for pos label
        if(_labels && isPos) {
          // if the text is zero in length, don't show text
          byte nlen = point.flagNameLen;
          if(nlen==0) {
            lbl=false;
          }
          // check to see if the name should be truncated before displayed
          else if(name.length() > nlen) {
            // Example: the name ALPHA12 with length 5 draws ALPHA. A negative length, possible
            // since the byte is signed, only warns and keeps the full name.
            if(nlen > 0 && nlen <= name.length()) name=name.substring(0, nlen);
            else warn("Invalid name length ("+nlen+") for plot ("+name+").");
          }
        }
      }

      // connect to the previous point; in 2D skip jumps of 180 degrees or
      // more in longitude
      if(conn && last!=null && isPos) {

        if(!MP.is2D || Math.abs(point.posLon-last.posLon)<180) {
          MP.gc.drawLine(last._ixPos, last._iyPos, ix, iy);
        }
      }

      if(noAuto) {
        // don't check bounds
      }
      else {
        // If we're drawing, disable pixels outside bounds:
        if(bFlag==-1) {
          // Boundary pixels count as outside, so a point exactly on the edge gets no symbol or
          // label.
          if(ix<=MP.ix1 || ix>=MP.ix2 || iy<=MP.iy1 || iy>=MP.iy2) {
            sym=false;
            lbl=false;
          }
        }
      }

      if(_symbols && sym && isPos) {          // Draw the symbol
         if(symbol!=null) {
           if(bHdg!=-1) {
             lin.setSymbolHeading(point.hdg);
           }
           symbol.draw(ix, iy, MP.gc);
         }
      }

      // if displaying labels, the text is not zero in length, and we have
      // met the criteria for displaying this label
      if(_labels && isPos && lbl) {
        if(_selected) {
          // The selected point shows the selection-key text instead of its name, and that text may
          // span several lines.
          name = getSelectedText();
        }
        int xoff = getLabelxoffset(lin.getRadius(), name);
        if(name.indexOf('\n')<0) {
          MP.gc.drawString(name, ix+xoff, iy+lin.getRadius());
        }
        // displays the label text as multiple lines
        else {
            String[] lines = name.split("\n");
            // Each extra line moves down by one font line height from the first.
            int lineHeight = MP.gc.getFontMetrics().getHeight();
            for(int i=0; i<lines.length; i++) {
              int delta = lineHeight*i;
              MP.gc.drawString(lines[i], ix+xoff, iy+lin.getRadius()+delta);
            }
        }
      }

      // restore the heading because we may have changed it above
      lin.setSymbolHeading( prevSymAng );

    }

    private void drawEllipse(Line lin, Pnt point) {
      // When FLAG data exist, flagCone 0 turns off both the ellipse and the cone for a point.
      if(bFlag!=-1 && point.flagCone==0) return;

      // The larger semi-axis decides the pixel size, so the test treats the ellipse as a circle.
      double rad = Math.max(point.elpsSemiMajor, point.elpsSemiMinor);
      double dy = rad*METERS_TO_DEG_LAT * MP.myy;
      double dx = rad*METERS_TO_DEG_LON * MP.mxx;
      int r = lin.getSymbol().getSize();
      // With symbols on, an ellipse is drawn only once it is larger than the symbol in either
      // direction, so small ellipses do not cover the symbol.
      if(!_symbols || dx>r || dy>r) {

          // fill the ellipse if enabled via setFlags()
          if((flags&FILL_CONES)!=0) {
            lin.setType(8);
            // This keeps the RGB bits and sets alpha to 0x70 (112 of 255). Example: red 0xFFFF0000
            // becomes 0x70FF0000.
            lin.setColor(new Color((0x70ffffff & _color.getRGB()), true));
            // Tilt is passed as 90 minus the stored tilt, so a tilt of 30 draws at 60.
            MP.drawEllipse(point.posLon, point.posLat, point.posAlt,
                       point.elpsSemiMajor, point.elpsSemiMinor, (90-point.elpsTilt),
                        -1, lin);
            lin.setType(1);
          }
            lin.setColor(_color);
          MP.drawEllipse(point.posLon, point.posLat, point.posAlt,
                     point.elpsSemiMajor, point.elpsSemiMinor, (90-point.elpsTilt),
                      -1, lin);
      }
    }

    private void drawCone(Line lin, Pnt point) {
      // With FLAG data the cone is drawn from POSP to POS,
      // otherwise from POS to POSP.

      // which cones (horiz or vert) are drawn is selected via setFlags()
      int hLineType = 1;
      // Type 2 marks the vertical cone only when both cones are shown. Drawn alone, it uses type
      // 1.
      int vLineType = (flags&CONE_FLAG_HORIZ)!=0 && (flags&CONE_FLAG_VERT)!=0
                          ? 2 : 1;
      boolean drawHoriz = (flags&CONE_FLAG_HORIZ)!=0;
      boolean drawVert =  (flags&CONE_FLAG_VERT)!=0;

      Position pPos = bFlag!=-1 ? point.getPosp() : point.getPos();
      Position qPos = bFlag!=-1 ? point.getPos() : point.getPosp();

      // A CONE component overwrites the shared cangle for each point, so getConeAngle reports the
      // last drawn point's angle afterwards.
      cangle = bCone!=-1 ? point.coneAngle : cangle;

      // This check runs after cangle is updated, so even a point with its cone turned off changes
      // cangle.
      if(bFlag!=-1 && point.flagCone==0) return;

      // fill the cones if enabled via setFlags()
      if((flags&FILL_CONES)!=0) {
          // The fill is drawn before the outlines so the outline stays on top.
          lin.setType(8);
            lin.setColor(new Color((0x70ffffff & _color.getRGB()), true));
          // The last argument selects the cone: 0 vertical, 1 horizontal.
          if(drawVert)
            MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 0);
          if(drawHoriz)
            MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 1);
        // put outline back
          lin.setColor(_color);
      }

      if(drawVert) {
        lin.setType(vLineType);
        MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 0);
      }
      if(drawHoriz) {
        lin.setType(hLineType);
        MP.drawCone(pPos, qPos, conic, cdiv, cangle, crange, lin, 1);
      }

          lin.setType(1);
    }

    private void drawVec(Line lin, Pnt point) {
      MP.gc.drawLine(point._ixPos, point._iyPos, point._ixPosp, point._iyPosp);
    }

    private int getLabelxoffset(int linrad, String name) {

      if(MP.gc==null) return -1;

      // Example: radius 3 gives an offset of 5 pixels to the right. With left labels and a
      // 40-pixel-wide name it is -45, so the text ends 5 pixels left of the point.
      int xoff = 2+linrad;
      if(getLeft()) {
        FontMetrics fm = MP.gc.getFontMetrics();
        xoff = -1 * (fm.bytesWidth(name.getBytes(), 0, name.length())+ xoff);
      }
      return xoff;
    }

    public int getConic() {
        return conic;
    }

    public int getConeDiv() {
        return cdiv;
    }
    public double getConeAngle() {
        return cangle;
    }
    public double getConeRange() {
        return crange;
    }

    public void setConic(int x) {
        if(conic!=x) {
            conic=x;
            refresh();
        }
    }

    public void setConeDiv(int x) {
        if(cdiv!=x) {
            cdiv=x;
            refresh();
        }
    }
    public void setConeAngle(double x) {
        if(cangle!=x) {
            cangle=x;
            refresh();
        }
    }
    public void setConeRange(double x) {
        if(crange!=x) {
            crange=x;
            refresh();
        }
    }

    public double getTLReg() {
        return tlreg;
    }

    public void setTLReg(double x) {
        if(tlreg!=x) {
            tlreg=x;
            refresh();
        }
    }

    public boolean getLeft() {
       return leftLabels;
    }

    public void setLeft(int x) {
      // Only 1 puts labels on the left; any other value puts them on the right.
      if(x==1) leftLabels=true;
      else leftLabels=false;
      // redraw so the label positions are recomputed
      refresh();
    }
    public int getFontSize() {
        return fontsize;
    }

    public void setFontSize(int i) {
        this.fontsize=i;
        // A size of 0 or less keeps the graphics font, and draw checks the same condition.
        if(fontsize>0) {
            font=MP.newFont(MP.font, "", -1, fontsize);
        }
    }

    /** Select the data point nearest to a position.
        @deprecated */
    @Deprecated
    public void select(Position pos) {
        double [] pp = new double[3];
        pp[0] = pos.x;
        pp[1] = pos.y;
        pp[2] = pos.z;
        select (pp);
    }

    /** Highlight the data point associated with the nearest point to xyz.
        @deprecated */
    @Deprecated
    public void select(double [] pos) {
            // 625 is a squared pixel distance, so the search radius is 25 pixels.
            setSelectedIndex( getNearestByPixels(pos, 625) );
    }

        /** Set the data point offset to highlight.
            @deprecated */
    @Deprecated
        public void select(int n) {
            setSelectedIndex(n);
        }

    /** Returns the selected data point offset.
        @deprecated */
    @Deprecated
    public int select() {
        return getSelectedIndex();
    }

  /** Find and select the data point nearest to  a Position.
     */
    public Table selectNearest(String mode, Position pos) {
        setSelectedIndex( getNearest(mode, pos) );
        return getSelected();
    }

  /** Find and select the data point nearest to  a Position.
     */
    public Table selectNearest(String mode, Position pos, double range) {
        setSelectedIndex( getNearest(mode, pos, range) );
        return getSelected();
    }

  /** Find and select the data point nearest to  a Position.
        @param mode a value of NEAREST_BY_PIXELS or NEAREST_BY_GREAT_ARC
     */
    public Table selectNearest(int mode, Position pos) throws IllegalArgumentException {
        setSelectedIndex( getNearest(mode, pos) );
        return getSelected();
    }

  /** Find and select the data point nearest to  a Position.
        @param mode a value of NEAREST_BY_PIXELS or NEAREST_BY_GREAT_ARC
     */
    public Table selectNearest(int mode, Position pos, double range) throws IllegalArgumentException {
        setSelectedIndex( getNearest(mode, pos, range) );
        return getSelected();
    }

    /** Set the selected data.
     */
    public void setSelectedIndex(int i) {
        if(select!=i) {
            select=i;
            refresh();
        }
     }

    /** Return the index of the currently selected data point.
     */
    public int getSelectedIndex() {
        return select<0 ? -1 : select;
    }

    /** Return the currently selected data point as a Table or null if no selected point.
     */
    public Table getSelected() {
        // The index is a storage index, matching the indices returned by the searches.
        return (select<0 ? null : getPoint(select));
    }

    public void setSelectionKeys(String keys) {
        if(keys==null) {
            selectedKeys=null;
        }
        else {
            selectedKeys=keys.trim().toUpperCase().split(SPLIT_REGEX);
        }
    }

    public String getSelectedText() {
        return getSelectedText(selectedKeys);
    }

    private String getSelectedText(String[] keys) {
        Table table = getSelected();
        StringBuffer str = new StringBuffer();
        if(table!=null) {
            // With no keys, only the name is shown.
            if(keys==null) {
                str.append(table.get("NAME"));
            }
            else for(int i=0; i<keys.length; i++) {
                Object value = table.get(keys[i]);
                // Keys absent from the point are left out.
                if(value!=null) {
                    if(value instanceof Position) {
                        Position pos = (Position) value;
                        // Geographic positions print as degrees, minutes and seconds with
                        // hemisphere letters, plus altitude in meters. Others print as they stand.
                        if(pos.referenceFrame==1) {
                            value= Convert.deg2dmsUnicode(pos.getLon(), "EW") +" "+
                                   Convert.deg2dmsUnicode(pos.getLat(), "NS") +" "+ ((float) pos.getAlt())+"m";
                        }
                    }
                    if(str.length()>0) str.append("\n");
                    // Each key is padded to 4 characters so the values line up.
                    str.append(StringUtil.padRight(keys[i], 4)).append(" = ").append(value);
                }
            }
        }
        return str.toString();
    }

   /** Get the data point offset of the point nearest  a Position.
     */
    public int getNearest(String mode, Position pos) throws IllegalArgumentException {
        return getNearest( Parser.find(selectionModes, mode, -1), pos);
    }

  /** Get the data point offset of the point nearest  a Position.
     */
    public int getNearest(String mode, Position pos, double range) {
        return getNearest( Parser.find(selectionModes, mode, -1), pos, range);
    }

  /** Get the data point offset of the point nearest  a Position.
        @param mode a value of NEAREST_BY_PIXELS or NEAREST_BY_GREAT_ARC
     */
    public int getNearest(int mode, Position pos) throws IllegalArgumentException  {
        switch(mode) {
            case NEAREST_BY_PIXELS:     // small range handler
                // 625 squared pixels is a 25-pixel radius.
                return getNearest(mode, pos, 625);
            case NEAREST_BY_GREAT_ARC:  // large range handler
            // Any mode other than NEAREST_BY_PIXELS searches by great arc without a range limit.
            // The version with a range throws instead.
            default:
                // -1 means no range limit.
                return getNearest(mode, pos, -1);
        }
    }

  /** Get the data point offset of the point nearest  a Position.
        @param mode a value of NEAREST_BY_PIXELS or NEAREST_BY_GREAT_ARC
     */
    public int getNearest(int mode, Position pos, double range)
                                           throws IllegalArgumentException  {
        switch(mode) {
            case NEAREST_BY_PIXELS:
                return getNearestByPixels(pos, range);
            case NEAREST_BY_GREAT_ARC:
                return getNearestByGreatArc(pos, range);
        }
        throw new IllegalArgumentException("LayerT5: Unknown selection mode ("+mode+").");
    }

    // pixel mode for small range selects
    private int getNearestByPixels(Position pos, double range) {
        double [] pp = new double[3];
        if(pos.referenceFrame==1) {
            pp[0] = pos.x;
            pp[1] = pos.y;
            pp[2] = pos.z;
        }
        else {
            pp[0] = pos.x;
            pp[1] = pos.y;
            pp[2] = pos.z;
        }
        return getNearestByPixels(pp, range);
    }

    // pixel mode for small range selects
    private int getNearestByPixels(double [] pos, double range) {
        int select=-1;
        if(bPos!=-1) {
            MPoint ppos = new MPoint();
            MP.viewer.rwc2pix(pos, ppos);

            // range is a squared pixel distance, and a match must be strictly closer. Example:
            // range 625 accepts dx 15, dy 19 (586) but not dx 15, dy 20 (625).
            int mdist = (int)Math.ceil(range);
            // This scans in storage order, so the returned index is a storage index, the same kind
            // getPoint expects.
            for(int i=0; i<numPoints; i++) {
                Pnt point = points[i];
                if(point==null) continue;

                points[i].getPosPix(pix);
                int ix=pix.x[0];
                int iy=pix.y[0];
                // ignore any points outside of plot view:
                if(ix<=MP.ix1 || ix>=MP.ix2 || iy<=MP.iy1 || iy>=MP.iy2) continue;

                int dx=ix-ppos.x;
                int dy=iy-ppos.y;
                int dist=dx*dx+dy*dy;
                if(dist<mdist) {
                        select=i;
                        mdist=dist;
                }
            }
        }
        return select;
    }

    // search by great arc angle
    private int getNearestByGreatArc(Position pos, double range) {
        int select=-1;

        if(bPos==-1) {
            warn("Can not select by great arc, no POS component found.");
            return select;
        }

        // we need the position to be in geographic coords:
        if(pos.referenceFrame==0) pos.car2geo();

        Position point = new Position(1);

        // A negative range searches without limit.
        double lastDist= range<0 ? Double.MAX_VALUE : range;

        for(int i=0; i<numPoints; i++) {
            Pnt pnt = points[i];
            if(pnt==null) continue;

            point.lon = pnt.posLon;
            point.lat = pnt.posLat;
            point.alt = pnt.posAlt;
            point.referenceFrame=1;

            double dist = Transform.greatArc(pos, point);

            pos.car2geo();

            // Ties go to the later point because of <=.
            if(dist<=lastDist) {
                select=i;
                lastDist=dist;
            }
        }
        return select;
    }

    private Pnt getPointAt(int i) {
        // move to circular if needed
        if(firstPoint!=-1) i = ((i+firstPoint) % numPoints);
        return points[i];
    }

    private Pnt getVisiblePoint(int i, boolean posp, boolean cones, boolean ellipses) {
        if(points==null || points.length==0) {
            System.out.println("getVisiblePoint points null or 0 points:"+points+" layerName:"+name);
            return null;
        }
        // move to circular if needed
        if(firstPoint!=-1) i = ((i+firstPoint) % numPoints);
        Pnt point = points[i];
        if(point==null) return null;

        // Quick draw tests only the point's own bounds. Otherwise a point is kept when it, a
        // storage neighbour, or a segment to one may show.
        if(quickDraw && MP.is2D) {
            if(!point.hit(MP.rx1, MP.rx2, MP.ry1, MP.ry2)) return null;
        }
        else if(!isPointVisible(i) && !isPointVisible(i+1) && !isPointVisible(i-1)
                && !isLineVisibleToFromPoint(i)) {
            return null;
        }
        point.prep(posp);
        return point;
    }

    private boolean isPointVisible(int i) {
        // Out-of-range neighbours count as not visible. In 3D every existing point counts as
        // visible.
        if(i<0 || i>points.length-1) return false;
        Pnt point = points[i];
        if(point==null) return false;
        if(MP.is2D && !point.hit(MP.rx1, MP.rx2, MP.ry1, MP.ry2)) return false;
        return true;
    }

    // true if the segment to the next or previous point may cross the view
    private boolean isLineVisibleToFromPoint(int i) {
        boolean visNext = false;
        boolean visLast = false;
        if(i<0) return false;
        Pnt point = points[i];
        if(point==null) return false;

        Pnt next = null;
        if(i+1<points.length) next = points[i+1];
        if(next!=null) {
            visNext = true;
            // A segment is dropped only when both ends lie beyond the same edge of the view. Any
            // other case is kept as possibly visible.
            if((point.maxLon<MP.rx1 && next.maxLon<MP.rx1) || (point.minLon>MP.rx2 && next.minLon>MP.rx2)
                    || (point.maxLat<MP.ry1 && next.maxLat<MP.ry1) || (point.minLat>MP.ry2 && next.minLat>MP.ry2)) {
                visNext = false;
            }
        }

        Pnt last = null;
        if(i-1>=0) last = points[i-1];
        if(last!=null) {
            visLast = true;
            if((point.maxLon<MP.rx1 && last.maxLon<MP.rx1) || (point.minLon>MP.rx2 && last.minLon>MP.rx2)
                    || (point.maxLat<MP.ry1 && last.maxLat<MP.ry1) || (point.minLat>MP.ry2 && last.minLat>MP.ry2)) {
                visLast = false;
            }
        }
        return visNext || visLast;
    }

    /** @deprecated */
    @Deprecated
    protected final String getPointName(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : tbl.getS("NAME");
    }

    /** @deprecated */
    @Deprecated
    protected final String getPointNote(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : tbl.getS("NOTE");
    }

    /** @deprecated */
    @Deprecated
    protected final float[] getPointHeading(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : (float[]) tbl.getKey("HDG");
    }

    /** @deprecated */
    @Deprecated
    protected final double[] getPointPos(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : (double[]) tbl.getKey("POS");
    }

    /** @deprecated */
    @Deprecated
    protected final double[] getAllPointPos() {
        double[] allPos = new double[3*numPoints];
        // Every index below numPoints must hold a point, since each POS array is copied without a
        // null check.
        for(int i=0, j=0; j<allPos.length; i++, j+=3) {
            System.arraycopy(getPointPos(i), 0, allPos, j, 3);
        }
        return allPos;
    }

    /** @deprecated */
    @Deprecated
    protected final double[] getAllPointPosp() {
        double[] allPos = new double[3*numPoints];
        for(int i=0, j=0; j<allPos.length; i++, j+=3) {
            System.arraycopy(getPointPosp(i), 0, allPos, j, 3);
        }
        return allPos;
    }

    /** @deprecated */
    @Deprecated
    protected final double[] getPointPosp(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : (double[]) tbl.getKey("POSP");
    }

    /** @deprecated */
    @Deprecated
    protected final double[] getPointElps(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : (double[]) tbl.getKey("ELPS");
    }

    /** @deprecated */
    @Deprecated
    protected final double[] getPointCone(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : (double[]) tbl.getKey("CONE");
    }

    /** @deprecated */
    @Deprecated
    protected final byte[] getPointFlag(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : (byte[]) tbl.getKey("FLAG");
    }

    /** @deprecated */
    @Deprecated
    protected final byte getPointFlag(int i, int j) {
        byte[] flags = getPointFlag(i);
        // This gives 0 when the point is missing.
        return flags==null ? 0 : flags[j];
    }

    /** @deprecated */
    @Deprecated
    protected final byte[] getPointConn(int i) {
        Table tbl = getPoint(i);
        return tbl==null ? null : (byte[]) tbl.getKey("CONN");
    }

    /**
     * Get the number of T5 points in this Layer.
     * @return The number of T5 points in this Layer.
     * @see #getPoint(int)
     * @deprecated
     */
    @Deprecated
    protected int getPointCount() {
        return numPoints;
    }

    public Table getPoint(int index) {
        Table tbl = null;
        // Out-of-range indices and deleted points give null.
        if(index>=0 && index < numPoints && points[index]!=null) {
            tbl = points[index].toTable();
        }
        return tbl;
    }

    /**
     * Set the OI Point at index to the OI Point represented by the given pnt.
     * If this T5 Layer has no points yet, the given pnt defines the set of
     * OI Components for this Layer's Points.  Otherwise the given pnt must
     * have exactly the same OI Components as defined for this Layer's Points.
     * All Points in this Layer are homogeneous; they MUST have exactly the
     * same set of OI Components.
     *
     * @param index The index for the new pnt; use -1 to "add" the new pnt to
     *              the end of the Layer; otherwise:
     *             <ul>
     *             <li>If a Point exists in this Layer at the given index,
     *                 it is replaced by the Point represented by the given pnt.
     *             <li>If index is beyond the end of the current Layer, then
     *                 the OI Point represented by the pnt is added to the
     *                 Layer
     *             </ul>
     * @param pnt   A Table object specifying the OI Components that define this
     *              Layer's OI Points.
     */
    public void setPoint(int index, Table pnt) {

      // this validates an existing Layer's points if exist,
      // or if an empty Layer, assigns the basic points structure
      if(numPoints==0) updatePointsComponents(pnt);
      else validatePointComponents(pnt, false);   // false = not a merge

      // Note: if bFlag was not set for this the initial OI Point, then
      // it will not be set for any of the OI Points in this Layer

      Pnt point = new Pnt(pnt);

      // index==-1 add at end
      if(index<0) index=numPoints;
      // replacing previous point to one beyond last element
      if(index>=numPoints) {
              // keep numPoints in synch with pnts array (null point is still a point)
              while(index+1 < numPoints) addPoint(null,true);
              addPoint(point,true);
         setSize(points.length);
      }
      else {
        // Replacing keeps the index. The new point is built only from the table, not merged with
        // the old one.
        points[index] = point;
      }
      refresh();
    }

    /**
     * Merge an OI Point at index into the set of OI Points stored in this
     * Layer.  All Points in this Layer are homogeneous; they MUST
     * have exactly the same set of OI Components.
     *
     * If no Point exists in this Layer for the given index value, then the
     * Point represented by the given pnt is added to the Layer.
     *
     * @param index The index for the merged pnt.
     * @param pnt   A Table object containing a subset or superset of OI
     *              Components.
     */
    public void mergePoint(int index, Table pnt) {
      boolean mergingWithExistingPt = index >= 0 && index < numPoints;

      // this validates an existing Layer's points if exist,
      // or if an empty Layer, assigns the basic points structure
      if(numPoints==0) updatePointsComponents(pnt);
      else if(numPoints>0) validatePointComponents(pnt, mergingWithExistingPt);

      // Note: if bFlag was not set for this the initial OI Point, then
      // it will not be set for any of the OI Points in this Layer

      if((debugMask&1)!=0)
        System.out.println("******** LayerT5.mergePoint********: index="+index+", #pts="+numPoints);

      // index==-1 add at end
      if(index<0) index=numPoints;

      // not using Pnt merging for an index to be added at the end
      if(!mergingWithExistingPt) {
        Pnt point = new Pnt(pnt);
        // keep numPoints in synch with pnts array (null point is still a point)
        while(index+1 < numPoints) addPoint(null,true);
        addPoint(point,true);

        setSize(points.length);
      }
      else {
        if(points[index]==null) {
            points[index] = new Pnt(pnt);
        }
        else {
            // Merging keeps the values for keys the table lacks.
            points[index].fromTable(pnt);
        }
      }
      refresh();
    }

    /**
     * Merge an OI Point into the entire set of OI Points stored in this Layer.
     *
     * All Points in this Layer are homogeneous; they MUST have exactly the same
     * set of OI Components.
     *
     * @param pnt   A Table object containing the attributes.
     */
    public void mergeAllPoints(Table pnt) {
      // With no points, nothing is validated and the loop does nothing.
      if(numPoints>0) validatePointComponents(pnt, true);  // true = a merge for all points

      if((debugMask&1)!=0)
        System.out.println("******LayerT5.mergeAllPoints********: #pts="+numPoints);

      for(int index=0; index<numPoints; index++) {
        if(points[index]==null) {
            points[index] = new Pnt(pnt);
        }
        else {
            points[index].fromTable(pnt);
        }
      }
      refresh();
    }

    /**
     * Initialize the presence of OI Components that will be used by the T5
     * Layer's OI Points.  Components found in the given pnt are marked as
     * present for all of the OI Points in this Layer.
     *
     * @param pnt A Table object containing a subset or superset of Point
     *            Components.
     */
    private void updatePointsComponents(Table pnt) {
      // -2 marks a component present for table-built points. Only components still at -1 change,
      // so file offsets are kept.
      if( bName==-1    && pnt.containsKey("NAME")) bName   = -2;
      if( bPos==-1     && pnt.containsKey("POS")) bPos    = -2;
      if( bPosp==-1    && pnt.containsKey("POSP")) bPosp   = -2;
      if( bFlag==-1    && pnt.containsKey("FLAG")) bFlag   = -2;
      if( bNote==-1    && pnt.containsKey("NOTE")) bNote   = -2;
      if( bElps==-1    && pnt.containsKey("ELPS")) bElps   = -2;
      if( bConn==-1    && pnt.containsKey("CONN")) bConn   = -2;
      if( bHdg==-1     && pnt.containsKey("HDG")) bHdg    = -2;
    }

    /**
     * Verify the set of OI Components for the given OI Point;
     * if they do not match the set of OI Components already defined for this T5
     * Layer, then throw an Exception.
     *
     * This method also supports "merging" a given OI Point's OI Components.
     * In this case, the given OI Point can contain a subset of OI Components,
     * but it cannot contain any new OI Components not already defined for this
     * T5 Layer.
     *
     * @param pnt A Table object containing a subset or superset of Point
     *            Components.
     * @param merge If true, the OI Point can contain a subset of the
     *              Components.
     */
    private void validatePointComponents(Table pnt, boolean merge) {
      // A null table passes without checks.
      if(pnt==null) return;

      StringBuilder invalidComps = new StringBuilder();
      StringBuilder missingComps = new StringBuilder();

      boolean isName  = pnt.containsKey("NAME");
      boolean isPos   = pnt.containsKey("POS");
      boolean isPosp  = pnt.containsKey("POSP");
      boolean isFlag  = pnt.containsKey("FLAG");
      boolean isNote  = pnt.containsKey("NOTE");
      boolean isElps  = pnt.containsKey("ELPS");
      boolean isConn  = pnt.containsKey("CONN");
      boolean isHdg  = pnt.containsKey("HDG");
      // A component the layer lacks is always rejected, merge or not.
      if(bName==-1   && isName)      invalidComps.append(" \"NAME\"");
      if(bPos==-1    && isPos)       invalidComps.append(" \"POS\"");
      if(bPosp==-1   && isPosp)      invalidComps.append(" \"POSP\"");
      if(bFlag==-1   && isFlag)      invalidComps.append(" \"FLAG\"");
      if(bNote==-1   && isNote)      invalidComps.append(" \"NOTE\"");
      if(bElps==-1   && isElps)      invalidComps.append(" \"ELPS\"");
      if(bConn==-1   && isConn)      invalidComps.append(" \"CONN\"");
      if(bHdg==-1    && isHdg)       invalidComps.append(" \"HDG\"");

      // verify that if a single Point is being updated that it contains all of
      // the necessary OI components that are defined for this T5 Layer
      if(!merge) {
        if(bName!=-1   && !isName)      missingComps.append(" \"NAME\"");
        if(bPos!=-1    && !isPos)       missingComps.append(" \"POS\"");
        if(bPosp!=-1   && !isPosp)      missingComps.append(" \"POSP\"");
        if(bFlag!=-1   && !isFlag)      missingComps.append(" \"FLAG\"");
        if(bNote!=-1   && !isNote)      missingComps.append(" \"NOTE\"");
        if(bElps!=-1   && !isElps)      missingComps.append(" \"ELPS\"");
        if(bConn!=-1   && !isConn)      missingComps.append(" \"CONN\"");
        if(bHdg!=-1    && !isHdg)       missingComps.append(" \"HDG\"");
      }

      boolean invalidExtraComponents = invalidComps.length()!=0;
      boolean missingComponents      = missingComps.length()!=0;
      if(invalidExtraComponents || missingComponents) {
        StringBuilder sb = new StringBuilder();
        sb.append("LayerT5: Invalid new/updated Point with table: ").append(pnt);
        sb.append("\n New/updated Point MUST match existing Point Components so that they are homogeneous.");
        if(invalidExtraComponents)
           sb.append("\n - new/updated Point contains these invalid additional Type 5000 Components: ").append(invalidComps);
        if(missingComponents)
          sb.append("\n - new/replaced Point is missing these Type 5000 Components: ").append(missingComps);
        throw new IllegalArgumentException(sb.toString());
      }
    }

    /**
     * Delete the OI Point at index.
     * @param index Index of the OI Point to delete; MUST be &gt;=0 and
     *              &lt;number of Points in Layer.
     */
    public synchronized void deletePoint(int index) {
        if(index>=0 && index<numPoints) {
            // The slot becomes a hole. Other points keep their indices, and addPoint may fill the
            // hole later.
            points[index] = null;
            nullPoints++;

            process();
            refresh();
        }
    }

    /**
     * Delete the OI Points from indexFirst to indexLast
     * @param indexFirst : first point to delete
     * @param indexLast  : last point to delete, -1 for the last point
     */
    @InternalUseOnly
    public synchronized void deletePoints(int indexFirst, int indexLast) {

        // -1 selects everything up to the last point.
        if ( indexLast == -1 ) indexLast = numPoints - 1;
        // A reversed range only warns, and the loop below then deletes nothing.
        if ( indexLast < indexFirst) {
          warning("LayerT5.deletePoints indexLast:"+indexLast+" < indexFirst:"+indexFirst);
        }
        else if(indexFirst<0 || indexLast>=numPoints) {
          // Out-of-range ends are clamped to the point range with a warning.
          if(indexFirst<0)  {
            warning("LayerT5.deletePoints indexFirst="+indexFirst+" < 0 setting value to 0");
            indexFirst = 0;
          }
          if(indexLast>=numPoints)  {
            warning("LayerT5.deletePoints indexLast="+indexLast+" beyond point range, setting value to index of last point:"+(numPoints-1));
            indexLast = numPoints - 1;
          }
        }

        for(int index=indexFirst; index<=indexLast; index++) {
            points[index] = null;
            nullPoints++;
        }

        process();
        refresh();
    }

    /**
     * Copy the OI Point at origIndex to index insertIndex.  If insertIndex
     * is -1 or beyond the last point, the copy is added to the Layer.
     *
     * @param origIndex Index of OI Point to be copied; must be
     *                  &gt;=0 and &lt;numPoints.
     * @param insertIndex Index for the copied OI Point.
     * @exception MidasException If origIndex is out of range.
     */
    @InternalUseOnly
    public void copyPoint(int origIndex, int insertIndex) {
        if(origIndex<0 || origIndex>=numPoints) {
          throw new MidasException("LayerT5.copyPoint invalid index of original:"+origIndex+" valid range 0 - "+(numPoints-1));
        }
        else if(insertIndex==-1) {
            // Copies go through toTable, so the new point shares nothing with the source.
            addPoint(new Pnt(points[origIndex].toTable()), true);
        }
        else if(insertIndex>=0 && insertIndex<numPoints) {
          // A deleted source clears the target slot.
          if(points[origIndex]!=null) points[insertIndex] = new Pnt(points[origIndex].toTable());
          else  points[insertIndex] = null;
        }
        else if(insertIndex>=numPoints) {
          // keep numPoints in synch with pnts array (null point is still a point)
          while(insertIndex+1 < numPoints)  addPoint(null,true);
          addPoint(new Pnt(points[origIndex].toTable()),true);
          setSize(points.length);
        }
    }

    private int addPoint(Pnt point) {
      return addPoint(point, false);
    }

    private synchronized int addPoint(Pnt point, boolean addToEnd) {
        int index=-1;
        // For the first point, the array gets the layer size, at least 1, and the point goes at
        // index 0.
        if(points==null || points.length==0) {
            if(size < 1) {
                warning("LayerT5: Got size < 1");
                size = 1;
            }
            points = new Pnt[size];
            numPoints=1;
            index=0;
            // A ring stays in ring mode but restarts at index 0.
            firstPoint= firstPoint==-1 ? -1 : 0;
            points[index]=point;
            return index;
        }
        else if(firstPoint==-1) {
            // reuse a deleted slot unless adding to the end
            if(addToEnd==false && nullPoints>0) {
                // The lowest hole is reused first.
                for( int i=0; i<numPoints && index==-1; i++ ) {
                    if (points[i]==null) {
                        index=i;
                        nullPoints--;
                    }
                }
            }
            else {
                // The array grows by doubling one slot early. Example: with 7 of 8 slots used it
                // grows to 16 before the 8th point is stored.
                if(numPoints+1>=points.length) {
                    Pnt [] array = new Pnt[points.length*2 ];
                    System.arraycopy(points, 0, array, 0, points.length);
                    points=array;
                }
                index=numPoints;
                numPoints++;
            }
        }
        else {
            // circular buffer: overwrite the oldest point when full
            if(numPoints==points.length) {
                index=firstPoint;
                // Example: with 4 of 4 slots used and firstPoint 0, the point is written to slot 0
                // and firstPoint moves to 1. The ring never grows.
                firstPoint=((firstPoint+1)%points.length);
                if (points[index]==null) {
                    // An overwritten hole is no longer counted.
                    nullPoints--;
                }
            }
            else {
                index=numPoints;
                numPoints++;
            }
        }
        points[index]=point;
        return index;
    }

    /**
     * Set the flags for this layer. See the flagsList string for valid values.
     * See also getFlags().
     * @see #flagsList
     * @see #setFlags(String)
     */
    public void setFlags(int flags) {
        // refresh runs only when the flags actually change.
        if(this.flags!=flags) {
            this.flags=flags;
            refresh();
        }
    }

   /**
    * Set the flags for this layer. Multiple values can be specified in a
    * comma separated list. For a list with valid values see the flagsList
    * string. See also getFlags().
    *
    * @see #flagsList
    * @see #setFlags(int)
    */
    public void setFlags(String value) {
      setFlags(Parser.mask(flagsList, value, this.flags));
    }

    /**
     * get the current flags for this layer
     * @see #setFlags
     * @see #flagsList
     */
    public String getFlags() {
      return Parser.mask2s(flagsList, this.flags);
    }

    private void warn(String s) {
      warning("LayerT5: "+s);
    }

    private boolean showField(int type) {
        return (this.field&type)!=0;
    }

    /** Open the configuration menu for this layer. */
    @Override
    public void configure() {
        new GMenu(MP, "Layer.cfg",
                "Rename,Delete,Enable,Scale,Line,Symbol,Surface,Feature,Color,Colors,ColorMap,Query,Effects,AutoSelect",
                0,0,this);

    }

    @Override
    public int processMessage(Message msg) {

        if(msg.name.equals("LAYER.CFG") && ((String) msg.data).equals("AUTOSELECT")) {
            new GMenu(MP, "AutoSelect.Options", "Enable,SelectionMode,SelectionRange", 0,0,this);
        }
        else if(msg.name.equals("AUTOSELECT.OPTIONS")) {
            String text = (String) msg.data;
            if(text.equals("ENABLE"))
                new GMenu(MP, "AutoSelect.Enable", "Click,Motion,Drag", autoSelEnable, GMenu.MULTI, this);
            else if(text.equals("SELECTIONMODE"))
                new GMenu(MP, "AutoSelect.SelectionMode", selectionModes, autoSelMode, 0, this);
            else if(text.equals("SELECTIONRANGE"))
                new GPrompt(MP, "AutoSelect.SelectionRange", Double.toString(autoSelRange), 0, this);
        }
        else if(msg.name.equals("AUTOSELECT.ENABLE")) {
            // msg.info carries the selected menu value.
            autoSelEnable = msg.info;
        }
        else if(msg.name.equals("AUTOSELECT.SELECTIONMODE")) {
            autoSelMode = msg.info;
        }
        else if(msg.name.equals("AUTOSELECT.SELECTIONRANGE")) {
            autoSelRange = Convert.o2d(msg.data);
        }
        else {
            return super.processMessage(msg);
        }
        // 1 marks the message as handled.
        return 1;
    }

    public void setAutoSelectEnable(String enable) {
        autoSelEnable = Parser.mask("Click,Motion,Drag", enable, autoSelEnable);
    }

    public String getAutoSelectEnable() {
        return Parser.mask2s("Click,Motion,Drag", autoSelEnable);
    }

    public void setAutoSelectMode(String mode) {
        autoSelMode = Parser.find(selectionModes, mode, autoSelMode, 0, 1);
    }

    public String getAutoSelectMode() {
        return Parser.get(selectionModes, autoSelMode);
    }

    public void setAutoSelectRange(double range) {
        autoSelRange = range;
    }

    public double getAutoSelectRange() {
        return autoSelRange;
    }

    @Override
    public void processMouseMessage(Message msg, int action) {
        // Action bits are matched against the enabled Click, Motion and Drag bits. The message
        // data must be a Position.
        if((autoSelEnable & action)!=0) { // Button enabled
            Position pos = (Position) msg.getData();
            selectNearest(autoSelMode, pos, autoSelRange);
        }
    }

    // -------------------------------------------------------------------------

    private class Pnt {

        private String name               ="";
        private String note               ="";

        private boolean posSet = false;
        private double posAlt = 0, posLat = 0, posLon = 0;

        private boolean pospSet = false;
        private double pospAlt = 0, pospLat = 0, pospLon = 0;

        private boolean elpsSet = false;
        private double elpsSemiMajor = 0, elpsSemiMinor = 0, elpsTilt = 0;

        private boolean coneSet = false;
        private double coneA = 0, coneB = 0, coneAngle = 0;

        private boolean conn = false;
        private float hdg =0;

        private byte flagNameLen=0;
        private byte flagNamePos=0;
        private byte flagFgColor=0;
        private byte flagBgColor=0;
        private byte flagCone=0;
        private byte flagInvert=0;
        private byte flagSymCode=0;
        private byte flagSymSize=0;

        private int _ixPos=0, _iyPos=0;
        private int _ixPosp=0, _iyPosp=0;

        /**
         * Six values: POS lon, lat, alt, then POSP lon, lat, alt, laid out for rwc2pix.
         */
        private double coords[] = null;

        private double minLon=0, maxLon=0;
        private double minLat=0, maxLat=0;
        private double minAlt=0, maxAlt=0;

        private boolean hidden;

        public Pnt() {
            coords=new double[6];
        }

        Pnt(Table tbl) {
            this();
            fromTable(tbl);
        }

        void prep(boolean doPosp) {
            int k=0;
            if(doPosp) {
                // When POSP is needed, two points are projected, filling pix slots 0 and 1.
                // Otherwise only slot 0 is valid.
                k=MP.viewer.rwc2pix(coords, 0, 3, 2, pix);
                _ixPosp = pix.x[1];
                _iyPosp = pix.y[1];
            }
            else {
                k=MP.viewer.rwc2pix(coords, 0, 3, 1, pix);
            }
            // A point can be hidden only in view 13, when the projection returns no point.
            hidden=MP.view==13 && k<1;

            _ixPos = pix.x[0];
            _iyPos = pix.y[0];
         }

      void done() {
      }

        boolean hit(double x1, double x2, double y1, double y2) {
          // Cone extents are not in the bounds, so a point with a cone always counts as a hit.
          if(coneSet) return true;
          if(y2<minLat || y1>maxLat) return false;
          if(x2<minLon || x1>maxLon) return false;
          return true;
        }

        private void updateMinMax() {
            // Bounds start at POS and are widened by POSP and the ellipse.
            minLon=posLon;
            maxLon=posLon;
            minLat=posLat;
            maxLat=posLat;
            minAlt=posAlt;
            maxAlt=posAlt;

            if(pospSet) {
                minLon=Math.min(minLon, pospLon);
                maxLon=Math.max(maxLon, pospLon);
                minLat=Math.min(minLat, pospLat);
                maxLat=Math.max(maxLat, pospLat);
                minAlt=Math.min(minAlt, pospAlt);
                maxAlt=Math.max(maxAlt, pospAlt);
            }

            if(elpsSet) {
                double rad = Math.max(elpsSemiMajor, elpsSemiMinor);
                // The bounds are padded by twice the larger semi-axis. Example: 1000 m adds 0.0090
                // degrees of latitude and 0.0180 of longitude on each side.
                double radLat= rad*METERS_TO_DEG_LAT*2;
                double radLon= rad*METERS_TO_DEG_LON*2;
                minLon=Math.min(minLon, posLon-radLon);
                maxLon=Math.max(maxLon, posLon+radLon);
                minLat=Math.min(minLat, posLat-radLat);
                maxLat=Math.max(maxLat, posLat+radLat);
            }

            // Every Pnt setter ends here, so the layer-wide range only grows as points are set,
            // merged or replaced. Deleting points never shrinks it, and matchTimePoint is the only
            // place that restarts it.
            updateRange(this);
        }

   private Pix getPosPix(Pix pix) {
     double [] pos = new double[] { posLon, posLat, posAlt };
     MP.viewer.rwc2pix(pos, 0, 3, 1, pix);
     return pix;
   }

   private Pix getPospPix(Pix pix) {
     double [] posp = new double[] { pospLon, pospLat, pospAlt };
     MP.viewer.rwc2pix(posp, 0, 3, 1, pix);
     return pix;
   }

   public void setName(String name) {
              this.name=name;
   }

   public String getName() {
              return name;
   }

   public void setNote(String note) {
              this.note=note;
   }

   public String getNote() {
              return note;
   }

            boolean getConn() { return conn; }
            void setConn(boolean flag) { this.conn=flag; }
            /**
             * Only the value 1 counts as connected here, while the byte[] path below treats any
             * nonzero byte as connected.
             */
            void setConn(byte flag) { this.conn=flag==1; }
            private void setConn(Object flag) {
                    if(flag instanceof Data) {
                       flag=toArray(flag, new byte[1]);
                    }
            // Any nonzero byte connects. Other objects go through Convert.s2state with the current
            // value as the default.
            if(flag instanceof byte[]) setConn( ((byte[]) flag)[0]!=0 );
            else if(flag!=null) setConn(Convert.s2state(flag.toString(), conn));
    }

     float getHdg() { return hdg; }
            void setHdg(float hdg) { this.hdg=hdg; }

     public void setPos(double alt, double lat, double lon) {
      // The argument order is alt, lat, lon, opposite to the array layout.
      coords[0] = posLon = lon;
      coords[1] = posLat = lat;
      coords[2] = posAlt = alt;
      posSet = true;
      updateMinMax();
     }

     private void setPos(Object pos) {
        if(pos instanceof Table)    setPos( (Table) pos);
        if(pos instanceof Position) setPos( (Position) pos);
        if(pos instanceof double[]) setPos( (double[]) pos);
     }

  public void setPos(Table p) {
    // Missing keys keep the current value.
    setPos(p.getD("ALT", posAlt), p.getD("LAT", posLat), p.getD("LON", posLon));
  }

  public void setPos(Position p) {
    setPos(p.getAlt(), p.getLat(), p.getLon());
  }

  public void setPos(double p[]) {
    setPos(p[2], p[1], p[0]);
  }

  public Position getPos() {
    return Position.fromGeo(posAlt, posLat, posLon);
  }

     public  void setPosp(double alt, double lat, double lon) {
       coords[3] = pospLon = lon;
       coords[4] = pospLat = lat;
       coords[5] = pospAlt = alt;
       // Tips built from a vector leave pospSet false, so only a real POSP widens the point's
       // bounds. The tip still goes into coords for drawing.
       pospSet = bVec==-1;
       updateMinMax();
     }

     private void setPosp(Object posp) {
        if(posp instanceof Table)   setPosp( (Table) posp);
        if(posp instanceof Position) setPosp( (Position) posp);
        if(posp instanceof double[]) setPosp( (double[]) posp);
     }

     public void setPosp(Table p) {
              setPosp(p.getD("ALT", pospAlt), p.getD("LAT", pospLat), p.getD("LON", pospLon));
     }

     public void setPosp(Position p) {
              setPosp(p.getAlt(), p.getLat(), p.getLon());
     }

     public void setPosp(double p[]) {
              setPosp(p[2], p[1], p[0]);
     }

  public Position getPosp() {
    return Position.fromGeo(pospAlt, pospLat, pospLon);
  }

 private void setFlags(Object flag) {
        if(flag instanceof Data) {
           flag=toArray(flag, new byte[8]);
        }
        if(flag instanceof byte[]) setFlags( (byte[]) flag);
        // A FLAG table without NAMELEN takes the current name length.
        if(flag instanceof Table) setFlags( (Table) flag, (byte) this.name.length());
     }

            private void setFlags(byte[] flag) {
               // The byte layout matches the FLAG record read in process.
               flagNameLen  = flag[0];
               flagNamePos  = flag[1];
               flagFgColor  = flag[2];
               flagBgColor  = flag[3];
               flagCone     = flag[4];
               flagInvert   = flag[5];
               flagSymCode  = flag[6];
               flagSymSize  = flag[7];
     }

     void setFlagNameLen( byte val ) { flagNameLen  = val; }
     void setFlagNamePos( byte val ) { flagNamePos  = val; }
     void setFlagFgColor( byte val ) { flagFgColor  = val; }
     void setFlagBgColor( byte val ) { flagBgColor  = val; }
     void setFlagCone( byte val )    { flagCone     = val; }
     void setFlagInvert( byte val )  { flagInvert   = val; }
     void setFlagSymCode( byte val ) { flagSymCode  = val; }
     void setFlagSymSize( byte val ) { flagSymSize  = val; }

     byte getFlagNameLen() { return flagNameLen; }
     byte getFlagNamePos() { return flagNamePos; }
     byte getFlagFgColor() { return flagFgColor; }
     byte getFlagBgColor() { return flagBgColor; }
     byte getFlagCone() { return flagCone; }
     byte getFlagInvert() { return flagInvert; }
     byte getFlagSymCode() { return flagSymCode; }
     byte getFlagSymSize() { return flagSymSize; }

            private void setFlags(Table flag) {
                    setFlags(flag, flagNameLen);
            }

     private void setFlags(Table flag, byte nlen) {
                    flagNameLen = flag.getB("NAMELEN", nlen);
                    flagNamePos = flag.getB("NAMEPOS", flagNamePos);
                flagFgColor = flag.getB("COLOR", flagFgColor);
                flagBgColor = flag.getB("BGCOLOR", flagBgColor);
                flagCone = flag.getB("CONE", flagCone);
                flagInvert = flag.getB("INVERT", flagInvert);
                flagSymCode = flag.getB("SYMBOLID", flagSymCode);
                flagSymSize = flag.getB("SYMBOLSIZE", flagSymSize);

     }
            private Data getFlagsData() {
                    byte[] array = new byte[] {
                      flagNameLen, flagNamePos, flagFgColor, flagBgColor,
                      flagCone, flagInvert, flagSymCode, flagSymSize
                    };
                    return new Data(array);
            }

            private Object toArray(Object data, Object array) {
                       Data d = (Data) data;
                       d.toArray(array);
                       return array;
     }

     private void setElps(Table elps) {
              setElps(elps.getD("SEMIMAJOR", elpsSemiMajor), elps.getD("SEMIMINOR", elpsSemiMinor), elps.getD("TILT", elpsTilt));
     }

     public void setElps(double semiMajor, double semiMinor, double tilt) {
              this.elpsSemiMajor=semiMajor;
              this.elpsSemiMinor=semiMinor;
              this.elpsTilt=tilt;
              this.elpsSet=true;
              updateMinMax();
     }

     public void setElps(double elps[]) {
              setElps(elps[0], elps[1], elps[2]);
     }

     private void setElps(Object elps) {
        if(elps instanceof Table) setElps( (Table) elps);
        if(elps instanceof Data) elps=toArray(elps, new double[3]);
        if(elps instanceof double[]) setElps( (double[]) elps);
     }


     public void setCone(double a, double b, double angle) {
              coneA = a;
              coneB = b;
              coneAngle = angle;
              coneSet = true;
              updateMinMax();
     }

            private Data getElpsData() {
                    double[] array = new double[] { elpsSemiMajor, elpsSemiMinor, elpsTilt };
                    return new Data(array);
            }

     public void setCone(double cone[]) {
              setCone(cone[0], cone[1], cone[2]);
     }

     private void setCone(Object cone) {
        if(cone instanceof Data) cone=toArray(cone, new double[3]);
        if(cone instanceof double[]) setCone( (double[]) cone);
     }

    private Data getConnData() { return conn ? new Data(1) : new Data(0); }

     private Data getConeData() {
                    double[] array = new double[] { coneA, coneB, coneAngle };
                    return new Data(array);
     }

    public boolean isHidden() {
      return hidden;
    }

   /**
    * A new Table is built on every call, so edits to it do not reach the point. HDG is neither
    * written here nor read by fromTable, so copies made through a table start with heading 0. POS
    * and POSP are always present, as zeros if never set.
    */
   Table toTable() {
       Table table = new Table();
         table.put("NAME", getName());
         table.put("NOTE", getNote());
         table.put("CONN", getConnData());
         table.put("POS", getPos());
         table.put("POSP", getPosp());
         table.put("ELPS", getElpsData());
         table.put("CONE", getConeData());
         table.put("FLAG", getFlagsData());
       return table;
    }

    void fromTable(Table tbl) {
      // NAME is set before FLAG on purpose: a FLAG table without NAMELEN takes the length of the
      // name just stored. Absent keys leave the current values in place, which is what lets
      // mergePoint apply partial tables.
      setName( tbl.getS("NAME", name) );
      setNote( tbl.getS("NOTE", note) );
      setConn( tbl.getKey("CONN") );
      setPos( tbl.getKey("POS") );
      setPosp( tbl.getKey("POSP") );
      setFlags( tbl.getKey("FLAG") );
      setElps( tbl.getKey("ELPS") );
      setCone( tbl.getKey("CONE") );
    }

    @Override
    public String toString() {
      return toTable().toString();
    }

  }

}
