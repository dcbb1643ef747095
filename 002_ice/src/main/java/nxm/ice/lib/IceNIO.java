/*
 * Runs an endless loop that polls a status word, reads a two-word header for each ready channel
 * and dispatches on its low nibble. It then serves a host request word at memory 4 and writes the
 * beat count to HBT. Counters and the last headers are kept in the first 256 bytes. Frames are
 * built at poff, some are copied to offset 32, and then a word is passed to wBus. Join and leave
 * use per-channel slots from IGMP_BASE.
 */
package nxm.ice.lib;

public class IceNIO extends IceJVM {

	public static final int poff = 0x800000;
	public static final int IGMP_BASE = 0x400;
	public static final int IGMP_SIZE = 44;
	public static final int IGMP_SEP = IGMP_SIZE+8;

	public static void run()
	{

		int i, status, chn, arg, size, op, beat, bad, pass, pass2;

		bad = pass = pass2 = 0;
		// clear the status area
		for(i=0; i<256; i+=4) {
			awMem(i, 0);
			awMem(HBT, i);
		}
		for (beat=i;;beat++) {
			// Waits while either bit of 0x30000 is set; bit 0x40 then marks a header, and the
			// channel's own bit 0x100<<chn must be set too.
			for(status=arBus(4);
				(status&0x30000) != 0;
				status=rBus()) {}
			if((status & 0x40) != 0) {
				chn = status & 0xf;
				aBus((chn<<16)|8);
				if((status & (0x100<<chn)) == 0) continue;
				arg = rBus();
				op = arg >> 16;
				size = arg & 0x3ff;
				awMem(8, (pass2<<24)|pass++);
				awMem(12, arg);
				// Headers without the 0x1ce tag are logged one word each in a ring of 32 words
				// from 32 upward and dropped.
				if ((op&0xfff0) != 0x1ce0) {
					awMem(32+((bad&31)<<2), (chn<<24)|arg);
					bad++;
					awMem(20, 0x1ce00000|status);
					awMem(24, arg);
					awMem(28, (chn<<24)|bad);
					continue;
				}
				arg = rBus();
				if(size > 0) {
					pass2++;
					wBus(size);
					awMem(0, pass2);
				}
				switch(op&0xf) {
				case 1:
					processIPKT(arg);
					break;
				case 2:
					processOPKT(arg);
					break;
				case 3:
					processARP(arg, size);
					break;
				case 4:
					processICMP(arg, size);
					break;
				case 5:
					processIGMP(arg, size, chn);
					break;
				case 6:
					processOther(arg, size);
					break;
				}
			}
			// host request mailbox
			arg = arMem(4);
			// After a request is served, 0x2ce00000 is ORed into its word, so the top bits become
			// 0x3ce and it no longer matches.
			if((arg & 0xfff00000) == 0x1ce00000) {
				op = arg >> 16;
				switch(op&0xf) {
				case 1:
					processJoin(arg);
					break;
				case 2:
					processLeave(arg);
					break;
				case 3:
					processSend(arg);
					break;
				}
				awMem(4, 0x2ce00000 | arg);
			}
			awMem(HBT, beat);
		}
	}


	public static void processIPKT(int arg)
	{
		awMem(16, arg);
	}

	public static void processOPKT(int arg)
	{
		awMem(20, arg);
	}

	public static void processARP(int myip, int size)
	{
		int srcel, srceu, srcip;

		srcel = arMem(poff+0x1c);
		srceu = arMem(poff+0x20);
		srcip = arMem(poff+0x24);
		srcip = (srcip<<16) | (srceu>>>16);
		awMem(poff+0x04, srcel<<16);
		awMem(poff+0x08, (srceu<<16)|(srcel>>>16));
		awMem(poff+0x0c, (myip<<16)|0xce01);
		awMem(poff+0x10, 0x6080000|(myip>>>16));
		awMem(poff+0x14, 0x80100);
		awMem(poff+0x18, 0x2000406);
		awMem(poff+0x1c, (myip<<16)|0xce01);
		awMem(poff+0x20, (myip<<16)|(myip>>>16));
		awMem(poff+0x24, (srcel<<16)|(myip>>>16));
		awMem(poff+0x28, (srceu<<16)|(srcel>>>16));
		awMem(poff+0x2c, srcip);
		processM2M(poff, 32, size);

		awMem(24, size);
		wBus(0x8004003E);
	}

	public static void processICMP(int myip, int size)
	{
		int hdr, ipsz;
		swapETH(myip);
		hdr = arMem(poff+0x14);
		// A top byte of 0x54 gives ipsz 0x64.
		ipsz = (hdr>>>24)+16;
		hdr = arMem(poff+0x28);
		awMem(poff+0x28, hdr ^ 0x00080008);
		wBus(0x80040000|ipsz);
	}

	public static void processIGMP(int myip, int size, int chn)
	{
		processJoin(chn);
	}

	public static void processOther(int myip, int size)
	{
	}

	public static void processM2M(int addri, int addro, int size)
	{
		int i;
		// Whole words are copied, so size 6 moves 8 bytes and size 0 or less moves none.
		for(i=0; i<size; i+=4) {
			awMem(addro+i, arMem(addri+i));
		}
	}

	public static void processSend(int arg)
	{
		int size, addr;
		size = arg & 0xff;
		addr = arg>>8;
		processM2M(addr, poff, size);
		processM2M(addr, 32, size);
		wBus(0x80000000|size);
	}

	public static void processJoin(int arg)
	{
		int addr, chn;
		chn = arg & 7;
		// Slots are IGMP_SEP, 52 bytes, apart, so chn 2 starts at 0x468; 0x2C in the wBus word
		// equals IGMP_SIZE.
		addr = IGMP_BASE + chn*IGMP_SEP;
		aBus(chn<<16);
		processM2M(addr, poff, IGMP_SIZE);
		wBus(0x8000002C);
	}

	public static void processLeave(int arg)
	{
		int addr, chn;
		chn = arg & 7;
		addr = IGMP_BASE + chn*IGMP_SEP;
		aBus(chn<<16);
		processM2M(addr, poff, IGMP_SIZE-8);
		// The frame's last 8 bytes, at 0x24, are replaced by the 8 bytes stored past the 44-byte
		// frame in the slot.
		processM2M(addr+IGMP_SIZE, poff+0x24, 8);
		processM2M(poff, 32, IGMP_SIZE);
		wBus(0x8000002C);
	}

	public static void processStore(int arg)
	{
	}

	public static void swapETH(int myip)
	{
		int srcel, srceu, srcip;

		srcel = arMem(poff+0x0c);
		srceu = arMem(poff+0x10);
		srcip = arMem(poff+0x20);
		awMem(poff+0x04, srcel<<16);
		awMem(poff+0x08, (srceu<<16)|(srcel>>>16));
		awMem(poff+0x0c, (myip<<16)|0xce01);
		awMem(poff+0x10, (srceu&0xffff0000)|(myip>>>16));
		// The old word at 0x20 moves to 0x24, and myip takes its place.
		awMem(poff+0x20, myip);
		awMem(poff+0x24, srcip);
	}

}
