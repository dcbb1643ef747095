/*
 * Models hardware-style data components in plain Java: Value holds a typed scalar array in a byte
 * buffer, Stream and Buffer move bytes through read and write offsets, RamRWC splits one byte
 * array into power-of-two channels, Dma copies bytes between them, and the ROM, tap and RAM buffer
 * classes hold float or complex float tables. Typed access goes through Convert on byte arrays.
 * Value shifts element indexes by the scalar width, while Stream, Buffer and RamRWC take raw byte
 * offsets. Dma reads RamRWC's private layout fields and the public offsets of Buffer and Stream,
 * but never advances those offsets. Beside most methods sit static string constants, handleArgs
 * and handleMethod_ plus a method name, which no method here reads.
 */
package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;

/**
 * The outer class only groups the nested components; its one instance method, process, returns -1
 * for any pair of streams.
 */
public class CoreComponent extends CoreCommon {

// baseline value format

public static class Value {
  /**
   * buf holds the packed scalars; len is the live byte count and can differ from buf.length after
   * setSize or fromList.
   */
  public byte[] buf;
  public byte   type; // B,I,L,F,D
  public byte   mode;
  public int    len; // bytes
  public int    bps; // bytes per scalar: # scalars = val.len / bps
  public int    spa; // scalars per array
  public int    bpa; // bytes per array
  /**
   * Fixed at construction; setSize and setBPA leave it alone, so toLA, toFA and toDA always
   * convert this many scalars.
   */
  private int   scalars;
	
  /**
   * Character 0 of format is the mode, which gives scalars per array through Data.getSPA, and
   * character 1 is the type, which gives bytes per scalar through Data.getBPS; size counts arrays.
   * Example: if getSPA returns 2 and getBPS returns 4, size 3 gives bpa 8, len 24, 6 scalars and a
   * 24-byte buf. A format shorter than two characters makes charAt throw.
   */
  public Value(String format,int size) {
    mode = (byte) format.charAt(0);
    type = (byte) format.charAt(1);
    spa  = Data.getSPA(mode);
    bps  = Data.getBPS(type);
    bpa  = spa * bps;
    len  = bpa * size;
    scalars = (len / bps);
    buf = new byte[len];
  }

  /**
   * Wraps the caller's array as is, with no copy and no check that it holds bpa*elem bytes; elem
   * counts arrays like size above.
   */
  public Value(byte[] buf,byte mode,byte type,int elem) {
    this.buf = buf;
    this.mode = mode;
    this.type = type;
    spa = Data.getSPA(mode);
    bps  = Data.getBPS(type);
    bpa = spa * bps;
    len = bpa * elem;
    scalars = len / bps;
  }

  /**
   * Prints a warning when size*bpa exceeds the current len, but sets len anyway; buf keeps its
   * length.
   */
  public void setSize(int size) {
    int nlen = size * bpa;
    if (nlen > len) {
      System.out.println("Value setSize="+size+" with BPA="+bpa+" greater than allocated len="+len);
    }
    len = nlen;
  }
	
  /**
   * Only bpa changes; len, spa and bps stay, so the new value shows up in later setSize calls. rdx
   * and wrx recompute bps*spa and do not see it.
   */
  public void setBPA(int bpa) {
    if (bpa > this.bpa) {
      System.out.println("Value setBPA="+bpa+" greater than allocated BPA="+this.bpa);
    }
    this.bpa = bpa;
  }

  /**
   * These helpers act on element 0, and the getters convert from whatever type is stored.
   */
  public void fromL(int v) { setL(0,v); }
  public void fromF(float v) { setF(0,v); }
  public void fromD(double v) { setD(0,v); }
  public int toL() { return getL(0); }
  public float toF() { return getF(0); }
  public double toD() { return getD(0); }

  /**
   * The chosen list entry's character count becomes len, and its characters are packed from byte
   * 0, so buf must be at least that long.
   */
  public void fromList(String list,int index) { String s = Parser.get(list,index); len=s.length(); Convert.packS(buf,0,len,s); }
  /**
   * Unpacks len bytes as a string and returns Parser.find's result for it in list.
   */
  public int toList(String list) { return Parser.find(list,Convert.unpackS(buf,0,len),0); }

  /**
   * Each array conversion reads the construction-time scalar count from byte 0, converting from
   * the stored type.
   */
  public int[]    toLA() { int i[] = new int[scalars];    Convert.bb2ja(buf,0,type,i,0,(byte) 'I',scalars); return i; }
  public float[]  toFA() { float f[] = new float[scalars]; Convert.bb2ja(buf,0,type,f,0,(byte) 'F',scalars); return f; }
  public double[] toDA() { double d[] = new double[scalars]; Convert.bb2ja(buf,0,type,d,0,(byte) 'D',scalars); return d; }
	
  /**
   * Dispatches to the getter for the stored type, and an unknown type yields 0. Each typed getter
   * reads natively when type matches and otherwise calls back here, and this switch calls only the
   * getter matching type, so the recursion ends after one step. Example: getF(3) on type 'L' goes
   * to getxD(3) and then getL(3), which reads bytes 12 to 15 as an int.
   */
  public double getxD(int off) { 
    switch(type) {
      case 'B': return getB(off);
      case 'I': return getI(off);
      case 'L': return getL(off);
      case 'F': return getF(off);
      case 'D': return getD(off);
    }
    return 0;
  }

  /**
   * Same dispatch to int; float and double values are truncated toward zero by the cast, so 2.9
   * gives 2 and -2.9 gives -2.
   */
  public int getxL(int off) { 
    switch(type) {
      case 'B': return getB(off);
      case 'I': return getI(off);
      case 'L': return getL(off);
      case 'F': return (int) getF(off);
      case 'D': return (int) getD(off);
    }
    return 0;
  }
	
  /**
   * Each handleMethod_ constant below is named after the getter or setter of this class it sits
   * beside.
   */
  public final static String handleArgs       = "i:wen,i:8:woff,i:BW:wbus,i:ren,i:8:roff,o:BW:rbus";
  /**
   * Setters take an element index, shift it by the width they write (1, 2, 4 or 8 bytes) and store
   * that width whatever type holds; setL(2,x) writes bytes 8 to 11.
   */
  public void setB(int off,byte v)  { buf[off]=v; }
  public void setI(int off,short v) { off = off << 1; Convert.packI(buf,off,v); } 
  public void setL(int off,int v)   { off = off << 2; Convert.packL(buf,off,v); } 
  public void setF(int off,float v) { off = off << 2; Convert.packF(buf,off,v); } 
  /**
   * A complex pair takes 8 bytes: x at off*8 and y 4 bytes later.
   */
  public void setCF(int off,CxFloat v) { off = off << 3; Convert.packF(buf,off,v.x); Convert.packF(buf,off+4,v.y); } 
  public void setCFxy(int off,float x,float y) { off = off << 3; Convert.packF(buf,off,x); Convert.packF(buf,off+4,y); } 
  public void setD(int off,double v){ off = off << 3; Convert.packD(buf,off,v); } 
  /**
   * When type differs, the index goes through getxL or getxD and is scaled by the stored type's
   * width, not the requested one: getB(1) on type 'F' reads the float at bytes 4 to 7 and casts
   * it.
   */
  public byte getB(int off)   { return (type == 'B' ? buf[off] : (byte) getxL(off)); }
  public short getI(int off)   { return (type == 'I' ? Convert.unpackI(buf,off << 1) : (short) getxL(off)); }
  public int getL(int off)    { return (type == 'L' ? Convert.unpackL(buf,off << 2) : getxL(off)); }
  public float getF(int off)  { return (type == 'F' ? Convert.unpackF(buf,off << 2) : (float) getxD(off)); }
  public double getD(int off) { return (type == 'D' ? Convert.unpackD(buf,off << 3) : getxD(off)); }
  /**
   * Reads two floats whatever type is, filling the caller's object.
   */
  public void getCF(int off,CxFloat v) { off = off << 3; v.x = Convert.unpackF(buf,off); v.y = Convert.unpackF(buf,off+4); } 
  
  public final static String handleMethod_getB = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
  public final static String handleMethod_getI = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
  public final static String handleMethod_getL = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
  public final static String handleMethod_getF = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
  public final static String handleMethod_getCF = "$ren=T,$roff=%1,x=1,%2=$rbus,o=1";
  public final static String handleMethod_setB = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
  public final static String handleMethod_setI = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
  public final static String handleMethod_setL = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
  public final static String handleMethod_setF = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
  public final static String handleMethod_setCF = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
  public final static String handleMethod_setCFxy = "$wen=T,$woff=%1,$wbus=muxf(%2,%3),x=0,o=1";

  /**
   * byte is signed, so stored values above 127 come back as chars from 0xFF80 up.
   */
  public char charAt(int off) { return (char) buf[off]; }

}

//---------------------------------------------------------------------------------------------

public static class Stream {
  /**
   * b is used as a ring of len bytes with separate read and write offsets; bib counts unread
   * bytes, and rok and wok say whether a read of rbpe or a write of wbpe bytes would fit.
   */
  public byte[] b; // byte buffer
  /**
   * Set from bit widths by the three-argument constructor, then replaced by update with the size
   * of the last transfer.
   */
  public int wbpe, rbpe; // bytes per element
  public int woff, roff; // byte offsets
  public int len; // bytes total
  public int bib; // bytes in buffer
  public boolean wok, rok, fifo=true; // write, read availability
  /**
   * Only stored by setC; no Stream method reads it.
   */
  public int chn;


  /**
   * These two leave b null and every count zero, with fifo still true, so load must supply an
   * array before any transfer.
   */
  public Stream() {
  }

  public Stream(int size) {
  }

  /**
   * IBW and OBW are bit widths, so 32 gives 4 bytes per element; the stream starts empty, so rok
   * stays false until the first write.
   */
  public Stream(int size,int IBW,int OBW) {
    len = size; wok = true; 
    rbpe = IBW/8; wbpe = OBW/8;
    b = new byte[len];
  }
  
  public void load(byte[] b,int len) { // pre-load the array up to len and roll it over for wptr later
    // With len above 0, this.len becomes the preloaded count, not b.length: 5 bytes preloaded in a
    // 64-byte array give len 5, bib 5, rok true and wok false. With len 0 the whole array is free
    // and wok is true. fifo goes off, so offsets no longer wrap.
    woff = len; bib = len; wok = len == 0; if (wok) len = b.length; 
    rok = woff > 0; this.b = b; this.len = len; roff = 0; fifo = false;
  }
	
  /**
   * A positive xfer is a write and a negative one a read, and bib moves by xfer either way. The
   * transfer's size becomes wbpe or rbpe, so the flags assume the next transfer is the same size.
   * Example: len 16 and bib 12, then a 4-byte read leaves bib 8, rbpe 4, rok true, and wok true if
   * wbpe is at most 8.
   */
  private void update(int xfer) { 
    bib += xfer;
    if (xfer > 0) {
      wbpe = xfer;
      woff += xfer; 
      // The offset wraps by len once, but the copy before this call is not split, so in FIFO use
      // each transfer must end at or before the end of b.
      if (fifo && woff >= len) { woff -= len; } // FIFO	  
    } else {
      rbpe = -xfer;
      roff -= xfer; 
      if (fifo && roff >= len) { roff -= len; } // FIFO	  
    }
    rok = bib >= rbpe; wok = (len-bib) >= wbpe;
  }

  public final static String handleArgs = "b:wok,b:wen,b:BW:wbus,b:rok,b:ren,b:BW:rbus";

  public void rd(Value val) { 
    // Copies val.len bytes from roff and consumes them; rok is not checked first.
    System.arraycopy(b,roff,val.buf,0,val.len); update(-val.len); 
  }
	
  public void rdx(Value val,int n) { // number of elements
    // n counts elements of bps*spa bytes, so n 3 with bps 4 and spa 2 reads 24 bytes.
    int bpe = n * val.bps * val.spa;
    System.arraycopy(b,roff,val.buf,0,bpe); update(-bpe); 
  }

  public void rdCF(CxFloat val) {
    val.x = Convert.unpackF(b,roff+0);
    val.y = Convert.unpackF(b,roff+4);
    update(-8);
  }

  public void rdCIF(CxFloat val) {
    // 16-bit fixed point becomes float by dividing by 32768: 16384 gives 0.5 and -32768 gives
    // -1.0; 4 bytes are consumed.
    val.x = Convert.unpackI(b,roff+0) / 32768.0F;
    val.y = Convert.unpackI(b,roff+2) / 32768.0F;
    update(-4);
  }

  public int rdL() {
    int x = Convert.unpackL(b,roff);
    update(-4);
    return x;
  }

  public byte rdB() {
    byte x = b[roff];
    update(-1);
    return x;
  }

	
  public void wr(Value val) { 
    System.arraycopy(val.buf,0,b,woff,val.len); update(val.len); 
  }
  public void wrx(Value val,int n) { // number of elements
    // Returning before update keeps wbpe and wok as they were.
    if (n == 0) return;
    int bpe = n * val.bps * val.spa;
    System.arraycopy(val.buf,0,b,woff,bpe); update(bpe); 
  }
  
  public void wrCF(CxFloat val) { 
    Convert.packF(b,woff+0,val.x);
    Convert.packF(b,woff+4,val.y);
    update(8); 
  }
  
  public void wrCFx(CxFloat val,int n) { 
    // Any positive n writes one 8-byte complex value, so n 5 still writes 8 bytes; n at or below 0
    // writes nothing.
    if (n <= 0) return;
    Convert.packF(b,woff+0,val.x);
    Convert.packF(b,woff+4,val.y);
    update(8); 
  }
  
  public void wrCFI(CxFloat val) {
    // Scales to 16-bit fixed point and rounds to nearest (adds 0.5, then floors, for negatives too).
    // Inputs must stay below about 1.0: 1.0 gives 32768, which wraps to -32768 as a short.
    Convert.packI(b,woff+0,(short) Math.floor(val.x * 32768.0f + 0.5f));
    Convert.packI(b,woff+2,(short) Math.floor(val.y * 32768.0f + 0.5f));
    update(4); 
  }

  public void wrCFxy(float x,float y) {
    Convert.packF(b,woff+0,x);
    Convert.packF(b,woff+4,y);
    update(8); 
  }

  /**
   * Each single-value writer packs at woff and advances by its width: 8, 4 or 1 bytes.
   */
  public void wrX(long x) { Convert.packX(b,woff,x); update(8); }	
  public void wrL(int x) { Convert.packL(b,woff,x); update(4); }	
  public void wrB(byte x) { b[woff] = x; update(1); }

  public void setC(int chn) {
    this.chn = chn;
  }
  
  public static final String handleMethod_rd = "$ren=T,x=2,%1_wen==$ren,%1_wbus==$rbus,o=3";
  public static final String handleMethod_wr = "x=0,$wen=T,%1_ren==$wen,$wbus==%1_rbus";
  
  public String toString() { return "Stream len="+len+" woff="+woff+" wok="+wok+" roff="+roff+" rok="+rok; }

}

/**
 * Buffer gives random access relative to roff and woff: rd, wr, get and set leave offsets, bib and
 * flags unchanged, and only nxt moves both offsets together. It has no constructor of its own, so
 * b stays null until the inherited load.
 */
public static class Buffer extends Stream {
	
  public void rd(int ioff,Value val) { System.arraycopy(b,roff+ioff,val.buf,0,val.len); }
  public void wr(int ioff,Value val) { System.arraycopy(val.buf,0,b,woff+ioff,val.len); }
  /**
   * The parameter shadows the field, hence this.len, and the flags compare offsets to this.len
   * rather than bib. Example: this.len 64 and roff 48, then nxt(16) gives roff 64 and rok false.
   */
  public void nxt(int len) { roff += len; woff += len; rok = roff < this.len; wok = woff < this.len; }

  /**
   * ioff is a byte offset, not scaled by width as in Value.
   */
  public byte getB(int ioff) { return Convert.unpackB(b,roff+ioff); }
  public void setB(int ioff,byte val) { Convert.packB(b,woff+ioff,val); }
  public int getL(int ioff) { return Convert.unpackL(b,roff+ioff); }
  public void setL(int ioff,int val) { Convert.packL(b,woff+ioff,val); }
  public long getX(int ioff) { return Convert.unpackX(b,roff+ioff); }
  public void setX(int ioff,long val) { Convert.packX(b,woff+ioff,val); }

  public String toString() { return "Buffer len="+len+" woff="+woff+" wok="+wok+" roff="+roff+" rok="+rok; }

}

//---------------------------------------------------------------------------------------------

public static class RamRWC {
  /**
   * b holds AC channels of AL bytes each, and channel chn starts at chn << OL.
   */
  public byte[] b;
  public int WA, WB, OL, OC;
  /**
   * AL is 2^OL bytes per channel with mask ML, and AC is 2^OC channels with mask MC.
   */
  private int AL, AC, ML, MC;
  private int chn;
	
  /**
   * Example: OL 10 and OC 2 give four channels of 1024 bytes in a 4096-byte b.
   */
  public RamRWC(int orderLength,int widthA,int widthB,int orderChannel) { // 2 ^ order elements
    WA = widthA; WB = widthB; OL = orderLength; AL = 1 << OL; ML = AL-1; 
    OC = orderChannel; AC = 1 << OC; MC = AC-1; 
    b = new byte[1 << (OL + OC)]; 
    chn = 0;
  }
  
  public void setC(int chn) {
    this.chn = chn;
  }
  
  /**
   * Neither off nor chn is masked here, so off must stay below AL and chn below AC to keep the
   * copy inside its channel and b. Example: OL 10, chn 3, off 5 gives address 3077.
   */
  public void rd(int off,Value val) { System.arraycopy(b,(chn << OL)|off,val.buf,0,val.len); }
  public void wr(int off,Value val) { System.arraycopy(val.buf,0,b,(chn << OL)|off,val.len); }

  /**
   * Masking with ML wraps off inside the channel: off 1030 with OL 10 reads byte 6 of the channel.
   */
  public byte rdB(int off) { off &= ML; return b[(chn << OL)|off]; } // rd up to 2^OL
  /**
   * Only the low 8 bits of val are stored.
   */
  public void wrB(int off,int val) { off &= ML; b[(chn << OL)|off] = (byte) val; } // wr up to 2^OL
  
  public String toString() { return "Ram len="+AL+" chn="+AC; }

  public final static String handleArgs = "i:rd,d:32:rdma,i:#4:rchn,i:#1:radr,o:#2:rbus,o:8:rbusb,NL2,i:wr,c:32:wdma,i:#4:wchn,i:#1:wadr,i:#3:wbus";
  public final static String handleMethod_setC = "x=0,$rchn=%1,$wchn=%1";
  public final static String handleMethod_wr = "x=0,$wr=T,$wadr=%1,$wbus=%2";
  public final static String handleMethod_rd = "$rd=T,$radr=%1,x=2,%2=$rbus,o=3";
  public final static String handleMethod_wrB = "x=0,$wr=T,$wadr=%1,$wbus=%2";
  public final static String handleMethod_rdB = "$rd=T,$radr=%1,x=2,%0=$rbusb,o=3";

}

//---------------------------------------------------------------------------------------------

public static class Dma {
	
  boolean swap = false;
	
  public Dma(int AW,int BW) {
  }

  // R2B means (RamR) to BufferO

  public static void r2b(RamRWC ri,int off,Buffer bo,int boff,int len) { // wraps around the end of the ram channel
    // Masks off into the current channel of ri; Dma can read RamRWC's private fields because both
    // classes are nested in CoreComponent.
    off &= ri.ML;
    // xlen counts bytes that would pass the channel's end; they come from the channel's start
    // instead. Example: AL 1024, off 1000, len 40 gives xlen 16, so 24 bytes come from 1000 to
    // 1023 and 16 from offset 0, placed right after the first 24 in bo.
    int xlen = off+len-ri.AL;
    if (xlen > 0) {len -= xlen;} else {xlen = 0;}
    // The destination starts at bo.woff+boff, and bo's offsets and flags are not advanced.
    System.arraycopy(ri.b, (ri.chn << ri.OL)|off, bo.b, bo.woff+boff, len);
    if (xlen > 0) System.arraycopy(ri.b, (ri.chn << ri.OL), bo.b, bo.woff+boff+len, xlen);
  }

  // B2R means BufferI to (RamW)

  public static void b2r(Buffer bi,int boff,RamRWC ro,int off,int len) {// copy len bytes from offset boff of bi to offset off of ro
    // Same wrap in the other direction: the source is read straight on from bi.roff+boff, while
    // the destination splits at the channel's end.
    off &= ro.ML;
    int xlen = off+len-ro.AL;
    if (xlen > 0) {len -= xlen;} else {xlen = 0;}
    System.arraycopy(bi.b, bi.roff+boff, ro.b, (ro.chn << ro.OL)|off, len);
    if (xlen > 0) System.arraycopy(bi.b, bi.roff+boff+len, ro.b, (ro.chn << ro.OL), xlen);
  }

  public static void r2r(RamRWC ri,int offi,RamRWC ro,int offo,int len) {// copy len bytes from offset offi of ri to offset offo of ro
    // No masking or wrap here, so both offsets must keep the whole copy inside their channels.
    System.arraycopy(ri.b, (ri.chn << ri.OL)|offi, ro.b, (ro.chn << ro.OL)|offo, len);
  }

  // B2B means BufferI to BufferO

  public static void b2b(Buffer bi,int boffi,Buffer bo,int boffo,int len) {
    // Copies from bi's read side to bo's write side, advancing neither.
    System.arraycopy(bi.b, bi.roff+boffi, bo.b, bo.woff+boffo, len);
  }

  // B2S means BufferI to StreamO

  public static void b2s(Buffer bi,int boffi,Stream so,int soffo,int len) { 
    // so's update is not called, so its woff, bib and flags stay as before.
    System.arraycopy(bi.b, bi.roff+boffi, so.b, so.woff, len); // ignore soffo
  }

  public static void r2s(RamRWC ri,int offi,Stream so,int soffo,int len) { 
    // Like b2s but reading from ri's current channel at offi, with no mask or wrap.
    System.arraycopy(ri.b, (ri.chn << ri.OL)|offi, so.b, so.woff, len); // ignore soffo
  }

  public void setSwap(boolean swap) {
    this.swap = swap;
  }

  public static void sync() { }
  public static void addReader(Object o) { }

  public final static String handleArgs               = "i:#1:radr,i:#2:rbus,d:32:rdma,i:start,i:#1:cnt,NL2,i:#1:wadr,o:#2:wbus,o:32:wdma,o:busy,o:shrd,s:swap";
  public final static String handleMethod_r2r         = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,%1_rdma==$rdma,$rbus=%1_rbus,%3_wdma=$wdma,%3_wbus=$wbus,a=$busy";
  public final static String handleMethod_r2b         = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,%1_rdma==$rdma,$rbus=%1_rbus,%3_dma=$wdma,%3_bus=$wbus,a=$busy";
  public final static String handleMethod_b2r         = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,%1_dma==$rdma,$rbus=%1_bus,%3_wdma=$wdma,%3_wbus=$wbus,a=$busy";
  public final static String handleMethod_b2b         = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,%1_dma==$rdma,$rbus=%1_bus,%3_dma=$wdma,%3_bus=$wbus,a=$busy";
  public final static String handleMethod_b2s         = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,%1_dma==$rdma,$rbus=%1_bus,%3_wen=$wdma[31],%3_wbus=$wbus,a=$busy";
  public final static String handleMethod_r2s         = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,%1_rdma==$rdma,$rbus=%1_rbus,%3_wen=$wdma[31],%3_wbus=$wbus,a=$busy";
  public final static String handleMethod_addReader   = "$shrd==%1_rd";
  public final static String handleMethod_sync        = "s=1,a=$busy";
  public final static String handleMethod_setSwap     = "$swap=%1";

}

//---------------------------------------------------------------------------------------------

// 2D FP ROM arrays

public static class RomF2D {
  /**
   * N and M are powers of two, and entry (n,m) sits at n + m*N, so n runs fastest.
   */
  int N, M;
  public float[] data;
	
  public RomF2D(int oN,int oM,int ow,int interp) { // 2 ^ order elements
    N = 1 << oN; M = 1 << oM;
    // Example: oN 3 and oM 2 give N 8, M 4 and 34 floats, the last two being padding.
    data = new float[N*M+2];
  }

  public void set(int n,int m,float d) { data[n+m*N] = d; }  
  public float get(int n,int m) { return data[n+m*N]; }
  
  public float getrN(float n,int m) { // linear interpolation, 2 extra entries at the end cover the upper neighbour
    // n is a fraction of the row length: n 0.3 with N 8 gives nN 2.4, n0 2, n1 3 and p 0.4, so for
    // m 2 (base 16) the result is data[18] + 0.4*(data[19]-data[18]). On the last row the padding
    // lets n1 reach N, and n exactly 1.0 reaches N+1.
    float nN = n * N; int n0 = (int) nN; int n1 = n0 + 1; int mN = m * N;
    float p = nN - n0;
    float d0 = data[n0+mN], d1 = data[n1+mN];
    return d0 + (d1 - d0) * p;
  }

  public final static String handleArgs               = "sets,noinit,i:ren,i:#1:rN,i:#2:rM[#3],o:fptx:rbus[#3],i:renr,i:fptx:rNr";
  public final static String handleMethod_get         = "$ren==T,$rN==%1,$rM[IX]==%2,x=0,%0==$rbus[IX],o=1";
  public final static String handleMethod_getrN       = "$renr==T,$rNr==%1,$rM[IX]==%2,x=0,%0==$rbus[IX],o=1";
  
  public String toString() { return "Ram2D N="+N+" M="+M; }
  
}

//---------------------------------------------------------------------------------------------

// shift register tap buffers

public static class TapBuf {
  /**
   * n is the active tap count, 0 until setLength; N is the capacity, 2^ord.
   */
  int n, N;
  public float[] data;
	
  public TapBuf(int ord,int iw,int ow) { // 2 ^ order elements
    N = 1<<ord;
    data = new float[N];
  }

  /**
   * Clips len to N and prints a message when it had to.
   */
  public void setLength(int len) { n = min(len,N); if (len > N) System.out.println("TapBuffer limited from "+len+" to "+n+" taps"); }

  public void load(float d)        { 
    // Shifts the first n-1 entries up one, dropping data[n-1], and puts the newest at index 0;
    // counting down moves each value before it is overwritten. With n 0 or 1 only data[0] changes.
    for(int i=n-1;i>0;i--) data[i] = data[i-1]; 
    data[0] = d; 
  }

  /**
   * Indexes all N entries, not limited by n.
   */
  public float get(int i)             { return data[i]; }

  public final static String handleArgs               = "noinit,i:load,i:fptx:wbus,i:ren[#3],i:#1:radr[#3],o:fptx:rbus[#3]";
  public final static String handleMethod_load        = "$load==T,$wbus==%1";
  public final static String handleMethod_get         = "$ren[IX]==T,$radr[IX]==%1,x=0,%0=$rbus[IX],o=1";

  public String toString() { return "SRArrayF N="+N; }
	
}

public static class CxTapBuf {
  /**
   * Same shift register as TapBuf, with the x and y parts kept in parallel arrays.
   */
  int n, N;
  public float[] datax;
  public float[] datay;
	
  public CxTapBuf(int ord,int iw,int ow) { // 2 ^ order elements
    N = 1<<ord;
    datax = new float[N];
    datay = new float[N];
  }

  public void setLength(int len) { n = min(len,N); if (len > N) System.out.println("TapBuffer limited from "+len+" to "+n+" taps"); }

  public void load(CxFloat v) { 
    for(int i=n-1;i>0;i--) { datax[i] = datax[i-1]; datay[i] = datay[i-1]; }
    datax[0] = v.x; datay[0] = v.y; 
  }

  public void get(int i,CxFloat cf)    { cf.x = datax[i]; cf.y = datay[i]; }
  public void set(int i,CxFloat cf)    { datax[i] = cf.x; datay[i] = cf.y; }
  public void setxy(int i,float x,float y)    { datax[i] = x; datay[i] = y; }
  
  public void print() { 
    float sumx = 0, sumy = 0;
    System.out.print("Taps ");
    // Prints each of the first n taps, then n and their summed x and y.
    for(int i=0;i<n;i++) { System.out.printf("(%7.3f,%6.3f) ",datax[i],datay[i]); sumx += datax[i]; sumy += datay[i]; }
    System.out.printf(" [%d] (%7.3f,%6.3f)\n",n,sumx,sumy);
  }
  
  public void getSum(CxFloat v) { 
    float sumx = 0, sumy = 0;
    // Only the first n taps count; with n 0 the sum is (0,0).
    for(int i=0;i<n;i++) { sumx += datax[i]; sumy += datay[i]; }
    v.x = sumx; v.y = sumy;
  }

  public final static String handleArgs               = "noinit,i:load,i:CxFptx:wbus,i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3]";
  public final static String handleMethod_load        = "$load==T,$wbus==%1";
  public final static String handleMethod_get         = "$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],o=1";

  public String toString() { return "SRArrayCF N="+N; }
	
}

//---------------------------------------------------------------------------------------------

// FP RAM arrays

public static class RamBuf {
  int n, N;
  public float[] data;
  boolean rdOnly;
	
  public RamBuf(int ord,int iw,int ow) { // 2 ^ order elements
    N = 1<<ord;
    data = new float[N];
  }

  public void setLength(int len) { n = min(len,N); if (len > N) System.out.println("RamBuffer limited from "+len+" to "+n+" taps"); }

  public void setRdOnly(boolean ro) { rdOnly = ro; }

  /**
   * set and get address all N entries, independent of n and rdOnly.
   */
  public void set(int i,float x) { this.data[i] = x; }

  public float get(int i)        { return data[i]; }

  public final static String handleArgs               = "sets,noinit,i:wen[#3],i:#1:wadr[#3],i:fptx:wbus[#2],i:ren[#3],i:#1:radr[#3],o:fptx:rbus[#3],i:rdonly";
  public final static String handleMethod_set         = "$wen[IX]==T,$wadr[IX]==%1,wbus[IX]==%2";
  public final static String handleMethod_get         = "$ren[IX]==T,$radr[IX]==%1,x=0,%0=$rbus[IX],o=1";
  public final static String handleMethod_setRdOnly   = "x=0,$rdonly=%1";

  public String toString() { return "RBArrayF N="+N; }
	
}

// CF RAM arrays

public static class CxRamBuf {
  /**
   * n bounds print, getSum and dump.
   */
  int n, N;
  public float[] datax;
  public float[] datay;
  boolean rdOnly;
  
  /**
   * Created by the first dump and kept for later ones.
   */
  DataFile df;
	
  public CxRamBuf(int ord,int iw,int ow) { // 2 ^ order elements
    N = 1<<ord;
    datax = new float[N];
    datay = new float[N];
  }

  public void setLength(int len) { n = min(len,N); if (len > N) System.out.println("RamBuffer limited from "+len+" to "+n+" taps"); }

  public void setRdOnly(boolean ro) { rdOnly = ro; }

  public void get(int i,CxFloat cf)    { cf.x = datax[i]; cf.y = datay[i]; }
  public void set(int i,CxFloat cf)    { datax[i] = cf.x; datay[i] = cf.y; }
  public void setxy(int i,float x,float y)    { datax[i] = x; datay[i] = y; }
  
  public void print() { 
    float sumx = 0, sumy = 0;
    System.out.print("Taps ");
    for(int i=0;i<n;i++) { System.out.printf("(%7.3f,%6.3f) ",datax[i],datay[i]); sumx += datax[i]; sumy += datay[i]; }
    System.out.printf(" [%d] (%7.3f,%6.3f)\n",n,sumx,sumy);
  }
  
  public void getSum(CxFloat v) { 
    float sumx = 0, sumy = 0;
    for(int i=0;i<n;i++) { sumx += datax[i]; sumy += datay[i]; }
    v.x = sumx; v.y = sumy;
  }

  public void dump(String fname) {
    // The first call creates a DataFile named fname with format CF, sets FS from the current n and
    // opens it; later calls reuse that file, ignore fname and append another n pairs.
    if (df == null) {
      df = new DataFile(null,fname,"1000","CF",0,128.0,null);
      df.setFS(n); df.setXUnits(1); df.setYUnits(1);
      df.open(2);
    }
    byte buffer[] = new byte[8];
    // Each tap becomes an 8-byte record, x then y, and the file is flushed after every dump.
    for(int i=0;i<n;i++) {
        Convert.packF(buffer,0,datax[i]);
        Convert.packF(buffer,4,datay[i]);
        df.write(buffer,0,8);
      }
    df.flush();
  }

  public final static String handleArgs               = "sets,noinit,i:wen[#3],i:#1:wadr[#3],i:CxFptx:wbus[#2],i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3],i:rdonly";
  public final static String handleMethod_set         = "$wen[IX]==T,$wadr[IX]==%1,$wbus[IX]==%2";
  public final static String handleMethod_get         = "$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],o=1";
  public final static String handleMethod_setRdOnly   = "x=0,$rdonly==%1";

  public String toString() { return "RBArrayCF N="+N; }
	
}

//---------------------------------------------------------------------------------------------

public int process(Stream i,Stream o) { return -1; }

/**
 * These interfaces carry only string constants and declare no methods, so implementing one adds no
 * members.
 */
public static interface BufferO { // this is BO serial port
  public static final String handleArgs       = "o:wok,i:wr,c:32:dma,i:nxt,i:AW:adr,o:AW:len,i:BW:bus";
  public static final String handleMethod_wr  = "x=0,$wr=T,$adr=%1,$bus=%2.bus";
  public static final String handleMethod_nxt  = "$nxt=T,$adr=%1";
  public static final String handleMethod_setX = "x=0,$wr=T,$adr=%1,$bus=%2";
  public static final String handleMethod_setC = "x=0,$sel=%1";
}

public static interface BufferI { // this is BI serial port
  public final static String handleArgs       = "o:rok,i:rd,d:32:dma,i:nxt,i:AW:adr,o:AW:len,o:BW:bus,o:8:busb";
  public final static String handleMethod_rd  = "$rd=T,$adr=%1,x=2,%2.bus=$bus,o=3";
  public final static String handleMethod_nxt  = "$nxt=T,$adr=%1";
  public final static String handleMethod_getX = "$rd=T,$adr=%1,x=2,%0=$bus,o=3";
  public final static String handleMethod_getB = "$rd=T,$adr=%1,x=2,%0=$busb,o=3";
  public final static String handleMethod_setC = "x=0,$sel=%1";
}

public static interface Ram { // this is the Ram(port) serial port
  public final static String handleArgs       = "i:AW:adr,i:wr,i:BW:wbus,i:rd,o:BW:rbus";
  public final static String handleMethod_wr  = "x=0,$wr=T,$chn=%1,$adr=%2,$wbus=%3";
  public final static String handleMethod_rd  = "$rd=T,$chn=%1,$adr=%2,x=2,%3=$rbus,o=3";
}

/**
 * StreamO's constants are named after Stream's write methods plus setC, and StreamI's after its
 * read methods plus setC.
 */
public static interface StreamO { // StreamO means you can set the wen bit and write wbus (no blocking chk)
  public final static String handleArgs       = "o:wok,i:wen,i:BW:wbus";
  public final static String handleMethod_wr  = "x=0,$wen=T,%1_ren==$wen,$wbus==%1_rbus";
  public final static String handleMethod_wrx = "x=0,$wen=%2,%1_ren==$wen,$wbus==%1_rbus";
  public final static String handleMethod_wrCF = "x=0,$wen=T,$wbus=%1";  
  public final static String handleMethod_wrCFx = "x=0,$wen=%2,$wbus=%1";  
  public final static String handleMethod_wrCFI = "x=0,$wen=T,$wbus=cf2ci(%1)";  
  public final static String handleMethod_wrCFxy = "x=0,$wen=T,$wbus=muxf(%1,%2)";  
  public final static String handleMethod_wrB = "x=0,$wen=T,$wbus=%1";
  public final static String handleMethod_wrL = "x=0,$wen=T,$wbus=%1";
  public final static String handleMethod_wrX = "x=0,$wen=T,$wbus=%1";
  public final static String handleMethod_setC = "x=0,$sel=%1";
}

public static interface StreamI { // StreamI means ask for ren, w8, then read rbus (blocking)
  public final static String handleArgs       = "o:rok,i:ren,o:BW:rbus";
  public final static String handleMethod_rd  = "$ren=T,x=2,%1_wen==$ren,%1_wbus==$rbus,o=3";
  public final static String handleMethod_rdx = "$ren=T,x=2,%1_wen==$ren,%1_wbus==$rbus,o=3";
  public final static String handleMethod_rdCF  = "$ren=T,x=2,%1=$rbus,o=3";
  public final static String handleMethod_rdCIF  = "$ren=T,x=2,%1=ci2cf($rbus),o=3";
  public final static String handleMethod_rdB  = "$ren=T,x=0,%0=$rbus";
  public final static String handleMethod_rdL  = "$ren=T,x=0,%0=$rbus";
  public final static String handleMethod_setC = "x=0,$sel=%1";
}

public static interface ValueI { 
  public final static String handleMethod_getCF = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";  
}

public static interface ValueO { 
  public final static String handleMethod_setCF = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";  
  public final static String handleMethod_setCFxy = "$wen=T,$woff=%1,$wbus=muxf(%2,%3),x=0,o=1";  
}

/**
 * Same three constants as ValueI and ValueO combined, with each signal name written with a $.
 * prefix.
 */
public static interface ValueIF { 
  public final static String handleMethod_getCF = "$.ren=T,$.roff=%1,x=1,%0=$.rbus,o=1";  
  public final static String handleMethod_setCF = "$.wen=T,$.woff=%1,$.wbus=%2,x=0,o=1";  
  public final static String handleMethod_setCFxy = "$.wen=T,$.woff=%1,$.wbus=muxf(%2,%3),x=0,o=1";  
}

//---------------------------------------------------------------------------------------------

}
