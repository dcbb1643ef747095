package nxm.ice.lib;

/**
 * Base for programs that reach hardware only through the static fields below. Every store and load
 * of them counts, so repeated stores must stay in their written order and number.
 */
public class IceJVM
    implements IceHW
{
    public static native Object getObjectAt (int idx);

    public static int saddr;
    public static int sdata;
    public static int maddr;
    public static int mdata;
    public static int ioadr;
    public static int ioctl;

    /**
     * Byte sizes per I/O transfer. memw issues ioctl counts of rmax while stepping by wmax, so the
     * two must stay equal.
     */
    static final int rmax = 64; // Max bytes/read DMA.
    static final int wmax = 64; // Max bytes/write DMA.


    /////////////////////////////////
    //	Main program
    //
    static void
    main()
    {
        // Call run() method (JVM entry point).

        run();
    }


    static void
    run()
    {
    }


    /**
     * Busy loop of 16 inner passes per unit. Real duration depends on execution speed; usec <= 0
     * returns at once.
     */
    protected static void
    udelay(int usec)
    {
        int i, j;
        for (i = 0; i < usec; i ++) {
            for (j = 0; j < 16; j ++) {
            }
        }
    }


    /**
     * Shift-and-subtract signed division that truncates toward zero: _idiv(-7, 2) = -3. Bit count
     * i is rounded up to whole nibbles. num 0 returns 0, and denom 0 does not throw (_idiv(7, 0) =
     * 15).
     */
    static int
    _idiv(int num, int denom)
    {
        int b = 0;
        int i = 0;
        boolean neg = (num < 0);

        if (num < 0)
            num = -num;

        if (denom < 0) {
            denom = -denom;
            neg = ! neg;
        }

        int a = num;

        // Shift up to MS bit...

        while (a != 0) {
            a = a >> 4;
            i = i + 4;
        }

        // Shift in divide...

        while (i --> 0) {
            a = (a << 1) + ((num & (1 << i)) >> i);
            b = b << 1;
            if (a >= denom) {
                a = a - denom;
                b = b + 1;
            }
        }

        // The sign is applied only at the end, so the remainder never affects the result.
        return neg ? -b : b;
    }


    //  Resolve compiler stubs...


    static void stubs() {
        int a = 0;
        int b = 0;

        a = _idiv(a, b);
    }


    //	SBus Functions:
    //
    protected static void
    awBus(int addr, int data)
    {

        // Set both addr and data registers...

        saddr = addr;
        // The address is stored twice before the data; keep both stores.
        saddr = addr;
        sdata = data;
    }


    protected static void
    aBus(int addr)
    {
        // Just set addr...
        saddr = addr;
    }

    protected static void
    wBus(int data)
    {
        // Just set data...
        sdata = data;
    }


    protected static int
    rBus()
    {
        // Just read current data...
        return sdata;
    }


    protected static int
    arBus(int addr)
    {

        // Set both addr and read data...

        saddr = addr;
        // Four address stores precede the read of sdata; reducing them changes the bus sequence.
        saddr = addr;
        saddr = addr;
        saddr = addr;

        return sdata;
    }


    protected static int
    arBusSync(int addr)
    {
        int data, datal;

        // Set address, read, and wait for sync read...

        saddr = addr;
        // Rereads until two consecutive values match, with no retry limit.
        saddr = addr;
        data = sdata;
        do {
            datal = data;
            data = sdata;
        } while (data != datal);

        return data;
    }


    //	Memory Access Functions:
    //
    protected static void
    awMem(int addr, int data)
    {

        // Set both addr and data registers...

        maddr = addr;
        mdata = data;
    }


    protected static int
    arMem(int addr)
    {

        // Set both addr and read data...

        maddr = addr;
        return mdata;
    }


    protected static int
    arMemSync(int addr)
    {
        int data, datal;

        // Set address, and wait for sync read...

        maddr = addr;
        data = mdata;
        do {
            datal = data;
            // Unlike arBusSync, the address is stored again before every reread.
            maddr = addr;
            data = mdata;
        } while (data != datal);

        return data;
    }


    ////////////////////
    //
    //  SET IOM Memory Burst
    //
    static void busr(int addr, int madr, int size)
    {
        int i;
        // Neither address is advanced here. Each pass is one more sdata load stored to mdata.
        saddr = addr;
        maddr = madr;

        for (i = 0; i < size; i ++)
            mdata = sdata;
    }


    ////////////////////
    //
    //  GET IOM Memory Burst
    //
    static void busw(int addr, int madr, int size)
    {
        int i;
        saddr = addr;
        maddr = madr;

        for (i = 0; i < size; i ++)
            sdata = mdata;
    }


    ////////////////////
    //
    //  Burst  Read-Modify-Write to SBus:
    //
    static void busrwm(int addr, int madr, int size)
    {
        int i, waddr, wdata;

        saddr = addr;
        maddr = madr;

        // Two successive mdata loads after one address store take the write address and the write
        // value.
        waddr = mdata;
        wdata = mdata;

        // Resetting maddr means results overwrite the two parameter words and continue from there.
        maddr = madr;

        for (i=0; i<size; i++) {
            saddr = waddr;
            saddr = waddr;
            sdata = wdata;
            udelay(20);

            saddr = addr;
            saddr = addr;
            saddr = addr;

            mdata = sdata;
        }
    }


    //	Host memory Access Functions:
    //
    static void memr(int addr, int madr, int size)
    {
        // Any address with bit 31 set gives a negative value here and takes the local path.
        if ((addr & 0xFFF00000) > 0) {

            // Extern Access...

            size = size << 2;

            // Read using dma chunks...

            while (size > rmax) {
                // size is now in bytes. For 20 words (80 bytes), one 64-byte chunk is issued, then
                // 16 bytes below. Exactly 64 bytes skips the loop, and size 0 still issues one
                // ioctl with count 0.
                maddr = madr;
                ioadr = addr;
                ioctl = IOCTL_RD | rmax; // Read using max size chunk...
                madr = madr + rmax;
                addr = addr + rmax;
                size = size - rmax;
            }

            maddr = madr;
            ioadr = addr;
            ioctl = IOCTL_RD | size;  // Read remaining
        }
        else {
            // Local Access:
            int i, data;
            // Local copy of size words at 4-byte steps, from addr into madr.
            for (i=0; i<size; i++) {
                maddr = addr;
                data = mdata;
                addr = addr + 4;

                maddr = madr;
                mdata = data;
                madr = madr + 4;
            }
        }
    }


    static void memw(int addr, int madr, int size)
    {
        if ((addr & 0xFFF00000) > 0) {

            // Extern Access:

            size = size << 2;

            // Write using dma chunks...

            while (size > wmax) {
                maddr = madr;
                ioadr = addr;
                ioctl = IOCTL_WR | rmax; // Write using max size chunk...
                madr = madr + wmax;
                addr = addr + wmax;
                size = size - wmax;
            }

            maddr = madr;
            ioadr = addr;
            ioctl = IOCTL_WR | size;  // Write remaining
        }
        else {
            // Local Access:
            int i, data;
            // Opposite direction to memr: copies from madr into addr.
            for (i=0; i<size; i++) {
                maddr = madr;
                data = mdata;
                madr = madr + 4;

                maddr = addr;
                mdata = data;
                addr = addr + 4;
            }
        }
    }


    ////////////////////////
    //
    //  IOM IOCTL Function:
    //
    //
    static void memi(int madr, int size)
    {
        int i;

        for(i=0; i<size; i++) {
            // Each word in memory is itself the I/O address, written with IOCTL_WR | 4, with a
            // 50-unit delay per word.
            maddr = madr;     // Load the Mem register
            ioadr = mdata;
            ioctl = (IOCTL_WR | 0x00000004);

            madr = madr + 4;
            udelay(50);
        }
    }


    //////////////////////
    //
    //  MZERO    FUNCTION:
    //
    //
    static void memz(int madr, int size)
    {
        int i;
        // The address is stored once; each of the size stores of 0 goes to mdata.
        maddr = madr;

        for(i=0; i<size; i++)
            mdata = 0;
    }
}
