/*
 * Runs an endless service loop that polls three sources in turn: a mailbox flag in REG_AMCSR, a
 * control word in card memory at 0xfd000000, and a queue of descriptor pointers starting at
 * 0xfd01fe00. Mailbox commands are checksum-verified in processMsg and dispatched to bus or memory
 * access, JTAG, PIO and DMA helpers, with the reply written to REG_AOMB1. Each pass, processDMA
 * advances one DMAStruct, moving data between a host circular buffer (haddr, hsize, hindex) and a
 * card circular buffer (caddr, csize, cindex), and starts or stops ports through portStart and
 * portStop. Static fields carry state between passes: dmaqp, lastDir, baddr and the lastStk cache.
 * reset must run first because it sets dmaqp and empties the queue.
 */
package nxm.ice.lib;

/**
 * This class implements IceBox card specific functionality.
 */

public class IcePIC8 extends IceJVM
{
	public static final boolean isPIC8 = true;
	/**
	 * Set to 1 by mailbox command 9 after initMC, and to 0 by reset, by command 9 with a negative
	 * address, and by initAlgorithm.
	 */
	public static int runMode;
	/**
	 * Direction of the last transfer programmed by processDMA, starting at 0; when the next
	 * direction differs, the previous engine is waited on and DMAC_HPCNT is cleared first.
	 */
	public static int lastDir;
	/**
	 * Byte address used by the memory-window path of adon_wriob and adon_rdiob: a write to offset
	 * 4 or 12 loads it, and each access at offset 0 advances it by 4.
	 */
	public static int baddr;
	/**
	 * Current queue position; each word there is a descriptor location in words, and a zero word
	 * ends the pass.
	 */
	public static int dmaqp;
	/**
	 * Cache of the last descriptor location and the index derived from it in processDMA, so the
	 * division is skipped when the same descriptor is seen again.
	 */
	public static int lastStkLoc;
	public static int lastStkOff;

	/*--------------------------------------------------------------------------------*/
	/** Main program loop.
	 */
	public static void run()
	{
		// Bit of REG_AMCSR that signals a pending mailbox message.
		final int sysFlag = 0x10000;
		final int ctlReg = 0xfd000000;
		final int dmaQP = 0xfd01fe00;
		// Receives the number of queue entries walked in the pass that just ended.
		final int dmaReg = 0xfd01fdf4;

		// Pass counter, written to HBT on every pass and to REG_AOMB4 each time the queue rewinds.
		int cidx = 1;

		reset();

		for (;;)
		{
			int stat = arBus(REG_AMCSR);
			if ( (stat & sysFlag) != 0) processMsg();

			stat = arMem(ctlReg);
			// The top byte 0x55 marks a new message; processMessages overwrites this word with a
			// value whose top byte is 0xaa, so the same message is not handled twice.
			if ((stat >> 24) == 0x55) processMessages();

			stat = arMem(dmaqp);
			if (stat != 0)
			{
				// At most one queue entry is handled per pass; the entry is a word address, so
				// shifting it left by 2 gives the byte address that processDMA expects.
				processDMA(stat << 2);
			}
			else
			{
				// At a zero entry, the entry count is stored and the pointer rewinds; for example,
				// three entries leave dmaqp at dmaQP+12 and store 3.
				awMem(dmaReg,(dmaqp - dmaQP) >> 2);
				dmaqp = dmaQP;
				awBus(REG_AOMB4, cidx);
			}
			awMem(HBT, cidx);

			cidx++;
		}
	}

	/*---------------------------------------------------------------------*/

	public static int isBus(int addr)
	{
		// Addresses with top nibble 0xf are memory, other non-zero top bytes are bus, and a zero
		// top byte is memory: 0x01008000 gives 1, while 0xfd000000 and 0x00001000 give 0.
		if ((addr & 0xf0000000) == 0xf0000000) return 0;
		else if ((addr & 0xff000000) != 0) return 1;
		else return 0;
	}

	/*--------------------------------------------------------------------------------*/
	/** Reset BUS FIFO.
	 *
	 */
	public static void resetFifo()
	{
		int status = arBus(REG_AMCSR);

		// If bit 0x8000000 is set (the bit rafifo waits on), the FIFO is left as it is.
		if ((status & 0x8000000) != 0) return;
		// Busy-waits without a limit until bit 0x10 clears, then sets bit 0x04 in the status word.
		while ((status & 0x10) != 0)
		{
			status = arBus(REG_AMCSR);
		}
		awBus(REG_AMCSR, status | 0x04);
	}

	/*--------------------------------------------------------------------------------*/
	/** Process message over MK1.
	 *
	 */
	public static void processMsg()
	{
		int cmd, addr, data, count, result, cs;

		// Re-reads all five mailbox words until the XOR of the four data words equals the checksum
		// word; on a mismatch, both values are echoed in AOMB2 and AOMB3. For example, cmd 2 with
		// addr 0x100 and zero data and count needs cs 0x102.
		do
		{
			cmd   = arBus(REG_AIMB1);
			addr  = arBus(REG_AIMB2);
			data  = arBus(REG_AIMB3);
			count = arBus(REG_AIMB4);
			cs    = arBus(REG_AOMB1);

			result = cmd ^ addr ^ data ^ count;
			if (result != cs)
			{
				awBus(REG_AOMB2, cs);
				awBus(REG_AOMB3, result);
			}
		}
		while (result != cs);

		// The default reply echoes data. Commands that return early (4, the FIFO form of 8, 16, 23
		// and 29) write their own AOMB1 acknowledgment before streaming.
		result = data;

		switch (cmd)
		{
		case 1: // bus write 32
			// Commands 1 to 4 carry word addresses; after shifting, isBus chooses between bus and
			// memory.
			addr <<= 2;
			if (isBus(addr) != 0) awBus(addr, data);
			else                  awMem(addr, data);
			break;

		case 2: // bus read 32
			addr <<= 2;
			if (isBus(addr) != 0) result = arBus(addr);
			else                  result = arMem(addr);
			wait4dma(0x10);
			break;

		case 3: // bus r-m-w
			addr <<= 2;
			result = arMem(addr);
			// Bits set in count are taken from data and the rest are kept: memory 0x12345678, data
			// 0xffffffff and count 0x0000ff00 give 0x1234ff78.
			result = (result & ~count) | (data & count);
			awMem(addr, result);
			break;

		case 4: // bus block
			addr <<= 2;
			// The low half of data is the word count and is echoed as the acknowledgment; bit 4 of
			// count selects wfifo over rfifo.
			cmd    = data & 0xffff;
			awBus(REG_AMCSR, 4);
			awBus(REG_AOMB1, cmd);
			if ((count & 4) != 0) wfifo(addr, cmd);
			else                  rfifo(addr, cmd);
			return;

		case 7: // write module register
			result = (data | (addr << 28));
			writemod(result);
			break;

		case 8: // bus write, single word or from FIFO
			// The upper half of count, when non-zero, is passed to adon_wrb as the JTAG select. A
			// whole count of 4 or less writes data once to the unshifted address.
			cs = count & 0xffff0000;
			if (count <= 4) awBus(addr, data);
			else {
				count &= 0xffff;
				if (count > 4) resetFifo();
				awBus(REG_AOMB1, 0);
				// With no select bits, FIFO words go to the same address, one per 4 bytes; a count
				// of 16 writes four words.
				if (cs == 0) while (count > 0)
				{
					awBus(addr, rafifo());
					count -= 4;
				}
				else result = adon_wrb(addr, data, count, cs);
				return;
			}
			break;

		case 9: // select PCI Bridge/bus
			// A non-negative addr clears the memory page and resets DMA and routes through initMC;
			// a negative addr only clears runMode.
			if (addr >= 0)
			{
				initMC();
				runMode = 1;
			} else
				runMode = 0;
			break;

		case 10: // Rdb transfer control register
			result = adon_tc(addr << 2, data, count);
			break;

		case 11: // Rdb transfer status
			result = adon_mstat(addr);
			break;

		case 12: // Rdb node status
			result = adon_nstat(addr);
			break;

		case 13: // toggle DMA status
		{
			// addr is the descriptor's word address; for an active descriptor, the sign of stat
			// flips and hxfer is returned, otherwise 0.
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(addr << 2);
			if (dma.todo != 0)
			{
				dma.stat = -dma.stat;
				result = dma.hxfer;
			} else
				result = 0;
		}
		break;

		case 14: // module register write
			// Bits 7:6 of addr move to bits 27:26 over base 0x400000, the same layout writemod
			// uses; for example, addr 0x45 becomes 0x4400005.
			addr = 0x400000 | ((addr & 0xc0) << 20) | (addr & 0x3f);
			awBus(addr, data);
			break;

		case 15: // module register read
			addr = 0x400000 | ((addr & 0xc0) << 20) | (addr & 0x3f);
			result = arBus(addr);
			break;

		case 16: // PIO multi-byte write
			awBus(REG_AOMB1, 0);
			result = adon_wriob(addr, data, count);
			return;

		case 17: // PIO multi-byte read
			result = adon_rdiob(addr, data, count);
			break;

		case 19: // DMA status
		{
			// hcycle and hindex go out in AOMB3 and AOMB2; AOMB1 gets cindex-caddr clamped to
			// 0xffff, with stat in the upper half, so a distance of 0x12345 with stat 1 gives
			// 0x1ffff.
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(addr << 2);
			awBus(REG_AOMB3, dma.hcycle);
			awBus(REG_AOMB2, dma.hindex);
			result = dma.cindex - dma.caddr;
			if (result > 0xffff) result = 0xffff;
			result |= (dma.stat << 16);
		}
		break;

		case 20: // Use system JTAG chain
			// addr -10 shifts data words from the FIFO through dojtagx without reading anything
			// back.
			if (addr == -10)
			{
				resetFifo();
				awBus(REG_AOMB1, 0);
				for (int i = 0 ; i < data ; i++)
				{
					dojtagx(0, rafifo(), count | 0xf);
				}
				return;
			}

			// Walks the low half of count words from word address data. -11 only shifts them, and
			// its reply is the first word. -12 also stores each captured value back in place and
			// replies 0.
			if (addr == -11 || addr == -12)
			{
				cs = count & 0xffff;
				cmd = count & 0xffff0000;

				result = arMem(data << 2);
				for (int i = 0 ; i < cs ; i++)
				{
					if (addr == -11) dojtag(0, arMem(data << 2), cmd | 0xf);
					if (addr == -12)
					{
						result = dojtag(0, arMem(data << 2), cmd | 0xf0f);
						awMem(data << 2, result);
						result = 0;
					}
					data++;
				}
			} else
				result = dojtag(addr, data, count);
			break;

		case 22: // Multi-PIO
			result = dompio(addr, data, count);
			break;

		case 23: // Select JTAG chain
			// The acknowledgment goes out before the delay and before addr and then data are
			// written to 0x80000.
			awBus(REG_AOMB1, result);
			udelay(10000);
			awBus(0x80000, addr);
			awBus(0x80000, data);
			return;

		case 26: // DMA - SDRAM
		{
			// A negative count reads into card memory: the input channel and route 0x2000000 are
			// set before the bus DMA. A positive count clears DMAC_HPCNT and arms the output
			// channel only after the bus DMA has been issued.
			int dsize = count;
			int dcmd;
			wait4dma(0x10);
			//--- negative count reads into memory ---
			if (count < 0)
			{
				dsize = -count;
				setupDMAi(1, data | 0x1f, data + dsize);
				awBus(DMAC_ROUTE_SET, 0x2000000);
				dcmd = 0x34;
			}
			else
			{
				awBus(DMAC_HPCNT, 0);
				dcmd = 0x1014;
			}
			awBus(REG_AMDAR, addr << 6);        // DMA control

			// Address bits above 26 go to REG_AMDAU, and when they are non-zero, command bit 0x800
			// is set, as in processDMA.
			addr >>= 26;
			if (addr > 0) dcmd |= 0x800;
			awBus(REG_AMDAU, addr);            // DMA address
			awBus(REG_AMDTC, dsize);           // DMA count
			awBus(REG_AMCSR, dcmd);            // DMA command
			wait4dma(0x100);
			if (count > 0)
			{
				setupDMAo(1, data | 0x1f, data + dsize);
				awBus(DMAC_ROUTE_SET, 0x20000);
			}
			wait4dma(0x10);
			result = dsize;
		}
		break;

		case 27: // JTAG Program C
		case 28: // JTAG Program MAXII
			// Commands 27 and 28 differ only in the first key word; the reply is the capture from
			// the fourth shift, the only one with mask 0xf0f.
			cs = (cmd == 27) ? 0xa5a5 : 0xd2d2;
			dojtag(-2,cs, 0xf| count);
			dojtag(-2,addr,0xf| count);
			dojtag(-2,0xb4b4,0xf| count);
			result = dojtag(-2,data,0xf0f| count);
			dojtag(-2,-1,0xf| count);
			dojtag(-2,-1,0xf| 0x0f);
			break;
		case 29: // PIO multi-byte write v3
			resetFifo();
			awBus(REG_AOMB1, 0);
			result = adon_wriop(addr, data, count);
			return;
		default:
			break;
		}

		awBus(REG_AOMB1, result);
	}

	/*--------------------------------------------------------------------------------*/
	/** Process DMA transfers.
	 *
	 * @param stkloc -
	 */
	public static void processDMA(int stkloc)
	{
		int xfer, i;
		int cxfer;
		int stop;
		int nhindex;

		// dmaqp advances before any early return, so each queue entry is consumed once per pass
		// even when no transfer is issued.
		IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(stkloc);

		int dir = dma.dir;

		//--- done with this entry ---
		dmaqp += 4;

		//--- irq ---
		if (dma.todo == 0)
		{
			if (dma.stat > 0) portStop(dma);
			return;
		}

		//--- start ---
		if (dma.stat == 0 && (dir <= 0 || dir >= 2 || dma.todo == -1))
		{
			// Descriptors with dir 1 are not started here; the branches below start them once
			// enough card buffer is free.
			portStart(dma);
		}

		//--- on-off ---
		if (dma.todo == -1)
		{
			//--- update input word ---
			if (dma.master == -1 && dma.hind != 0)
			{
				// On-off mode with master -1 only tracks the host index; hcycle is counted when
				// the top byte drops to zero, so 0x01000000 followed by 0x00000010 increments it.
				int hind = arBus(dma.hind << 2);

				//--- handle wrap around ---
				int j = 0xff000000;
				if ((hind&j)==0 && (dma.hindex&j)!=0) dma.hcycle++;

				dma.hindex = hind;
			}
			return;
		}

		//--- read pointer ---
		i = (dir == 3) ? dma.cind : dma.cindp;
		// Direction 3 reads its card pointer from cind; every other direction reads from cindp.
		int cindex = arMemSync(i << 2);

		//--- Fill RX ---
		if (dir == -2)
		{
			if (cindex < dma.hindex)
			{
				if (cindex <= 1) cindex = dma.haddr;

				dma.hcycle++;
				if (dma.todo > 0) dma.todo--;
			}
			dma.hindex = cindex;

			updateHIP(dma, cindex);

			return;
		}

		//--- Check upper limit ---
		stop = dma.haddr + dma.hsize;
		xfer = stop - dma.hindex;

		//--- do not cross a 0x4000000 boundary ---
		int ccount = 0x4000000 - (dma.hindex & 0x3ffffff);
		// Caps xfer so the host range stays within one 0x4000000 block, since the high bits go to
		// REG_AMDAU separately; for example, hindex 0x03fffe00 allows at most 0x200.
		if (xfer > ccount) xfer = ccount;

		//--- Limit size until sync ---
		if (dma.frame != 0)
		{
			// In frame mode, appp starts as the low half of frame times 8, and its magnitude caps
			// xfer.
			if (dma.appp == 0) dma.appp = (dma.frame & 0xffff) << 3;
			i = dma.appp;
			if (i < 0) i = -i;
			if (xfer > i) xfer = i;
		}
		if (xfer > dma.hxfer) xfer = dma.hxfer;

		// Card indices run 16 times finer than xfer, so cxfer is the same length on the card side.
		cxfer = xfer<<4;

		int csize = dma.csize;
		int clast = dma.caddr + csize;

		nhindex = dma.hindex + xfer;
		if (nhindex >= stop)
		{
			nhindex = dma.haddr;
		}

		//--- next card buffer index ---
		int cstart = dma.cindex + cxfer;
		// A single subtraction of csize wraps the next card index; the frame-mode loop below
		// handles larger overshoots.
		if (cstart >= clast)
		{
			cstart -= csize;
		}

		//---- bytes available ---
		int cur = (cindex & 0x7fffffc0) >> 2;
		// ccount is the distance from cindex to the masked device pointer, wrapped by csize. A
		// zero is read as a full buffer only before the first start (stat and ccycle both 0), and
		// never for dir 3. Example: csize 0x1000, cindex 0xf00 and cur 0x100 give ccount 0x200 and
		// avail 0xe00.
		ccount = cur - dma.cindex;
		if (ccount < 0 || (ccount == 0 && dma.stat == 0 && dma.ccycle == 0 && dir != 3)) ccount += csize;

		int avail = csize - ccount;

		//----- make room for this transfer ---
		if (dir < 0)
		{
			// Inbound transfers wait until cxfer is available, and a miss is counted when less
			// than a quarter of the buffer is free outside frame mode.
			if (ccount < cxfer) return;
			if (avail < (csize>>2) && dma.frame==0) dma.miss ++;
		}
		else if (dir == 2) {}
		else if (dir == 3)
		{
			// Direction 3 publishes the new end pointer at cindp+1 and enables its route here,
			// then continues as direction -3 through the inbound setup.
			if (ccount < cxfer) return;
			wait4route(dma.enb);
			awMem((dma.cindp+1)<<2, cstart<<2);

			//--- start ---
			awBus(DMAC_ROUTE_SET, dma.enb);
			dir = - dir;
		}
		//--- on-off ---
		else if (dma.todo == -17)
		{
			// In mode -17, when no frame budget is pending and the pointer has moved, the end
			// pointer is republished and the port resumed; appp is then reloaded with the active
			// route bits of enb.
			if (dma.appp==0 && cur != dma.cindex)
			{
				//--- update cindex ---
				wait4route(0x20000);
				awMem((dma.cindp+1)<<2, dma.cindex<<2);

				//--- resume -----
				if (dma.stat == 0) portStart(dma);
				else awBus(DMAC_ROUTE_SET, dma.enb);

				dma.cind = dma.cindex;
			}

			//----- read hind ----
			dma.appp = arBus(0x1008000) & dma.enb;
			if (ccount !=0 && ccount < (csize>> 2)) return;

			if (stkloc == lastStkLoc) i = lastStkOff;
			else
			{
				// Index of the descriptor from the 0xfd01c000 base in steps of 48; 0xfd01c060
				// gives offset 96 and index 2, which selects the REG_AHIRX register.
				i = (stkloc - 0xfd01c000) & 0xffff;
				i = _idiv(i, 48);
				lastStkLoc = stkloc;
				lastStkOff = i;
			}
			dma.hind = arBusSync(REG_AHIRX+i);

			//---- is it safe now to issue DMA ?? --
			i = dma.hind - dma.hindex;
			// The transfer is skipped while the host index lies less than one hxfer ahead of
			// hindex.
			if (i >= 0 && i < dma.hxfer) return;

		}
		//--- On-off B mode ---
		else if (dma.todo == -19)
		{
			// Mode -19 starts once the whole card buffer is free. After the first host cycle, dir
			// 0 keeps only the bookkeeping; otherwise, a cstart equal to caddr is moved to
			// caddr+csize.
			if (dma.stat == 0 && avail >= csize) portStart(dma);
			if (ccount < cxfer)
			{
				return;
			}
			if (dma.hcycle>0)
			{
				dir = 0;
			}
			else if (cstart == dma.caddr) cstart += csize;
		}
		else
		{
			// The default mode starts once half the buffer is free and then needs 256 card units
			// beyond cxfer before each transfer.
			if (dma.stat == 0 && avail >= (csize>>1)) portStart(dma);
			if (ccount < cxfer+256)
			{
				return; //--- need more data
			}

			if (dma.stat != 0 && avail <  (csize>>2)) dma.miss ++;
		}

		//--- Setup DMA engine ---
		boolean standby = false;
		// A non-positive appp means standby: the budget counts back toward zero and hindex stays
		// put. A positive budget is consumed and then reloaded; frame 0x00020010 reloads -0x80 for
		// a standby period, while a zero upper half reloads +0x80.
		if (dma.frame !=0)
		{
			if (dma.appp <= 0)
			{
				//--- stand-by ---
				dma.appp += xfer;
				nhindex = dma.hindex;
				standby = true;
			}
			else
			{
				dma.appp  -= xfer;
				if (dma.appp == 0) dma.appp = ((dma.frame & 0xffff)<<3) * (1- (dma.frame >>16));

				//--- keep scanning input circular buffer ---
				while (cstart >= clast)
				{
					cstart -= csize;
				}

			}
		}

		//--- skip the transfer on stand-by or spurious request ---
		if (!standby && dma.todo != -14)
		{
			// Card start in bytes keeps the pointer's low 5 bits; no engine is touched in standby
			// or in mode -14.
			int start = ((dma.cindex<<2) | (cindex & 0x1f)); // start addr
			stop = cstart<<2;	// end addr
			int hindex = dma.hindex; // bus addr

			if (dir != lastDir)
			{
				if (lastDir <= 0) wait4dma(0x10);
				else wait4route(0x20000);
				awBus(DMAC_HPCNT,0);
			}

			if (dir != 0)
			{
				if (dir < 0) //---- DMA in read
				{
					//---- round up to a multiple of 32 ----
					int j;
					// Inbound lengths round up to 32 by moving the start back: xfer 0x45 becomes
					// 0x60, and hindex and start move back 27 units, with start wrapped into the
					// card buffer if it falls below caddr.
					if ((j = (xfer&31)) != 0)
					{
						i=32-j;
						xfer+=i;
						hindex-=i;
						start -= i<<6;
						if (start < (dma.caddr<<2))
						{
							start+=(csize<<2);
						}
					}

					// If a route never clears, unlockDMA drops bit 0x10 of REG_AMCSR and bumps
					// err; cindex and hindex stay unchanged, so the entry is retried on a later
					// pass.
					if (wait4route(0x2000000)<0)
					{
						unlockDMA(dma);
						return;
					}
					setupDMAi(1,start,stop);

					wait4dma(0x10);
					awBus(DMAC_ROUTE_SET,0x2000000);
				}
				else if (dir == 2)
				{
					//---- To Memory controller ---
					wait4dma(0x10);
				}
				else     //---- DMA out write ---
				{
					if (wait4route(0x20000)<0)
					{
						unlockDMA(dma);
						return;
					}
					awBus(DMAC_HPCNT,0);
				}
			}

			//---- start out ---
			if (dir != 0)
			{
				// Bit 2 of mcsr is cleared, and the host index is split into its low part (shifted
				// left 6) and its part above bit 26.
				int mcsr = dma.mcsr & 0xfffffffb;
				awBus(REG_AMDAR, hindex<<6); // DMA mem addr
				awBus(REG_AMDAU, hindex>>26); // DMA INT bus addr
				awBus(REG_AMDTC, xfer<<6); // DMA count
				awBus(REG_AMCSR, mcsr); // DMA command
				wait4dma(0x100);
			}

			// The output channel is armed only after the bus DMA has been issued and waited on.
			if (dir == 1)
			{
				setupDMAo(1,start,stop);
				awBus(DMAC_ROUTE_SET,0x20000);
			}
			// Reports hindex as it stood before this transfer, because dma.hindex is updated only
			// at the end.
			updateHIP(dma, dma.hindex);

			lastDir = dir;
		}

		if (cstart < dma.cindex)
		{
			dma.ccycle ++;
		}
		dma.cindex = cstart;

		if (nhindex < dma.hindex)
		{
			dma.hcycle ++;
			if (dma.todo  >= 1) dma.todo --;
			if (dma.todo == 0 && dma.chain != 0)
			{
				i = dma.chain <<2;
				dma.haddr = arMem(i);
				i+=4;
				dma.hsize = arMem(i);
				i+=4;
				dma.todo = arMem(i);
				i+=4;
				dma.chain = arMem(i);
				nhindex = dma.haddr;
			}
			//--- check sticky error -----
			int mstat = readmod(dma.mcfg);
			// On the module status bit 4, err takes status bits 15:8, or 0x100 when those are
			// zero, so it is never left at 0.
			if ((mstat & 4) != 0)
			{
				dma.err = (mstat>>8)&0xff;
				if (dma.err==0) dma.err=0x100;
			}
		}
		dma.hindex = nhindex;
	}

	/*--------------------------------------------------------------------------------*/
	public static void portStart(IceHW.DMAStruct dma)
	{
		// Builds the route mode from DMA_ROUTF, the active routes read at 0x1008000 and this
		// descriptor's enb, stores it in both mode locations, enables routes, and marks the port
		// as started.
		int side = getside(dma);
		int dir = dma.dir;
		int enb = dma.enb;
		int ro = arBus(0x1008000);
		int now = ro | enb;
		int mode = arMem(DMA_ROUTF) & 0xffffff1f;

		//--- reset RX/TX if enabled for first time --
		if ((dma.feed & 0xf) != 0)
		{
			// When the low nibble of feed is set, each route group that becomes active for the
			// first time (set in now, clear in ro) gets its reset write.
			if ((now & 0x40003a00)!=0 && (ro & 0x40003a00)==0)
			{
				awBus(0x40000000, 1);
			}
			if ((now & 0x8000c500) != 0 && (ro & 0x8000c500)==0)
			{
				awBus(0x80000000, 1);
			}
			if ((now&0x1200) != 0 && (ro & 0x1200)==0)
			{
				awBus2z(0x40000010);
			}
			if ((now&0x2800) != 0 && (ro & 0x2800)==0)
			{
				awBus2z(0x40000014);
			}
			if ((now&0x4100) != 0 && (ro & 0x4100)==0)
			{
				awBus2z(0x80000010);
			}
			if ((now&0x8400) != 0 && (ro & 0x8400)==0)
			{
				awBus2z(0x80000014);
			}
		}

		//---- mixed routes -----
		if( ((now & 0x04045153) !=0) != ( (now&0x808a8ac ) != 0 ))
		{
			// Bit 0x20 is set when exactly one of the two mask groups is active.
			mode |= 0x20;
		}

		if ((0 == (now & 0x00400000)) ||  (0 == (now & 0x00800000))) mode |= 0x80;
		if ((dma.mcfg & 0x200000) != 0)
		{
			mode |= 0x20;
			if ((now & 0x99) != 0) mode |= 0x40;
		}

		if ((dma.flags & 0x80000000) != 0)
		{
			if (dir > 0) mode |= 0x1000000;
			else         mode |= 0x2000000;

			if (dir == 3) awBus(DMAC_ROUTE_SET, 0x10000);
		}

		//---- Rdb burst ---
		if (dir == 2)
		{
			mode |= 0x200000;
		}

		if (dir == -2)
		{
			//--- preset TAIL ---
			awMem((dma.cindp^0x10)<<2, (dma.todo ==1)? 0 : dma.haddr);
			mode |= 0x100000;
		}

		awMem(DMA_ROUTF, mode);
		awBus(DMAC_ROUTE_FLG,mode);

		int cadr = (side == 2)? 0x8000004 : 0x4000004;
		int gmcfg = arMem(DMA_GMCFG);

		// A pending module config first writes 0 to cadr-3, the same register portStop writes to.
		if (gmcfg !=0)
		{
			awBus(cadr - 3, 0);
		}

		int reg = arBusSync(cadr);

		// Side 3 with mcfg bit 31 adds the second side's register to the value stored in
		// DMA_GSTAT.
		if (side == 3 && (dma.mcfg & 0x80000000) != 0)
		{
			reg += arBus(0x8000004);
		}

		//--- enable routes ---
		if (dir!=3 && dma.todo != -17)
		{
			// Direction 3 and mode -17 enable their routes later, from processDMA.
			awBus(DMAC_ROUTE_SET,enb);
		}

		// The pending config is applied and then cleared; writemod ignores 0, so it takes effect
		// only once.
		writemod(gmcfg);

		awMem(DMA_GSTAT, reg);
		awMem(DMA_GMCFG, 0);

		dma.stat = 1;
		if (dir < 0) updateHIP(dma, 0);
		else
		{
			if (dma.todo > 0 || dma.todo == -17)
			{
				dma.alg = 1;
			}

			if (dma.todo == -11)
			{
				dma.stat = -1;
				dma.todo = 1;
			}

		}
	}

	/*--------------------------------------------------------------------------------*/
	public static void portStop(IceHW.DMAStruct dma)
	{
		int enb = dma.enb;
		int side = getside(dma);
		int ro =  arBus(0x1008000);

		//--- Lazy algorithm ---
		if (dma.dir > 0 && dma.alg > 0 && dma.feed == 0)
		{
			// The lazy stop publishes the end pointer once, then returns on each call while any of
			// its routes remain active.
			if (dma.alg==1)
			{
				dma.alg = 2;
				awMem((dma.cindp + 1) << 2, dma.cindex << 2);
			}

			//----- check if we're set ----
			if ((enb & arBus(0x1008000)) != 0) return;
		}

		//---- Force to stop reading ----
		if (dma.dir > 0 && (enb & 0xf0000000) != 0)
		{
			awBus(DMAC_ROUTE_CLR, (enb&0xf0000000));
			udelay(100);
		}

		// stat is cleared before getenb, so this port is excluded; enb keeps only the bits active
		// before the stop that no running port still needs.
		dma.stat = 0;

		//---- determine which routes to cancel ---
		int now = getenb();
		enb &= now ^ ro;

		//--- cancel IRQ ---
		if ((now & 0x40003a00)==0 && (ro & 0x40003a00)!=0) //rx
		{
			awBus(0x40000000, 0);
		}
		if ((now & 0x8000c500)==0 && (ro & 0x8000c500)!=0) //tx
		{
			awBus(0x80000000,0);
		}

		//---- stop DMA ----
		awBus((side == 2)? 0x8000001 : 0x4000001, 0);

		//--- cancel routes ---
		awBus(DMAC_ROUTE_CLR, enb);

		//---- restore mode ---
		if (side == 3) side=1;
		// Side 3 restores the side-1 config from DMA_GMCFG+4.
		int gmcfg = arMem(DMA_GMCFG + (side<<2));
		writemod(gmcfg);

		updateHIP(dma, 0);
	}

	/*--------------------------------------------------------------------------------*/

	public static int getenb()
	{
		int n = 0;
		// Walks the queue up to its zero word and ORs the enb of every descriptor with a non-zero
		// stat, negative values included.
		for (int i = 0xfd01fe00 ;;)
		{
			int loc = arMem(i);
			if (loc == 0) break;

			loc<<=2;
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(loc);
			if (dma.stat != 0) n |= dma.enb;
			i+=4;
		}
		return n;
	}

	/*--------------------------------------------------------------------------------*/

	public static int getside(IceHW.DMAStruct dma)
	{
		// mcfg bits 29:28 give the side; a zero field falls back to 1 for odd ports and 2 for even
		// ports.
		int side = (dma.mcfg>>28)&3;
		if (side == 0)
		{
			side = (dma.port & 1) != 0 ? 1 : 2;
		}
		return side;
	}
	/*--------------------------------------------------------------------------------*/

	public static void updateHIP(IceHW.DMAStruct dma, int index)
	{
		// Only host index word addresses above 0x28000 are written.
		if (dma.hindp > (0x28000))
		{
			awBus(dma.hindp << 2, index);
		}
	}

	/*--------------------------------------------------------------------------------*/
	public static void unlockDMA(IceHW.DMAStruct dma)
	{
		int mcsr = arBus(REG_AMCSR);
		if ((mcsr & 0x10) != 0)
		{
			mcsr &= 0xffffffef;
			awBus(REG_AMCSR,mcsr);
		}

		//---- set error status for port ---
		dma.err ++;
	}

	/*--------------------------------------------------------------------------------*/

	public static int adon_mstat(int side)
	{
		int n = 0;
		side <<= 28;
		for (int i = 0xfd01fe00;;)
		{
			int loc = arMem(i);
			if (loc == 0) break;

			loc<<=2;
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(loc);
			// ORs the mcfg of running descriptors that have a bit of side<<28; side 1 tests
			// 0x10000000.
			if (dma.stat != 0 && (dma.mcfg & side) != 0) n |= dma.mcfg;
			i+=4;
		}
		return n;
	}

	/*--------------------------------------------------------------------------------*/
	public static int adon_nstat(int dmac)
	{
		int port, n = 0;
		// Byte address of the descriptor owned by the given dmac, for example 0x9c0c0 for dmac 2.
		int anc = 0x27000+(dmac-1)*48;
		anc <<= 2;
		for (int i = 0xfd01fe00;;)
		{
			int loc = arMem(i);
			if (loc == 0) break;

			loc<<=2;
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(loc);
			if (loc == anc)
			{
				// The owner reports dec-1, plus 0x8000 when active; each descriptor with master
				// equal to dmac sets bit 16+((port-1)>>1), so port 5 sets bit 18.
				n |= dma.dec - 1;
				if (dma.todo != 0) n |= 0x8000;
			}
			else if (dma.master == dmac)
			{
				port = ((dma.port - 1) >> 1) & 0xf;
				n |= 1 << (16+port);
			}
			i+=4;
		}
		return n;
	}

	/*--------------------------------------------------------------------------------*/

	public static int wait4route(int mask)
	{
		int i;
		// Returns the number of polls made until the mask clears, with short delays after 0x1000
		// polls; on timeout, it clears those routes and returns -1.
		for (i = 0;i < 0xfff0;i++)
		{
			int cs = arBus(0x1008000);
			if ((cs & mask)==0) return i;
			if (i > 0x1000) udelay(10);
		}

		awBus(DMAC_ROUTE_CLR,mask);

		return -1;
	}

	/*--------------------------------------------------------------------------------*/

	public static int wait4dma(int mask)
	{
		int i;
		for (i = 0;;i++)
		{
			int csr = arBus(REG_AMCSR);
			if ((csr & mask)==0) return i;
			// Bit 0x80 also ends the wait, returning a non-negative count just as a cleared mask
			// does; only the poll limit returns -1.
			if ((csr & 0x80)!=0) return i;
			if (i > 0xfff0) return -1;
			if (i > 0x1000) udelay(10);
		}
	}

	/*--------------------------------------------------------------------------------*/

	public static void initMC()
	{
		//--- clean up the F-page ---
		memz(0, 8191);

		//--- Initialize DMA control block ---
		resetDMA();
		resetNIO();
	}

	/*--------------------------------------------------------------------------------*/

	public static void wfifo(int a, int n)
	{
		int i, l, r, rmax= 64;

		int dram = a & 0xfff00000;

		// A positive value in bits 31:20 streams through the 0xfd01ff40 window, which is refilled
		// with 64 bytes (16 words) before every 16th word; other addresses read mdata at a.
		maddr = (dram > 0)? 0xfd01ff40 : a;
		for (i = 0;i < n;)
		{
			r = arBusSync(REG_AMCSR);
			if ((r & 0x10000000) == 0)
			{
				if (dram > 0 && (i & 0xf) == 0)
				{
					maddr = 0xfd01ff40;
					ioadr = a;
					ioctl = 0x10040;
					a += rmax;
					maddr = 0xfd01ff40;
				}
				l = mdata;
				awBus(REG_AFIFO, l);
				i++;
			}
		}
	}

	/*--------------------------------------------------------------------------------*/

	public static int rafifo()
	{
		// Busy-waits without a limit while bit 0x8000000 of REG_AMCSR is set.
		while ((arBus(REG_AMCSR) & 0x8000000)!=0)
		{
		}
		return arBus(REG_AFIFO);
	}


	public static void rfifo(int a, int n)
	{
		int i, l, r, rmax= 64;

		int dram = a & 0xfff00000;

		// Mirrors wfifo: 16 words from the FIFO are written out through the window once each 16th
		// word arrives.
		maddr =(dram > 0)? 0xfd01ff40 : a;
		for(i = 0;i < n;)
		{
			r = arBusSync(REG_AMCSR);
			if ((r & 0x8000000)==0)
			{
				l = arBus(REG_AFIFO);
				mdata = l;
				i++;
				if (dram > 0 && (i & 0xf)==0)
				{
					maddr = 0xfd01ff40;
					ioadr = a;
					ioctl = 0x20040;
					a += rmax;
					maddr = 0xfd01ff40;
				}
			}
		}
	}

	/*--------------------------------------------------------------------------------*/

	protected static void writemod(int iom)
	{
		if (iom == 0) return;
		// Bits 29:28 of iom select the module; 0x20000005 is written to 0x8400000.
		int addr = 0x400000 | ((iom>>28) & 3)<<26;
		awBus(addr, iom);
	}

	/*--------------------------------------------------------------------------------*/

	protected static int readmod(int iom)
	{
		if (iom == 0) return 0;
		int addr = 0x400000 | ((iom>>28) & 3)<<26;
		return arBus(addr);
	}

	/*--------------------------------------------------------------------------------*/

	public static void dojtagx(int a, int d, int m)
	{
		// Waits for JTAG_STAT bit 0 between TMS and TDI; dojtag instead writes all three registers
		// first, then waits.
		awBus(JTAG_TMS, a);
		while (true)
		{
			if ((arBus(JTAG_STAT) & 1) == 0) break;
		}
		awBus(JTAG_TDI, d);
		awBus(JTAG_ENA, m);
	}


	public static int dojtag(int a, int d, int m)
	{
		int l;

		awBus(JTAG_TMS, a);
		awBus(JTAG_TDI, d);
		awBus(JTAG_ENA, m);
		while (true)
		{
			if ((arBus(JTAG_STAT) & 1) == 0) break;
		}

		// The shifted-out value is read back only when mask bits 11:8 are set; otherwise d is
		// returned unchanged.
		if ((m & 0xf00) != 0)
		{
			l = arBus(JTAG_TMS);
		} else
			l = d;
		return l;
	}

	/*--------------------------------------------------------------------------------*/

	public static int dompio(int a, int d, int m)
	{
		int i, l;
		// Sends ra (bits 23:17), an optional 7-bit byte when bit 15 is set, and then the low byte.
		// A negative m reads -m bytes, least significant first, flagging the last; m -2 fills bits
		// 15:0.
		int layer = (a>>24) & 0xff;
		int ra = (a>>16) & 0xfe;
		mpc_ssa(layer,1);
		mpc_dwr(layer,ra);
		if ((a&0x8000) != 0)
		{
			mpc_dwr(layer,(a>>8)&0x7f);
		}
		mpc_dwr(layer,a&0xff);

		if (m < 0)
		{
			m = -m;
			d = 0;
			mpc_ssa(layer,-1);
			mpc_ssa(layer,1);
			mpc_dwr(layer,ra|1);
			for(i=0;i<m;i++)
			{
				boolean x = (i == m - 1);
				l = mpc_drd(layer,x?1:0);
				d |= (l<<(i<<3));
			}
		}
		else if (m > 0)
		{
			for(i=0;i<m;i++)
			{
				mpc_dwr(layer,d);
				d >>= 8;
			}
		}
		mpc_ssa(layer,-1);
		return d;

	}

	/*--------------------------------------------------------------------------------*/

	public static int mpc_acc(int layer, int d, int mode)
	{
		if (mode > 0) // write
		{
			// A write puts layer<<4|d into JTAG_STAT; a read returns JTAG_STAT shifted right by
			// 8+layer; both end with udelay(3).
			awBus(JTAG_STAT, (layer<<4)|d);
		}else
			d=arBus(JTAG_STAT)>>(8+layer);
		udelay(3);
		return d;
	}

	/*--------------------------------------------------------------------------------*/

	public static void mpc_ssa(int layer, int mode)
	{
		if (mode > 0)
		{
			mpc_acc(layer,0xf,1);
			mpc_acc(layer,0xd,1);
		}else if (mode < 0)
		{
			mpc_acc(layer,0xd,1);
			mpc_acc(layer,0xf,1);
		}else
		{
			mpc_acc(layer,5,1);
		}
	}

	/*--------------------------------------------------------------------------------*/

	public static void mpc_dwr(int layer, int data)
	{
		int i, l;

		mpc_acc(layer,0xc,1);
		// Bits go out most significant first on value bit 2, each clocked by writing 0xc, 0xd and
		// then 0xc, followed by a closing clock on 4 and 5.
		for(i=0;i<8;i++)
		{
			l = (data&0x80) != 0? 2:0;
			mpc_acc(layer,0xc|l,1);
			mpc_acc(layer,0xd|l,1);
			mpc_acc(layer,0xc|l,1);
			data <<=1;
		}
		mpc_acc(layer,4,1);
		mpc_acc(layer,5,1);
		mpc_acc(layer,0xc,1);
	}

	/*--------------------------------------------------------------------------------*/

	public static int mpc_drd(int layer, int snack)
	{
		int j, k;
		int data = 0;
		// Samples bit 1 after each of 8 clocks, most significant first, then clocks one bit that
		// is 2 when snack is set.
		for(j=0;j<8;j++)
		{
			mpc_acc(layer,4,1);
			mpc_acc(layer,5,1);
			k = mpc_acc(layer,0,-1);
			if ((k&2) != 0) data |= (1<<(7-j));
		}

		k = snack != 0? 2 : 0;
		mpc_acc(layer,4,1);
		mpc_acc(layer,0xc|k,1);
		mpc_acc(layer,0xd|k,1);
		mpc_acc(layer,0xc|k,1);
		mpc_acc(layer,0xc,1);

		return data;
	}

	/*--------------------------------------------------------------------------------*/

	protected static int dmaSync(int addr)
	{
		maddr = addr;
		// Returns the difference between two consecutive reads of mdata.
		int i = mdata;
		i -= mdata;
		return i;
	}

	/*--------------------------------------------------------------------------------*/

	protected static void reset()
	{
		// Writes -1 to the route register that portStart reads, then writes 0 at the queue start
		// so the first pass finds an empty queue.
		awBus(0x1008000, -1);
		awBus(DMAC_HPCNT, 0);

		dmaqp = 0xfd01fe00;
		awMem(dmaqp, 0);
		awMem(0xfd000000, 0);

		runMode = 0;
	}


	/*--------------------------------------------------------------------------------*/

	protected static void resetNIO()
	{
		// Sixty-four writes to DMAC_ROUTE_NIO, with the index in bits 13:8.
		for (int i = 0;i < 64;i++)
		{
			awBus(DMAC_ROUTE_NIO, i << 8);
		}

	}

	/*--------------------------------------------------------------------------------*/

	protected static void resetDMA()
	{
		int i;
		int p = 0;

		//--- Initialize DMA control block ---
		awBus(0x1008000, -1);
		udelay(20);
		awBus(0x1008000, -1);

		// Clears 8 input channels, 8 output channels and 32 table entries, then writes 0 to the
		// route flags.
		for (i = 0;i < 8;i++)
		{
			setupDMAi(i,0,0);
		}

		for (i = 0;i < 8;i++)
		{
			setupDMAo(i,0,0);
		}

		for (i = 0;i < 32;i++)
		{
			setupDMAt(i,0);
		}

		awBus(DMAC_ROUTE_FLG,p);
	}
	static void setupDMAo(int i, int cur_addr , int cfg_addr)
	{
		// Each channel takes 8 bytes, filled by two successive mdata writes (cur, then cfg); the 8
		// input channels end at 0xfd803f40, where the output channels begin.
		maddr = 0xfd803f40+(i << 3);
		mdata = cur_addr;
		mdata = cfg_addr;
	}

	static void setupDMAi(int i, int cur_addr, int cfg_addr)
	{
		maddr = 0xfd803f00+(i << 3);
		mdata = cur_addr;
		mdata = cfg_addr;
	}

	static int getDMAi(int i)
	{
		maddr = 0xfd803f00 + (i<<3);
		return mdata;
	}

	static void setupDMAt(int i, int cur_addr)
	{
		maddr = 0xfd800000 + (i<<2);
		mdata = cur_addr;
	}

	/*--------------------------------------------------------------------------------*/

	static void user2jcmd(int jsel)
	{
		// Moves jsel bits 31:30 to bits 3:2; for example, 0x40000000 gives icl 8 and a pattern
		// shifted by 14.
		int icl = (jsel>>27)&0xc;
		int jcbs = 22 - icl;

		if (icl == 0xc)
		{
			dojtag(0x380000DF, 0xF03000FF, jsel| 0xf);
		} else
		{
			int jcb = (0x3FC3 << jcbs)|0xFF;
			dojtag(0x380000DF, jcb, jsel| 0xf);
		}

	}
	/*--------------------------------------------------------------------------------*/

	public static void processMessages()
	{
		int addr,func,head,node, olen, size, data;
		// Successive mdata reads supply node, head and addr. The low 6 bits of head are the
		// function and its upper half is the byte length; the payload starts at 0xfd000010.
		maddr  = 0xfd000004;
		node = mdata;
		head = mdata;
		addr = mdata;
		func = head & 0x3f;
		olen = (head >> 16) & 0xffff;
		size = olen >> 2;
		data   = 0xfd000010;


		switch (func)
		{
		case 1:
			busr(addr, data, size);
			break;
		case 2:
			busw(addr, data, size);
			olen=0;
			break;
		case 3:
			memr(addr, data, size);
			break;
		case 4:
			memw(addr, data, size);
			olen=0;
			break;
		case 6:
			initAlgorithm();
			break;
		case 7:
			modifyAlgorithm(data, size);
			break;
		case 8: // open route
		case 9: // close route
			int port = addr & 0xffff;
			int type = (addr >> 16);
			// The route is the word that follows addr.
			int route= mdata;
			if (func == 8) openAlgorithm(port,type,route);
			else closeAlgorithm(port,type,route);
			break;
		case 14:
			busrwm(addr, data, size);
			break;
		case 15:
			memi(data, size);
			olen=0;
			break;
		default:
			break;
		}

		// Writes the reply with 0xaa at both ends and olen in bits 23:8; olen 16 gives 0xaa0010aa.
		// Write functions report a length of 0.
		maddr  = 0xfd000000;
		olen <<=8;
		olen |= 0xaa0000aa;
		mdata = olen;
	}

	public static void initAlgorithm()
	{
		resetDMA();
		runMode = 0;
	}

	public static void openAlgorithm(int port, int type, int route)
	{
		awBus(DMAC_ROUTE_SET, route);
	}

	public static void processAlgorithm()
	{
	}

	public static void closeAlgorithm(int port, int type, int route)
	{
		awBus(DMAC_ROUTE_CLR, route);
		// When no route remains active, the DMA control block is reinitialised.
		if (arBus(0x1008000) == 0) resetDMA();
	}

	public static void modifyAlgorithm(int data, int size)
	{
	}

	/*--------------------------------------------------------------------------*/
	protected static void awBus2z(int addr)
	{
		// Zeros addr and addr+8 through saddr/sdata, which portStart uses for its per-route
		// resets.
		saddr = addr;
		sdata = 0;
		saddr = addr + 8;
		sdata = 0;
	}

	/*--------------------------------------------------------------------------*/
	/** Read Transfer Control Registers
	 *
	 * @param dmap
	 * @param port
	 * @param mode
	 * @return
	 */
	public static int adon_tc(int dmap, int port, int mode)
	{
		IceHW.DMAStruct dma;
		int stat, total, width, base, reg;
		int cindex, ccycle, hindex, hcycle;
		dma = (IceHW.DMAStruct) getObjectAt(dmap);
		total = 0;

		// A system channel tries 0x4400000 first and falls back to 0x8400000 with total preset to
		// 0x80; the call returns 0 when status bit 0x80 is clear.
		if ((dma.mcfg & 0x80000000) != 0)
		{
			//--- system channel ----
			base = 0x4400000;
			stat = arBus(base + 0);
			if ((stat & 0x80) == 0)
			{
				base = 0x8400000;
				total = 0x80;
			}
		}
		else
		{
			base = 0x400000 | (((port & 1) != 0)? 0x4000000:0x8000000);
		}

		stat = arBus(base + 0);
		if ((stat & 0x80) == 0) return 0;

		//---- sample active ---

		cindex = dma.cindex;
		ccycle = dma.ccycle;
		hindex = dma.hindex;
		hcycle = dma.hcycle;

		// Writes eight words to 0xfd01ffc0: cindex, ccycle and hcycle, then four counter words,
		// then hindex; status bit 0x40 picks the register bank.
		maddr = 0xfd01ffc0;
		mdata = cindex;
		mdata = ccycle;
		mdata = hcycle;

		if (mode == 7) // state /byte counter
		{
			reg = base + 0x80+8;
			if ((stat & 0x40) == 0)
			{
				reg+=0x40;
			}

			width = (arBus(reg) & 3);
			reg+=4;

			mdata = arBus(reg);
			reg+=4;

			mdata = arBus(reg);
			reg += 4;

			mdata = arBus(reg);
			reg += 4;

			// In mode 7, the low two bits of the width register scale the count to bytes (×8, ×4
			// or ×2); a count of 0x100 at width 1 gives 0x400.
			total += arBus(reg);

			//---- return data in byte counter count ---
			if (width == 0) total=total<<3;
			else if (width == 1) total=total<<2;
			else total=total<<1;
			mdata = total;
		}
		else // state /DMA pointer
		{
			reg = base + 32;
			if ((stat & 0x40) == 0)
			{
				reg+=16;
			}

			mdata = arBus(reg);
			reg += 4;

			mdata = arBus(reg);
			reg += 4;

			mdata = arBus(reg);
			reg += 4;

			mdata = arBus(reg);
			reg += 4;
		}

		mdata = hindex;
		return stat;
	}

	/*--------------------------------------------------------------------------*/
	public static int adon_rdiob(int addr, int data, int count)
	{
		int jsel, i, j, value;
		value = 0;
		boolean jcl2;

		jsel = addr & 0xffff0000;
		addr = addr & 0xffff;
		// Bits 18:16 of jsel above 2 choose the alternate address and data encodings.
		jcl2 = ((jsel >> 16) & 7) > 2;

		// When jsel bit 28 is set, only offset 0 reads a word at baddr and advances it.
		if ((jsel & 0x10000000) != 0)
		{
			if (addr == 0)
			{
				value = arMem(baddr);
				baddr += 4;
			}
		}
		else
		{
			user2jcmd(jsel);

			if (jcl2)
			{
				j = 0x60002|((addr & 0xff00)<<12)|((addr & 0xff)<<4);
			}
			else
			{
				j = 0x0e000300 | (addr>>8)| ((addr & 0xff)<<16);
			}
			dojtag(0, j, jsel|0xf);	// write address
			i = 0;
			// Reads at least one byte, even when count is 0, packing bytes from least significant
			// up; the alternate encoding takes its byte from bits 15:8.
			do
			{
				if (jcl2)
				{
					j = 9;
				}
				else
				{
					j = (i+1 == count)? 0x500 : 0xc00;
				}
				j = dojtag(0, j, jsel|0x303); // read data
				if (jcl2) j = j >> 8;
				value |= (j&0xff)<<(i<<3);
				i++;
			} while (i < count);

			dojtag(255, -1, jsel|1);
			awBus(JTAG_ENA, 0);
		}
		return value;
	}

	/*--------------------------------------------------------------------------*/
	public static int adon_wriob(int addr, int data, int count)
	{
		int jsel, i, j, result,ja;
		boolean jcl2;
		result = data;
		jsel = addr & 0xffff0000;
		addr = addr & 0xffff;
		jcl2 = ((jsel >> 16) & 7) > 2;

		if ((jsel & 0x10000000) != 0)
		{
			// Memory-window mode: offset 4 or 12 loads baddr, and offset 0 stores the word at
			// baddr and advances it; for counts above 4, words come from the FIFO.
			for(i=0;i<count;i+=4)
			{
				if (count > 4) data = rafifo();
				if (addr== 4 || addr == 12) baddr = data;
				else if (addr == 0)
				{
					awMem(baddr,data);
					baddr += 4;
				}
			}
		}
		else
		{
			user2jcmd(jsel);

			if (jcl2)
			{
				ja = 0x60002|((addr & 0xff00)<<12)|((addr & 0xff)<<4);
			}
			else
			{
				ja = 0x2000300 | (addr>>8) | ((addr & 0xff)<<16);
			}
			for(i=0;i<count;i++)
			{
				// The address is resent before every 4 bytes, and for counts above 4 the next FIFO
				// word is fetched at that point; bytes go out least significant first.
				if ((i&3) == 0)
				{
					dojtag(0, ja, jsel|0xf);	// write addr
					if (count >4) data = rafifo();
				}

				if (jcl2)
				{
					j = 8 | ((data&0xff)<<4);
				}
				else
				{
					j = 0x800 | (data&0xff);
				}
				dojtag(0, j, jsel|3);// write data
				data >>= 8;
			}

			dojtag(255, -1, jsel|1);// bypass
			awBus(JTAG_ENA,0);
		}
		return result;
	}


	/*--------------------------------------------------------------------------*/
	public static int adon_wriop(int addr, int data, int count)
	{
		int jsel, i, j, result,ja;
		result = data;
		jsel = addr & 0xffff0000;
		addr = addr & 0xffff;

		user2jcmd(jsel);
		ja = 0x2000300 | (addr>>8)| ((addr & 0xff)<<16);

		// count is doubled and i counts bytes: each FIFO word is followed by the four bytes of the
		// original data, and the address is sent only before FIFO words; count 4 sends one FIFO
		// word, then data.
		count <<=1;

		for(i=0;i<count;i++)
		{
			if ((i & 3)==0)
			{
				if ((i&4)==0)
				{
					dojtag(0, ja, jsel|0xf);	// write addr
					data = rafifo();
				} else
					data = result;
			}
			j = 0x800 | (data&0xff);
			dojtag(0, j, jsel|3);// write data
			data >>= 8;
		}
		dojtag(255, -1, jsel|1);// bypass
		awBus(JTAG_ENA,0);

		return result;
	}

	/*--------------------------------------------------------------------------*/
	/** Write 32-bit word to IO.
	 *
	 * @param jsel
	 * @param word
	 */
	public static void adon_wrdata(int jsel, int word)
	{
		int j;

		// Sends the data address, then four bytes, least significant first, each as 8|(byte<<4).
		dojtag(0, 0x60002, jsel|0xf);	// write data

		for (int i = 0; i < 4; i++)
		{
			j = 8 | ((word&0xff)<<4);
			dojtag(0, j, jsel|3);
			word >>= 8;
		}
	}

	/*--------------------------------------------------------------------------*/
	/** Write Rdb.
	 *
	 * @param word0
	 * @param word1
	 * @param count
	 * @param jsel
	 * @return
	 */
	public static int adon_wrb(int word0, int word1, int count, int jsel)
	{
		int jcmd, jdata, stat;
		stat = count;

		// The burst command carries the count in bits 23:8.
		jcmd = 0x55000077 | (count << 8);

		user2jcmd(jsel);

		dojtag(0, 0x60042, jsel|0xf);
		dojtag(0, 0x80048, jsel|0xf);

		// write command
		adon_wrdata(jsel,word0);

		//--- write data ---
		if (count <= 4)
		{
			adon_wrdata(jsel,word1);
		} else
		{
			// Counts above 4 send one FIFO word for each 4 bytes, rounded up, so count 6 sends two
			// words.
			while (count > 0)
			{
				adon_wrdata(jsel,rafifo());
				count -= 4;
			}
		}

		dojtag(0, 0x60042, jsel|0xf);
		dojtag(0, 0x80008, jsel|0xf);

		adon_wrdata(jsel,jcmd);

		//--- burst go ---
		for (int i = 0; i < 1000; i++)
		{
			dojtag(0, 0x60042, jsel|0xf);
			dojtag(0, 0x80008, jsel|0xf);
			dojtag(0, 0x60002, jsel|0xf);
			jdata = dojtag(0, 9, jsel|0x303);

			//--- recognize error conditions here ---
			if ((jdata & 0xff00) == 0xaa00) break;
			// Polls up to 1000 times for 0xaa in bits 15:8. stat stays at count if that arrives
			// within 101 polls; otherwise it becomes minus the last failed poll index, for example
			// -149 when the byte is seen at poll 150.
			if (i > 100) stat = -i;
		}

		dojtag(255, -1, jsel|1);// bypass
		awBus(JTAG_ENA,0);
		return stat;
	}

}
