/*
 * Moves data between DMA channels under a bank table. The table is an FTTStruct at 0x480, or at
 * 0x600 for a second port, plus TBStruct records at offsets 0x60, 0xb0 and 0x100 from it.
 * openAlgorithm with type 8 calls initTBank to set the port's bit in active. processAlgorithm is
 * then polled and calls doTBank, which keeps its progress in those records, and closeAlgorithm
 * calls exitTBank to clear the bit. doTBank returns at once while active is zero, and ftt2 adds
 * the 0x600 table to each poll.
 */
package nxm.ice.lib;

public class IceK8M extends IcePM {

public static int ftt2;

public static void initAlgorithm()
{

	resetDMA();

	IceHW.FTTStruct FTT = (IceHW.FTTStruct) getObjectAt(FTT_LOC);
	FTT.stages = 0;
	ftt2 = 0;
	runMode = 0;

}

public static void openAlgorithm(int port, int type, int route)
{

	awBus(DMAC_ROUTE_SET, route);
	awBus(DMAC_ROUTE_FLG, 0xf0);
	if (type == 8) initTBank(port);
	runMode = 2;
}

/**
 * A negative stages count is used by its magnitude; e.g. stages -3 runs doTBank(cstage, true) then
 * doTBank(2, false), while stages 1 runs only doTBank(0, false).
 */
public static void processAlgorithm()
{

	// grab FTT
	int lstage, cstage;

	IceHW.FTTStruct FTT = (IceHW.FTTStruct) getObjectAt(FTT_LOC);
	lstage = FTT.stages;

	if(lstage < 0) lstage = -lstage;
	cstage = FTT.cstage;
	if(lstage > 1) doTBank(cstage, true);
	if(lstage > 0) doTBank(lstage-1, false);
	if(ftt2 > 0) doTBank(4, false);
	if(dcfgA != 0) processDelay(dcfgA, delayA);
	if(dcfgB != 0) processDelay(dcfgB, delayB);

}

public static void closeAlgorithm(int port, int type, int route)
{

	awBus(DMAC_ROUTE_CLR, route);
	if(type == 8) {
		exitTBank(port);
		udelay(1000);
		runMode = 0;
	}
	if(arBus(0x01008000) == 0) resetDMA();

}

public static void modifyAlgorithm(int data, int size)
{

}

protected static void initTBank(int port)
{

	int i, j, addr, inc, adr, nchan, pcfg, pstrt, psize;
	int fttloc = 0x480;
	IceHW.TBStruct t0;
	IceHW.FTTStruct f;

	f = (IceHW.FTTStruct) getObjectAt(fttloc);
	t0 = null;
	// Port 2 opening while this table has exactly one stage gets the 0x600 table, and ftt2 makes
	// processAlgorithm poll it.
	if(port == 2 && f.stages == 1) {
		fttloc = 0x600;
		f = (IceHW.FTTStruct) getObjectAt(fttloc);
		ftt2 = 1;
	}
	int oact = f.active;
	if(port == 3) port = 7;
	int active = oact | port;
	// chantop is 1 only when port 2 alone is active; port 1 then port 2 gives active 3 and chantop
	// 0.
	int chantop = active == 2 ? 1 : 0;
	int stages = f.stages;

	f.chantop = chantop;
	f.active = active;
	for(i=0; i<3; i++) { // reset TB pointers
		addr = i>1 ? 0x100 : i>0 ? 0xb0 : 0x60;
		t0 = (IceHW.TBStruct) getObjectAt(fttloc+addr);
		t0.chan = chantop;
		t0.pindx = 0;
		t0.tphase = 0;
		t0.tdphase = 0;
	}

	// Only the first port to open resets the stage state and programs the channels; later ones
	// only reset the record pointers above.
	if (oact != 0) return;
	f.cstage = 0;
	f.lstage = -1;
	f.busy = -1;
	f.dca0 = null;
	f.dca1 = null;
	t0 = (IceHW.TBStruct) getObjectAt(fttloc+0x60);
	nchan = t0.nchan;
	pcfg = t0.pcfg;
	pstrt = t0.pstrt;
	psize = t0.psize;

	// With more than one stage the channels take even indices 0, 2, 4, and the odd ones are left
	// to the pass doTBank sets up.
	inc = stages > 1 ? 2 : 1;
	adr = pstrt | pcfg;
	for(i=j=0; i<nchan; i++, j+=inc, adr+=psize) {
		setupDMAt(j, adr+(f.stages < 0 ? ((j&0xe)<<6) : 0));
	}

	f.tbctl = arBus(0x80490000); // save TBCTL reg
	if(stages > 1) ssBank(0);
}


protected static void doTBank(int bank, boolean bpass)
{

	int i, chani, chan, ctop, dcaa, dci, addr, base, lstage, tbi, tbni;
	int cm, mask, indx, xfer, io, start, stop, tinc;
	int taddr, phinc, dphinc, tphase, tdphase, cpb2, incr, act;
	IceHW.TBStruct t1, t0;
	IceHW.FTTStruct f;

	int fttloc = bank == 4 ? 0x600 : 0x480;
	f = (IceHW.FTTStruct) getObjectAt(fttloc);
	t0 = t1 = null;
	if(bank == 4) bank = 0;
	act = f.active;
	if(act == 0) return;
	// The slot at 0x158 or 0x15c holds the descriptor address last written below; while dmaSync
	// sees its value change, this call does nothing.
	dcaa = fttloc + (bpass ? 0x15c : 0x158);
	dci = arMem(dcaa);
	if(dci != 0 && dmaSync(dci) != 0) return;
	tbi = fttloc + (bank == 0 ? 0x60 : bank == 1 ? 0xb0 : 0x100);
	t0 = (IceHW.TBStruct) getObjectAt(tbi);
	tbni = tbi+0x50;
	t1 = (IceHW.TBStruct) getObjectAt(tbni);
	chan = t0.chan;
	ctop = f.chantop;
	boolean odd = (chan&1) != 0 && act != 7;
	io = bpass ? 7 : odd ? f.omodb : f.omoda;

	// This bank's pass has finished, so its route bit is cleared, busy is freed and, on the top
	// channel, t1.pindx moves on by prod under pmask.
	if(bank == f.busy) {
		awBus(DMAC_ROUTE_CLR, 0x1000000<<io);
		f.busy = -1;
		if(chan == ctop) t1.pindx = (t1.pindx+t0.prod) & t1.pmask;
		ssBank(0);
	}

	if(bpass && f.busy >= 0) return;

	if(bank == 0) {
		chani = bpass ? chan<<1 : chan;
		addr = arMem(0xFD800000+(chani<<2));
	}
	else if (chan == ctop) {
		addr = getBase(t0, chan);
	}
	else addr = f.addr;

	mask = t0.pmask;
	indx = t0.index;
	xfer = t0.xfer;
	int psize = t0.psize;

	// ind is the distance from index forward to addr's offset, wrapped by psize; mask 0xffff,
	// psize 0x10000, index 0xff00 and offset 0x100 give 0x200, so an xfer of 0x400 waits.
	int ind = (addr&mask)-indx;
	if (ind < 0) ind += psize;
	if (ind < xfer) {
		if (bpass && chan == ctop && f.stages > 2) f.cstage = 1-f.cstage;
		return;
	}


	if(bpass) {
		ssBank(0);
		if(chan == ctop) {
			f.base = getBase(t1, chan);
		}
		base = f.base;
		incr = t1.psize;
		if(act != 7) incr <<= 1;
		lstage = f.lstage;
		phinc = t1.phinc;
		dphinc = t1.dphinc;
		tphase = t1.tphase;
		tdphase = t1.tdphase;
		start = tphase;

		taddr = 0x80000000;
		tinc = 0x10000;
		// One pair per mchan goes to odd DMA indices 1, 3 and so on, with taddr stepping 0x10000;
		// phase increments are rewritten only when the bank differs from the last one used.
		for(i=1, cpb2 = t1.mchan<<1; i<cpb2; i+=2) {
			if(bank != lstage) {
				awBus(taddr+0x18, -phinc);
			}
			if(chan == ctop) {
				awBus(taddr+0x1c, -start);
			}
			start += tdphase;
			setupDMAt(i, base);
			phinc += dphinc;
			base += incr;
			taddr += tinc;
		}
		if(chan == ctop) {
			t1.tphase = tphase+t1.tphinc;
			t1.tdphase = tdphase+t1.tdphinc;
		}

		if(act == 3) base = odd ? base-t1.psize : f.base+t1.psize;
		cm = bank == 0 && f.stages > 2 ? -1 : 1;
		ssBank(cm);
		f.lstage = bank;
		f.busy = bank;
		f.base = base;
	}


	int j = f.stages < 0 ? chan : 0;
	start = indx + ((j&0xe)<<6);
	stop = (start+xfer) & mask;
	base = addr & ~mask;

	dci = 0xFD803F00+(io<<3);
	awMem(dci+0, base+start);
	awMem(dci+4, base+stop);

	awBus(DMAC_ROUTE_SET, 0x1000000<<io);
	if ((act & 3) != 3) chan++;
	// chan steps by 2 unless ports 1 and 2 are both active; past nchan it wraps to chantop and
	// index advances by cons.
	if(++chan >= t0.nchan) {
		chan = ctop;
		indx = (indx+t0.cons)&mask;
		t0.index = indx;
	}
	if(bank > 0) {
		addr += psize;
		if ((act & 3) != 3) addr += psize;
		f.addr = addr;
	}
	t0.chan = chan;
	awMem(dcaa, dci);
}

protected static void exitTBank(int port)
{

	IceHW.FTTStruct f;

	f = (IceHW.FTTStruct) getObjectAt(FTT_LOC);
	// Ports above 2 clear all three bits, and ssBank(0) runs only once no port is left.
	if(port > 2) port = 7;
	if(port == 2 && f.stages == 1) f = (IceHW.FTTStruct) getObjectAt(0x600);
	if (port == 2) ftt2 = 0;
	int active = f.active & ~port;
	f.active = active;
	if (active != 0) return;
	if(f.stages > 1) ssBank(0);

}


static int getBase(IceHW.TBStruct t, int chan)
{
	return t.pcfg | (t.pstrt+t.psize*chan+t.pindx);
}

static void ssBank(int mode)
{
	int x = arMem(0x5e0);
	// A mode below zero keeps the low 15 bits of the word at 0x5e0, zero clears bit 0, and above
	// zero passes it unchanged.
	if(mode < 0) x &= 0x00007fff;
	if(mode == 0) x &= 0xfffffffe;
	awBus(0x80490000, x);
}


// difference of two successive reads at addr
protected static int dmaSync(int addr)
{

	int a = 0;

	maddr = addr;
	a = mdata;
	a -= mdata;
	return(a);

}
}
