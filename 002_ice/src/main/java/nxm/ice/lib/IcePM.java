/*
 * Runs a polling loop that serves a mailbox at 0xfd000000 and bumps a heartbeat each pass. A
 * header whose top byte is 0x55 carries a function code that is dispatched to bus or memory
 * transfers, DMA setup or route changes. An acknowledgement word is then written back to the
 * mailbox. runMode gates processAlgorithm. dcfgA/dcfgB and delayA/delayB hold DMA pairs set by
 * codes 8 and 9 and read by processDelays. reset runs once before the loop.
 */
package nxm.ice.lib;

public class IcePM extends IceJVM {
	public static int runMode;

	public static int dcfgA, dcfgB;
	public static int delayA, delayB;

	public static void run() {
		reset();

		// Incremented on every pass, so the HBT value changes while the loop is alive.
		int beat = 1;
		for (;;) {
			processMessages();

			if (IcePM.runMode == 2) processAlgorithm();

			// aw heartbeat
			awMem(HBT, beat++);
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public static void processWRB(int ctl) {
		// target address followed by the data words to write
		int len = (ctl >> 8) & 0xffff;
		maddr = 0xfd000004;
		saddr = IcePM.mdata;
		while (len > 0) {
			sdata = IcePM.mdata;
			// len counts bytes and one word is copied per pass, so len 10 copies three words (10,
			// 6, 2).
			len -= 4;
		}

		// cleanup mailbox
		maddr = 0xfd000000;
		// Overwrites the 0x55 magic, so the next poll skips this message.
		mdata = 0xaa0000aa;
	}

	public static void processMessages() {
		// read message header
		maddr = 0xfd000000;
		int ctl = IcePM.mdata;
		// check magic and func
		if ((ctl >> 24) != 0x55) return;
		if ((ctl & 0xff) == 0x77) { processWRB(ctl); return; }
		// rest
		int gen = IcePM.mdata;
		int url = IcePM.mdata;
		int dat = IcePM.mdata;

		// The low 6 bits are the function code and the upper 16 bits are the reply length in
		// bytes. olen 64 gives len 16 words.
		int code = url & 0x3f;
		int olen = (url >> 16);
		int len = (olen >> 2);
		int area0 = 0xfd000010;

		switch (code) {
		case 1: busr(dat, area0, len); break;
		// Write commands return no data, so no reply length is reported.
		case 2: busw(dat, area0, len); olen = 0; break;
		case 3: memr(dat, area0, len); break;
		case 4: memw(dat, area0, len); olen = 0; break;
		case 6: initAlgorithm(); break;
		case 7: modifyAlgorithm(area0, len); break;
		case 8:
		case 9:
			int mod = dat&0xffff;
			int mio = dat>>16;
			
			int sch = IcePM.mdata;
			int dcfg = IcePM.mdata;
			int delay = IcePM.mdata;
			
			if(dcfg!=0) {
				// Bits 0-7 hold the queue, 8-11 the output DMA index and 12-15 the input index.
				// 0x2305 gives qid 5, oid 3 and iid 2.
				int oid = (dcfg >> 8) & 15;
				int iid = (dcfg >> 12) & 15;
				int qid = dcfg & 255;
				 
				setupDMAo(oid, qid, -1);
				setupDMAi(iid, qid, -1);
				
				// Even output indices fill slot A and odd ones fill slot B, so a later config of
				// the same parity replaces the earlier one.
				if((oid&1)==0) {
					dcfgA = dcfg; delayA = delay;
				}
				else {
					dcfgB = dcfg; delayB = delay;
				}
			}
			
			if(code==8)
				openAlgorithm(mod, mio, sch);
			else 
				closeAlgorithm(mod, mio, sch);
			break;
		case 14: busrwm(dat, area0, len); break;
		case 15: memi(area0, len); olen = 0; break;
		}

		// cleanup mailbox
		maddr = 0xfd000000;
		// Places the reply length in bits 8-23 of the acknowledgement word.
		mdata = 0xaa0000aa | (olen << 8);
	}

	//////////////////////////////////////////////////////////////////////////

	// initialize algorithm, setup dma
	public static void initAlgorithm() {
		resetDMA();

		IcePM.runMode = 0;
		dcfgA = 0; dcfgB = 0;
	}

	public static void openAlgorithm(int mod, int mio, int sch) {
		awBus(DMAC_ROUTE_SET, sch);
	}
	
	public static void processDelays() {
		if(dcfgA!=0) processDelay(dcfgA, delayA);
		if(dcfgB!=0) processDelay(dcfgB, delayB);
	}
	
	public static void processDelay(int dcfg, int delay) {
		int oid = (dcfg >> 8) & 15;
		int iid = (dcfg >> 12) & 15;
		
		// compare output and input dma positions
		int op = arMemSync(0xfd803f40+(oid<<3));
		int ip = arMemSync(0xfd803f00+(iid<<3));
		
		// Positions wrap at 2^27. With op 5 and ip 2^27-3, ld becomes 8.
		int ld = op-ip;
		if(ld<0) ld+=(1<<27);

		// The route bit for the input index is set while output leads input by more than delay,
		// and cleared otherwise.
		int sel = 1<<(24+iid);
		if(ld>delay)
			awBus(DMAC_ROUTE_SET, sel);
		else
			awBus(DMAC_ROUTE_CLR, sel);
	}

	public static void processAlgorithm() {
	}

	public static void closeAlgorithm(int mod, int mio, int sch) {
		awBus(DMAC_ROUTE_CLR, sch);

		// if no more datas are configured, it could be the last
		if(arBus(0x01008000) == 0) resetDMA();
	}

	public static void modifyAlgorithm(int area, int len) {
		// nothing to be done
	}

	//////////////////////////////////////////////////////////////////////////

	protected static void reset() {
		// cleanup dma
		resetDMA();

		// put in idle mode
		IcePM.runMode = 0;
		awMem(0xfd000000, 0);
	}

	protected static void resetDMA() {
		// disable dma
		awBus(0x01008000, -1);
		udelay(20);
		awBus(0x01008000, -1);

		// cleanup dma
		for(int i=0; i<8; i++) setupDMAi(i, 0, 0);
		for(int i=0; i<8; i++) setupDMAo(i, 0, 0);
		for(int i=0; i<32; i++) setupDMAt(i, 0);

		// release dma
		awBus(DMAC_ROUTE_FLG, 0);
	}

	static void setupDMAo(int i, int cur_addr, int cfg_addr) {
		// Each output entry takes 8 bytes: the current word followed by the config word.
		IcePM.maddr = 0xfd803f40 + (i<<3);
		IcePM.mdata = cur_addr;
		IcePM.mdata = cfg_addr;
	}

	static void setupDMAi(int i, int cur_addr, int cfg_addr) {
		IcePM.maddr = 0xfd803f00 + (i<<3);
		IcePM.mdata = cur_addr;
		IcePM.mdata = cfg_addr;
	}

	static void setupDMAt(int i, int cur_addr) {
		IcePM.maddr = 0xfd800000 + (i<<2);
		IcePM.mdata = cur_addr;
	}
}
