package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;

/**
 The data-file side of packets with a fixed-size header and a fixed number of data bytes each
 (ICE and SDDS): headers inline ahead of each packet's data, or in a detached header file.
 The header sits in buf at hoff, hlen bytes long, in data representation rep.
 **/
abstract class FixedPacket implements PacketHandler, Cloneable
 {
  public byte[] buf = new byte[64];
  protected int hoff, hlen, bpe = 1, size, count;
  protected String format, rep;
  private int ipoff, rhdrs;
  private double npktoff;

  FixedPacket(int hoff, int hlen, String rep)
   {
    this.hoff = hoff;
    this.hlen = hlen;
    this.rep = rep;
   }

  /** Name in the packet configuration, layout of a detached header record */
  abstract String name();
  abstract String subRecords();
  public abstract void setFormat(String format);

  /** Elements per packet */
  public int getSize()
   {
    return size;
   }

  /** Packet sequence count */
  public int getCount()
   {
    return count;
   }

  /** Copy a header into buf, taking up its fields */
  public void setBuffer(byte[] buffer, int boff)
   {
    System.arraycopy(buffer, boff+hoff, buf, hoff, hlen);
   }

  public void getBuffer(byte[] buffer, int boff)
   {
    System.arraycopy(buf, hoff, buffer, boff+hoff, hlen);
   }

  public String getConfiguration(DataFile df)
   {
    return (df.hp != null) ? name()+"/DET" : name();
   }

  public void setFileName(DataFile df, FileName filename)
   {
    DataFile hp = new DataFile();
    hp.init(null, filename, "3000", "NH", df.getPacketHandlerFlags());
    hp.setSubRecords(subRecords());
    hp.setDataRep(rep);
    df.hp = hp;
   }

  private int hbytes(DataFile df)
   {
    return (df.hp != null) ? 0 : hlen;
   }

  public double naturalDataOffset(DataFile df, double boffset)
   {
    int bpp = size*bpe;
    return Math.floor(boffset/bpp)*bpp;
   }

  public double dataToPacketOffset(DataFile df, double boffset)
   {
    int bpp = size*bpe;
    double npkt = (bpp > 0) ? Math.floor(boffset/bpp) : 0;	// no size yet: no packets yet
    ipoff = (int)(boffset - npkt*bpp);
    // Inside a packet its header has been passed already: inline it counts, detached it is read.
    if (ipoff > 0) npkt++;
    npktoff = npkt;
    return boffset + npkt*hbytes(df);
   }

  public double packetToDataOffset(DataFile df, double boffset)
   {
    int bpp = size*bpe;
    return Math.floor(boffset/(bpp+hbytes(df)))*bpp;
   }

  public void open(DataFile df)
   {
    setFormat(df.getFormat());
    if (df.hp != null) df.hp.open();
    ipoff = 0;
    if (!df.isInput) return;
    // The first header gives the packet size; the data reads start at the packet boundary again.
    byte[] b = new byte[64];
    if (df.hp != null)
     {
      df.hp.read(b, hoff, hlen);
      df.hp.seek(0.0);
     }
    else
     {
      df.io.seek((long)df.getDataStart());
      df.io.read(b, hoff, hlen);
      df.io.seek((long)df.getDataStart());
     }
    setBuffer(b, 0);
   }

  public void seek(DataFile df, double boffset)
   {
    boffset = dataToPacketOffset(df, boffset);
    if (df.hp != null) df.hp.seek(npktoff);
    if (df.io != null) df.io.seek((long)(df.getDataStart()+boffset));
   }

  public int read(DataFile df, byte[] buf, int boff, int bytes, long lbuf)
   {
    int ndo = bytes;
    rhdrs = 0;
    while (ndo > 0)
     {
      if (ipoff == 0)
       {
        int i = (df.hp != null) ? df.hp.read(this.buf, hoff, hlen) : df.io.read(this.buf, hoff, hlen);
        if (i < hlen) return (ndo < bytes) ? bytes-ndo : -1;
        setBuffer(this.buf, 0);
        rhdrs++;
       }
      int i = Math.min(ndo, size*bpe-ipoff);
      i = (buf != null) ? df.io.read(buf, boff, i) : df.io.read(lbuf, boff, i);
      if (i <= 0) return (ndo < bytes) ? bytes-ndo : -1;
      boff += i;
      ndo -= i;
      ipoff += i;
      if (ipoff == size*bpe) ipoff = 0;
     }
    return bytes;
   }

  /** Every packet of one write gets the header as it is; count and time change through the setters */
  public int write(DataFile df, byte[] buf, int boff, int bytes, long lbuf)
   {
    int ndo = bytes;
    while (ndo > 0)
     {
      if (ipoff == 0)
       {
        if (df.hp != null) df.hp.write(this.buf, hoff, hlen);
        else df.io.write(this.buf, hoff, hlen);
       }
      int i = Math.min(ndo, size*bpe-ipoff);
      i = (buf != null) ? df.io.write(buf, boff, i) : df.io.write(lbuf, boff, i);
      if (i < 0) return i;
      boff += i;
      ndo -= i;
      ipoff += i;
      if (ipoff == size*bpe) ipoff = 0;
     }
    return bytes;
   }

  public void close(DataFile df)
   {
    if (df.hp != null) df.hp.close();
   }

  public boolean hasHeader()
   {
    return rhdrs > 0;
   }

  /** A copy for another file; buf stays shared, so the headers one file reads pass on to the other */
  public PacketHandler cloneOf()
   {
    try { return (PacketHandler) clone(); }
    catch (CloneNotSupportedException e) { return null; }
   }
 }
