package nxm.ice.prim;

import nxm.ice.lib.Archiver;
import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.NetIO;
import nxm.ice.lib.SDDSPacket;
import nxm.ice.lib.VRTPacket;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * Network or File input Packet Source for ICE, SDDS or VRT packets; filtered output to file, disk and monitoring outputs.
 */

public class sourceice extends Primitive implements Keyable {
	private static int rFILE = -1, rSTOPPED = 0, rONESHOT = 1, rCONTINUOUS = 2, rSTOPTOP = 3, rSTOPNOW = 4, rSPIN = 5, rARCHIVE = 6,
			rRESTART = 7, rABORT = 8;
    public static String replayList = "-NShot,File,Stopped,OneShot,Continuous,StopTop,StopNow,Spin,Archive,Restart,Abort";
	/**
	 * Offset -3 aligns list positions with the r* constants: "-NShot" gives -2, "File" gives -1
	 * (rFILE), "Stopped" gives 0 (rSTOPPED).
	 */
	private static int replayListOffset = -3;

    public static String ptList = "ICE,SDDS,VRT";
	public static int ICE = 1, SDDS=2, VRT=3;
	
    public static String pkthdrList = "Strip,Copy,Attach,Detach";
	public static int STRIP = 1, COPY=2, ATTACH=3, DETACH=4;

    public static String sourceList = "Net,File,RtFile,DevIce";
	public static int NET=1, FILE=2, RTFILE=3, DEVICE=4;

	private NetIO nio;
	private Data data;
	private DataFile hi, ho, hm;
	private Archiver ha;
	private ICEPacket ipkh=new ICEPacket();
	private VRTPacket vpkh=new VRTPacket();
	private SDDSPacket spkh=new SDDSPacket();
	private PacketHandler pkh=null;
	private boolean swap, net, usenat, check, attach, detach, skipframe; 
	private int replay, pt, bxoff, bxall, bxfer, bpa, bpe, errors, pkthdr, skip, iskip, frame, nper, stats, source; 
	private int sbytes, scyc, spin, ispin;
	private double done, todo, drate, timer, timetop, rtinbyte=0, rtoutbyte, rtbufsize;
	private String format;
	private byte[] bdata;
	private Table keys = new Table("{REPLAY,VLAN,IPVLAN,JOIN,IPCONN,TIME,CYCLE}");
	private Time time = new Time();
	
/** Setup Processing */
	
	public int open() {
		hi = MA.getDataFile("IN", "1000", "S#,C#", 0);
		net = hi.getURL().startsWith("udp:");
	    source = MA.getSelectionIndex("/SOURCE", sourceList, net ? NET : FILE);
	    // The chosen source overrides the URL test, and DEVICE also counts as network input.
	    net = source == sourceice.NET || source == sourceice.DEVICE;
	    
		format	= MA.getFormat("FORMAT", "S#,C#");
		drate	= MA.getD("RATE");
		pt      = MA.getState("/SDDS") ? SDDS : ICE;
		pt = MA.getChoice("/PT", ptList, pt);
		check   = MA.getState("/SEQCHECK");
		usenat  = MA.getState("/NATIVE", false);
		todo    = MA.getD("/MAXOUT");
		frame   = MA.getL("/FRAME", 0);
		spin	= MA.getL("/SPIN");
		pkthdr	= MA.getSelectionIndex("/PKTHDR", pkthdrList, STRIP);

		nio 	= new NetIO(usenat);


	    if (source == NET) {
	        if (nio.open(hi.getURL(), 0, NetIO.INPUT)<=0) M.error("Problem opening ICE formatted network stream URL=" + hi.getURL());

	        ho = MA.getDataFile("OUT", "1000", format, 0);
	        bpa 	= ho.bpa;
	    	ho.setXDelta(1./drate);
			ho.setXUnits(1);
			ho.setSize(Math.max(todo, 4096/bpa)); 						// default min size
			xfer	= MA.getL("/TL", frame>0 ? frame : 4096/bpa);     	// dflt to std size
			// /PKTLEN is given in bytes and is turned back into elements. Example: bpa=4 and
			// xfer=1024 give a default of 4096 bytes.
			xfer	= MA.getL("/PKTLEN", xfer*bpa)/bpa;			    	// dflt to xfer in bytes
	    }
	    else if (source == DEVICE) {
	    }
	    else {
			hi.open();
			bpa = hi.bpa;					    
			drate = hi.getRate();
			
			ho = MA.getDataFile("OUT", hi, 0);
			ho.setSize(Math.max(todo, hi.getSize())); 					// use input size if possible
			PacketHandler pkh = ho.getPacketHandler();
			if (pkh != null) {
			    String packet = ho.getPacket();
			    int idet = packet.indexOf("/DET");
			    if (pkthdr == sourceice.STRIP) ho.setPacketHandler(null);
			    else if (pkthdr == sourceice.ATTACH && idet >=0) ho.setPacket(packet.substring(0, idet));
			    else if (pkthdr == sourceice.DETACH && idet < 0) ho.setPacket("/DET");
		        if (pkh instanceof ICEPacket ) xfer = ((ICEPacket) pkh).getSize();
		        if (pkh instanceof VRTPacket ) xfer = ((VRTPacket) pkh).getSize();
		        if (pkh instanceof SDDSPacket) xfer = ((SDDSPacket) pkh).getSize();
			}
			else xfer=MA.getL("/TL", frame>0 ? frame : 4096/bpa);
	    }

	    setProgressFeed(ho, "SOURCEICE " + hi.getURL() + " to " + ho.getURL());
		if (pt == SDDS) {
		    xfer=SDDSPacket.BYTES/bpa;
		    bxoff=8;
		}
		else if (pt == VRT) {
		    xfer=1440/bpa;
		    bxoff=0;
		}
		else {
		    bxoff=0;
		}
		bpe	= bpa*xfer;
		if (source == RTFILE) {
			resyncRTFile(false);									//resync real-time input to current block
			ho.setTime(hi.getTimeAt(rtoutbyte/bpa, null));
		}

	    if (frame > 0) {									//frame size non-zero
	    	double monrate = MA.getD("/MONRATE", 10.);         //target monitor rate = 10.Hz
			// Choose a skip that gives about monrate frames per second. Example: drate=1e6,
			// frame=1000, monrate=10 gives skip=100.
			skip = (int) (drate/(frame*monrate));				//default for input
			skip	= MA.getL("/SKIP", skip);					//explicit sequential skip
	    	ho.setFS(frame);
	    	ho.setYUnits(1);
	    	ho.setYDelta(skip*frame/drate);
	    }

		ho.open(64);
		ho.setDFS(0);
		hm = MA.getDataFile("/MON", ho, 0);
		hm.open(64);
		hm.setDFS(0);

		// The buffer holds a 64-byte header plus payload. Example: SDDS with bpa=2 gives xfer=512,
		// bxall=1088 and bxfer=1080 received at offset 8.
		bxall = 64+xfer*bpa;
		bxfer	= bxall-bxoff;
		
		data		= hm.getDataBuffer(bxall/bpa);
		bdata		= data.buf;

		swap		= MA.getState("/SWAP", pt==SDDS && bpa>=2);
		// Whole xfers in a frame, at least one when the frame is shorter than an xfer.
		nper		= frame>0 ? Math.max(1, frame/xfer) : 1; 	//number of xfers per monitor frame
		// Convert skip from frames to xfers.
		skip		*= nper;                                    //number of xfers per output frame
		iskip		= -1;
		skipframe	= skip > 1 || frame > 0;

		//set the initial REPLAY state
		if (M.pipeMode==1) replay=rCONTINUOUS; 				//system pipeline active
		else replay=rFILE;
        replay = MA.getSelectionIndex("/REPLAY", replayList, replay, replayListOffset);				//set primitive REPLAY state
		time.fromCurrent();
		
		startArchiver();
		stats = MA.getL("/STATS");
		return 0;
	}

	public int process() {
		int i=0, n=0;

	 // special replay control handling

		if (replay == rABORT) return 9;			//abort processing - return EOF
		if (replay == rSTOPPED) return -1; 		//stopped - no data
		
	 // read next data xfer

        if (source == NET) {
            // STRIP starts output past the header (VRT 32 bytes, ICE and SDDS end at 64). Otherwise
            // output starts where the packet was received.
            i     	= pkthdr == STRIP ? (pt == VRT ? vpkh.getHeaderLength() : 64) : bxoff;
            n		= nio.recv(0, bdata, bxoff, bxfer, 0);	//returns number of bytes received
        }
		else if (source == RTFILE) {
			// Re-read the header only when the next xfer is not already known to be written.
			// Return -1 while it is still missing.
			if (rtoutbyte + bpe > rtinbyte) {				//not enough data available
				hi.ioh.read(hi.hb,0,512,0);					//update header at fixed block
				rtinbyte = hi.getInByte();
				if (rtoutbyte + bpe > rtinbyte) 			//still no data
					return -1;
			}
			
			// The real-time file is a circular buffer, so the byte position wraps. Example:
			// rtbufsize=65536, rtoutbyte=73728, bpa=2 gives 8192 bytes, which is element 4096.
			double offset = (rtoutbyte%rtbufsize)/bpa;
			n 		= hi.read(data, offset, xfer);
			rtoutbyte+= n*bpa;
		}
        else {
        	n 		= hi.read(data, xfer);
        }
		if (n>0) { 										//input xfered
			sbytes += n;
			ispin   = spin;
			if (check) checkPacket();					// check sequencing

			if (swap) Convert.swap2(bdata, net ? 64 : 0, 512);

    	    if (ha != null) {
    	    	if (!net) ha.setPktHeader(hi.getPacketHandler());
    	        ha.write(0, bdata, 0, n, 0);
    	    }
 
		 // update monitor channel

			if (hm.isOpen) {

				// The monitor gets the first nper xfers of every skip xfers. Example: nper=4,
				// skip=400 gives xfers 0-3 of each 400.
				if (++iskip>=skip) iskip=0;
				if (!skipframe || iskip<nper) {
					if (net) hm.write(bdata, i, n+bxoff-i);
					else hm.write(data, n);
				}
			}

		 // update output channel

		    if (ho.isOpen) {
                // n bytes arrive at bxoff, so the data ends at bxoff+n. Write from i to that end.
                if (net)       ho.write(bdata, i, n+bxoff-i);
                else ho.write(data, n);
		    }

			done += xfer;
			
			timer = Time.current();
			if (stats > 0 && (timer - timetop) > stats) {
				float mbps = (float) (1.e-6*sbytes/Math.max(0.01, (timer - timetop)));
				M.info("SourceIce STATS={CYC=" + scyc + ",MBPS=" + mbps +	",SEQERR=" + errors + "}");
				timetop = timer;
				sbytes=0;
				scyc++;
			}
			
			if (todo > 0 && done >= todo)
				return 9;
			else
				return 0;								//return 0 to continue execution
		}
		else if (n<0)
			return 9; 									//read failed - close

		// ispin is reset on each received xfer, so spin limits consecutive empty reads.
		if (spin>0 && --ispin<0) return -1; 			//cpu time out via end of processing

		return  0; 										//return 0 to keep pipeline running until spin expires
	}

/** Shutdown processing. */

	public int close() {
		nio.close();
		hi.close();
		hm.close();
		ho.close();
		if (ha != null) ha.close();
		if (check)  M.info("Transfer addr=" + hi.getURL() + " size=" + done + " errors=" + errors);
		return 0;
	}
	
	
//  Input and Replay Control Functions //
	
    public void setReplay(String value) {

    	if (value.equalsIgnoreCase("STOP")) value="STOPNOW";
    	if (value.equalsIgnoreCase("START")) value="CONTINUOUS";
    	int nreplay = Parser.find(replayList, value, replay, replayListOffset);
        // Only indexes above the offset count as a match.
        if (nreplay > replayListOffset) setReplay(nreplay);
        else M.warning("Illegal replay mode: "+value);
    }
    
    private void setReplay(int nreplay) {

        if(nreplay==replay) return; //nothing to do
        // A stop while running, or a one-shot while continuous, passes through STOPNOW or STOPTOP.
        // The last line below collapses both to STOPPED, so neither persists.
        if (nreplay == rSTOPPED && replay != rSTOPPED) replay=rSTOPNOW; //stop now interrupting
        else if (nreplay == rRESTART && replay == rSTOPPED) replay = rCONTINUOUS;
        else if (nreplay == rONESHOT && replay == rCONTINUOUS) replay = rSTOPTOP;
        else replay = nreplay;

        // A start or one-shot, and a restart from stopped (now continuous), reset timetop and resync.
        if (nreplay == rCONTINUOUS || nreplay == rONESHOT || replay == rCONTINUOUS) {
        	timetop = Time.current();
        	if (source == RTFILE) resyncRTFile(true);
        }

        if (nreplay == rCONTINUOUS && stats > 0) M.info("SourceIce START");
        if (nreplay == rSTOPNOW && stats > 0) M.info("SourceIce STOP");
        
        if (replay == rSTOPNOW || replay == rSTOPTOP) replay = rSTOPPED;

    }
    
    private String getReplay(int replay) {
    	return Parser.get(replayList, replay-replayListOffset);
    }
    public String getReplay() {
    	return getReplay(replay);
    }
    
	public int getCycle() {
	    return 0;
	}

	public double getOffset() {
	    return (ha != null && ha.isOpen) ? ha.getOffset() : ho.getOffset();
	}
	
    private void resyncRTFile(boolean reload) {		//rtinbyte,		rtoutbyte,		rtbufsize
		if (reload) hi.ioh.read(hi.hb,0,512,0);		//update header if needed
		rtinbyte = hi.getInByte();					//current data input position
		rtbufsize = hi.getDataSize();				//size of input buffer
		// Start on a whole number of xfers. Example: rtinbyte=10000, bpe=4096 gives round(2.44)=2,
		// so 8192. Rounding can land past rtinbyte, and process then waits for the data.
		rtoutbyte = Math.round(rtinbyte/bpe)*bpe;	//round out to an exact number of xfers
    }

    int total = 0, nextseq = -1;
	private void checkPacket() {
		int seq;
		if (pt == SDDS) {
		    spkh.setBuffer(bdata, 0); 					//set sdds packet header parameters
		    seq = spkh.getCount();
		}
		else if (pt == VRT) {
		    vpkh.setBuffer(bdata, 0); 					//set VRT packet header parameters
		    seq = vpkh.getCount();
		}
		else {
    	    ipkh.setBuffer(bdata, 0); 					//set ICE packet header parameters
    	    seq = ipkh.getCount();
		}

	    // nextseq is -1 before the first packet, which is never checked. Every gap is counted, but
	    // only the first 19 are logged.
	    if (nextseq >= 0 && seq != nextseq && ++errors <20) M.warning("Sequence gap curr=" + seq + " next=" + nextseq);
	    if (++total % 100 == 0 && stats <= 0) M.info("Packet total=" + total + " samples=" + total*xfer);
	    nextseq = seq + 1;
		if (pt == SDDS) {
		    // The SDDS count skips 31 in each block of 32 and wraps at 16 bits. Example: seq=30
		    // expects 32 next.
		    if ((nextseq&0x1f) == 0x1f) nextseq++;  //skip count 31 of each block of 32
	        nextseq &= 0xffff;
		}
		else if (pt == VRT) {
		    // The VRT count is 4 bits, so 15 is followed by 0.
		    nextseq &= 0xf;
		}
	}
	
	private void startArchiver() {
		String fname = MA.getS("/ARCH");
		int nchan = MA.getL("/NCHAN", 0);		//input params

		if (StringUtil.isNullOrEmpty(fname)) return;
		
		ICEPacket apkt= new ICEPacket(ho.getFormat(), xfer, 0);
		ha = new Archiver();
		ha.init(this, fname, ho, 0);
		ha.setPacketHandler(apkt);
		ha.setNChan(nchan);
		ha.setFS(0);
		ha.open(0x80 | 0x40);
		// If the archiver failed to open it is dropped, and every later use checks ha for null.
		if (!ha.isOpen) ha = null;
		
	}
	
	public String[] getKeys() {
		return keys.getKeys();
	}

	public Object setKey(String key, Object value) {
		// Calls from other threads are queued and applied on the primitive's own thread.
		if (!thisIsMe())					//queue request
			MQ.put("SET." + key, 0, value);
		else if (key.equals("REPLAY")) 
			setReplay(Convert.o2s(value)); 
		else if (key.equals("VLAN"))
			;
		else if (key.equals("IPVLAN"))
			;
		else if (key.equals("JOIN"))
			;
		else if (key.equals("IPCONN"))
			;
		else 
			System.out.println("Unsupported Set " + key + " to " + value);
		return value;
	}
	
	public Object getKey(String key) {
		Object value = null;

		if (key.equals("TIME"))
			return time;
		else if (key.equals("CYCLE"))
			return new Data(0);
		else 
			System.out.println("Unsupported Get " + key);
		return value;
	}

}
