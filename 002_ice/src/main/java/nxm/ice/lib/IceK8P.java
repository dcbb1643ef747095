/*
 * Drives DMA channels through a bank table: an FTTStruct at 0x480, or at 0x600 for a second port,
 * with TBStruct records at offsets 0x60, 0xb0 and 0x100. openAlgorithm with type 8 runs initTBank,
 * which sets the port's bit in active. Polled processAlgorithm calls then run doTBank, which
 * stores its progress in those records. closeAlgorithm runs exitTBank to clear the bit. doTBank
 * does nothing while active is zero, and ftt2 adds the 0x600 table to each poll.
 */
package nxm.ice.lib;

public class IceK8P extends IcePM {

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
 * stages is used by magnitude; e.g. stages -2 runs doTBank(cstage, true) then doTBank(1, false),
 * and stages 1 runs only doTBank(0, false).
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
	// When port 2 opens against a one-stage table it takes the 0x600 table instead, and ftt2 is
	// set so that table is polled.
	if(port == 2 && f.stages == 1) {
		fttloc = 0x600;
		f = (IceHW.FTTStruct) getObjectAt(fttloc);
		ftt2 = 1;
	}
	int oact = f.active;
	if(port == 3) port = 7;
	int active = oact | port;
	// chantop becomes 1 only if active is exactly 2; opening ports 1 and 2 gives active 3 and
	// chantop 0.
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

	// A later port stops here, so the stage fields and channel setup are done once, by the first
	// port.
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

	// For more than one stage, channels use even indices 0, 2, 4, leaving the odd ones to
	// doTBank's pass.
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
	// The word at 0x158 or 0x15c holds the descriptor address last written below; if two reads
	// through dmaSync differ, the call returns.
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

	// Finishing this bank's pass clears its route bit and frees busy; on the top channel t1.pindx
	// advances by prod masked by pmask.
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

	// ind counts from index forward to addr's offset, wrapping by psize; with mask 0xffff, psize
	// 0x10000, index 0xff00 and offset 0x100 it is 0x200, below an xfer of 0x400.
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
		// mchan pairs go to odd DMA indices, with taddr stepping 0x10000; phase increments are
		// rewritten only when this bank differs from lstage.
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
	// Unless ports 1 and 2 are both active, chan steps by 2; past nchan it returns to chantop and
	// index moves on by cons.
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
	// Any port above 2 clears all three bits, and only the last port to leave triggers ssBank(0).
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
	// Below zero keeps the low 15 bits of the word at 0x5e0, zero clears bit 0, and above zero
	// writes it unchanged.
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
