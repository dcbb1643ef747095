/*
 * Runs an endless controller loop that, on each pass, services a host command packet held in four
 * input mailbox registers, a memory message block at 0xFD000000 marked 0x55 in its top byte, and
 * one entry of a zero-terminated queue at 0xFD01FE00 that holds word addresses of DMAStruct
 * records. Host commands are checksum-checked and dispatched by function code to bus and memory
 * access, FIFO streaming, JTAG and bit-banged serial shifts, and status reads. processDMA sizes
 * each chunk against the host buffer, the frame and the card buffer space before it programs the
 * engines. The static fields carry state from one pass to the next.
 */
package nxm.ice.lib;

public class IcePIC7 extends IceJVM {
    
    static public final boolean isPIC8 = false;

    /**
     * Set to 1 by host command 9 after initMC, and back to 0 by command 9 with a negative
     * argument, by reset and by initAlgorithm.
     */
    public static int runMode;
    /**
     * Direction of the last chunk that processDMA programmed. When the next chunk's direction
     * differs, the previous engine is drained and DMAC_HPCNT is cleared first. Starts at 0.
     */
    public static int lastDir;
    public static int baddr; // direct access address pointer
    /**
     * Byte address of the next queue entry to visit. Entries are word addresses, and a zero entry
     * ends the queue.
     */
    public static int dmaqp; // DMA queue pointer
    public static int lastStkLoc; // last stk loc
    public static int lastStkOff; // last stk offset

    public static void run() {

        // Clears the queue head and the mailbox word before polling, so no stale queue entry or
        // 0x55 message is acted on.
        reset();
        int tick = 1;

        while(true) {

            // host message pending
            int stat = arBus(REG_AMCSR);
            if((stat & 0x10000)!=0) {
                processMsg();
            }
            // mailbox message pending
            stat = arMem(0xFD000000);
            // processMessages overwrites this word with a 0xaa...aa reply header, so the same
            // message is not handled twice.
            if((stat>>24)==0x55) {
                processMessages();
            }
            // DMA queue processor
            stat = arMem(dmaqp);
            if(stat!=0) {
                // Queue entries hold word addresses, so shifting by 2 gives the byte address of
                // the record.
                processDMA(stat<<2);
            } else {
                // end of queue, record its length and restart at the top
                awMem(DMA_HPQL,(dmaqp-0xFD01FE00)>>2);
                dmaqp = 0xFD01FE00;
                awBus(REG_AOMB4,tick);
            }
            // counter
            awMem(HBT,tick);
            tick++;
        }
    }

    /**
     * Returns 1 when the address has bits above bit 23 set, unless its top nibble is 0xF.
     * Examples: 0x01008000 gives 1, while 0xFD000000 and 0x00001000 give 0. processMsg uses the
     * result to choose between awBus/arBus and awMem/arMem.
     */
    public static int isBus(int addr) {
        if((addr & 0xf0000000)==0xf0000000) return 0;
        if((addr & ~0x00FFFFFF)!=0) return 1;
        return 0;
    }

    public static void resetFifo() {
        // force flush FIFO
        int mcsr;
        mcsr = arBus(REG_AMCSR);
        // Returns at once when AMCSR bit 0x8000000 is set, the bit that rafifo and rfifo spin on
        // before reading. Otherwise it waits for bit 0x10 to clear and then sets bit 4.
        if((mcsr & 0x8000000)!=0) return;
        while((mcsr & 0x10)!=0) mcsr = arBus(REG_AMCSR);
        awBus(REG_AMCSR,(mcsr|4));
    }
    
    public static void processMsg() {
        int pval,aval,dval,msel,csum,mccr,adr;
        // Rereads all four input registers until their XOR equals the checksum in REG_AOMB1.
        // Example: pval=1, aval=2, dval=3, msel=0 needs csum 0. The loop has no retry limit.
        do {
            pval=arBus(REG_AIMB1);
            aval=arBus(REG_AIMB2);
            dval=arBus(REG_AIMB3);
            msel=arBus(REG_AIMB4);
            csum=arBus(REG_AOMB1);
            mccr=pval^aval^dval^msel;
            if(mccr!=csum) {
                // report checksum mismatch
                awBus(REG_AOMB2,csum);
                awBus(REG_AOMB3,mccr);
            }
        } while(mccr!=csum);
        // aval carries a word address, and adr is the matching byte address.
        adr=aval<<2;
        mccr=dval;
        // Cases that break reply with mccr at the end. Cases 4, 8 (with a count over 4), 0x10,
        // 0x14 with -10, 0x17 and 0x1d write REG_AOMB1 themselves and return, so the host gets its
        // reply before the FIFO or JTAG work starts.
        switch(pval) {
        case 1:
            if(isBus(adr)!=0) awBus(adr,dval);
            else awMem(adr,dval);
            break;
        case 2:
            if(isBus(adr)!=0) mccr = arBus(adr);
            else mccr = arMem(adr);
            wait4dma(16);
            break;
        // Masked read-modify-write: bits set in msel take their value from dval. Example: memory
        // 0xF0, msel 0x0F, dval 0x05 stores 0xF5.
        case 3:
            mccr = arMem(adr);
            mccr &= ~msel;
            dval &= msel;
            mccr |= dval;
            awMem(adr,mccr);
            break;
        case 4:
            // The low 16 bits of dval are the word count. msel bit 4 selects wfifo, which moves
            // memory to the FIFO, or else rfifo.
            mccr = dval & 0xffff;
            awBus(REG_AMCSR,4);
            awBus(REG_AOMB1,mccr);
            if((msel&4)!=0) wfifo(adr,mccr);
            else rfifo(adr,mccr);
            return;
        case 7:
            // Puts aval into bits 28 and up, which writemod turns into the module window. Example:
            // aval=1 makes writemod write to 0x04400000.
            mccr = dval | (aval<<28);
            writemod(mccr);
            break;
        case 8: { // fifo data direct write
            int jsel = msel & ~0xffff;
            // A count of 4 or less writes dval straight to bus address aval. Otherwise msel's low
            // 16 bits are a byte count taken from the FIFO 4 bytes per word, and its upper bits
            // select the JTAG path through adon_wrb.
            if(msel<=4) {
                awBus(aval,dval);
                break;
            }
            msel &= 0xffff;
            if(msel>4) resetFifo();
            awBus(REG_AOMB1,0);
            if(jsel!=0)
                mccr = adon_wrb(aval,dval,msel,jsel);
            else {
                for(;msel>0;msel-=4) awBus(aval,rafifo());
            }
            return;
        }
        case 9:
            if(aval>=0) {
                initMC();
                runMode = 1;
            } else {
                runMode = 0;
            }
            break;
        case 0xa:
            mccr = adon_tc(adr,dval,msel);
            break;
        case 0xb:
            mccr = adon_mstat(aval);
            break;
        case 0xc:
            mccr = adon_nstat(aval);
            break;
        case 0xd: {
            IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(adr);
            if(dma.todo!=0) {
                dma.stat = -dma.stat;
                mccr = dma.hxfer;
            } else {mccr = 0;} 
            break;
        }
        case 0xe:
            // Bits 6-7 of aval move to bits 26-27 and bits 0-5 stay as the offset within the
            // module window. Example: aval=0x45 gives 0x04400005.
            aval = ((aval&0xc0)<<20) | 0x400000 | (aval&0x3f);
            awBus(aval,dval);
            break;
        case 0xf:
            aval = ((aval&0xc0)<<20) | 0x400000 | (aval&0x3f);
            mccr = arBus(aval);
            break;
        case 0x10:
            awBus(REG_AOMB1,0);
            mccr = adon_wriob(aval,dval,msel);
            return;
        case 0x11:
            mccr = adon_rdiob(aval,dval,msel);
            break;
        case 0x13: { // dma status
            IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(adr);
            awBus(REG_AOMB3,dma.hcycle);
            awBus(REG_AOMB2,dma.hindex);
            // The reply packs the card offset, clamped to 65535, into the low 16 bits and stat
            // into the upper bits. hcycle and hindex go to REG_AOMB3 and REG_AOMB2 first.
            mccr = dma.cindex - dma.caddr;
            if(mccr>65535) mccr = 65535;
            mccr |= (dma.stat)<<16;
            break;
        }
        case 0x14: { // jtag access
            // -10 streams dval FIFO words into JTAG without waiting for or capturing results. -11
            // and -12 walk cnt memory words from word address dval, and any other aval is a single
            // dojtag shift.
            if(aval == -10) {
                resetFifo();
                awBus(REG_AOMB1,0);
                for(int i=0;i<dval;i++)
                    dojtagx(0,rafifo(),msel|0xf);
                return;
            }
            if((aval != -11)&&(aval != -12)) {
                mccr = dojtag(aval,dval,msel);
                break;
            }
            int cnt = msel&0xffff;
            int jsel = msel&~0xffff;
            mccr = arMem(dval<<2);
            for(int i=0;i<cnt;i++,dval++) {
                // -11 shifts each memory word out. -12 shifts the first word's value and then
                // zeros, storing each captured word at successive addresses.
                if(aval==-11) {
                    dojtag(0,arMem(dval<<2),jsel|0xf);
                }
                if(aval==-12) {
                    mccr = dojtag(0,mccr,jsel|0xf0f);
                    awMem(dval<<2,mccr);
                    mccr = 0;
                }
            }
            break;
        }
        case 0x16:
            mccr = dompio(aval,dval,msel);
            break;
        case 0x17:
            awBus(REG_AOMB1,mccr);
            udelay(10000);
            awBus(0x80000,aval);
            awBus(0x80000,dval);
            return;
        case 0x1a: {
            int mcsr;
            mccr = msel;
            wait4dma(16);
            // Negative msel moves -msel bytes into the card: the card-side input engine is set up
            // before the host engine starts. Positive msel programs the card-side output only
            // after the host transfer has finished.
            if(msel<0) {
                mccr = -msel;
                setupDMAi(1,dval|0x1f,dval+mccr);
                awBus(DMAC_ROUTE_SET,0x02000000);
                mcsr = 0x34;
            } else {
                awBus(DMAC_HPCNT,0);
                mcsr = 0x1014;
            }
            // aval is in 64-byte units. Example: 0x04000001 gives REG_AMDAR 0x40 and REG_AMDAU 1,
            // and a nonzero high part also sets mcsr bit 0x800.
            awBus(REG_AMDAR,aval<<6);
            aval >>= 26;
            if(aval>0) mcsr |= 0x800;
            awBus(REG_AMDAU,aval);
            awBus(REG_AMDTC,mccr);
            awBus(REG_AMCSR,mcsr);
            wait4dma(256);
            if(msel>0) {
                setupDMAo(1,dval|0x1f,dval+mccr);
                awBus(DMAC_ROUTE_SET,0x20000);
            }
            wait4dma(16);
            break;
        }
        case 0x1b:
        case 0x1c:
            // Shifts a header (0xA5A5 or 0xD2D2), aval, 0xB4B4 and dval. Only the dval shift asks
            // for capture, and its result is the reply. Two all-ones shifts follow.
            mccr = (pval==0x1b)?0xA5A5:0xD2D2;
            dojtag(-2,mccr,0xf|msel);
            dojtag(-2,aval,0xf|msel);
            dojtag(-2,0xB4B4,0xf|msel);
            mccr = dojtag(-2,dval,0xf0f|msel);
            dojtag(-2,-1,0xf|msel);
            dojtag(-2,-1,0xf);
            break;
        case 0x1d:
            resetFifo();
            awBus(REG_AOMB1,0);
            mccr = adon_wriop(aval,dval,msel);
            return;
        default:
            break;
        }
        // return value
        awBus(REG_AOMB1,mccr);
    }

    public static void processDMA(int stkloc) {
        IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(stkloc);
        int dir = dma.dir;
        // The queue pointer moves on before any early return, so each call consumes exactly one
        // entry.
        dmaqp+=4; // bump queue
        if(dma.todo==0) {
            if(dma.stat>0) portStop(dma);
            return;
        }
        if((dma.stat==0)&&((dir<=0)||(dir>=2)||(dma.todo==-1))) portStart(dma);
        if(dma.todo==-1) {
            if((dma.master==-1)&&(dma.hind!=0)) {
                int hindex = arBus(dma.hind<<2);
                if(((hindex&0xff000000)==0)&&((dma.hindex&0xff000000)!=0))
                    dma.hcycle++;
                dma.hindex = hindex;
            }
            return;
        }
        int i = (dir==3)?dma.cind:dma.cindp;
        int stat = arMemSync(i<<2);
        // For dir -2, stat is a host index. A value lower than the last one is a wrap, and 0 or 1
        // is replaced by haddr.
        if(dir==-2) {
            if(stat<dma.hindex) {
                if (stat<=1) stat = dma.haddr;
                dma.hcycle++;
                if(dma.todo>0) dma.todo--;
            }
            dma.hindex=stat;
            updateHIP(dma,stat);
            return;
        }
        // get DMA xfer, do not straddle a 64M boundary
        int stop = dma.haddr + dma.hsize;
        int xfer = stop - dma.hindex;
        int diff = 0x4000000-(dma.hindex&0x03FFFFFF);
        if(xfer > diff) xfer=diff;
        if(dma.frame!=0) {
            if(dma.appp==0) dma.appp = (dma.frame&0xffff)<<3;
            i = dma.appp;
            if(i<0) i = -i;
            if(xfer>i) xfer = i;
        }
        if(xfer>dma.hxfer) xfer=dma.hxfer;
        // Converts 64-byte units into the 4-byte words used by the card indices (cindex<<2 is a
        // byte address).
        int cxfer=xfer<<4;
        int csize=dma.csize;
        int clast=dma.caddr+csize;
        int nhindex = dma.hindex + xfer;
        if(nhindex>=stop) nhindex = dma.haddr;
        int ncindex = dma.cindex + cxfer;
        if(ncindex >= clast) ncindex-=csize;
        // ccur is the card word index from stat. diff is the number of words from cindex up to
        // that index, wrapped by csize. A zero diff on a never-started record that is not dir 3
        // counts as a full buffer.
        int ccur = (stat&0x7fffffc0)>>2;
        diff = ccur - dma.cindex;
        if(diff<0 || (diff==0 && dma.stat==0 && dma.ccycle==0 && dir!=3)) diff += csize;
        int space = csize - diff;
        if(dir<0) {
            if(diff<cxfer) return;
            // Counts a miss when under a quarter of the card buffer is left free, unless the
            // record is framed.
            if(space<(csize>>2) && dma.frame==0) dma.miss++;
        } else if(dir!=2) {
            if(dir==3) {
                // Dir 3 posts the next card end address into the word after cindp, then re-enables
                // the route. It continues as direction -3.
                if(diff<cxfer) return;
                wait4route(dma.enb);
                awMem((dma.cindp+1)<<2,ncindex<<2);
                awBus(DMAC_ROUTE_SET,dma.enb);
                dir = -3;
            } else if(dma.todo==-17) {
                if(dma.appp==0 && ccur!=dma.cindex) {
                    wait4route(0x20000);
                    awMem((dma.cindp+1)<<2,dma.cindex<<2);
                    if(dma.stat==0) portStart(dma);
                    else awBus(DMAC_ROUTE_SET,dma.enb);
                    dma.cind = dma.cindex;
                }
                dma.appp = arBus(0x01008000) & dma.enb;
                if(diff!=0 && diff<(csize>>2)) return;
                if(stkloc==lastStkLoc) {
                    i = lastStkOff;
                } else {
                    // Example: stkloc 0xFD01C060 gives offset 96, so channel 2 is used to read
                    // REG_AHIRX+2.
                    i = (stkloc-0xFD01C000)&0xffff;
                    i = _idiv(i,48);
                    lastStkLoc = stkloc;
                    lastStkOff = i;
                }
                dma.hind = arBusSync(REG_AHIRX+i);
                i = dma.hind - dma.hindex;
                // Returns while the host index is less than one hxfer ahead of hindex.
                if(i>=0 && i<dma.hxfer) return;
            } else if(dma.todo==-19) {
                if(dma.stat==0 && space>=csize) portStart(dma);
                if(diff<cxfer) return;
                // After the first host cycle, dir 0 advances the indices without programming an
                // engine. On the first cycle an ncindex equal to caddr is pushed to clast, so the
                // card wrap is not yet counted in ccycle.
                if(dma.hcycle>0) dir = 0;
                else if(ncindex==dma.caddr) ncindex += csize;
            } else {
                // Starts only once half the buffer is free, and then needs 256 words of margin
                // beyond the chunk.
                if(dma.stat==0 && space>=(csize>>1)) portStart(dma);
                if(diff<cxfer+256) return;
                if(dma.stat!=0 && space<(csize>>2)) dma.miss++;
            }
        }
        frame: {
            if(dma.frame!=0) {
                // A non-positive appp marks a skip: appp grows by xfer and the host index stays
                // put. The card index still advances, so those card words are passed over without
                // a host transfer.
                if(dma.appp<=0) {
                    dma.appp += xfer;
                    nhindex = dma.hindex;
                    break frame;
                }
                dma.appp -= xfer;
                if(dma.appp==0) dma.appp = ((dma.frame&0xffff)<<3)*(1-(dma.frame>>16));
                while(ncindex>=clast) ncindex -= csize;
            }
            if(dma.todo!=-14) {
                // The card start is a byte address that keeps the low 5 bits of stat.
                int start = (dma.cindex<<2) | (stat&0x1f);
                stop = ncindex<<2;
                int hindex = dma.hindex;
                if(dir!=lastDir) {
                    if(lastDir<=0) wait4dma(16);
                    else wait4route(0x20000);
                    awBus(DMAC_HPCNT,0);
                }
                if(dir!=0) {
                    if(dir<0) {
                        // Rounds inbound chunks up to a multiple of 32 units by moving the start
                        // back. Example: xfer 40 gives i=24, so xfer becomes 64 and start moves
                        // back 1536 bytes, wrapping into the buffer if it falls below caddr.
                        int j = xfer&0x1f;
                        if(j!=0) {
                            // align to 32
                            i = 32-j;
                            xfer += i;
                            hindex -= i;
                            start -= i<<6;
                            if(start<(dma.caddr<<2)) start += csize<<2;
                        }
                        // On a route timeout, unlockDMA counts an error and the indices are left
                        // unchanged, so the same chunk is tried again on a later pass.
                        if(wait4route(0x02000000)<0) {
                            unlockDMA(dma);
                            return;
                        }
                        setupDMAi(1,start,stop);
                        wait4dma(16);
                        awBus(DMAC_ROUTE_SET,0x02000000);
                    } else if(dir==2) {
                        wait4dma(16);
                    } else {
                        if(wait4route(0x20000)<0) {
                            unlockDMA(dma);
                            return;
                        }
                        awBus(DMAC_HPCNT,0);
                    }
                }
                if(dir!=0) {
                    // Uses the record's own mcsr without bit 4, the bit that resetFifo sets.
                    int mcsr = dma.mcsr & ~4;
                    awBus(REG_AMDAR,hindex<<6);
                    awBus(REG_AMDAU,hindex>>26);
                    awBus(REG_AMDTC,xfer<<6);
                    awBus(REG_AMCSR,mcsr);
                    wait4dma(256);
                }
                if(dir==1) {
                    setupDMAo(1,start,stop);
                    awBus(DMAC_ROUTE_SET,0x20000);
                }
                updateHIP(dma,dma.hindex);
                lastDir=dir;
            }
        }
        // ccycle counts card buffer wraps, and hcycle counts host buffer wraps.
        if(ncindex<dma.cindex) dma.ccycle++;
        dma.cindex=ncindex;
        if(nhindex<dma.hindex) {
            dma.hcycle++;
            if(dma.todo>=1) dma.todo--;
            if(dma.todo==0 && dma.chain!=0) {
                // load next chained buffer
                i = dma.chain<<2;
                dma.haddr = arMem(i);
                i += 4;
                dma.hsize = arMem(i);
                i += 4;
                dma.todo = arMem(i);
                i += 4;
                dma.chain = arMem(i);
                nhindex = dma.haddr;
            }
            stat = readmod(dma.mcfg);
            if((stat&4)!=0) {
                dma.err = (stat>>8)&0xff;
                // A status with bit 4 set stores bits 8-15 in err, using 256 when they are zero,
                // so a reported error never leaves err at 0.
                if(dma.err==0) dma.err = 256;
            }
        }
        dma.hindex=nhindex;
    }

    public static void portStart(IceHW.DMAStruct dma) {
        int side = getside(dma);
        int dir = dma.dir;
        // The value read from 0x01008000 is treated as the current route enable mask, and nenb
        // adds this record's bits to it.
        int oenb = arBus(0x01008000);
        int nenb = oenb|dma.enb;
        int omm = arMem(DMA_ROUTF);
        omm&=~0xe0;
        // setup GPIO bits
        if((dma.feed&0xf)!=0) {
            // The GPIO bits are written only when a group goes from no enabled bits to some, so
            // ports already running are not disturbed.
            if(((nenb&0x40003a00)!=0)&&((oenb&0x40003a00)==0))
                awBus(0x40000000,1);
            if(((nenb&0x8000c500)!=0)&&((oenb&0x8000c500)==0))
                awBus(0x80000000,1);
            if((nenb&0x00001200)!=0) {
                if ((oenb&0x00001200)==0)
                    awBus2z(0x40000010);
            }
            if((nenb&0x00002800)!=0) {
                if ((oenb&0x00002800)==0)
                    awBus2z(0x40000014);
            }
            if((nenb&0x00004100)!=0) {
                if ((oenb&0x00004100)==0)
                    awBus2z(0x80000010);
            }
            if((nenb&0x00008400)!=0) {
                if ((oenb&0x00008400)==0)
                    awBus2z(0x80000014);
            }
        }

        // Sets flag 0x20 when exactly one of the two port groups is enabled. Flag 0x80 is set
        // unless both 0x400000 and 0x800000 are enabled.
        int wnenb = ((nenb&0x04045153)!=0)?1:0;
        if(wnenb!=(((nenb&0x0808a8ac)!=0)?1:0)) omm|=0x20;
        if( ((nenb&0x00400000)==0)
                ||((nenb&0x00800000)==0)) omm|=0x80;
        if(0!=(dma.mcfg&0x00200000)) { omm|=0x20; omm|=((nenb&0x99)==0)?0:0x40; }
        if((dma.flags & 0x80000000)!=0) {
            if(dir>0) omm|=0x01000000; // tx packetmode
            else omm|=0x02000000;      // rx packetmode
            if(dir==3) awBus(DMAC_ROUTE_SET,0x00010000);
        }
        if(dir==2) omm|=0x00200000;
        if(dir==-2) {
            awMem((dma.cindp^0x10)<<2,(dma.todo==1)?0:(dma.haddr));
            omm|=0x00100000;
        }
        awMem(DMA_ROUTF,omm);
        awBus(DMAC_ROUTE_FLG,omm); // load ctls
        int cadr = (side==2)?0x08000004:0x04000004;
        int gmcfg = arMem(DMA_GMCFG);
        // A pending DMA_GMCFG value is written by writemod and then cleared, so it is applied only
        // once.
        if(gmcfg!=0) awBus((cadr-3),0);
        int card = arBusSync(cadr);
        if(side==3) if((dma.mcfg&0x80000000)!=0) card+=arBus(0x08000004);
        if((dir!=3)&&(dma.todo != -17)) awBus(DMAC_ROUTE_SET,dma.enb);
        writemod(gmcfg);
        awMem(DMA_GSTAT,card);
        awMem(DMA_GMCFG,0);
        dma.stat=1;
        if(dir<0) {
            updateHIP(dma,0);
        } else {
            if((dma.todo > 0)||(dma.todo == -17)) dma.alg = 1;
            if (dma.todo == -11) {
                dma.stat = -1;
                dma.todo = 1;
            }
        }
    }

    public static void portStop(IceHW.DMAStruct dma) {
        int prev, mnew, side;
        int enb = dma.enb;
        side = getside(dma);
        prev = arBus(0x01008000);
        // A TX record with alg set and no feed posts its final card index once (alg becomes 2). It
        // then keeps returning while its route bits are still enabled, so the stop finishes on a
        // later pass.
        if((dma.dir>0)&&(dma.alg>0)&&(dma.feed==0)) {
            if (dma.alg == 1) {
                dma.alg = 2;
                awMem((dma.cindp+1)<<2,dma.cindex<<2);
            }
            if((enb&arBus(0x01008000))!=0) return;
        } // TX no feed, stall on flush.
        if((dma.dir>0)&&((enb&0xF0000000)!=0)) {
            awBus(DMAC_ROUTE_CLR,enb&0xF0000000); // tx flush
            udelay(100);
        }
        dma.stat = 0;
        mnew=getenb();
        // Keeps only the bits where the old mask and the mask of still-active records differ, so
        // routes still used by another active record stay enabled.
        enb&=mnew^prev;

        if((mnew&0x40003a00)==0)
            if((prev&0x40003a00)!=0)
                awBus(0x40000000,0);

        if((mnew&0x8000c500)==0)
            if((prev&0x8000c500)!=0)
                awBus(0x80000000,0);

        awBus((side==2)?0x08000001:0x04000001,0);

        awBus(DMAC_ROUTE_CLR,enb);

        // Sides 1 and 3 share the DMA_GMCFG+4 entry, and side 2 uses DMA_GMCFG+8.
        if(side==3) side=1;
        int gmcfg = arMem(DMA_GMCFG+(side<<2));
        writemod(gmcfg);
        updateHIP(dma,0);
    }

    /**
     * Returns the OR of enb over queue records with nonzero stat, or 0 for an empty queue.
     */
    public static int getenb() {
        // get used-port mask
        int adr = 0xFD01FE00, stkloc, enb = 0;
        while(true) {
            stkloc = arMem(adr);
            if(stkloc==0) break;
            stkloc<<=2;
            IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(stkloc);
            if(dma.stat != 0) enb |= dma.enb;
            adr+=4;
        }
        return enb;
    }

    /**
     * Side comes from mcfg bits 28-29. Zero falls back to port parity: odd ports give 1 and even
     * ports give 2.
     */
    public static int getside(IceHW.DMAStruct dma) {
        int side = ((dma.mcfg>>28)&3);
        if(side==0) side = (dma.port&1)!=0?1:2;
        return side;
    }

    public static void updateHIP(IceHW.DMAStruct dma, int hval) {
        // Any hindp at or below word address 0x28000, including 0, turns host index updates off.
        if(dma.hindp<=0x28000) return;
        awBus(dma.hindp<<2,hval);
    }

    /**
     * Clears AMCSR bit 0x10, the bit that resetFifo and wait4dma(16) wait on, and counts the
     * failure in err.
     */
    public static void unlockDMA(IceHW.DMAStruct dma) {
        int mcsr = arBus(REG_AMCSR);
        if((mcsr&0x10)!=0) {
            mcsr&=~0x10; awBus(REG_AMCSR,mcsr);
        }
        ++dma.err;
        return;
    }
       
    public static int adon_mstat(int side) {
        int qadr = 0xFD01FE00;
        int mcfg = 0;
        int cfgm = side<<28;
        while(true) {
            int stkloc = arMem(qadr);
            if(stkloc==0) return mcfg;
            stkloc<<=2;
            IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(stkloc);
            // Example: side 3 gives cfgm 0x30000000, which matches records on either side.
            if((dma.stat!=0)&&((dma.mcfg&cfgm)!=0)) mcfg|=dma.mcfg;
            qadr+=4;
        }
    }

    public static int adon_nstat(int dmac) { 
        int qadr = 0xFD01FE00;
        int stat = 0;
        // stack location of this DMA channel
        int zadr = (0x27000+(dmac-1)*48)<<2;
        while(true) {
            int stkloc = arMem(qadr);
            if(stkloc==0) return stat;
            stkloc<<=2;
            IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(stkloc);
            if(stkloc == zadr) {
                stat |= (dma.dec-1);
                if(dma.todo!=0) stat |= 0x8000;
            } else {
                // Another record mastered by dmac sets bit 16+((port-1)>>1). Example: port 5 sets
                // bit 18.
                if(dma.master==dmac)
                    stat |= 1<<(16+(((dma.port-1)>>1)&0xf));
            }
            qadr+=4;
        }
    }

    public static int wait4route(int mask) {
        // Returns the number of polls before the mask bits cleared. Polls after the 4096th add
        // udelay(10). On timeout the bits are cleared and -1 is returned.
        for(int cnt=0;cnt<65520;cnt++) {
            if((arBus(0x01008000)&mask)==0) return cnt;
            if(cnt>4096) udelay(10);
        }
        awBus(DMAC_ROUTE_CLR,mask); // flush
        return -1;
    }

    public static int wait4dma(int mask) {
        int cnt = 0;
        int mcsr;
        while(true) {
            mcsr = arBus(REG_AMCSR);
            if((mcsr&mask)==0) return cnt;
            // Bit 0x80 also ends the wait, and it returns the count rather than -1.
            if((mcsr&0x80)!=0) return cnt;
            if(cnt>65520) return -1;
            if(cnt>4096) udelay(10);
            ++cnt;
        }
    }

    public static void initMC() {
        memz(0,8191);
        resetDMA();
        resetNIO();
    }

    public static void wfifo(int adr, int len) {
        // Addresses with bits 20-30 set (dram>0) are staged through 0xFD01FF40 in 64-byte blocks.
        // Addresses with the sign bit set give a negative dram and are accessed directly.
        int dram = adr&~0xfffff;
        int rmax = 64;
        maddr = (dram>0)?0xFD01FF40:adr;
        int i = 0;
        while(i<len) {
            int mcsr = arBusSync(REG_AMCSR);
            if((mcsr&0x10000000)!=0) continue;
            // Every 16 words (64 bytes, matching rmax) the staging block is refilled from adr
            // before more words are sent.
            if((dram>0)&&((i&15)==0)) {
                // refill staging buffer from dram
                maddr = 0xFD01FF40; ioadr = adr;
                ioctl = 0x10040; adr += rmax;
                maddr = 0xFD01FF40;
            }
            int data = mdata;
            awBus(REG_AFIFO,data);
            i++;
        }
    }

    public static int rafifo() {
        while((arBus(REG_AMCSR)&0x8000000)!=0);
        return arBus(REG_AFIFO);
    }

    public static void rfifo(int adr, int len) {
        int dram = adr&~0xfffff;
        int rmax = 64;
        maddr = (dram>0)?0xFD01FF40:adr;
        for(int i=0;i<len;) {
            int mcsr = arBusSync(REG_AMCSR);
            // check if fifo is empty
            if((mcsr&0x8000000)!=0) continue;
            int data = arBus(REG_AFIFO);
            mdata = data;
            ++i;
            // After every 16th word read, the staging block is written out to adr, so a length
            // that is not a multiple of 16 leaves its final partial block only in staging.
            if((dram>0)&&((i&15)==0)) {
                // flush staging buffer to dram
                maddr = 0xFD01FF40; ioadr = adr;
                ioctl = 0x20040; adr += rmax;
                maddr = 0xFD01FF40;
            }
        }
    }

    protected static void writemod(int iom) {
        if(iom == 0) return;
        // Example: iom 0x20000001 gives module address 0x08400000. A zero iom is skipped.
        int adr = ((iom>>28)&3)<<26;
        adr |= 0x400000;
        awBus(adr,iom);
    }

    protected static int readmod(int iom) {
        int adr;
        if(iom == 0) return 0;
        adr = ((iom>>28)&3)<<26;
        adr |= 0x400000;
        return arBus(adr);
    }

    public static void dojtagx(int tms, int data, int ena) {
        // Waits for the busy bit before loading rather than after, and reads nothing back, so
        // back-to-back FIFO words can be streamed.
        awBus(JTAG_TMS,tms);
        while((arBus(JTAG_STAT)&0x1)!=0);
        awBus(JTAG_TDI,data);
        awBus(JTAG_ENA,ena);
    }

    public static int dojtag(int tms, int data, int ena) {
        int ret = data;
        awBus(JTAG_TMS,tms);
        awBus(JTAG_TDI,data);
        awBus(JTAG_ENA,ena);
        while((arBus(JTAG_STAT)&0x1)!=0);
        // read TDO if requested
        if((ena&0x00000F00)!=0) ret=arBus(JTAG_TMS);
        return ret;
    }

    public static int dompio(int adr, int data, int len) {
        // adr packs the serial device id (bits 24-31), the base address with its low bit cleared
        // (bits 16-23), an optional extra byte enabled by bit 15, and the register number. A
        // negative len reads -len bytes little-endian, and a positive len writes them LSB first.
        int mpcid = (adr>>24)&0xff;
        int mpcba = (adr>>16)&0xfe;
        int type;
        mpc_ssa(mpcid,1);
        mpc_dwr(mpcid,mpcba);
        if((adr&0x8000)!=0) mpc_dwr(mpcid,(adr>>8)&0x7f);
        mpc_dwr(mpcid,adr&0xff);
        if(len<0) {
            len = -len;
            data = 0;
            mpc_ssa(mpcid,-1);
            mpc_ssa(mpcid,1);
            mpc_dwr(mpcid,mpcba|0x1); // read address
            for(int i=0;i<len;i++) {
                type = (i==(len-1))?1:0; // nack on last byte
                data |= mpc_drd(mpcid,type)<<(i<<3);
            }
        } else if(len>0) {
            for(int i=0;i<len;i++) {
                mpc_dwr(mpcid,data);
                data>>=8;
            }
        }
        mpc_ssa(mpcid,-1);
        return data;
    }

    public static int mpc_acc(int id, int acc, int rw) {
        // Writes (id<<4)|acc when rw is positive. Otherwise it returns JTAG_STAT shifted right by
        // id+8. Each access is followed by udelay(3).
        if(rw>0) awBus(JTAG_STAT,(id<<4)|acc);
        else acc = arBus(JTAG_STAT)>>(id+8);
        udelay(3);
        return acc;
    }

    public static void mpc_ssa(int id, int stop) {
        if(stop>0) {
            mpc_acc(id,15,1);
            mpc_acc(id,13,1);
        } else if(stop<0) {
            mpc_acc(id,13,1);
            mpc_acc(id,15,1);
        } else mpc_acc(id,5,1);
    }

    public static void mpc_dwr(int id, int data) {
        mpc_acc(id,12,1);
        // Sends the bits MSB first. Each bit is three writes whose middle one adds 1 to a base of
        // 12, or 14 when the bit is set. A ninth clock (4, 5) follows.
        for(int i=0;i<8;i++) {
            int type = ((data&128)!=0)?2:0;
            mpc_acc(id,12+type,1);
            mpc_acc(id,13+type,1);
            mpc_acc(id,12+type,1);
            data<<=1;
        }
        mpc_acc(id,4,1);
        mpc_acc(id,5,1);
        mpc_acc(id,12,1);
    }

    public static int mpc_drd(int id, int NEN) {
        int data = 0;
        int type;
        for(int i=0;i<8;i++) {
            mpc_acc(id,4,1);
            mpc_acc(id,5,1);
            int sig = mpc_acc(id,0,-1); // read
            // Bit 1 of the read value is the sampled data bit. The ninth bit sent afterwards uses
            // base 14 when NEN is nonzero, as for the last byte of dompio reads.
            if((sig&2)!=0) data|=1<<(7-i);
        }
        type = (NEN!=0)?2:0;
        mpc_acc(id,4,1);
        mpc_acc(id,12+type,1);
        mpc_acc(id,13+type,1);
        mpc_acc(id,12+type,1);
        mpc_acc(id,12,1);
        return data;
    }

    protected static int dmaSync(int zadr) {
        maddr = zadr;
        int rc = mdata;
        rc -= mdata;
        return rc;
    }

    protected static void reset() {
        // Writes -1 to the route enable register, empties the queue by zeroing its first entry,
        // and clears the mailbox marker.
        awBus(0x01008000,-1);
        awBus(DMAC_HPCNT,0);
        dmaqp = 0xFD01FE00;
        awMem(dmaqp,0);
        awMem(0xFD000000,0);
        runMode = 0;
    }

    protected static void resetNIO() {
        for(int i=0;i<64;i++) awBus(DMAC_ROUTE_NIO,i<<8);
    }

    protected static void resetDMA() {
        awBus(0x01008000,-1);
        udelay(20);
        awBus(0x01008000,-1);
        // Clears 8 input and 8 output channel entries and 32 single-word entries.
        for(int i=0;i<8;i++) setupDMAi(i,0,0);
        for(int i=0;i<8;i++) setupDMAo(i,0,0);
        for(int i=0;i<32;i++) setupDMAt(i,0);
        awBus(DMAC_ROUTE_FLG,0);
    }

    static void setupDMAo(int i, int cur_addr, int cfg_addr) {
        // Each output channel has two words 8 bytes apart from 0xFD804040, and input channels
        // start at 0xFD804000. Example: input channel 1 is at 0xFD804008.
        maddr = 0xFD804040+(i<<3);
        mdata = cur_addr;
        mdata = cfg_addr;
    }

    static void setupDMAi(int i, int cur_addr, int cfg_addr) {
        maddr = 0xFD804000+(i<<3);
        mdata = cur_addr;
        mdata = cfg_addr;
    }

    static int getDMAi(int i) {
        maddr = 0xFD804000+(i<<3);
        return mdata;
    }

    static void setupDMAt(int i, int cur_addr) {
        maddr = 0xFD800000+(i<<2);
        mdata = cur_addr;
    }

    static void user2jcmd(int jsel) {
        // Bits 29-30 of jsel give icl 0, 4, 8 or 12. Example: bits 01 give icl 4 and a shift of
        // 18, while 12 uses the fixed pattern.
        int icl = (jsel>>27)&0xc;
        int jcbs = 22-icl;
        if(icl==12) dojtag(0x380000DF,0xF03000FF,jsel|0xf);
        else dojtag(0x380000DF,(0x3FC3<<jcbs)|0xff,jsel|0xf);
    }

    public static void processMessages() {
        maddr = 0xFD000004;
        int node = mdata;
        int head = mdata;
        int addr = mdata;
        // func is in the low 6 bits of the header and the byte count in its upper 16. The payload
        // starts at 0xFD000010, right after the three words read above.
        int func = head&0x3f;
        int olen = (head>>16)&0xffff;
        int size = olen>>2;
        int data = 0xFD000010;
        switch(func) {
        case 1:
            busr(addr,data,size);
            break;
        case 2:
            busw(addr,data,size);
            olen = 0;
            break;
        case 3:
            memr(addr,data,size);
            break;
        case 4:
            memw(addr,data,size);
            olen = 0;
            break;
        case 6:
            initAlgorithm();
            break;
        case 7:
            modifyAlgorithm(data,size);
            break;
        case 8:
        case 9: {
            int port = addr&0xffff;
            int type = addr>>16;
            int route = mdata;
            if(func==8) openAlgorithm(port,type,route);
            else closeAlgorithm(port,type,route);
            break;
        }
        case 14:
            busrwm(addr,data,size);
            break;
        case 15:
            memi(data,size);
            olen = 0;
            break;
        default:
            break;
        }
        // post reply header
        maddr = 0xFD000000;
        // The reply replaces the 0x55 marker. Example: olen 16 posts 0xaa0010aa, and write
        // functions report a length of 0.
        mdata = 0xaa0000aa|(olen<<8);
    }

    public static void initAlgorithm() {
        resetDMA();
        runMode = 0;
    }

    public static void openAlgorithm(int port, int type, int route) {
        awBus(DMAC_ROUTE_SET,route);
    }

    public static void processAlgorithm() {}

    public static void closeAlgorithm(int port, int type, int route) {
        awBus(DMAC_ROUTE_CLR,route);
        // Resets every DMA channel once no route enable bits remain.
        if(arBus(0x01008000)==0) resetDMA();
    }

    public static void modifyAlgorithm(int data, int size) {}

    protected static void awBus2z(int addr) {
        saddr = addr;
        sdata = 0;
        saddr = addr+8;
        sdata = 0;
    }

public static int adon_tc(int cdi, int ctrl, int qc) {
    IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(cdi);
    int rc = 0;
    int enbix;
    // When mcfg's sign bit is set, the 0x04400000 module is tried first. If its bit 0x80 is clear,
    // 0x08400000 is used and 128 is added to rc. Otherwise ctrl bit 0 picks the module.
    if((dma.mcfg&0x80000000)!=0) {
        enbix = 0x04400000;
        int stat = arBus(enbix+0);
        if((stat&0x80)==0) {
            enbix = 0x08400000;
            rc = 128;
        }
    } else {
        enbix = 0x00400000|(((ctrl&1)!=0)?0x04000000:0x08000000);
    }
    int stat = arBus(enbix+0);
    if((stat&0x80)==0) return 0;
    int caddr = dma.cindex;
    int ccycle = dma.ccycle;
    int hindex = dma.hindex;
    int hcycle = dma.hcycle;
    // Writes a snapshot to 0xFD01FFC0: cindex, ccycle, hcycle, four module words and finally
    // hindex.
    maddr = 0xFD01FFC0;
    mdata = caddr;
    mdata = ccycle;
    mdata = hcycle;
    if(qc==7) {
        int radr = enbix+128+8;
        if((stat&0x40)==0) radr += 64;
        int mode = 3 & arBus(radr);
        radr += 4;
        mdata = arBus(radr);
        radr += 4;
        mdata = arBus(radr);
        radr += 4;
        mdata = arBus(radr);
        radr += 4;
        rc += arBus(radr);
        // The final count is scaled by mode: mode 0 multiplies it by 8, mode 1 by 4, and others by
        // 2.
        if(mode==0) rc <<= 3;
        else if(mode==1) rc <<= 2;
        else rc <<= 1;
        mdata = rc;
    } else {
        int radr = enbix+32;
        if((stat&0x40)==0) radr += 16;
        mdata = arBus(radr);
        radr += 4;
        mdata = arBus(radr);
        radr += 4;
        mdata = arBus(radr);
        radr += 4;
        mdata = arBus(radr);
        radr += 4;
    }
    mdata = hindex;
    return stat;
}

public static int adon_rdiob(int adr, int data, int len) {
    int i = 0;
    int rdat = 0;
    int itag = adr&~0x0000ffff;
    adr &= 0x0000ffff;
    boolean alt = false;
    // Direct mode reads the word at baddr and advances it by 4, but only for register 0. Other
    // registers return 0.
    if((itag&0x10000000)!=0) { // direct address
        if(adr==0) {
            rdat = arMem(baddr);
            baddr+=4;
        }
    } else {
        user2jcmd(itag);
        int fcode;
        if(alt) {
            fcode = ((adr&0xff00)<<12)|((adr&0xff)<<4)|0x00060002;
        } else {
            // Example: adr 0x1234 gives 0x0E340312 as the address command. The bytes come back LSB
            // first, and the last byte uses 0x0500.
            fcode = ((adr&0xff)<<16)|(adr>>8)|0x0e000300;
        }
        dojtag(0,fcode,itag|0xf);
        do {
            if(alt) {
                fcode = 0x00000009;
            } else {
                fcode = (i+1==len)?0x0500:0x0c00;
            }
            fcode=dojtag(0,fcode,itag|0x303);
            if(alt) fcode>>=8;
            rdat|=((fcode&0xff)<<(i<<3));
        } while(++i<len);
        dojtag(0xff,-1,itag|0x1);
        awBus(JTAG_ENA,0);
    }
    return rdat;
}

public static int adon_wriob(int adr, int data, int len) {
    int wval = data;
    int itag = adr&~0x0000ffff;
    adr &= 0x0000ffff;

    boolean alt = false;
    if((itag&0x10000000)!=0) { // direct address
        // Direct mode: register 4 or 12 loads baddr, and register 0 stores at baddr and advances
        // it. When len is over 4, each word comes from the FIFO instead of data.
        for(int i=0; i<len; i+=4) {
            if(len>4) data = rafifo();
            if((adr==4)||(adr==12)) baddr = data;
            else if(adr==0) {
                awMem(baddr,data);
                baddr+=4;
            }
        }
    } else {
        user2jcmd(itag);
        int pdrst;
        if(alt) {
            pdrst = ((adr&0xff00)<<12)|((adr&0xff)<<4)|0x00060002;
        } else {
            pdrst = ((adr&0xff)<<16)|(adr>>8)|0x02000300;
        }
        for(int i=0; i<len; i++) {
            // Every 4 bytes the address command is sent again, and a new FIFO word is fetched when
            // len is over 4.
            if((i&3)==0) {
                dojtag(0,pdrst,itag|0xf);
                if(len>4) data = rafifo();
            }
            int wdat;
            if(alt) wdat = 0x00000008 | ((data&0xff)<<4);
            else wdat = 0x00000800 | (data&0xff);
            dojtag(0,wdat,itag|0x3);
            data >>= 8;
        }
        dojtag(0xff,-1,itag|0x1);
        awBus(JTAG_ENA,0);
    }
    return wval;
}

public static int adon_wriop(int adr, int data, int len) {
    int wval = data;
    int itag = adr&~0x0000ffff;
    adr &= 0x0000ffff;

    user2jcmd(itag);
    int pdrst = ((adr&0xff)<<16)|(adr>>8)|0x02000300;
    // len counts 4-byte pairs of FIFO data and wval. Example: len 4 sends 8 bytes, a FIFO word
    // followed by wval.
    len<<=1;
    for(int i=0; i<len; i++) {
        if((i&3)==0) {
            if((i&4)==0) {
                dojtag(0,pdrst,itag|0xf);
                data = rafifo();
            } else {
                data = wval;
            }
        }
        int wdat = 0x00000800 | (data&0xff);
        dojtag(0,wdat,itag|0x3);
        data >>= 8;
    }
    dojtag(0xff,-1,itag|0x1);
    awBus(JTAG_ENA,0);
    return wval;
}

public static void adon_wrdata(int itag, int data) {
    dojtag(0,0x60002,itag|0xf);
    for(int i=0; i<4; i++) {
        // Each byte travels in bits 4-11 of the shift, LSB first.
        int pdrst = 0x8 | ((data&0xff)<<4);
        dojtag(0,pdrst,itag|0x3);
        data >>= 8;
    }
}

public static int adon_wrb(int adr, int data, int cnt, int itag) {
    int stat = cnt;
    // The command word carries cnt in bits 8-23 between the 0x55 and 0x77 bytes.
    int pwgd = 0x55000077 | (cnt<<8);
    user2jcmd(itag);
    dojtag(0,0x60042,itag|0xf);
    dojtag(0,0x80048,itag|0xf);
    adon_wrdata(itag,adr);
    if(cnt<=4) {
        adon_wrdata(itag,data);
    } else {
        while(cnt>0) {
            adon_wrdata(itag,rafifo());
            cnt-=4;
        }
    }
    dojtag(0,0x60042,itag|0xf);
    dojtag(0,0x80008,itag|0xf);
    adon_wrdata(itag,pwgd);
    // poll for completion
    for(int i=0; i<1000; i++) {
        dojtag(0,0x60042,itag|0xf);
        dojtag(0,0x80008,itag|0xf);
        dojtag(0,0x60002,itag|0xf);
        int pwgz = dojtag(0,0x00000009,itag|0x303);
        if((pwgz&0xff00)==0xaa00) break;
        if(i>100) stat = -i;
    }
    dojtag(0xff,-1,itag|0x1);
    awBus(JTAG_ENA,0);
    return stat;
}
}
