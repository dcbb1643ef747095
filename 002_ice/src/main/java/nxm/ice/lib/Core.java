/*
 * Base for Java cores: holds a HALO record of settings, counters and four data buffers, and routes
 * typed set and get calls through string keys. Array and Data process calls load the buffers, then
 * process() keeps dispatching to the data-flow method chosen by halo.flow while input remains, and
 * returns the packed write offsets. Format helpers pack one byte per port into an int and decode
 * bits, bytes and real or complex mode from it. The hooks init, open, close and the data-flow
 * process methods return fixed values here.
 */
package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;

public class Core extends CoreComponent //================================================================
{
  // static to create core objects
  public static Core forName(String name,Args args) // ---------------------------------
  {
    return CoreFactory.getCore(name,args);
  }

  // core structure

  public class HALO 
  {
    public int sys;
    public int dec,gain,rate,ratio,frame,freq,flag;
    public int user0,user1,user2,user3,user4,user5,user6,user7;
    public int func,fmts,flow,impl,flgs,psize;
    public int status,scid,mcid,fill1,fill2,fill3;
    public int ni1,ni2,no1,no2;
    public CoreComponent.Buffer bi1,bi2,bo1,bo2; // buffer classes of the base class
    public long config,setkey,getkey,init,work,free;
    public long set,get,open,process,close;
  }
  /**
   * Created once per core in the constructor; setFlow replaces its four buffers.
   */
  public HALO halo;

  // core construction and methods to be implemented
  
  public Core() // ---------------------------------------------------------------------
  {
    halo = new HALO();
    setFlow(ARRAY);
    // init runs inside the constructor, so an override sees its own class's fields before their
    // initializers have run.
    init();
  }
  public void allocNative(String config)
  {  
    System.out.println("Err: Should not be calling allocNative from this implementation");
  }
  /**
   * Replaces all four buffers with new ones, so any data loaded before the call is dropped; set
   * the flow before loading data.
   */
  public void setFlow(int flow) 
  { 
    halo.bi1=new CoreComponent.Buffer(); // all keep their own state
    halo.bi2=new CoreComponent.Buffer();
    halo.bo1=new CoreComponent.Buffer();
    halo.bo2=new CoreComponent.Buffer();
    halo.flow=flow;
  }
  public int init() { return 0; }
  public int open() { return 0; }

  public int process() // -------------------------------------------------------------
  {
    int stat=0;
    // The loop runs until bi1.rok turns false, so a core must override the data-flow method that
    // matches its flow and consume input there.
    while(halo.bi1.rok) { // ensures at least one input data sample
        switch(halo.flow) {
        case ARRAY: stat = process((Stream) halo.bi1,(Stream) halo.bo1); break;
        case STREAM: stat = process((Stream) halo.bi1,(Stream) halo.bo1); break;
        case BUFFER: stat = process(halo.bi1,halo.bo1); break;
        case PACKET: stat = process(halo.bi1,halo.bi2,halo.bo1,halo.bo2); break;
    }}
    // Returns the write offsets packed as the native cores return them: the second output in the
    // high 16 bits, the first in the low 16. The Data wrappers divide each by its element size.
    return halo.bo2.woff<<16 | halo.bo1.woff;
  }

  /**
   * These defaults return -1 and leave the buffers untouched.
   */
  public int process(Stream si,Stream so) { return -1; } // data flows
  public int process(Buffer bi,Buffer bo) { return -1; }
  public int process(Buffer bi,Stream si,Buffer bo,Stream so) { return -1; }

  public int process(byte[] i1,int n1) // ----------------------------------------------
  {
    // The input buffer is loaded with its byte count.
    halo.bi1.load(i1,n1);
    return process();
  }
  public int process(byte[] i1,int n1,byte[] o1,int n2)
  {
    // Output buffers are loaded with a count of zero before processing starts.
    halo.bi1.load(i1,n1); halo.bo1.load(o1,0); return process();
  }
  public int process(byte[] i1,int n1,byte[] i2,int n2,byte[] o1,int n3)
  {
    halo.bi1.load(i1,n1); halo.bi2.load(i2,n2); halo.bo1.load(o1,0); return process();
  }
  public int process(byte[] i1,int n1,byte[] i2,int n2,byte[] o1,int n3,byte[] o2,int n4)
  {
    halo.bi1.load(i1,n1); halo.bi2.load(i2,n2); halo.bo1.load(o1,0); halo.bo2.load(o2,0); return process();
  }

  public int process(Data i1,int cnt1) // ----------------------------------------------
  {
    // Counts are in elements: a Data with 4-byte elements and cnt1 100 passes 400 bytes, and a
    // 200-byte result comes back as 50.
    int x = process(i1.buf,cnt1*i1.bpe);
    return (x/i1.bpe);
  }
  public int process(Data i1,int c1,Data o1,int c2)
  {
    int x = process(i1.buf,c1*i1.bpe,o1.buf,c2*o1.bpe);
    return x/o1.bpe;
  }
  public int process(Data i1,int c1,Data i2,int c2,Data o1,int c3)
  {
    int x = process(i1.buf,c1*i1.bpe,i2.buf,c2*i2.bpe,o1.buf,c3*o1.bpe);
    return x/o1.bpe;
  }
  public int process(Data i1,int c1,Data i2,int c2,Data o1,int c3,Data o2,int c4)
  {
    int x = process(i1.buf,c1*i1.bpe,i2.buf,c2*i2.bpe,o1.buf,c3*o1.bpe,o2.buf,c4*o2.bpe);
    // Unpacks both halves: x = (8<<16)|12, with o2.bpe 4 and o1.bpe 2, gives (2<<16)|6.
    return ((x>>16)/o2.bpe)<<16 | ((x&0xffff)/o1.bpe);
  }
  public int process(long b1,int n1,long b2,int n2) { return 0; }; // natives only
  public int close() { return 0; }

  // utility to resolve strings of sub keys
  public boolean isMatch(String key,String name) // ------------------------------------
  {
    // Strips a one-character type prefix such as "D:" from both strings before a case-insensitive
    // compare, so "D:Freq" matches "FREQ"; a bare "D:" of length 2 is kept whole.
    if((key.length() > 2) && (key.charAt(1) == ':')) key = key.substring(2);
    if((name.length() > 2) && (name.charAt(1) == ':')) name = name.substring(2);
    return name.equalsIgnoreCase(key);
  }
  public boolean isSubMatch(String key,String name) // ---------------------------------
  {
    // Needs an underscore after the first character; the part before it is compared as in isMatch,
    // so "L:GAIN_X" matches "gain".
    int ip = key.indexOf('_');
    if(ip <= 0) return false; // no subkey to match
    key = key.substring(0,ip);
    if((key.length() > 2) && (key.charAt(1) == ':')) key = key.substring(2);
    if((name.length() > 2) && (name.charAt(1) == ':')) name = name.substring(2);
    return name.equalsIgnoreCase(key);
  }
  public String subKey(String key) // --------------------------------------------------
  {
    String k;
    // Returns the text after the first underscore, so "A_B_C" gives "B_C"; no underscore, or one
    // at position 0, gives an empty string.
    int ip = key.indexOf('_');
    if(ip <= 0) k = "";
    else k = key.substring(ip+1);
    return k;
  }

  // generic set and get
  public int set(String key,Value data) // ---------------------------------------------
  { 
    int stat=0;
    // Keys starting with BOGUS are accepted and ignored, ICE.CONFIG is only printed, and every
    // other key throws MidasException; otherwise the result is 0.
    if(!key.startsWith("BOGUS")) {
      if(key.equals("ICE.CONFIG")) {
        System.out.println("Setting the key="+key+" to "+data);
      } else throw new nxm.sys.lib.MidasException("Problem setting key="+key+" to value="+data);
    }
    return stat;
  }
  public int set(String key,Data data) // ----------------------------------------------
  { 
    Value value = new Value(data.buf,data.mode,data.type,data.size); // refs only
    return set(key,value); 
  }

  // extenders that convert to data or data array
  public int set(String key,String i) { return set(key,new Data(i)); }
  public int set(String key,double i) { return set(key,new Data(i)); }
  public int set(String key,float i) { return set(key,new Data(i)); }
  public int set(String key,int i) { return set(key,new Data(i)); }
  public int set(String key,boolean i) { return set(key,new Data(i?1:0)); }
  public int set(String key,float[] fa) { return set(key,new Data(fa)); }
  public int set(String key,int[] ia) { return set(key,new Data(ia)); }
  public int set(String key,short[] sa) { return set(key,new Data(sa)); }
  public int set(String key,byte[] ba) { return set(key,new Data(ba)); }

  // ---------------------------------------------------------------------------------
  public int get(String key,Value value) 
  {
    value = null; int stat=0;
    // As with set, only BOGUS keys succeed, returning 0 with nothing filled; any other key throws.
    if(key.startsWith("BOGUS")) return stat;
    else throw new nxm.sys.lib.MidasException("Problem getting key="+key); 
  }
  public int get(String key,Data data) // ----------------------------------------------
  { 
    Value value = new Value(data.buf,data.mode,data.type,data.size);
    return get(key,value);
  }
  public Data get(String key,byte type)  // --------------------------------------------
  {
    // The Data starts with the requested type and size 1 and is filled through get(String,Data),
    // which wraps its buffer in a Value.
    Data data = new Data(); data.setType(type); data.setSize(1);
    get(key,data); 
    return data;
  }
  public Data get(String key)  // ------------------------------------------------------
  { 
    byte type='L'; 
    if((key.indexOf(':') == 1)) type = (byte) key.charAt(0); // type taken from a prefix like "D:"
    return get(key,type);
  }

  // typed get operations
  public String getS(String key) // ----------------------------------------------------
  {
    Data value = get(key,(byte)'S'); return value.toString();
  }
  public double getD(String key) // ----------------------------------------------------
  {
    Data value = get(key,(byte)'D'); return value.toD(); 
  }
  public float getF(String key) // -----------------------------------------------------
  {
    Data value = get(key,(byte)'F'); return value.toF(); 
  }
  public int getL(String key) // -----------------------------------------------------
  {
    Data value = get(key,(byte)'L'); return value.toL(); 
  }
  public boolean getState(String key) // -----------------------------------------------
  {
    // Only values above zero count as on; zero and negatives read as off.
    Data value = get(key,(byte)'L'); return (value.toL() > 0); 
  }

  // query descriptors
  public boolean isSet(String list,String key,int mask) // -----------------------------
  {
    // True when mask shares at least one bit with the mask Parser.mask returns for key within
    // list.
    int kmask = nxm.sys.lib.Parser.mask(list,key,0);
    return ((mask & kmask) != 0);
  }
  public byte getDataType() // ---------------------------------------------------------
  {
    // CoreFactory maps halo.impl to a data type.
    return CoreFactory.getDataType(halo.impl);
  }

  // format descriptors
  public static int getFormats(String formats) // --------------------------------------
  {
    // Char 0 is the mode and char 1 the type, so strings shorter than two characters throw; "CF"
    // yields 6 | 8 = 14, and an unknown type letter yields 0, the same as 'I'.
    char fm = formats.charAt(0);
    char ft = formats.charAt(1);

    int fmt = 0;
    if(ft == 'I')      fmt = 0;
    else if(ft == 'B') fmt = 1;
    else if(ft == 'N') fmt = 2;
    else if(ft == 'P') fmt = 3;
    else if(ft == 'L') fmt = 4;
    else if(ft == 'X') fmt = 5;
    else if(ft == 'F') fmt = 6;
    else if(ft == 'D') fmt = 7;

    if(fm == 'C') fmt |= 8; // complex via msb
    return fmt;
  }
  public static int getFormats(String fo,String fi) // ---------------------------------
  {
    // fo fills bits 0-7 and fi bits 8-15 (fc fills bits 16-23 in the three-string form), so io 1
    // later reads the fo byte and io 2 the fi byte.
    return (getFormats(fo) << 0) | (getFormats(fi) << 8); 
  }
  public static int getFormats(String fo,String fi,String fc) // ------------------------------------------
  {
    return (getFormats(fo) << 0) | (getFormats(fi) << 8) | (getFormats(fc) << 16); 
  }
  public int getFormatBits(int fmts,int io) // -----------------------------------------
  {
    // Selects the port's byte: io 1 shifts by 0, io 2 by 8, io 3 by 16.
    int fmt = (fmts >> ((io-1)*8)) & 0xff;
    int bps = 1;

    // Complex doubles the width: 14 ('CF') gives 2 * 32 = 64 bits.
    if((fmt & 8) != 0) { bps=2; fmt&=7; } // strip to 0..7
    if(fmt == 0) bps *= 16;
    else if(fmt == 1) bps *= 8;
    else if(fmt == 2) bps *= 4;
    else if(fmt == 3) bps *= 1;
    else if(fmt == 4) bps *= 32;
    else if(fmt == 5) bps *= 64;
    else if(fmt == 6) bps *= 32;
    else if(fmt == 7) bps *= 64;
    return bps;
  }
  public int getFormatBytes(int fmts,int io) // ----------------------------------------
  {
    // Sub-byte formats round down to 0 and are raised to 1: 'SP' is 1 bit and 'SN' 4 bits, and
    // both give 1 byte.
    int byps = getFormatBits(fmts,io)>>3;
    return (byps > 0?byps:1); 
  }
  public int getFormatBits(int io) // ---------------------------------------------------
  {
    return getFormatBits(halo.fmts,io);
  }
  public int getFormatBytes(int io) // --------------------------------------------------
  {
    return getFormatBytes(halo.fmts,io);
  }
  public int getFormatMode(int fmts,int io) // ------------------------------------------
  {
    int fmt = (fmts >> ((io-1)*8)) & 0xff;
    // 2 values per sample for complex, 1 otherwise.
    int spa = ((fmt & 8) != 0?2:1);
    return spa;
  }
  public int getFormatMode(int io) // ---------------------------------------------------
  {
    return getFormatMode(halo.fmts,io);
  }
  public int setFormats(String fo,String fi) // ----------------------------------------------------
  {
    // Stores the packed word in halo.fmts, which the one-argument format getters read.
    return (halo.fmts = getFormats(fo,fi));
  }

  // sequencer profiling
  public int setSCID(int index) // -----------------------------------------------------
  {
    halo.scid = index; return halo.scid;
  }
  public int setMCID(int index) // -----------------------------------------------------
  {
    halo.mcid = index; return halo.mcid;
  }

  // user updaters
  public void upDate(int val)  {};
  public void upDate(float val)  {};
  public void upDate(double val)  {};
  public void upDate(Object val)  {};

}
