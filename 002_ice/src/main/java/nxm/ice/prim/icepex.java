/*
 * Checks or builds recorded link symbol streams for a serial bus analyser. With /GENERATE, open
 * has pcigen build a sent stream in pcibuf and an expected reply stream in expbuf, two bytes per
 * symbol and eight symbols per row, and writes them to IN1 and IN2. With /GENCRC, it folds a hex
 * string through the bit-serial CRC registers and prints the result. Otherwise open, process and
 * close read two 8-byte-row inputs, and checkBytes sorts each row into a packet or ordered-set
 * type. It counts each type into a per-link Stats, and dump prints selected entries. checkBytes
 * shares its scan position, timing and repeat state with dump, getTime and isSame through fields,
 * and pciBuffer routes generator output by the pexp flag.
 */
package nxm.ice.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

public class icepex extends Primitive {

  //  Primitive part:

  private DataFile outFile;
  private DataFile expFile;

  private DataFile in1File;
  private DataFile in2File;
  private Data outData;
  private Data expData;
  private Data in1Data;
  private Data in2Data;
  /**
   * Element index of the first row of the current read, as returned by seek; checkBytes adds the
   * row number to form ioff.
   */
  private double offset;
  private int diffs;
  /**
   * Bitmask of the E_ flags chosen by /ECHO; dump prints a type only when its bit is set.
   */
  private int echo;
  /**
   * Lines printed so far by dump, limited by maxShow when maxShow is positive.
   */
  private int dumped;
  private int maxShow = 32;
  /**
   * Default lane count, and the frame size used for generated files.
   */
  private int lw = 8;

  /**
   * Tag counter for multi-word write requests; pciTLPw advances it by ndata/16, so 32 words add 2.
   */
  private int mtag = 0;
  /**
   * Time window for printed entries; a zero bound is not applied.
   */
  private int tstart, tend;
  /**
   * Timestamp of the first TS1 or TS2 row found, reported by close.
   */
  private int trained = 0;

  private int skps = 0;
  private int ftss = 0;
  private int idls = 0;
  private int ts1s = 0;
  private int ts2s = 0;
  private int dlps = 0;
  private int tlps = 0;
  private int cmps = 0;
  private int oths = 0;

  /**
   * stats is whichever of stats1 or stats2 checkBytes is scanning; dump increments its counters.
   */
  private Stats stats, stats1, stats2;

  //  Options:

  public static String echoList = "Other,DLP,TLP,TSX,Comp,Skp";
  public static int E_OTH = 0x1;
  public static int E_DLP = 0x2;
  public static int E_TLP = 0x4;
  public static int E_TSX = 0x8;
  public static int E_CMP = 0x10;
  public static int E_SKP = 0x20;

  //  Config Registers:

  static final int REG_DVID = 0;
  static final int REG_CODE = 8;
  static final int REG_PBAR = 16;
  static final int REG_MDAU = 68;
  static final int REG_IOCR = 84;
  static final int REG_FIFO = 64;
  static final int REG_MCSR = 72;
  static final int REG_MDAR = 88;
  static final int REG_MDTC = 92;
  static final int REG_DCSR = 228;
  static final int REG_OMB1 = 96;
  static final int REG_OMB2 = 100;
  static final int REG_OMB3 = 104;
  static final int REG_OMB4 = 108;
  static final int REG_LCSR = 236;

  //  PCIE Generator part:

  private boolean pcieConfig;
  private boolean pciePad;
  private boolean pcieCRCerr;
  private boolean trigger;
  private boolean stream;
  private boolean pexp;
  private int pcieBAR = 0xd8400000;
  private int lanes;
  /**
   * Two-bit width code: 0 lanes give 0, 2 give 1, 4 give 2, and any other count gives 3; pcigen
   * shifts it into an expected status value.
   */
  private int lcode;

  /**
   * pcilen and explen are byte fill levels of the two buffers; pcioff counts symbols written into
   * the current row.
   */
  private int pcilen, pcioff, pcires;
  private int pcidat, pcitag, pcibcnt, mdtcc;
  /**
   * icrc (16 bit) and lcrc (32 bit) are bitwise shift registers; kcrc is an XOR fold, and jcrc,
   * its complement, is written as each request's trailer.
   */
  private int icrc, lcrc, kcrc, jcrc;
  private int explen;
  private byte pcibuf[];
  private byte expbuf[];

  public int open() {

    lanes = MA.getL("/LANES", lw);
    // For example, /LANES=4 gives lcode 2.
    lcode = ((lanes==0)?0:((lanes==2)?1:((lanes==4)?2:3)));

    if (MA.getState("/GENERATE")) {

      pciePad = MA.getState("/PAD", false);

      pcigen();

      outFile = MA.getDataFile("IN1", "2000", "SI", 0);
      outFile.setFS(lw);
      // Size in frames: two bytes per symbol and lw symbols per frame, so pcilen 32 with lw 8
      // gives 2.
      outFile.setSize(pcilen / 2 / lw);
      outFile.open(2);
      outFile.write(pcibuf, 0, pcilen);
      outFile.close();

      expFile = MA.getDataFile("IN2", "2000", "SI", 0);
      expFile.setFS(lw);
      expFile.setSize(explen / 2 / lw);
      expFile.open(2);
      expFile.write(expbuf, 0, explen);
      expFile.close();

      // Returns 9, the same code process uses at end of input, so no further processing runs.
      return 9;
    }

    if (MA.isPresent("/GENCRC")) {

      String s = MA.getS("/GENCRC");
      // Hex pairs are parsed; an odd trailing character is ignored because len rounds down.
      int len = s.length() / 2;

      // Resets the registers so the printed CRC covers only this string.
      clrCRC();

      for (int i = 0; i < len; ++i) {

        String ss = "0X" + s.substring(i * 2, i * 2 + 2);
        int l = Convert.s2l(ss);
        byte b = (byte) l;
        M.info("CRC i=" + i + " ss=" + ss + " l=" + Convert.l2x(l) + " b=" + b);
        addCRC(b);
      }

      M.info("CRC len=" + len + " crc=" + Convert.l2x(getFI(lcrc)));

      return 9;
    }

    in1File = MA.getDataFile("IN1", "1000", "SX", 0);
    in1File.open(64);
    in2File = MA.getDataFile("IN2", "1000", "SX", 0);
    in2File.open(64);
    outFile = MA.getDataFile("OUT");
    outFile.open(2 | 0x40);

    // Used both as the read buffer size and as the count a streaming input must have available
    // before it is read.
    xfer = MA.getL("/TL", 1 << 20);

    in1Data = in1File.getDataBuffer(xfer);
    in2Data = in2File.getDataBuffer(xfer);
    outData = outFile.getDataBuffer(xfer);

    // In pipe mode, triggers can end the run and counters print on a one-second timer.
    stream = M.pipeMode != 0;

    trigger = MA.getState("/TRIGGER", true);

    stats1 = new Stats();
    stats1.head = "H1";
    stats1.clear();

    stats2 = new Stats();
    stats2.head = "H2";
    stats2.clear();

    echo = MA.getOptionMask("/ECHO", echoList, 0);

    tstart = MA.getL("/TSTART", 0);
    tend = MA.getL("/TEND", 0);

    // Row positions print modulo imod, by default the input length, so they wrap within one file
    // pass.
    imod = MA.getL("/IMOD", (int) in1File.size);

    // /ALL gives -1, which turns off the print limit because dump applies maxShow only when it is
    // above zero.
    maxShow = MA.getL("/SHOW", MA.getState("/ALL") ? -1 : maxShow);

    timer = Time.current();

    return 0;
  }

  /**
   * Reads each link whose input is open and has enough data, or is not streaming, and scans it
   * with checkBytes. Returns 9 at end of input or on a trigger while streaming, -1 when neither
   * link scanned any row, and 0 otherwise.
   */
  public int process() {

    int n1 = 0;
    int n2 = 0;

    int nd1 = 0;
    int nd2 = 0;

    //  Read and process link 1:

    if (in1File.isOpen && (in1File.avail() >= xfer || !in1File.io.isStreaming())) {

      offset = in1File.seek();
      n1 = in1File.read(in1Data);
      // A failed or empty read ends processing before link 2 is touched.
      if (n1 <= 0) return 9;

      nd1 = checkBytes(stats1, in1Data, n1, outData, xfer);

      // A trigger stops the run only when /TRIGGER is on and input is streamed.
      if (checkTrigger1() > 0 && trigger && stream)
        return 9;
    }

    //  Read and process link 2:

    if (in2File.isOpen && (in2File.avail() >= xfer || !in2File.io.isStreaming())) {

      offset = in2File.seek();
      n2 = in2File.read(in2Data);
      if (n2 <= 0) return 9;

      nd2 = checkBytes(stats2, in2Data, n2, outData, xfer);

      if (checkTrigger2() > 0 && trigger && stream)
        return 9;
    }

    //  Print counters:

    boolean doit = (stream) ? (Time.current() - timer > 1.0) : (echo == 0 || n1 < 0 || n2 < 0);
    if (doit) {

      if (in1File.isOpen) {
        stats1.print();
        stats1.clear();
      }
      if (in2File.isOpen) {
        stats2.print();
        stats2.clear();
      }
      timer = Time.current();
    }

    return (n1 >= 0 && n2 >= 0) ? ((nd1 <= 0 && nd2 <= 0) ? -1 : 0) : 9;
  }

  /**
   * Prints the final counters of each still-open link before the first training time.
   */
  public int close() {

    if (in1File != null && in1File.isOpen) {
      in1File.close();
      stats1.print();
    }
    if (in2File != null && in2File.isOpen) {
      in2File.close();
      stats2.print();
    }
    if (outFile != null && outFile.isOpen) outFile.close();

    if (trained != 0) MT.writeln("First TS at t=" + Convert.l2x(trained));

    return 0;
  }

  //  Pattern finder:

  int otlps = 0;

  /**
   * Prints ttime, the timestamp dump recorded at the last TS1 row.
   */
  private int checkTrigger1() {

    int trig = stats1.trig;

    if (trig > 0) MT.writeln(" *** Trigger1 found near " + Convert.l2x(ttime) + " *** ");

    return trig;
  }

  private int checkTrigger2() {

    int trig = stats2.trig;

    // More than two TS1 or TS2 sets since the last clear count as a trigger.
    if (stats2.ts1s + stats2.ts2s > 2) trig++;

    if (stats2.tlps > 0) otlps = 0;
    else otlps++;
    // Three calls in a row without a TLP on link 2 count as a trigger.
    if (otlps > 2) trig++;

    if (trig > 0) MT.writeln(" *** Trigger2 found near " + Convert.l2x(ttime) + " *** ");
    if (trig > 0) Time.sleep(0.010);

    return trig;
  }

  //  Link checker:

  static final byte COMMA = (byte) 0xbc;
  static final byte SKP = 0x1c;
  static final byte IDL = 0x7c;
  static final byte FTS = 0x3c;
  static final byte PAD = (byte) 0xf7;
  static final byte TS1 = 0x4a;
  static final byte TS2 = 0x45;
  static final byte STP = (byte) 0xfb;
  static final byte SDP = 0x5c;
  static final byte END = (byte) 0xfd;

  /**
   * Internal type codes for dump, not symbol values.
   */
  static final byte OTH = 0;
  static final byte CMP = 1;

  /**
   * Each pattern repeats one symbol across all eight bytes of a row, so a masked compare checks
   * only the active lanes.
   */
  static final long COMMAS = 0xbcbcbcbcbcbcbcbcL;
  static final long SKPS = 0x1c1c1c1c1c1c1c1cL;
  static final long IDLS = 0x7c7c7c7c7c7c7c7cL;
  static final long FTSS = 0x3c3c3c3c3c3c3c3cL;
  static final long PADS = 0xf7f7f7f7f7f7f7f7L;
  static final long TS1S = 0x4a4a4a4a4a4a4a4aL;
  static final long TS2S = 0x4545454545454545L;

  static final int RPT1 = 0x01ccbbaa;
  static final int RPT2 = 0x02ccbbaa;
  static final int RPT9 = 0x09ccbbaa;

  /**
   * Scan state set by checkBytes and read by dump, getTime and isSame: the buffer, row byte
   * offset, absolute row, and last timestamp with its byte offset.
   */
  private byte[] buffer;
  private long imod, ioff;
  /**
   * rpt, loff and llen hold the repeat count and location of the last printed entry.
   */
  private int boff, time, timeoff, ttime, rpt, llen, loff;
  private double timer;

  /**
   * Per-link counters. soff is the number of rows to skip at the start of the next buffer when a
   * packet ran past the end of the last one.
   */
  private class Stats {
    String head;
    int ftime = 0, soff = 0, trig = 0;
    int skps, ftss, idls, ts1s, ts2s, dlps, tlps, cmps, oths, nacks, ifcs;

    /**
     * Leaves head and soff untouched, so a carry into the next buffer survives a print.
     */
    void clear() {
      skps = ftss = idls = ts1s = ts2s = dlps = tlps = cmps = oths = nacks = ifcs = ftime = trig = 0;
    }

    void print() {
      MT.writeln(head + " SKP=" + skps + " TS1=" + ts1s + " TS2=" + ts2s + " FTS=" + ftss + " IDL=" + idls + " DLP="
          + dlps + " TLP=" + tlps + " CMP=" + cmps + " OTH=" + oths + " t=" + Convert.l2x(ftime));
    }
  }

  /**
   * Scans n rows of 8 bytes, using getLength to find each entry's size. It counts and dumps each
   * entry, and returns the number of loop passes; rows covered by a multi-row entry add no passes.
   */
  private int checkBytes(Stats sb, Data data, int n, Data outData, int limit) {

    byte b[] = data.buf;
    int blast = n * 8;

    // 1, 2 and 4 lanes compare only their own bytes of a row; any other value compares the whole
    // row.
    long mask = (lanes == 1) ? 0xffL : ((lanes == 2) ? 0xffffL : ((lanes == 4) ? 0xffffffffL : 0xffffffffffffffffL));

    // Clearing llen stops dump matching against a row of the previous buffer.
    rpt = 0;
    llen = 0;

    buffer = b;
    stats = sb;
    int i = sb.soff;
    sb.soff = 0;
    int nr = 0;

    while (i < n) {

      boff = 8 * i;
      ioff = (long) offset + i;
      i++;
      int xlp = getLength(b, boff);
      // xlp is 0 when getLength rejects an STP header; the row is then passed over uncounted.
      if (xlp > 0) {
        // If the entry runs past the buffer end, the scan stops and the rows it overhangs are
        // skipped next time. Example: boff at n*8-8 and xlp 24 give bend 16 and soff 2.
        int bend = boff + xlp - blast;
        if (bend > 0) {
          sb.soff = (bend + 7) / 8;
          break;
        }

        long b0 = Convert.unpackX(b, boff);
        int bs = b[boff];
        int be = b[boff + xlp - 1];

        if ( (b0 == 0L) || ((b0 & mask) == (SKPS & mask))) {

          // Blank and skip rows each advance the time offset by 4 bytes.
          timeoff += 4;
        }
        else if ( (bs == SDP) && (be == END)) { // DLLP

          int bn = b[boff + 1];
          if (bn != 0) {
            // Byte 1 selects the DLLP kind: 0x10 counts as a NAK, and 0x40, 0x50 or 0x60 count as
            // flow-control inits.
            if (bn == 0x10) stats.nacks++;
            else if (bn == 0x40 || bn == 0x50 || bn == 0x60) stats.ifcs++;
          }
          dump(SDP, 8);
          timeoff += 8;
        }
        else if ( (bs == STP) && (be == END)) { // TLP length

          dump(STP, 32);
          // Skips the rows the TLP covers beyond the first. Example: xlp 20 adds 2 here, so three
          // rows are consumed.
          i += (xlp - 4) / 8;
          timeoff += xlp;
        }
        else if ( (int) (b0 & 0x0FFFFFFL) == 0xccbbaa) {

          time = Convert.unpackL(b, boff + 4);
          if (sb.ftime == 0) sb.ftime = time;
          timeoff = 0;
        }
        else if ((b0 & mask) == (COMMAS & mask)) {

          // The row after a comma row is consumed with it and decides the set type.
          i++;
          if (boff + 16 > blast) break;

          long b1 = Convert.unpackX(b, boff + 8) & mask;

          if (b1 == (SKPS & mask)) {
            dump(SKP, 16);
            timeoff += 4 * lanes;
          }
          else if (b1 == (IDLS & mask)) {
            dump(IDL, 16);
            timeoff += 4 * lanes;
          }
          else if (b1 == (FTSS & mask)) {
            dump(FTS, 16);
            timeoff += 4 * lanes;
          }
          else {

            // A training set is checked at its seventh and eighth rows (bytes 48 to 63). If those
            // run past the buffer end, the scan stops.
            if (boff + 64 > blast) break;
            long b2 = Convert.unpackX(b, boff + 48) & mask;
            long b3 = Convert.unpackX(b, boff + 56) & mask;

            if ( (b2 == (TS1S & mask)) && (b3 == (TS1S & mask))) {
              // Along with the two increments already made, this consumes 16 rows for the set.
              i += 14;
              if (trained == 0) trained = time;
              dump(TS1, 56);
              timeoff += 16 * lanes;
            }
            else if ( (b2 == (TS2S & mask)) && (b3 == (TS2S & mask))) {
              i += 14;
              if (trained == 0) trained = time;
              dump(TS2, 56);
              timeoff += 16 * lanes;
            }
          }
        }
        else {

          // A row of one repeated byte, or two uniform 4-byte halves, is a compare pattern.
          if (isAll(b, boff, 8, b[boff])) {

            dump(CMP, 16);
          }
          else if (isAll(b, boff, 4, b[boff]) && isAll(b, boff + 4, 4, b[boff + 4])) {
            dump(CMP, 16);
          }
          else {

            dump(OTH, 8);
          }
        }
      }

      nr++;
    }

    if (llen > 0) System.out.println("  x=" + rpt);

    return nr;
  }

  private boolean isAll(byte b[], int off, int n, byte val) {

    for (int i = 0; i < n; ++i) {
      if (b[off++] != val) return false;
    }
    return true;
  }

  /**
   * Counts every entry, but prints only enabled types inside the time window and under the line
   * limit. Consecutive identical entries are folded into one line ending "x=count". A line is left
   * open after print and closed by the next "x=" output, here or at the end of checkBytes.
   */
  private void dump(byte type, int blen) {

    String text = null;
    switch (type) {
      case SKP: stats.skps++; if ( (echo & E_SKP) != 0) text = "SKP"; break;
      case FTS: stats.ftss++; if ( (echo & E_TSX) != 0) text = "FTS"; break;
      case IDL: stats.idls++; if ( (echo & E_TSX) != 0) text = "IDL"; break;
      // ttime is set for every TS1, printed or not, for the trigger messages.
      case TS1: stats.ts1s++; if ( (echo & E_TSX) != 0) text = "TS1"; ttime = getTime(); break;
      case TS2: stats.ts2s++; if ( (echo & E_TSX) != 0) text = "TS2"; break;
      case SDP: stats.dlps++; if ( (echo & E_DLP) != 0) text = "DLP"; break;
      case STP: stats.tlps++; if ( (echo & E_TLP) != 0) text = "TLP"; break;
      case CMP: stats.cmps++; if ( (echo & E_CMP) != 0) text = "CMP"; break;
      case OTH: stats.oths++; if ( (echo & E_OTH) != 0) text = "OTH"; break;
      default: break;
    }
    if (text == null) return;

    int ttt = getTime();

    if (tend != 0 && ttt > tend) return;
    if (tstart != 0 && ttt < tstart) return;
    // dumped is checked before it is incremented, so maxShow 32 allows 33 lines.
    if (maxShow > 0 && dumped > maxShow) return;

    // Training and skip entries compare and print only each row's lane bytes, one colon-separated
    // group per row.
    boolean tsx = (type == TS1 || type == TS2 || type == SKP);

    if ( (llen > 0) && isSame(buffer, loff, llen, boff, blen, tsx ? lanes : 8)) {
      ++rpt;
      return;
    }
    if (rpt > 0) System.out.println("  x=" + rpt);

    text += " t=" + Convert.l2x(ttt) + " d=";
    if (tsx) {
      for (int i = 0; i < blen; i += 8) text += Convert.bb2hex(buffer, boff + i, lanes) + ":";
    }
    else {
      text += Convert.bb2hex(buffer, boff, blen);
    }

    if (type == SDP) {
      text += " c=";
      // DLLP kind is the high nibble of byte 1; the count prints bits 14 to 21 and the low 12 bits
      // of the word at byte 1.
      int dtype = buffer[boff + 1] & 0xf0;
      int cnt = Convert.unpackL(buffer, boff + 1, (byte) 'I');

      switch (dtype) {
        case 0x00: text += "Ack   "; break;
        case 0x10: text += "Nak   "; break;
        case 0x20: text += "PowMod"; break;
        case 0x30: text += "Vendor"; break;
        case 0x40: text += "IFC1-P"; break;
        case 0x50: text += "IFC1-N"; break;
        case 0x60: text += "IFC1-C"; break;
        case 0x80: text += "UpFC-P"; break;
        case 0x90: text += "UpFC-N"; break;
        case 0xa0: text += "UpFC-C"; break;
        case 0xc0: text += "IFC2-P"; break;
        case 0xd0: text += "IFC2-N"; break;
        case 0xe0: text += "IFC2-C"; break;
      }
      text += " cnt=" + ((cnt >> 14) & 0xff) + ":" + (cnt & 0xfff);
    }

    if (type == STP) {
      // Sequence comes from bytes 1 and 2, and the type from the low 7 bits of byte 3. With bit
      // 0x20 set, a second address word at byte 15 is printed.
      short seq = Convert.unpackI(buffer, boff + 1, (byte) 'I');
      text += " s=" + seq + " c=";
      int dtype = buffer[boff + 3] & 0x7f;
      int cnt = Convert.unpackL(buffer, boff + 3, (byte) 'I');
      String adr = Convert.l2x(Convert.unpackL(buffer, boff + 11, (byte) 'I'));
      if ( (dtype & 0x20) != 0) adr += ":" + Convert.l2x(Convert.unpackL(buffer, boff + 15, (byte) 'I'));

      if ( (dtype & 0x38) == 0x30) dtype &= 0xf8; // Ignore Routing

      switch (dtype) {
        case 0x00: text += "MRd    "; break;
        case 0x01: text += "MRdLk  "; break;
        case 0x02: text += "IORd   "; break;
        case 0x04: text += "CfgRd0 "; break;
        case 0x05: text += "CfgRd1 "; break;
        case 0x0a: text += "Cpl    "; break;
        case 0x0b: text += "CplLk  "; break;
        case 0x20: text += "MRdx   "; break;
        case 0x21: text += "MRdLkx "; break;
        case 0x30: text += "Msg    "; break;
        case 0x40: text += "MWr    "; break;
        case 0x42: text += "IOWr   "; break;
        case 0x44: text += "CfgWr0 "; break;
        case 0x45: text += "CfgWr1 "; break;
        case 0x4a: text += "CplD   "; break;
        case 0x4b: text += "CplLkD "; break;
        case 0x60: text += "MWrx   "; break;
        case 0x70: text += "MsgD   "; break;
        default: text += Convert.bb2hex(buffer, boff + 3, 1) + "   "; break;
      }
      // Data length is the low 10 bits of the header word.
      text += " l=" + (cnt & 0x3ff);
      text += " a=" + adr;
    }

    text += " i=" + (ioff % imod);
    System.out.print("" + text);
    rpt = 1;
    ++dumped;

    // Remembers this entry so the next matching one only increments rpt.
    loff = boff;
    llen = blen;
  }

  /**
   * Entries match when they have equal length and the first lanes bytes of each 8-byte row agree.
   * A row of the first entry starting with the aa bb cc timestamp marker is not compared.
   */
  private boolean isSame(byte b[], int off1, int len1, int off2, int len2, int lanes) {
    if (len1 != len2) return false;
    len1 += off1;
    while (off1 < len1) {
      if ( (b[off1] == (byte) 0xaa && b[off1 + 1] == (byte) 0xbb && b[off1 + 2] == (byte) 0xcc)) {
        ;
      }
      else {
        for (int i = 0; i < lanes; ++i) {
          if (b[off1 + i] != b[off2 + i]) return false;
        }
      }
      off1 += 8;
      off2 += 8;
    }
    return true;
  }

  /**
   * Converts the byte offset since the last timestamp to time units: per-lane bytes times 2/5,
   * rounded down. Example: timeoff 40 with 8 lanes gives 5, then 2, so time+2.
   */
  private int getTime() {
    int txtra = timeoff / lanes;
    txtra = (txtra * 2) / 5;
    return time + txtra;
  }

  long lioff;
  /**
   * Low 7 bits of the last memory read address (0 for configuration reads), placed in generated
   * completions.
   */
  int lraddr;

  /**
   * Returns the entry's length in bytes: 8 for any row not starting with STP. For STP it returns 0
   * if the header word at byte 3 has any masked bit set. Otherwise it returns 3 or 4 header words,
   * plus the data words when fmt bit 1 is set, plus 2 framing words. Example: fmt 2 with dlen 1
   * gives 6 words, 24 bytes.
   */
  private int getLength(byte b[], int boff) {

    int len = 2;

    if (b[boff] == STP) {

      int head = Convert.unpackL(b, boff + 3, (byte) 'I');

      if ( (head & 0x808f0c00) != 0) {
        return 0;
      }

      int fmt = (head >> 29) & 3;
      int dlen = head & 0x3ff;

      if (fmt == 0) len = 3;
      if (fmt == 1) len = 4;
      if (fmt == 2) len = 3 + dlen;
      if (fmt == 3) len = 4 + dlen;

      len += 2; // framing

      if (dlen > 256) System.out.println("Bad TLP len " + dlen + " at " + Convert.l2x(getTime()));
    }
    lioff = ioff;
    return len * 4;
  }

  /**
   * Emits the stimulus stream in order: skips, optional training, flow-control DLLPs, register
   * setup requests, then optional command, DMA write and DMA read sequences. Expected replies (ACK
   * DLLPs and completions) are written to expbuf by setting pexp around them. seq numbers sent
   * requests, and oseq numbers expected completions.
   */
  private void pcigen() {

    pcibuf = new byte[1 << 22];
    expbuf = new byte[1 << 22];

    pcidat = 0x01ce0000;
    pcitag = 0;
    pcibcnt = 0;

    int seq = 0;
    int oseq = 0;

    for (int i = 0; i < 4; i++) pciSKIP();
    if (MA.getState("/T")) {
      for (int i = 0; i < 2; i++) pciTSEQ(1);
      for (int i = 0; i < 1; i++) pciTSEQ(2);
      pciNOOP(0, 8);
    }

    for (int i = 0; i < 4; ++i) {
      int j = ( (i >= 2) ? 0x80000000 : 0);

      pciDLP(0x400c007c | j);

      pciDLP(0x500c0004 | j);
      pciDLP(0x60000000 | j);
    }

    // Four lanes get three expected flow-control rounds; other widths get two.
    int maxc = (lanes == 4) ? 3 : 2;

    for (int i = 0; i < maxc; ++i) {
      int j = ( (i >= 1) ? 0x80000000 : 0);
      pexp = true;
      pciDLP(0x40000000 | j);
      pciDLP(0x50000000 | j);
      pciDLP(0x60000000 | j);
      pexp = false;
    }
    if (MA.getState("/T")) {
      pciNOOP(0, 4);
      pciSKIP();
    }

    // RC Initialization

    // 0 - Write all ones to BAR

    pcieConfig = true;
    pciTLPw(seq++, REG_PBAR, 1, 0xffffffff);
    pciTLPx(oseq++, 0, 0);

    // 1 - Read back BAR
    pciTLPr(seq++, REG_PBAR, 1);
    pciTLPx(oseq++, 1, 0xffff0000);

    // 3 - Set Base Address

    pciTLPw(seq++, REG_PBAR, 1, pcieBAR);
    pciTLPx(oseq++, 0, 0);

    // 3 - Read Base Address

    pcieConfig = false;
    pciTLPr(seq++, REG_PBAR, 1);
    pciTLPx(oseq++, 1, pcieBAR);

    // 4 - Read Link Status

    pciTLPr(seq++, REG_MCSR, 1);
    pciTLPx(oseq++, 1, 0x88001003 | (lcode << 14));

    // 5 - Write IO Control

    pciTLPw(seq++, REG_IOCR, 1, 0x000000AB);

    pciTLPr(seq++, REG_IOCR, 1);
    pciTLPx(oseq++, 1, 0xffffffAB);

    // 6 - Read DLL Status

    pciTLPr(seq++, REG_DCSR, 1);
    pciTLPx(oseq++, 1, 0x00002000);

    // 7 - Write Message Buffer 4

    pciTLPw(seq++, REG_OMB4, 1, 0x87654321);

    pciNOOP(0, 16);

    if (MA.getState("/RESEND")) {
      // Reuses old sequence numbers: nack -1 still expects an ACK, and -2 adds no expected DLLP.
      pciTLPr(seq - 1, REG_DCSR, 1, -1);
      pciTLPr(seq - 16, REG_DCSR, 1, -2);
    }

    // Loop

    if (MA.getState("/LOOP")) {
      for (int i = 0; i < 32; ++i) {
        pciTLPr(seq++, REG_OMB2, 1);
        pciNOOP(0, 16);
        pciTLPx(oseq++, 1, 0x22222222);
        pciTLPr(seq++, REG_OMB3, 1);
        pciNOOP(0, 16);
        pciTLPx(oseq++, 1, 0x33333333);
      }
    }

    if (MA.getState("/SIG")) {
      long cram = 0x18d54464848L;
      pciTLPw(seq++, REG_IOCR, 1, 0x30000000);
      for (int i = 0; i < 8; ++i) {
        // Takes the bytes of cram low byte first, one per write.
        int d = (int) ( (cram >> (8 * i)) & 0xff);
        pciTLPw(seq++, REG_IOCR, 1, d);
      }
      pciTLPw(seq++, REG_IOCR, 1, 0x30000000);
      for (int i = 0; i < 8; ++i) {
        int d = (int) ( (cram >> (8 * i)) & 0xff);
        pciTLPr(seq++, REG_IOCR, 1);
        pciTLPx(oseq++, 1, 0xffffff00 | d);
      }
    }

    // Out Message Buffer

    pcieCRCerr = true;  // Bad CRC
    // With the error flag, the trailer has 0x10001 flipped. nack=seq makes the expected DLLP a NAK
    // of seq-1. seq is not advanced, so the next read resends that number.
    pciTLPr(seq, REG_OMB1, 1, seq);
    pcieCRCerr = false;

    pciNOOP(0, 72);

    pciTLPr(seq++, REG_OMB1, 1);
    pciNOOP(0, 16);
    pciTLPx(oseq++, 1, 0x11111111);
    pciTLPw(seq++, REG_OMB4, 1, 0x12345678);

    pciNOOP(0, 80 * lanes / 4);

    // No Msg

    if (MA.getState("/N")) {
      pciTLPr(291, REG_OMB1, 1);
      pciTLPr(seq++, REG_DVID, 1);
    }

    // High Level Commands:

    if (MA.getState("/C")) {
      pciDLP(0x00000123);
      pciNOOP(0, 8);
      pciTLPw(seq++, REG_OMB1, 1, 0x44444444, 6);
      pciNOOP(0, 8);
      pciTLPw(seq++, REG_OMB2, 1, 0x55555555);
      pciNOOP(0, 8);
      pciDLP(0x00000123);
      pciDLP(0x00000456);
      pciTLPr(seq++, REG_DVID, 1);
      pciTLPr(seq++, REG_OMB1, 1);

      pciDLP(0x00000abc);

      pciTLPw(seq++, REG_IOCR, 1, 0x30000000);
      pciTLPr(seq++, REG_IOCR, 1);
      pciTLPr(seq++, REG_IOCR, 1);
      pciTLPr(seq++, REG_IOCR, 1);
      pciTLPr(seq++, REG_IOCR, 1);
      pciNOOP(0, 8);

      pciDLP(0x80120345);
      pciDLP(0x90120345);
      pciDLP(0xa0120345);
    }

    int mdar = MA.getL("/MDAR", 0xdc00ff00);
    int mdau = MA.getL("/MDAU", 0x00000032);
    int mdtc = MA.getL("/MDTC", 0x000003c0);
    int mcsr = MA.getL("/MCSR", 0x000000b3);

    if (MA.getState("/DAC")) mcsr |= 0x800;

    // Bytes still to be covered by read completions; pciTLPc draws it down in blocks.
    mdtcc = mdtc;

    if (MA.getState("/W")) {

      pciTLPw(seq++, REG_MDAR, 1, mdar);
      pciTLPw(seq++, REG_MDAU, 1, mdau);
      pciTLPw(seq++, REG_MDTC, 1, mdtc);
      pciTLPw(seq++, REG_MCSR, 1, mcsr);
      pciNOOP(0, 32);
      pciTLPr(seq++, REG_MCSR, 1);
      pciNOOP(0, 64 * mdtc / lanes);

      // 128-byte expected writes of 32 words each. Example: mdtc 0x3c0 (960) gives seven full
      // writes and a final 16-word one. Data words count down by 2 from idat.
      int xfer = 128;
      int dbuf[] = new int[32];
      int idat = 0x0ffffffa;

      for (int k = mdtc; k > 0; k -= xfer) {

        if (k < xfer) xfer = k;
        int n = xfer / 4;
        int i = 0;
        while (i < n) {
          dbuf[i] = idat;
          ++i;
          idat -= 2;
        }
        pexp = true;
        pciTLPw(oseq++, mdar, n, dbuf, 0xff);
        pexp = false;
        if (k == mdtc) pciTLPx(oseq++, 1, 0x8800d0b3);
        // mdar ends past the written range, so a following /R sequence starts there.
        mdar += xfer;
      }
    }

    if (MA.getState("/R")) {

      mcsr &= ~0x20;

      pciTLPw(seq++, REG_MDAR, 1, mdar);
      pciTLPw(seq++, REG_MDAU, 1, mdau);
      pciTLPw(seq++, REG_MDTC, 1, mdtc);
      pciTLPw(seq++, REG_MCSR, 1, mcsr);
      pciNOOP(0, 8 * lanes);

      pciTLPr(seq++, REG_MCSR, 1);
      pciNOOP(0, 1);

      pciNOOP(0, 64 * lanes);

      int i = 0, j = 0;
      while (j < mdtc) {
        // Completion sizes are 64 bytes for i 0 and 3, 32 for i 1 and 2, then 128, capped by what
        // remains. Example: 960 gives 64, 32, 32, 64 and six of 128.
        int iper = Math.min(mdtc - j, (i == 0 || (i == 3)) ? 64 : (i < 3) ? 32 : 128);
        if (i == 2) pciNOOP(0, 1);
        if (i == 7) pciTLPr(seq++, REG_MCSR, 1);
        pciTLPc(seq++, iper >> 2);
        j += iper;
        i++;
      }

      pciTLPr(seq++, REG_MCSR, 1);
      pciNOOP(0, 10 * lanes);

      pciTLPr(seq++, REG_MCSR, 1);
    }

    pciNOOP(0, 16 * lanes);
  }

  // DLLP:

  private void pciDLP(int data) {

    pciKsym(0x5c);
    pciData(data, 4);
    pciDataFI(icrc, 2);
    pciKsym(0xfd);
  }

  // Write TLP

  private void pciTLPw(int seq, int addr, int ndata, int data) {

    pciTLPw(seq, addr, ndata, data, 0xf);
  }

  /**
   * Default byte-enable mask 0xf.
   */
  private void pciTLPw(int seq, int addr, int ndata, int data, int mask) {

    int darray[] = new int[1];
    darray[0] = data;
    pciTLPw(seq, addr, ndata, darray, mask);
  }

  /**
   * Writes STP, 2 sequence bytes, 3 or 4 header words, little-endian data, the jcrc trailer and
   * END. Outside expected mode it then places an ACK for seq in expbuf.
   */
  private void pciTLPw(int seq, int addr, int ndata, int data[], int mask) {

    boolean mtx = (ndata > 1);

    int head[] = {
        0x40000000 | (ndata),
        0x01ce0100 | (mask),
        pcieBAR + addr,
        addr
    };

    if (pcieConfig) head[0] |= 0x04000000; // Type1

    if (pcieConfig) head[2] = 0x56780000 + addr;

    // Multi-word writes use a 4-word header with tag mtag; this overrides any configuration
    // address set above.
    if (mtx) {
      mtag += ndata / 16;
      head[0] |= 0x20000000;
      head[1] = 0x567800ff | (mtag << 8);
      head[2] = 0x00000032;
    }

    pciKsym(0xfb);
    pciData(seq, 2);
    pciData(head[0], 4);
    pciData(head[1], 4);
    pciData(head[2], 4);
    if (mtx) pciData(head[3], 4);

    for (int i = 0; i < ndata; ++i) pciDataLE(data[i], 4);

    // jcrc holds the complemented fold of the sequence, header and data written since STP.
    pciData(jcrc, 4);

    pciKsym(0xfd);

    if ( (pciePad || pexp) && (ndata % 2 == 0 && !mtx)) {
      pciNOOP(0, 1);
    }

    if (!pexp) {
      pexp = true;
      pciDLP(seq);
      pexp = false;
    }
  }

  // Read TLP

  private void pciTLPr(int seq, int addr, int ndata) {

    pciTLPr(seq, addr, ndata, 0);
  }

  /**
   * nack above 0 expects a NAK of nack-1, 0 or -1 expects an ACK of seq, and other values add no
   * expected DLLP.
   */
  private void pciTLPr(int seq, int addr, int ndata, int nack) {

    int head[] = {
        ndata,
        0x01ce010f,
        pcieBAR + addr
    };

    if (pcieConfig) head[0] |= 0x04000000; // Type1

    if (pcieConfig) head[2] = 0x56780000 + addr;

    pciKsym(0xfb);
    pciData(seq, 2);
    pciData(head[0], 4);
    pciData(head[1], 4);
    pciData(head[2], 4);
    pciData(jcrc, 4);
    pciKsym(0xfd);

    if (pciePad || pexp) pciNOOP(0, 1);

    lraddr = (pcieConfig) ? 0 : addr & 0x7f;

    pexp = true;
    if (nack > 0) {
      pciDLP(0x10000000 | (nack - 1));
    }
    else if (nack == 0) {
      pciDLP(seq);
    }
    else if (nack == -1) {
      pciDLP(seq);
    }
    pexp = false;
  }

  // CplD

  private void pciTLPx(int seq, int ndata, int data) {

    // Expected single-word completion; the 56-unit filler after it goes to the sent stream.
    pexp = true;
    int darray[] = new int[1];
    darray[0] = data;
    pciTLPc(seq, ndata, darray);
    pexp = false;

    pciNOOP(0, 8 * 7);
  }

  /**
   * Completion data words come from the running counter pcidat. When the block byte count runs
   * out, up to 0x200 bytes are loaded from mdtcc, and the tag advances by one per 64 bytes.
   * Example: mdtcc 960 loads 512 (tag+8), then 448 (tag+7).
   */
  private void pciTLPc(int seq, int ndata) {

    int darray[] = new int[ndata];

    for (int i = 0; i < ndata; ++i) darray[i] = pcidat++;

    if (pcibcnt <= 0) {
      pcibcnt += Math.min(mdtcc, 0x200);
      pcitag += (pcibcnt / 64);
      mdtcc -= pcibcnt;
    }

    pciTLPc(seq, ndata, darray);

    pcibcnt -= ndata * 4;
  }

  private void pciTLPc(int seq, int ndata, int darray[]) {

    // Single-word or empty completions use tag 1 and byte count 4; larger ones use the current
    // block tag and remaining byte count.
    int mdata = (ndata == 0) ? 1 : ndata;
    int mtag = (ndata <= 1) ? 1 : pcitag;
    int bcnt = (ndata <= 1) ? mdata * 4 : pcibcnt;

    int head[] = {
        0x0a000000 + ndata,
        0x56780000 | bcnt,
        0x01ce0000 | (mtag << 8) | lraddr
    };

    if (ndata > 0) head[0] |= 0x40000000;

    pciKsym(0xfb);
    pciData(seq, 2);
    pciData(head[0], 4);
    pciData(head[1], 4);
    pciData(head[2], 4);
    for (int i = 0; i < ndata; ++i) pciDataLE(darray[i], 4);

    pciData(jcrc, 4);

    pciKsym(0xfd);

    if ( (pciePad || pexp) && (ndata % 2 == 0 && lanes == 8)) {
      pciNOOP(0, 1);
    }
  }

  // Skip

  private void pciSKIP() {

    for (int i = 0; i < lanes; i++) pciKsym(0x1bc);
    for (int i = 0; i < lanes; i++) pciKsym(0x11c);
    for (int i = 0; i < lanes; i++) pciKsym(0x11c);
    for (int i = 0; i < lanes; i++) pciKsym(0x11c);

    if (!pexp) {
      pexp = true;
      pciSKIP();
      pexp = false;
    }
  }

  // TS1/TS2

  private void pciTSEQ(int mode) {

    int fts = lanes == 8 ? 0xf3 : lanes == 4 ? 0xf2 : lanes == 2 ? 0xf1 : 0xf0;

    for (int i = 0; i < lanes; i++) pciKsym(0x1bc);
    for (int i = 0; i < lanes; i++) pciKsym(0x1f7);
    for (int i = 0; i < lanes; i++) pciData(i, 1);
    for (int i = 0; i < lanes; i++) pciData(fts, 1);
    for (int i = 0; i < lanes; i++) pciData(2, 1);
    // In the expected copy this field has zero length, so that set is one row shorter.
    for (int i = 0; i < lanes; i++) pciData(0, pexp ? 0 : 1);
    for (int j = 0; j < 10; j++) for (int i = 0; i < lanes; i++) pciData( (mode == 2) ? TS2 : TS1, 1);

    if (!pexp) {
      pexp = true;
      pciTSEQ(mode);
      pexp = false;
    }

  }

  /**
   * Writes n*4 data symbols of value data; for example, n=8 with 8 lanes fills 4 rows.
   */
  private void pciNOOP(int data, int n) {

    byte buf[] = new byte[n * 2 * 4];
    int i = 0;
    while (i < buf.length) {
      buf[i++] = (byte) data;
      buf[i++] = 0;
    }
    pciBuffer(buf, buf.length);
  }

  /**
   * Flag byte 1 marks a control symbol. The CRCs are cleared after writing, so a packet's CRC
   * starts with the bytes after its framing symbol.
   */
  private void pciKsym(int data) {

    byte buf[] = new byte[2];
    buf[0] = (byte) (data & 0xff);
    buf[1] = 1;
    pciBuffer(buf, 2);
    clrCRC();
  }

  /**
   * Writes the low byte first, but folds swap4(data) into kcrc.
   */
  private void pciDataLE(int data, int n) {

    byte buf[] = new byte[8];
    for (int i = 0; i < n; ++i) {
      buf[i * 2] = (byte) ( (data >> (8 * i)) & 0xff);
      buf[i * 2 + 1] = 0;
    }
    pciBuffer(buf, n * 2);
    addKCRC(swap4(data), n);
  }

  private void pciDataFI(int data, int n) {

    pciData(getFI(data), n);
  }

  /**
   * Writes n bytes high byte first; the 8-byte buffer holds at most 4 symbols.
   */
  private void pciData(int data, int n) {

    byte buf[] = new byte[8];
    for (int i = 0; i < n; ++i) {
      buf[i * 2] = (byte) ( (data >> (8 * (n - i - 1))) & 0xff);
      buf[i * 2 + 1] = 0;
    }
    pciBuffer(buf, n * 2);
    addKCRC(data, n);
  }

  /**
   * Each symbol is a value byte, fed to the bit CRCs, and a flag byte. After lanes symbols the row
   * is padded with zero symbols to 8, so lanes 4 adds 8 zero bytes. pcioff is one counter for both
   * buffers.
   */
  private void pciBuffer(byte buf[], int len) {

    byte pbuf[] = (pexp) ? expbuf : pcibuf;
    int plen = (pexp) ? explen : pcilen;

    int i = 0;

    while (i < len) {
      addCRC(buf[i]);
      pbuf[plen++] = buf[i++];
      pbuf[plen++] = buf[i++];
      if (++pcioff == lanes) {
        for (int j = 0; j < (8 - lanes) * 2; j++) {
          pbuf[plen++] = 0;
        }
        pcioff = 0;
      }
    }
    if (pexp) explen = plen;
    else pcilen = plen;
  }

  // CRC

  static int LPOLY = 0x04c11db6;
  static int IPOLY = 0x0000100a;

  /**
   * jcrc is left as is until the next addKCRC.
   */
  public void clrCRC() {
    icrc = 0xffff;
    lcrc = 0xffffffff;
    kcrc = 0xffffffff;
  }

  /**
   * Feeds bits low bit first into both shift registers.
   */
  public void addCRC(byte data) {
    for (int i = 0; i < 8; i++) {
      int bitval = (data >> i) & 0x01;
      addICRCbit(bitval);
      addLCRCbit(bitval);
    }
  }

  /**
   * The mask keeps the register at 16 bits after the shift.
   */
  public void addICRCbit(int value) {
    int val = ( (icrc >> 15) & 1) ^ value;
    icrc <<= 1;
    icrc &= 0xfffe;
    icrc |= val;
    if ( (val) != 0) icrc ^= IPOLY;
  }

  public void addLCRCbit(int value) {
    int val = ( (lcrc >> 31) & 1) ^ value;
    lcrc <<= 1;
    lcrc &= 0xfffffffe;
    lcrc |= val;
    if ( (val) != 0) lcrc ^= LPOLY;
  }

  /**
   * An XOR fold, not a polynomial CRC; 2-byte values are cut to 16 bits. Example: kcrc 0xffffffff
   * and value 0x12 give kcrc 0xffffffed and jcrc 0x00000012.
   */
  public void addKCRC(int value, int n) {
    if (n == 2) value &= 0xffff;
    kcrc ^= value;
    jcrc = ~kcrc;
    if (pcieCRCerr) jcrc ^= 0x10001;
  }

  /**
   * Reverses byte order, for example 0x11223344 to 0x44332211; the masks discard sign bits from
   * the arithmetic shifts.
   */
  public int swap4(int data) {

    int res = 0;
    res |= (data >> 24) & 0x000000ff;
    res |= (data >> 8) & 0x0000ff00;
    res |= (data << 8) & 0x00ff0000;
    res |= (data << 24) & 0xff000000;
    return res;
  }

  /**
   * Reverses bit order within each byte and complements. Example: 0x00000001 gives 0xffffff7f.
   */
  public int getFI(int data) {

    int fi = 0;

    for (int i = 0; i < 32; i++) {
      int j = i ^ 0x7;
      if ( ( (data >> j) & 1) == 0) fi |= (1 << i);
    }
    return fi;
  }

}
