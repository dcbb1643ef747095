package nxm.ice.prim;

import nxm.ice.lib.ArchSFN;
import nxm.ice.lib.DevIce;
import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.MDevIce;
import nxm.ice.lib.NetIO;
import nxm.ice.lib.SDDSPacket;
import nxm.ice.lib.VRTPacket;
import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Native;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

public class sinkice extends Primitive {
	private Data data;			// data to read from primitive
	private DataFile hi, ho;
	private PacketHandler pkh;
	private ICEPacket opkh, ipkh;
	private VRTPacket vpkh;
	private SDDSPacket spkh;
	private NetIO nio = new NetIO(true);
	private ArchSFN asfn;
	private DevIce.DmaMap map;
	private MDevIce pic;	
	private boolean rt,wrap,skip,net,ram;
	private boolean inputIsICE,fromHdr;
	private double tdelta,tstart;
	private double dout,osize;
	private int sock = 0;
	private int sink,bxfer;
	private int pt,sid,archsf;
	private long pdata=0,offset=0;
	private Time time;
	private String drep;
	
	public static String 	ptList = "ICE,SDDS,VRT";
	public static int		ICE = 1, SDDS = 2, VRT = 3;
	
	public static String	pkthdrList = "Strip,Copy,Attach,Detach";
	public static int 		STRIP = 1, COPY = 2, ATTACH = 3, DETACH = 4;
	
	public static String 	sinkList = "Net,File,RtFile,DevIce"; 
	public static int		NET = 1, FILE = 2, RTFILE = 3, DEVICE = 4; 
	
	/*
	* Simulate a lossy network
	* every 100 packets the loss count steps up, cycling from 1 to 'lossy'
	* this produces a repeatable pattern of incomplete loss every 100 packets
	*/
	private int lossy,loss,lcnt;		
	
	/**
	Open Data Sink.
	Map sddflag to ptype
	Open specified input file.
	Try to open output datafile.
	@return	0 for OK, non-0 for immediate ending
	*/
	public int open() {
		sid 	= MA.getL("/SID",0);
		lossy 	= MA.getL("/LOSSY");
		wrap 	= MA.getState("/WRAP");
		rt 		= MA.getState("/RT");
		archsf 	= MA.getL("/ARCHSF", 0);

		// cannot wrap pipes
		boolean isPipe = MA.getS("IN").startsWith("_"); 
		// A pipe cannot be re-read from its start or swapped for the next archive file, so both
		// are turned off.
		if (isPipe) { wrap = false; archsf=0; } 
		
		if (archsf != 0) {
			if (archsf == 1) archsf = -1;
			String fn = MA.getCS("IN");		// task's filename as input filename
			asfn = new ArchSFN(this, fn, archsf);
			hi = new DataFile(this,asfn.getSFN(),"","",0);
		} else
			hi = MA.getDataFile("IN","1000","S#,C#",0);
		hi.open();
		
		// packet type: ICE unless /SDDS, and allow to be overridden by /PT
		opkh = (hi.getPacketHandler() instanceof ICEPacket) ? (ICEPacket)hi.getPacketHandler() : null;
		inputIsICE = (opkh != null);
		fromHdr = inputIsICE;
		pt = MA.getState("/SDDS") ? SDDS : ICE;
		pt = MA.getChoice("/PT", ptList,pt);

		// output
		drep = MA.getS("/REP",hi.getDataRep());
		ho = MA.getDataFile("OUT",hi,0);
		ho.setDataRep(drep);
		
		// default sink depends on the output URL
		net = ho.getURL().startsWith("udp:");
		int defalt = (net) ? NET : FILE;
		sink = MA.getSelectionIndex("/SINK",sinkList,defalt);
		
		if (pt == ICE) {
			pkh = ipkh = new ICEPacket();
			ipkh.setFormat(hi.getFormat());
			
			xfer = MA.getL("/TL", (int)(4096.0/hi.dbpe)); 	// elements to read per pass
			bxfer = (int)(xfer*hi.dbpe);					// bytes to read per pass
			if (net) bxfer = Math.min(bxfer, 8192); 		// UDP size limit
		} else if (pt == SDDS) {
			pkh = spkh = new SDDSPacket();
			spkh.setFormat(hi.getFormat());

			/* SDDS.flags bit0: sdds.psize field (offset 40) in bytes
				fixed at 1024 bytes per packet
			*/
			bxfer = SDDSPacket.BYTES;
			xfer = MA.getL("/TL", (int)(bxfer/hi.dbpe));
			
		} else if (pt == VRT) {
			// default flags from the data representation
			int flgs = (drep.equals("IEEE") ? VRTPacket.FLG_BIGE : 0);
			flgs = MA.getOptionMask("/VRTFLAGS", VRTPacket.flagsList, flgs);
		
			pkh = vpkh = new VRTPacket(hi.getFormat(), flgs);
			vpkh.setSID(sid);

			// bits per component (VRTPacket's count), defaulting to the input's: 32 for CF
			int bits = MA.getL("/BITS",(int)(hi.dbpe*8/hi.getMode()));
			vpkh.setBits(bits);
			bits *= hi.getMode();	// bits per element for the frame size
			
			// default frames of 1440 bytes, 1024 bytes with /ALT
			bxfer = (MA.getState("/ALT") ? 1024 : 1440);
			
			// Frame size is rounded to whole elements: 1440 bytes at 16 bits gives xfer=720 and
			// bxfer=720*16/8=1440.
			xfer = MA.getL("/TL", bxfer*8/bits);
			bxfer = xfer * bits / 8;
			if (net) bxfer = Math.min(bxfer, 8192); 		// UDP size limit
			
			vpkh.setBytes(bxfer);	// set even if not NET
		}
		osize = hi.getSize();
		
		double atop = MA.getD("/ARCHTOP"); 
		double adur = MA.getD("/ARCHDUR"); 
		
		if (asfn != null && atop > 0) {
			// setting top, dur causes an immediate file reopen
			asfn.setTL(xfer);
			// Duration goes in before top because setting top reopens the file at once.
			setArchDur(adur);
			setArchTop(atop);
			// Output size becomes the elements in the archive duration, e.g. 10 s at 1e-3 s per
			// element gives 10000.
			osize = adur / hi.getXDelta();
		}
				
		if (sink == NET) {
			sock = nio.nioOpen(ho.getURL(), 0, NetIO.OUTPUT|NetIO.UDP);
			if (sock <= 0) M.error("Could not open ICE formatted network stream URL="+ho.getURL());
			// Room for the largest header (ICE 64 bytes; SDDS uses 56 and VRT 32) plus one payload
			// chunk.
			pdata = nio.nioAlloc(bxfer+64);
		} else if (sink == RTFILE) {
			ho.open(3);
			ram = ho.getURL().startsWith("ramd:");
			osize = ho.getSize();
			if (ram) {
				ho.setOutput(false);
				pic = new MDevIce(MA,"ICEPIC,DEVNO=0,IOM=NONE,PM=NONE");
				if (pic.open() <= 0) M.error("Problem opening PIC device");
				map = pic.mapFile(ho);
				if (map == null) M.error("Problem mapping DMA memory");
			}
		} else if (sink == DEVICE) {
			ho.open(3|8);
			osize = ho.getSize();
		} else {
			ho.setSize(osize);
			
			// packetized common only if input and output both ICE
			if (pt == ICE && inputIsICE)
				pkh = ipkh = opkh;
			else
				ho.setPacketHandler(pkh);
			ho.open();
		}
		data = hi.getDataBuffer(xfer);	// data to read from primitive
		data.rep = (byte)drep.charAt(0);	// read in the output's rep, as sent
		tdelta = hi.getDelta();
		dout = 0;
		tstart = 0;
		time = hi.getTime();
		// A zero whole-second part means the input has no time, so stamps start from the current
		// time.
		if (time.getWSec() == 0) time.fromCurrent();
		if (rt && tdelta >= 0.1) {
			M.warning("Realtime with dt>0.1 ?");
		}
		return 0;
	}
	
	/**
	Process data by copying input to output.
	Input can wrap if it is a file.
	*/
	public int process() {	

		// real time
		if (rt) {
			// In real time, the clock starts only once a full transfer is available. Each later
			// pass waits until tstart + dout*tdelta, e.g. 2048 elements at 1e-3 s go out 2.048 s
			// after start.
			if (tstart==0 && hi.avail() < xfer) 
				return -1;
			if (tstart == 0) tstart = Time.current();
			if (Time.current()  < tstart + dout*tdelta) {
				return -1;
			}
		}
		
		int n = hi.read(data);
		int bytes = (int)(n*ho.dbpe);

		if (n == xfer) {
			
			// input is ICE format
			if (pt == ICE && fromHdr) {
				ipkh.setTC(opkh);			
			}

			// generate new time hdrs
			if (pt == ICE && !fromHdr)
				ipkh.setTC(0,0,0.,time.getWSec(),time.getFSec());
			if (pt == VRT)
				vpkh.setTC(time.getWSec(),time.getFSec());
			
			if (lossy <= 0 || !simdrop()) {
				if (sink == NET) {
					// One transfer is split into bxfer-sized datagrams, each with its own header
					// and count; the last one takes the bytes that are left.
					for (int i=0; i<bytes; i+=bxfer) {
						int len = Math.min(bxfer, bytes-i);
						if (pt == ICE) {
							Native.ja2p(ipkh.buf,0, pdata, 0, 64);
							Native.ja2p(data.buf,i, pdata, 64, len);
							nio.nioSend(sock, 0, pdata, 64 + len, 0);
							ipkh.upCount();
						} else if (pt == SDDS) {
							Native.ja2p(spkh.buf,8, pdata, 0, 56);
							Native.ja2p(data.buf,i, pdata, 56, len);
							nio.nioSend(sock, 0, pdata, 56 + len, 0);
							spkh.upCount();
						} else if (pt == VRT) {
							vpkh.setBytes(len);
							Native.ja2p(vpkh.buf,0, pdata, 0, 32);
							Native.ja2p(data.buf,i, pdata, 32, len);
							nio.nioSend(sock, 0, pdata, 32 + len, 0);
							vpkh.upCount();
						}
					}
				} else if (sink == RTFILE && ram) {
					long vaddr = map.getVirtualAddress(offset, bytes);
					Native.ja2p(data.buf,0, vaddr, 0, bytes);
					offset += bytes;
					// The mapped region is refilled from its start once the offset reaches its
					// end.
					if (offset >= map.bytes) offset = 0;	// repeat
				} else {
					ho.write(data);
				}
			}
			
			// only do for non-network output
			if (!net) {
				if (pt == ICE && !fromHdr) ipkh.upCount();
				if (pt == SDDS) spkh.upCount();
				if (pt == VRT) vpkh.upCount();
			}
			// Time and dout advance even when simdrop drops the transfer, so a receiver sees a
			// matching gap in time stamps.
			time.addSec(xfer*tdelta);
			dout+=n;
			
		} else { // read less than requested		
			if ( n > 0) {
				M.warning("Partial packet of "+ n + " elements not output");
			} else if (n == 0) {
				return -1;	// keep trying
			} else { 
				// end of input: move to the next archive file, or wrap a file input
				if (archsf == 0 || !openNextFile(false)) {
					if (!wrap || !hi.isFile())
						return 9;
					hi.seek(0.);
				}
			}
		} // read in

		return 0;
	}

	/**
	Close  all input and output data files and sockets
	@return	0
	*/
	public int close() {
		if (net) nio.nioClose(sock);
		// pdata is only allocated for the network sink.
		if (pdata!=0) nio.nioFree(pdata);
		if (map != null) map.close();
		if (pic != null) pic.close(); 
		hi.close();
		ho.close();
		return 0;
	}

	/**
	 * Simulate packet loss when 'lossy' is positive
	 * @return true if the current packet is to be dropped
	 */
	private boolean simdrop() {
		if (lossy <= 0) return false;
		if (++lcnt > 100) {
			if (++loss > lossy) loss = 1;			
			lcnt = 1;
		}
			
		// lcnt counts 1..100 and each new block of 100 raises loss by one, cycling 1..lossy, and
		// the first loss packets of a block are dropped. Since loss starts at 0, the first block
		// drops nothing; with lossy=3 later blocks drop 1,2,3,1,2,... packets.
		return lcnt <= loss;
	}
	
	// ----------------------- sink archiving
	
	/**
	 * Set new top file-time for starting a new file with subsequent writes
	 * @param top new top file-time
	 */
	public void setArchTop(double top) { 
		if (archsf != 0 && top >= 0) {
			asfn.setTop(top); 
			openNextFile(true);
		}
	}

	/**
	 * set new duration for a new file with subsequent writes
	 * @param dur new file duration
	 */
	public void setArchDur(double dur) {
		if (archsf != 0 && dur >= 0)
			asfn.setDur(dur);
	}
	
	/**
	 * Open a new file based on reload (bottom) of the next filename in ArchSFN
	 * Increment ArchSFN index if reload is false
	 * @param reload reopen the current index instead of advancing
	 * @return true if the file opened and topping off is not reached
	 */
	private boolean openNextFile(boolean reload) {
		if (hi != null && hi.isOpen()) hi.close();
		int index = (reload ? asfn.getIndex() : asfn.nextIndex()); 
		String sfn = asfn.getSFN(index);
		hi = new DataFile(this,sfn,"","",0);
		hi.open(128);
		if (!hi.isOpen) return false;
		
		// topping off: stop here
		if (asfn.isTop()) return false;
		
		return true;
	}
}
