/*
 * Serves a host through shared memory: it writes a rising heartbeat to HBT, then runs the queue of
 * command words the host left at CFG_BUF, with the pending count at CFG_CMD. Reads return their
 * value in CFG_RET. Bus and memory access goes through the address/data field pairs inherited from
 * IceJVM. SPI transfers drive bits one at a time through sdata once saddr has picked the SPI
 * register.
 */
package nxm.ice.lib;

/**
 * IOM server
 */

public class IceIOM extends IceJVM
{
    public static void
    run()
    {
        // Clearing CFG_CMD here means no commands run until the host posts a new count.
        reset();

        // Issue host heartbeat forever.

        int beat = 1;

        // Never returns; each pass stores the current beat and then drains whatever commands are
        // pending.
        while (true) {
            awMem(HBT, beat);
            processCmd();
            beat ++;
        }
    }


    protected static void
    reset()
    {
        // Clear message area and command count...

        awMem(IMS, 0);
        awMem(CFG_CMD, 0);

        // Copy SBUS register 0 into memory word 16...

        awMem(16, arBus(0));
    }


    /**
     * Decodes each command word as cmd in bits 0-3, cnt in bits 4-7 and top in bits 8 and up. For
     * example, 0x00123451 gives read, cnt 5 and addr 0x1234. After each command, the remaining
     * count is written back to CFG_CMD. A value of -1 (poll timeout) or -9 (unknown opcode) ends
     * the loop and stays visible to the host.
     */
    protected static void
    processCmd()
    {
        // Process any pending commands.

        int cmds = arMem(CFG_CMD);
        // The timer and the last read value are shared by every command in one pass, so successive
        // polls add to the same timeout.
        int timer = 0;
        int cbi = CFG_BUF;
        int data = 0;

        while (cmds > 0) {

            // Read and decode command.

            int code = arMem(cbi);	// Command word.
            cbi = cbi + 4;
            cmds = cmds - 1;

            int cmd = code & 0xF;
            int cnt = (code >> 4) & 0xF;
            int top = code >> 8;
            int addr = top & 0x00FFFFFF;

            // Bit 0x8000 of the address sends opcodes 0x1 and 0x3 down the SPI path instead of the
            // bus.
            int spi = addr & 0x8000;

            // Process command.

            switch (cmd) {
                case 0x1:
                    // Read...
                    if (spi != 0)
                        data = rdSPI(addr);
                    else
                        data = arBus(addr);
                    awMem(CFG_RET, data);
                    break;
                case 0x2:
                    // Write...
                    data = arMem(cbi);
                    cbi = cbi + 4;
                    cmds = cmds - 1;
                    awBus(addr, data);
                    break;
                case 0x3:
                    // Byte write: the address is the low 16 bits of top and the data is the byte
                    // in bits 24-31 of the command word.
                    addr = top & 0x000FFFF;
                    data = (top >> 16) & 0xFF;
                    if (spi != 0)
                        wrSPI(addr, data);
                    else
                        awBus(addr, data);
                    break;
                case 0x4:
                    // Multi-Write...
                    for (int i = 0; i <= cnt; i ++) {
                        data = arMem(cbi);
                        cbi = cbi + 4;
                        cmds = cmds - 1;
                        awBus(addr, data);
                    }
                    break;
                case 0x5:
                    // Delay...
                    udelay(top);
                    break;
                case 0x6:
                    // Poll-Read: compare the last read value, else retry the previous read...
                    int expect = arMem(cbi);
                    cbi = cbi + 4;
                    cmds = cmds - 1;
                    if (data == expect)
                        break;
                    if (timer >= top) {
                        cmds = -1;
                        break;
                    }
                    udelay(1000);
                    timer = timer + 1000;
                    cmds = cmds + 3;
                    cbi = cbi - 12;
                    break;
                case 0x7:
                    // Block-Write...
                    int waddr = arMem(cbi);
                    cbi = cbi + 4;
                    cmds = cmds - 1;
                    int wdata = arMem(cbi);
                    cbi = cbi + 4;
                    cmds = cmds - 1;
                    int wcnt = arMem(cbi);
                    cbi = cbi + 4;
                    cmds = cmds - 1;
                    int raddr = CFG_BUF;
                    for (int i = 0; i < wcnt; i ++) {
                        awBus(waddr, wdata);
                        udelay(20);
                        awMem(raddr, arBus(addr));
                        raddr = raddr + 4;
                    }
                    break;
                default:
                    cmds = -9;
                    break;
            }

            awMem(CFG_CMD, cmds);
        }
    }


    protected static void
    wrSPI(int addr, int data) {
        // The register select takes bits 8-13 of addr. Bit 0x4000 chooses a register-mode transfer
        // of two framed byte pairs, (0, address) and (0x60, data). Otherwise a fast transfer sends
        // the address and data back to back.
        int spireg = (addr & 0x3F00) | 0x10000 | BDATA | BADDR_WR;
        int spiadr = addr & 0xFF;

        saddr = 0;
        sdata = 0x30;
        saddr = spireg;

        if ((addr & 0x4000) != 0) {
            // Reg:  write address to select register.
            sdata = 0x10;
            wrSPIr(0);
            wrSPIr(spiadr);

            // De-select.
            sdata = 0x30;

            // Now do write.
            sdata = 0x10;
            wrSPIr(0x60);
            wrSPIr(data);

            // De-select.
            sdata = 0x30;
        }
        else {
            // Fast:  select address and write data.
            sdata = 0x10;
            wrSPIf(spiadr);
            wrSPIf(data);

            // De-select.
            sdata = 0x30;
        }

        saddr = 0;
    }


    protected static void
    wrSPIr(int data) {
        int i, dat;

        // Sends 8 bits MSB first on bit 0 of sdata, driving bit 0x10 low and then high for each
        // bit. For example, 0xA0 sends 1,0,1,0,0,0,0,0.
        for (i = 7; i >= 0; i --) {
            dat = 0xFFFFFFFF & (data >> i);
            dat = 0x00000001 & dat;
            sdata = 0x0 | dat;
            sdata = 0x10 | dat;
        }
    }


    protected static void
    wrSPIf(int data) {
        int i, dat = 0;

        // Same bit order as wrSPIr, but each bit drives 0x10 high then low, and 0x10 ends high.
        for (i = 7; i >= 0; i --) {
            dat = 0xFFFFFFFF & (data >> i);
            dat = 0x00000001 & dat;
            sdata = 0x10 | dat;
            sdata = 0x0 | dat;
        }

        sdata = 0x10 | dat;
    }


    /**
     * Uses the same setup as wrSPI. Register mode sends the address and then 0xA0 before reading
     * one byte.
     */
    protected static int
    rdSPI(int addr)
    {
        int spireg = (addr & 0x3F00) | 0x10000 | BDATA | BADDR_WR;
        int spiadr = addr & 0xFF;
        int data;

        saddr = 0;
        sdata = 0x30;
        saddr = spireg;

        if ((addr & 0x4000) != 0) {
            // Reg:  write address to select spi_read mode.
            sdata = 0x10;
            wrSPIr(0);
            wrSPIr(spiadr);

            // De-select.
            sdata = 0x30;

            // Now do read.
            sdata = 0x10;
            wrSPIr(0xA0);

            data = rdSPIr();

            // De-select.
            sdata = 0x30;
        }
        else {
            // Fast:  select address and read data.
            sdata = 0x10;

            wrSPIf(spiadr);
            data = rdSPIf();

            // De-select.
            sdata = 0x30;
        }

        saddr = 0;

        return data;
    }


    protected static int
    rdSPIr()
    {
        int data = 0;
        int i;

        // Samples bit 0 of sdata after each rise of 0x10 and builds a byte from 0 to 255, MSB
        // first.
        for (i = 7; i >= 0; i --) {
            sdata = 0x0;
            sdata = 0x10;
            data = data | ((sdata & 1) << i);
        }

        return data;
    }


    protected static int
    rdSPIf()
    {
        int data = 0;
        int i;

        // Samples after each fall of 0x10, then leaves 0x10 high as wrSPIf does.
        for (i = 7; i >= 0; i --) {
            sdata = 0x10;
            sdata = 0x0;
            data = data | ((sdata & 1) << i);
        }

        sdata = 0x10;

        return data;
    }
}
