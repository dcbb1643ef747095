package nxm.ice.lib;

/**
 * Hardware constants and layouts shared by the ICE runtime classes. Interface fields are
 * implicitly public, static and final, so IceJVM subclasses can use them unqualified.
 */
public interface IceHW {

    /**
     *  ICE Bus Register Addresses:
     */

    static final int REG_AMDAU = 0x02000044;    // DAU Interface on MBUS  (Unit Interface)
    static final int REG_AMCSR = 0x02000048;    // Dual Access and Mailbox Control/Status Register
    static final int REG_AMDTC = 0x0200005C;    // DAU Timer Control Register

    static final int REG_AMDAR = 0x02000058;    // Dual Access Mailbox Register
    static final int REG_AIMB1 = 0x02000060;    // Dual Access Incoming Mailbox Register #1
    static final int REG_AIMB2 = 0x02000064;    // Dual Access Incoming Mailbox Register #2
    static final int REG_AIMB3 = 0x02000068;    // Dual Access Incoming Mailbox Register #3
    static final int REG_AIMB4 = 0x0200006c;    // Dual Access Incoming Mailbox Register #4

    static final int REG_AOMB1 = 0x02000070;    // Dual Access Outgoing Mailbox Register #1
    static final int REG_AOMB2 = 0x02000074;    // Dual Access Outgoing Mailbox Register #2
    static final int REG_AOMB3 = 0x02000078;    // Dual Access Outgoing Mailbox Register #3
    static final int REG_AOMB4 = 0x0200007C;    // Dual Access Outgoing Mailbox Register #4
    static final int REG_AFIFO = 0x02000000;    // Dual Access FIFO Register

    static final int REG_AHIRX = 0x02000080;    // Hypercube Incoming Register (read)
    // Hypercube Outgoing Register (Write)


    /*  Masks and flags    */

    static final int MCSR_OMB1F  = 0x00010000;        // Outgoing mailbox #1 has written flag (read)
    // Clear Outgoing mailbox #1 has written flag (write)

    static final int MCSR_IMB1F  = 0x00100000;        // Incoming mailbox #1 has been read flag (read)
    // Clears incomming mailbox #1 has been read flag (write)

    static final int MCSR_IFIFO_FULL   =  0x10000000;// Incoming FIFO full
    static final int MCSR_OFIFO_EMPTY  =  0x08000000;// Outgoing FIFO empty flag

    // writing:
    static final int MCSR_RFIFO = 0x00000004;    // reset FIFOs port flag (write only)
    static final int MCSR_MENA  = 0x00000010;    // mbus interface enabled (read/write)
    static final int MCSR_MDIR  = 0x00000020;    // backplane direction
    static final int MCSR_TEST  = 0x00000080;    // test input connected to mbus input

    /**
     * Evaluates to 0x04 | 0x10 | 0x20 = 0x34: reset FIFOs, enable the interface and set backplane
     * direction in one write.
     */
    static final int MCSR_MASTER_WR  = (MCSR_RFIFO | MCSR_MENA | MCSR_MDIR);

    /**
     * Evaluates to 0x04 | 0x10 | 0x1000 = 0x1014. It differs from MCSR_MASTER_WR by using bit
     * 0x1000 in place of MCSR_MDIR.
     */
    static final int MCSR_MASTER_RDM = (MCSR_RFIFO | MCSR_MENA | 0x00001000);

    static final int MCSR_MASTER_DAC = 0x00000800;

    static final int MCSR_QSTAT  = 0x00000100;    // sbus cluster test bit from quad 0 slot 2


    /*
     * Processor enables and pointers:
     */

    static final int PM_PROC = 0;  // Processor Mask
    /**
     * Consecutive values 0 to 7. These are plain numbers, unlike the single-bit *_CTL flags below.
     */
    static final int PM_HOST = 1;
    static final int PM_HYPA = 2;
    static final int PM_HYPB = 3;
    static final int PM_CORA = 4;
    static final int PM_CORB = 5;
    static final int PM_TUNA = 6;
    static final int PM_TUNB = 7;



    /*
     * WP[L]TASx read flags:
     */

    static final int HYPA_CTL = 0x04000000;
    /**
     * HYPA_CTL through TUNB_CTL are bits 26 to 31. TUNB_CTL is bit 31, so it is negative as an
     * int; test it with != 0, not > 0.
     */
    static final int HYPB_CTL = 0x08000000;
    static final int CORA_CTL = 0x10000000;
    static final int CORB_CTL = 0x20000000;

    static final int TUNA_CTL = 0x40000000;
    static final int TUNB_CTL = 0x80000000;

    /**
     * Not a single bit, and it includes bit 31. A test against TUNB_CTL also matches a word
     * holding TUNC_CTL.
     */
    static final int TUNC_CTL = 0x80490000;

    /**
     * Same values as TUNA_CTL and TUNB_CTL, so these flags cannot be told apart by value.
     */
    static final int PMA_CTL  = 0x40000000;
    static final int PMB_CTL  = 0x80000000;

    /*
     *  Slave Boot Global Configuration Data Layout:
     */

    static final int GCFPGA_FREQ = 24;   // FPGA Clock Freq * 10  ( 400 = 40Mhz)
    static final int GCFPGA_POFF = 28;   // Init fpga position and number of devices on chain


    /*
     * Serial Interface ICAP Base Address:
     */

    static final int ICAP_BASE = 0x80000;
    /**
     * JTAG_BASE and JTAG_TMS share an address. TDI, ENA and STAT follow at +4, +8 and +0xC.
     */
    static final int JTAG_BASE = 0x800000;
    static final int JTAG_TMS  = 0x800000;
    static final int JTAG_TDI  = 0x800004;
    static final int JTAG_ENA  = 0x800008;
    static final int JTAG_STAT = 0x80000c;


    /*
     * JTAG Interface Commands:
     */

    static final int JTAG_TMS_CMD      = 0x380000DF;
    /**
     * Commands come as TMS pattern and mask pairs; keep each _TMS_ value with its matching _MSK_.
     */
    static final int JTAG_MSK_CMD      = 0x0000000f;

    static final int JTAG_TMS_RST      = 0x000000ff;
    static final int JTAG_MSK_RST      = 0x00000001;

    static final int JTAG_TMS_SET8R	   = 0x0000ff80;   // Set 8 bit reg  index 7  Mark
    static final int JTAG_MSK_SET8R    = 0x00000003;   // Set 8 bit reg  index 7  Mark

    /**
     * SET32X, SET16X and GET16X all use TMS pattern 0 and differ only in their masks.
     */
    static final int JTAG_TMS_SET32X   = 0x00000000;
    static final int JTAG_MSK_SET32X   = 0x0000000f;

    static final int JTAG_TMS_SET16X   = 0x00000000;
    static final int JTAG_MSK_SET16X   = 0x00000003;

    static final int JTAG_TMS_GET16X   = 0x00000000;
    static final int JTAG_MSK_GET16X   = 0x00000303;

    static final int JTAG_TMS_WMOD32   = 0xfffffffe;   // Shift mode = 32 bit
    static final int JTAG_MSK_WMOD32   = 0x0000000f;   // Shift mode = 32 bit

    static final int JTAG_TMS_RMOD32   = 0xfffffffe;
    static final int JTAG_MSK_RMOD32   = 0x00000f0f;

    // Xilinx Specific

    static final int JTAG_CMD_USER2    = 0x00003FC3;

    static final int JTAG_STXCMD_USER0 = 0x0003FC0C;
    static final int JTAG_STXCMD_USER1 = 0x0003FC0E;


    /*
     *  SBUS Constants:
     */

    // Address Bits:
    static final int BADDR_WR   = 0x00000004;
    /**
     * BADDR_RD (0x0C) contains the BADDR_WR bit (0x04), so a test for the write bit also matches a
     * read address.
     */
    static final int BADDR_RD   = 0x0000000C;



    /*
     *  SPI and WP driver constants:
     */

    // Slave / External Register map
    static final int BDATA = 0x0000;     // offset for data port on SBUS


    static final int DMAC_CLOCK      = 0x01004000;
    static final int DMAC_CLOCK_RMEM = 0x00000010;

    /**
     * DMAC_STATUS, DMAC_CTL and DMAC_ROUTE_RST all name 0x01008000.
     */
    static final int DMAC_STATUS = 0x01008000;
    static final int DMAC_CTL    = 0x01008000;

    // flag reg is read by station and failed flag register is
    // cleared by a write
    static final int DMAC_ROUTE_RST = 0x01008000;
    /**
     * The route registers sit at 4-byte steps from DMAC_ROUTE_RST.
     */
    static final int DMAC_ROUTE_FLG = 0x01008004;
    static final int DMAC_ROUTE_SET = 0x01008008;
    static final int DMAC_ROUTE_CLR = 0x0100800C;

    static final int DMAC_HPCNT     = 0x01008010;
    static final int DMAC_ROUTE_NIO = 0x01008018;


    ///////////////////////
    //
    //  For Route selections
    //

    // connect to host port
    static final int ROUTE_CA2HA = 0x00000001;
    /**
     * Each ROUTE_ value below is one bit of a 32-bit route word, so routes are combined with | and
     * tested with &.
     */
    static final int ROUTE_CB2HA = 0x00000002;
    static final int ROUTE_CA2HB = 0x00000004;
    static final int ROUTE_CB2HB = 0x00000008;

    static final int ROUTE_HA2CA = 0x00000010;
    static final int ROUTE_HB2CA = 0x00000020;
    static final int ROUTE_HA2CB = 0x00000040;
    static final int ROUTE_HB2CB = 0x00000080;

    static final int ROUTE_TA2HA = 0x00000100;
    static final int ROUTE_CA2TA = 0x00000200;
    static final int ROUTE_CB2TB = 0x00000400;
    static final int ROUTE_TB2HB = 0x00000800;

    static final int ROUTE_HA2TA = 0x00001000;
    static final int ROUTE_HB2TA = 0x00002000;
    static final int ROUTE_HA2TB = 0x00004000;
    static final int ROUTE_HB2TB = 0x00008000;

    static final int ROUTE_PR2R  = 0x00010000;
    static final int ROUTE_HP2R  = 0x00020000;
    static final int ROUTE_HA2R  = 0x00040000;
    static final int ROUTE_HB2R  = 0x00080000;
    static final int ROUTE_CA2R  = 0x00100000;
    static final int ROUTE_CB2R  = 0x00200000;
    static final int ROUTE_TA2R  = 0x00400000;
    static final int ROUTE_TB2R  = 0x00800000;

    static final int ROUTE_R2PR  = 0x01000000;
    static final int ROUTE_R2HP  = 0x02000000;
    static final int ROUTE_R2HA  = 0x04000000;
    static final int ROUTE_R2HB  = 0x08000000;
    static final int ROUTE_R2CA  = 0x10000000;
    static final int ROUTE_R2CB  = 0x20000000;
    static final int ROUTE_R2TA  = 0x40000000;

    /**
     * Bit 31, so this value and any mask containing it is negative as an int.
     */
    static final int ROUTE_R2TB  = 0x80000000;

    /**
     * These reuse bit 0x100 (ROUTE_TA2HA) and bit 0x800 (ROUTE_TB2HB). A route word cannot tell
     * each pair apart, and ROUTE_X2TA and ROUTE_X2TB carry those bits.
     */
    static final int ROUTE_CA2TB = 0x00000100;
    static final int ROUTE_CB2TA = 0x00000800;

    // All possible routes to reg
    static final int ROUTE_R2X = 0xF0000000;

    // All possible routes from reg
    static final int ROUTE_X2R = 0x0f000000;

    // Any routes
    static final int ROUTE_HAANY = 0x00040000;
    /**
     * Each *ANY value here equals a single *2R bit: HBANY is ROUTE_HB2R, TAANY is ROUTE_TA2R and
     * TBANY is ROUTE_TB2R.
     */
    static final int ROUTE_HBANY = 0x00080000;
    static final int ROUTE_TAANY = 0x00400000;
    static final int ROUTE_TBANY = 0x00800000;

    /**
     * 0x44440000 = R2TA | R2HA | TA2R | HA2R; 0x88880000 = R2TB | R2HB | TB2R | HB2R.
     */
    static final int ROUTE_XAANY = 0x44440000;
    static final int ROUTE_XBANY = 0x88880000;

    /**
     * 0x0C0C0000 = R2HA | R2HB | HA2R | HB2R; 0xC0C00000 = R2TA | R2TB | TA2R | TB2R.
     */
    static final int ROUTE_HXANY = 0x0C0C0000;
    static final int ROUTE_TXANY = 0xC0C00000;

    // Some combo routes
    static final int ROUTE_XA2TA = ROUTE_HA2TA | ROUTE_CA2TA;     // 0x00001200
    static final int ROUTE_XB2TA = ROUTE_HB2TA | ROUTE_CB2TA;     // 0x00002800

    static final int ROUTE_XA2TB = ROUTE_HA2TB | ROUTE_CA2TB;     // 0x00004100
    static final int ROUTE_XB2TB = ROUTE_HB2TB | ROUTE_CB2TB;     // 0x00008400

    // Any X to one of the TX chains
    static final int ROUTE_X2TA = ROUTE_R2TA | ROUTE_HA2TA | ROUTE_CA2TA| ROUTE_HB2TA | ROUTE_CB2TA;
    /**
     * Evaluates to 0x8000C500; ROUTE_X2TA above evaluates to 0x40003A00.
     */
    static final int ROUTE_X2TB = ROUTE_R2TB | ROUTE_HA2TB | ROUTE_CB2TB| ROUTE_HB2TB | ROUTE_CA2TB;


    // Any one of the TX chains to any X
    static final int ROUTE_TA2X = ROUTE_TA2HA | ROUTE_TA2R;
    /**
     * ROUTE_TA2X = 0x00400100 and ROUTE_TB2X = 0x00800800.
     */
    static final int ROUTE_TB2X = ROUTE_TB2HB | ROUTE_TB2R;


    // Any of the HXs to the TXs
    static final int ROUTE_HX2TX = 0x0000F000;


    // Any HA to any X
    static final int ROUTE_HA2X = ROUTE_HA2R | ROUTE_HA2TA | ROUTE_HA2TB | ROUTE_HA2CA | ROUTE_HA2CB;

    // Any HB to any X
    static final int ROUTE_HB2X = ROUTE_HB2R | ROUTE_HB2TA | ROUTE_HB2TB | ROUTE_HB2CA | ROUTE_HB2CB;

    // All HX to any X
    static final int ROUTE_HX2X = ROUTE_HA2X | ROUTE_HB2X;

    // Any X to any one of the HXs
    static final int ROUTE_X2HA = ROUTE_R2HA | ROUTE_CA2HA | ROUTE_CB2HA | ROUTE_TA2HA;
    /**
     * ROUTE_X2HA = 0x04000103 and ROUTE_X2HB = 0x0800080C, so ROUTE_X2HX = 0x0C00090F.
     */
    static final int ROUTE_X2HB = ROUTE_R2HB | ROUTE_CA2HB | ROUTE_CB2HB | ROUTE_TB2HB;
    static final int ROUTE_X2HX = ROUTE_X2HA | ROUTE_X2HB;

    // HX to the matching CX, and CX to the matching HX
    static final int ROUTE_HX2CX = ROUTE_HA2CA | ROUTE_HB2CB;

    /**
     * ROUTE_CX2HX = 0x09 and ROUTE_HX2CX above = 0x90.
     */
    static final int ROUTE_CX2HX = ROUTE_CA2HA | ROUTE_CB2HB;

    // Flag Registers routed
    static final int ROUTF_HPFDP  = 0x10;    // H Port to FDP
    /**
     * ROUTF_ flags use bit positions that ROUTE_ bits also use (0x10 is also ROUTE_HA2CA). A word
     * holding one set cannot also carry the other.
     */
    static final int ROUTF_HXFDP  = 0x20;    // all H possibles to FDP
    static final int ROUTF_CXFDP  = 0x40;    // all C possibles to FDP
    static final int ROUTF_TXFDP  = 0x80;    // all T possibles to FDP

    static final int ROUTF_TX2HX  = 0x1000;    // all T to H possibles
    static final int ROUTF_CX2HX  = 0x2000;    // all C possibles to H possibles
    static final int ROUTF_CXAOB  = 0x8000;    // Cx0---Cx7
    static final int ROUTF_TXAOB  = 0x20000;   // Tx0---Tx3

    static final int ROUTF_DIO2P  = 0x100000;  // io 32 will be permanently routed
    static final int ROUTF_P2DIO  = 0x200000;  // io 32 will be permanently routed

    static final int ROUTF_NET2M  = 0x1000000;
    static final int ROUTF_M2NET  = 0x2000000;


    /**
     * These fill bits 18 and 19, between ROUTF_TXAOB and ROUTF_DIO2P.
     */
    static final int ROUTF_TA2HX  = 0x40000;
    static final int ROUTF_TB2HX  = 0x80000;

    /////////////////
    //
    //  DMA:  to this node only unless we're the host...
    //

    static final int DMA_TO     = 0xFD800000;
    /**
     * Offsets from DMA_TO: XI at +0x3F00, XO at +0x3F40, TX at +0x3F70.
     */
    static final int DMA_XI     = 0xFD803F00;
    static final int DMA_XO     = 0xFD803F40;
    static final int DMA_TX     = 0xFD803F70;


    /**
     * 8-byte slots at 0xFD803F20, F28, F30 and F38. The TUNB slot ends exactly at DMA_XO.
     */
    static final int DMA_XI_HYPA = (DMA_XI+0x20);
    static final int DMA_XI_HYPB = (DMA_XI+0x28);
    static final int DMA_XI_TUNA = (DMA_XI+0x30);
    static final int DMA_XI_TUNB = (DMA_XI+0x38);

    /**
     * IMS and MSG are the same word; IceIOM.reset clears it.
     */
    static final int IMS     = 0xFD000000;
    static final int MSG     = 0xFD000000;

    /**
     * The last word of the 64 KB window starting at IMS. IceIOM.run stores an increasing counter
     * here on every loop.
     */
    static final int HBT     = 0xFD00FFFC;

    /**
     * Command area used by IceIOM.processCmd. CFG_CMD holds the count of pending command words,
     * CFG_RET (+8) the last read result, and words from CFG_BUF (+0x10) onward the commands.
     * Block-write results are stored back from CFG_BUF.
     */
    static final int CFG_CMD = 0xFD000400;
    static final int CFG_RET = 0xFD000408;
    static final int CFG_BUF = 0xFD000410;       // buffers live in shared memory for speed

    static final int DMA_HPQL = 0xFD01FDF4;

    static final int DMA_HPQI = 0xFD01FDF8;

    static final int DMA_STK = 0xFD01C000;

    // Base of host registration info;
    static final int DMA_QUE = 0xFD01FE00;
    static final int DMA_SEP = 0x000030;
    static final int DMA_CHNS = 0x00004C;

    static final int DMA_TMP = 0xFD01FF40;
    static final int DMA_ROUTF = 0xFD01FFB4;
    static final int DMA_IOPCFG= 0xFD01FFB8;
    static final int DMA_JRWIOB= 0xFD01FFBC;

    static final int DMA_TCDAT = 0xFD01FFC0;
    static final int DMA_GPASS = 0xFD01FFE4;

    static final int DMA_GSTAT = 0xFD01FFE8;
    static final int DMA_MTAP  = 0xFD01FFEC;

    static final int DMA_GMCFG = 0xFD01FFF0;
    static final int DMA_OVSR  = 0xFD01FFFC;


    static final int IOM_SSB1  = 0xFD01E400;
    static final int IOM_SSB2  = 0xFD01E500;

    // SDDS Address & Data:
    static final int TCM_SDDS  = 0x07;


    /*
    *  Host Instance Shared Memory Data Structures
    */

    // IOC Communication Data Structure:
    static final int IOC_STAT    = 0x00000000;
    static final int IOC_RAM     = 0x00000020;
    static final int IOC_PKTHDR  = 0x00000080;


    /**
     * Single-bit flags 0x01 to 0x80, combined with |.
     */
    static final int IOC_STAT_ENA   = 0x00000001;
    static final int IOC_STAT_ENB   = 0x00000002;
    static final int IOC_STAT_ERR   = 0x00000004;
    static final int IOC_STAT_SEN   = 0x00000008;
    static final int IOC_STAT_TNCLK = 0x00000010;
    static final int IOC_STAT_TDC   = 0x00000020;
    static final int IOC_STAT_TCYC  = 0x00000040;
    static final int IOC_STAT_TVAL  = 0x00000080;


    // Extern Address Space
    static final int IOC_ADDR    = 0x00400000;

    /**
     * Node n shifted by 26 lands in bits 26 to 31; node 1 gives 0x04000000. Nodes 32 and above set
     * bit 31 and go negative.
     */
    static final int HYP_SHF     = 26;          // Hypercube Node Address shift factor

    // IOCTL bits (in node.ctlhi)
    static final int IOCTL_RD    = 0x00010000;
    /**
     * ORed with a byte count in the low 16 bits, as in IceJVM.memr, memw and memi; IOCTL_RD | 64 =
     * 0x00010040. A count of 0x10000 or more would reach these bits.
     */
    static final int IOCTL_WR    = 0x00020000;

    // Algorithm States
    static final int ALG_INIT    = 0;
    static final int ALG_OPEN    = 1;
    static final int ALG_PROCESS = 2;
    static final int ALG_CLOSE   = 3;
    /**
     * Same value as ALG_INIT, so a state of 0 cannot show whether an algorithm has started or
     * finished.
     */
    static final int ALG_DONE    = 0;

    // Inter Node Types:
    static final int IOPT_NONE   = 0;
    /**
     * Codes are not contiguous; 1 to 3, 5 and 6 are not defined here.
     */
    static final int IOPT_TUNER  = 4;
    static final int IOPT_CORE   = 7;
    static final int IOPT_TBANK  = 8;
    static final int IOPT_MCORE  = 9;
    static final int IOPT_CBANK  = 10;

    /**
     * Interface fields are final, so these can never hold anything but null.
     */
    static final int[] sbus = null;
    static final int[] mbus = null;
  


    /*
     *  Message Data Structure:
     */

    class Message {
        /**
         * Classes nested in an interface are implicitly public and static, so no enclosing
         * instance is needed. Fields start at 0 and data at null.
         */
        public int key;
        public int node;

        public int head;
        public int addr;

        public int[] data;
    }


    /*
     *  Pipe Data Structure:
     */

    class DMAStruct {
        // 1st cache line (16 bytes)
        public int haddr;       // Host Address for Read/Write (Read incr by 4, writes const)
        public int hsize;       // Host size remaining in bytes (counts down to zero)
        public int hindex;      // Host Buffer Index (initialized to hadddr)
        public int hcycle;      // Host circular buffer size (in entries)

        // 2nd cache line (16 bytes)
        public int caddr;       // Conduit Address for Read/Write (Increments by 4, uses wrap)
        public int csize;       // number of entries remaining in the msg transfer
        public int cindex;      // Conduit Index (initialized to caddr)
        public int ccycle;      // Number of entrys in a Conduit circular buffer

        public int stat;      // status register        (bit31   H-->C           )
        //                               (bit30   C-->H           ) on halt, wait for
        //                               (bit4      STOP                 )  dma_write logic
        //                               (bit3      Rw                   )   to clear activity
        //                               (bit2    SPIN                 )  bit from appropriate kill
        //                               (bit1   ONE-SHOT            )  register
        public int dir;         // DMAINP? (0) : DMAOUT; for cmd_route
        public int todo;        // Number of STime ticks left until entry is ready in con_hypsir
        public int block;       // block on a semaphore
        public int cntrl;       // if not -1, core node with this as mbuscontrol reg for int

        public int tcbp;        // chip selects (0-31)
        public int reg;         // register map node #
        public int mcsr;        // mbus CSR for slave node
        public int enb;         // Encoded enable for selected transfer

        public int enbx;        // exclusive encoded
        public int mcfg;        // machine cfg word; (bit 1  DMA_DUAL (tuner only) )cntrl)
        //               (bit 31 DMA_NIO  (core only)  )
        public int mcfgx;
        public int err;         // error field (for MISS memory entry)

        public int miss;        // Flag: if non-zero, this node had a [read] miss (or a write stall)
        public int iper;        // Flag: if non-zero, its instruction has been fetched
        public int multi;       // number of entries ready to xfer from/to host
        public int hxfer;       // number of 32-bit words transfered this block

        public int hxfes;       // number of 32-bit words left to transfer
        public int cxfer;       // number of 32-bit words transfered this block
        public int cxfes;       // number of 32-bit words left to transfer
        public int cindp;       // Current Chain Start Index

        public int hindp;       // Host Start Index (in entries)
        public int cind;        // Current Chain Index
        public int hind;        // Host Index (in entries)
        public int type;        // Node type

        public int port;        // Node Port number
        public int bits;        // Host Address % 16 (used to complte the first partial 16byte msg to host)
        public int dec;         // Number of hypercube msgs to send (used as seen in con_hyp3e )
        public int rate;        // Signifies the time beteen send/recvs in perpetual send/recv mode (=2 for FastTbank)

        public int gain;        // FDP Gain
        public int fcny;        // FCNY   (2^16 * phi_start / (2*pi))
        public int frame;       // FDP Time Base (bus-clock ticks between fdp periods; 0init for NCO)
        public int master;

        public int slave;

        public int feed;        // old feed node and pin number
        public int tcoff;

        public int alg;
        public int appp;
        public int chain;
        public int flags;

    }


    /*
     *  DMA Channel Data Structure:
     */
    class DMAChannel {
        public int cur;         // Program counter - one more than last op executed
        public int cfg;         // engine any-route mcfgx ideally -1
    }


    /*
     *  Tunerbank Data Structure
     *  Tuner center zero based using phase and delta-phase for x, y, rate
     *  eliminates 8 transmativity loads while doubling only central loads
     */
    class TBStruct {
        /**
         * The TB_ offsets below list these fields in the same order at 4-byte steps, from 0 to 60.
         */
        public int mchan;
        public int nchan;
        public int dec;
        public int cpc;         // produce++ if accum++ ==cpc-20
        public int xfer;
        public int cons;
        public int prod;
        public int chan;        // unique order-sequential channel number

        public int index;       // Host output data buffer
        public int pcfg;        // NCO config (type, addr sel & dec)
        public int pstrt;
        public int psize;
        public int pmask;
        public int pindx;

        public int phinc;       // phase increment
        public int dphinc;      // delta phase auto increment
        public int tphinc;      // transient phase auto increment
        public int tdphinc;

        public int tphase;
        public int tdphase;     // delta - transient frequency
    }


    /*	The FTT controldata structure	residing in the instruction space!		*/

    class FTTStruct
    {
        /**
         * The FTT_ offsets below follow this field order. taddr takes NBANK words and tb three
         * TB_SIZEOF slots.
         */
        public int	stages;			// total number of stages to perform
        public int	active;			// active stage (0-n) in pipeline 	(init = stages)
        public int	cstage;			// current stage (0-n) for this pass			(init = 0)
        public int 	lstage;			// last stage for this pass						(init = stages-1)

        public int 	busy;			// set by processor if busy
        public int 	chantop;			// maximum number of channels for this application

        public int	bits;
        public int	speed;			// download speed in baud

        public int	taddr[];			// twiddle factor address for Pass 0 and Pass 1
        public TBStruct tb[];

        public int	omoda;			// operational mode for A & B modules	(bit0 = OUTPUT, bit1 = INPUT, bit2 = ISTEP)
        public int	omodb;

        // These must be longword aligned of used with INVI or INVB via a pointer
        public DMAChannel dca0;			// DMA channel 0 structure
        public DMAChannel dca1;			// DMA channel 1 structure
        public int	tbctl;			// twiddlebank control register image
        public int	base;			// FTT's base version
        public int	addr;
    }


    /**
     * IOM_BMUX and FLG_NIO are bit 31 (negative as int), so test them with != 0.
     */
    static final int IOM_MUX     = (1 << 21);
    static final int IOM_BMUX    = (1 << 31);

    // IOM Flags
    static final int FLG_DUAL    = (1 << 17);
    static final int FLG_NIO     = (1 << 31);


    static final int	NBANK		= 16;
    static final int	FTT_LOC		= 0x480;
    /**
     * ALG_LOC and FTT_LOC2 both evaluate to 0x480 + 384 = 0x600, the first byte past the FTT
     * structure.
     */
    static final int	FTT_SIZEOF	= 384;
    static final int	ALG_LOC		= FTT_LOC+FTT_SIZEOF;
    static final int	FTT_LOC2	= FTT_LOC+FTT_SIZEOF;	// Start of cloned structure.  CSR register located at +4.
    // Use offset 0 for communications and offset +356 for housekeeping.
    static final int	TB_SIZEOF	= 80;				// These must be "cacheline" aligned
    static final int	FTT_STAGES	= 0;
    static final int	FTT_ACTIVE	= FTT_STAGES+4;
    static final int	FTT_CSTAGE	= FTT_ACTIVE+4;
    static final int	FTT_LSTAGE	= FTT_CSTAGE+4;
    static final int	FTT_BUSY	= FTT_LSTAGE+4;
    static final int	FTT_CHANTOP = FTT_BUSY+4;
    static final int	FTT_BITS	= FTT_CHANTOP+4;
    static final int	FTT_SPEED	= FTT_BITS+4;
    static final int	FTT_TADDR	= FTT_SPEED+4;
    /**
     * FTT_TADDR is 32 and reserves NBANK * 4 = 64 bytes, so FTT_TB0 = 96, FTT_TB1 = 176 and
     * FTT_TB2 = 256.
     */
    static final int	FTT_TB0		= FTT_TADDR+NBANK*4;
    static final int	FTT_TB1		= FTT_TB0+TB_SIZEOF;
    static final int	FTT_TB2		= FTT_TB1+TB_SIZEOF;
    /**
     * FTT_OMODA = 336, and the rest follow at 4-byte steps to FTT_ADDR = 360. That uses 364 of the
     * 384 FTT_SIZEOF bytes, and FTT_BASE is the +356 housekeeping word.
     */
    static final int	FTT_OMODA	= FTT_TB2+TB_SIZEOF;	// Indicate DMA in, DMA out or PCI IO
    static final int	FTT_OMODB	= FTT_OMODA+4;
    static final int	FTT_DCA0	= FTT_OMODB+4;
    static final int	FTT_DCA1	= FTT_DCA0+4;
    static final int	FTT_TBCTL	= FTT_DCA1+4;
    static final int	FTT_BASE	= FTT_TBCTL+4;
    static final int	FTT_ADDR	= FTT_BASE+4;


    /*	The Tunerbank data structure structure												*/
    static final int	TB_MCHAN	= 0;		// maximum number of channels configured for this bank
    static final int	TB_NCHAN	= TB_MCHAN+4;	// current number of channels running
    static final int	TB_DEC		= TB_NCHAN+4;		// number of data outputs per data inputs
    static final int	TB_CPC		= TB_DEC+4;		// number of computations per transfer
    static final int	TB_XFER		= TB_CPC+4;		// transfer count
    static final int	TB_CONS		= TB_XFER+4;			// Tuner RX CLOCK
    static final int	TB_PROD		= TB_CONS+4;
    static final int	TB_CHAN		= TB_PROD+4;

    static final int	TB_INDEX	= TB_CHAN+4;
    static final int	TB_PCFG		= TB_INDEX+4;
    static final int	TB_PSTRT	= TB_PCFG+4;		// start address for heterodyne memory
    static final int	TB_PSIZE	= TB_PSTRT+4;
    static final int	TB_PMASK	= TB_PSIZE+4;
    static final int	TB_PINDX	= TB_PMASK+4;
    static final int	TB_PHINC	= TB_PINDX+4;			// PHASEINC loc
    static final int	TB_DPHINC	= TB_PHINC+4;

    static final int	TB_TPHINC	= TB_DPHINC+4;			// transient phase delta loc
    static final int	TB_TDPHINC	= TB_TPHINC+4;
    static final int	TB_TPHASE	= TB_TDPHINC+4;			// initial transient phase
    /**
     * TB_TDPHASE = 60, so these offsets use 64 of the TB_SIZEOF 80 bytes per bank.
     */
    static final int	TB_TDPHASE	= TB_TPHASE+4;





    /**
     * DMA_ control codes run from -20 up to 1. Negative values are commands, 0 is stop and 1 is
     * oneshot.
     */
    static final int	DMA_ENABLE	= -20;	// Permit DMA xfer to start (if given) and enable registers
    static final int	DMA_LOADNSPIN= -19;
    static final int	DMA_STATUS_W64= -18;
    static final int	DMA_ONDEMAND= -17;
    static final int	DMA_BURY	= -16;
    static final int	DMA_KILL	= -15;
    static final int	DMA_LOOP	= -14;
    static final int	DMA_POLL	= -13;
    static final int	DMA_ACTIVE	= -12;
    static final int	DMA_RESHOT	= -11;
    static final int	DMA_LOST	= -10;
    static final int	DMA_CANCEL	= -9;
    static final int	DMA_RESET	= -8	;		// Reset Dmastruct to 0 then stop engine
    static final int	DMA_LOAD	= -7;
    /**
     * -6 is not assigned between DMA_LOAD and DMA_CYCLE.
     */
    static final int	DMA_CYCLE	= -5;
    static final int	DMA_STATUS	= -4;
    static final int	DMA_WAIT	= -3;				// Wait for the remote key...
    /**
     * -2 and -1 read as 0xFFFE and 0xFFFF when taken as 16-bit two's complement.
     */
    static final int	DMA_CONTINUOUS= -2;				// "0xFFFE" continuous hypbank disable
    static final int	DMA_SPIN	= -1;				// "0xFFFF" spin control
    static final int	DMA_STOP	= 0;				// "0x0000" stop control
    static final int	DMA_ONESHOT	= 1;				// "0x0001" oneshot control


}
