package nxm.ice.lib;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Time;

public class VRTPacket implements PacketHandler, Cloneable
 {

  private int O_HDR   = 0;
  private int O_SID   = 4;
  private int O_OUID  = 8;
  private int O_CID   = 12;
  private int O_TSIS  = 16;
  private int O_TSFS  = 20;
  private int O_TAIL  = 28;

  /**
   Organizational Unique Identifier used to mark an ICE packet.
   **/

  public static int OUID_ICE = 1068407;

  /**
   Integer and fractional time-stamp types
   **/

  public static int TSI_NONE = 0;
  public static int TSI_UTC  = 1;
  public static int TSI_GPS  = 2;
  public static int TSI_OTHER= 3;

  public static int TSF_NONE = 0;
  public static int TSF_CNT  = 1;
  public static int TSF_PSEC = 2;
  public static int TSF_FRC  = 3;

  /**
   The Ice class has its own flags, which apply to the common "=FLAGS"
   section of a configuration field, for use with certain handlers.
   The default is to use complete headers and trailers.
   **/

  public static String flagsList = "TRIM,BIGE,NOID,CTX";
  public static int FLG_NONE = 0;
  public static int FLG_TRIM = 1;  // Do not include the trailer word
  public static int FLG_BIGE = 2;  // Use big-endian data encoding
  public static int FLG_NOID = 4;  // Do not use ID fields
  public static int FLG_CTX  = 8;  // Write context packets


  /**
   This is the byte buffer for the internal packet header, which holds
   up to 32 bytes including the optional trailer.
   **/

  public byte[] buf = new byte[32];
  public byte[] cbuf;    // This context buffer is allocated upon demand


  /**
   The following are internal library variables, using int's where possible.
   **/

  private int headerOffset = 0;
  private int headerLength = 32;
  private int trailerOffset = 28;
  private int trailerLength = 4;

  private int fixedBytes = 80*18;
  private int hdr, chdr, cid, size, bits, fbits, count, ipoff;
  private int rhdrs, whdrs, flags, dataLength, totalLength, fdataLength;
  private String format;

  /**
   Reading/writing variables
   **/

  byte rep = (byte) 'E';
  private boolean isInput = false;
  private double npktoff;

  public VRTPacket()
   {
    this("SB", FLG_NONE);
   }

  public VRTPacket(String format, int flags)
   {
    // Order matters: rep must be set before any packing, the format before setInternals, and
    // setInternals before the setters that write at the offsets it computes.
    this.flags = flags;
    if ( (flags & FLG_BIGE) != 0 )
      setRep( (byte) 'I' );

    setFormat( format );
    if ( (flags & FLG_NOID) != 0 )
       hdr = 0x14600106;
    else
    if ( (flags & FLG_TRIM) != 0 )
       hdr = 0x18F00170;
    else
       hdr = 0x1CF00170;    // Default with class ID and trailer

    setInternals();
    if ( (flags & FLG_NOID) != 0 )
     {
      chdr = 0x416D000E;
      setTrailer(0xE4060000);
     }
    setCount( 0 );
    setSID( 1 );
    setOUID( OUID_ICE );
    setTC( 0.0, 0.0 );
   }

  public VRTPacket
   (	String format,	// Format of this VRT file
	int size,		// Size per packet record, in elements
	int flags	// Flags pertaining to this PacketHandler
   )
   {
    this( format, flags );
    setSize( size );
   }

///////////// HIDDEN METHODS ////////////////

  private void initFrom( DataFile df )
   {
    setRep((byte) df.getDataRep().charAt(0));
    // Read the first packet header, then seek back so the data reads start at the packet boundary.
    if (df.hp != null)
     {
      df.hp.seek( (long) df.getDataStart() );
      df.hp.read(buf, headerOffset, headerLength);
      df.hp.seek( (long) df.getDataStart() );
     }
    else
     {
      df.io.seek( (long) df.getDataStart() );
      df.io.read(  buf, headerOffset, headerLength );
      df.io.seek( (long) df.getDataStart() );
     }

    cid = Convert.unpackL(buf, O_CID, rep);
    hdr = Convert.unpackL(buf, O_HDR, rep);
    setInternals();
   }

  public void setFlags( int flags )
   {
    this.flags = flags;
   }
  
  private void setInternals() {
    // Low 6 bits of cid hold bits minus one, e.g. 15 gives 16: bits per component, as setFormat
    // and setBits count them, so complex data (the 0x2000 bit) are not doubled.
    bits = (cid & 0x3f) + 1;  // N bits - 1

    // Rebuild the layout from hdr: 8 bytes for HDR and SID, then 8 for OUID and CID, 12 for the
    // time stamp and 4 for the trailer. The full layout is 32 bytes, which fits buf. Absent fields
    // get offset -1, which the setters and getters test.
    headerLength = 8;
    trailerLength= 0;
    O_TAIL = O_TSFS= O_TSIS= O_CID= O_OUID= -1;
    if ((hdr & 0x08000000) != 0) {
      O_OUID = headerLength;
      headerLength += 4;
      O_CID = headerLength;
      headerLength += 4;
    }
    if ((hdr & 0x00F00000) != 0) {
      O_TSIS = headerLength;
      headerLength += 4;
      O_TSFS = headerLength;
      headerLength += 8;
    }
    if ((hdr & 0x04000000) != 0) {
      O_TAIL = headerLength;
      headerLength += 4;
      trailerLength = 4;
    }
    trailerOffset = headerLength - trailerLength;
    // The low 16 bits of hdr give the whole packet length in 32-bit words. For example, 100 words
    // is 400 bytes, and with a 32-byte header that leaves 368 data bytes.
    totalLength = (hdr & 0xFFFF) << 2;
    dataLength = totalLength - headerLength;
    // fdataLength is the data size expressed in the file format's element width. For example, with
    // bits 12 and fbits 16, 384 packed bytes become 512.
    fdataLength= fbits*dataLength/bits;
    size= (dataLength * 8) / bits;
  }
  
  public void createContextFor(int rate) {
    if ((flags & FLG_CTX) != 0) {
      chdr = 0x4160000E;
      long lrate = rate;
      long lform = 0x200003CFL;
      int indfld = 0x09A08000;
      cbuf = new byte[56];
      Convert.packL(cbuf,  0, chdr, rep);
      Convert.packL(cbuf, 20, indfld, rep);
      // The rate is stored shifted left 20 bits, e.g. 1000 becomes 1000 * 2^20.
      Convert.packX(cbuf, 40, lrate << 20, rep);
      Convert.packX(cbuf, 48, lform << 32, rep);
    }
  }
  
  /**
   * The context header is packed before its count is incremented, so each returned packet carries
   * the previous count. Bytes 4..19 of the data header are copied in. The returned cbuf is null
   * unless createContextFor ran with FLG_CTX.
   */
  public byte[] getNextContext() {
    if ((flags & FLG_CTX) != 0) {
      Convert.packL(cbuf, 0, chdr, rep);
      System.arraycopy(buf, O_SID, cbuf, O_SID, 16);
      int cnt = (chdr >> 16) & 0xF;
      cnt++;
      // The count is 4 bits wide (bits 16..19) and wraps from 15 to 0.
      chdr= (chdr & ~0x0F0000) | ((cnt & 0xF) << 16);
    }
    return cbuf;
  }

  public void setRep(byte rep) {
    this.rep = rep;
  }

  public byte getRep() {
    return rep;
  }

  public int getHeaderLength() {
    return headerLength;
  }

  public int getDataLength() {
    return dataLength;
  }

  public void setSize(int elem) {
    size = elem;
    // The byte count truncates and setBytes recomputes size from it, so elem*bits should be a
    // multiple of 8 for size to survive unchanged.
    setBytes((elem * bits)/8);
  }

  public int getSize() {
    return size;
  }

  public void setBytes(int bytes) {
    size = (bytes * 8)/bits;
    dataLength = bytes;
    // Data length in the file format's bits per element
    fdataLength= fbits*dataLength/bits;
    totalLength = headerLength + dataLength;
    // Round up to whole 32-bit words, e.g. 32 + 30 = 62 bytes gives 16 words. Only the low 16 bits
    // of hdr are replaced.
    int pktsize = (totalLength + 3) >> 2;
    hdr = (hdr & 0xFFFF0000) | pktsize;
    Convert.packL(buf, O_HDR, hdr, rep);
  }

  public int getBytes() {
    return dataLength;
  }

  public void setTrailer(int trailer)
   {
    if ( O_TAIL > 0 )
      Convert.packL( buf, O_TAIL, trailer, rep );
   }

  public void setSID( int sid )
   {
    Convert.packL(buf, O_SID, sid, rep);
   }

  public int getSID()
   {
    return Convert.unpackL(buf, O_SID, rep);
   }

  public void setOUID(int ouid) {
    if ( O_OUID > 0 )
      Convert.packL(buf, O_OUID, ouid, rep);
  }

  public int getOUID() {
    return (O_OUID < 0) ? 0 :
           Convert.unpackL(buf, O_OUID, rep);
  }

  public void setICID(int icid) {
    setCID((cid & 0xFFFF) | (icid << 16));
  }

  public int getICID() {
    return (cid >> 16) & 0xFFFF;
  }

  public void setCID(int cid) {
    this.cid = cid;
    if ( O_CID > 0 )
      Convert.packL(buf, O_CID, cid, rep);
  }

  public int getCID() {
    return cid;
  }

  public void setCount(int count)
   {
    this.count = count;
    // Only 4 bits reach the header, but this.count keeps the unmasked value.
    hdr = (hdr & 0xFFF0FFFF) | ((count & 0xF) << 16);
    Convert.packL( buf, O_HDR, hdr, rep );
   }

  public int getCount()
   {
    // On input the count comes from the last header read into buf.
    if ( isInput )
     {
      int hdr = Convert.unpackL( buf, O_HDR, rep );
      count = (hdr >> 16) & 0x000F;
     }
    return count;
   }

  public void upCount()
   {
    count++;
    setCount( count );
   }

  public void setFormat(String format)
   {
    // Returns early when the format is unchanged, leaving cid and bits as they are. An unallowed
    // format is only printed.
    if (format.equals(this.format))
      return;
    this.format = format;
    // Set up the VRT-required fields
    if (!DataFile.checkFormat(format, "S#,C#"))
      System.out.println("Unallowed format="+format);
    char mode = format.charAt(0);
    char type = format.charAt(1);
    int  bps = Data.getBPS(type);
    // A negative BPS is taken as bits, a positive one as bytes, e.g. 2 bytes gives 16 bits and fb
    // 15.
    fbits = bits = (bps < 0) ? -bps : (bps * 8);
    int fb = bits - 1;
    int tb = 0;
    if ( type == 'F' ) tb = 0x0E;
    if ( type == 'D' ) tb = 0x0F;
    if ( mode == 'C' ) tb|= 0x20; // Complex
    // The type code goes into bits 8..13; complex sets 0x2000, which marks complex data.
    cid = (cid & 0xFFFF0000) | (tb << 8) | (fb & 0x3F);
    if ( O_CID > 0 )
      Convert.packL(buf, O_CID, cid, rep);
   }

  public String getFormat()
   {
    return format;
   }

  public void setBits(int bits)
   {
    this.bits = bits;
    int fb = bits - 1;
    // fbits is left alone, so after this read and write pack and unpack between fbits and bits.
    cid = (cid & 0xFFFFFF00) | (fb & 0x3F);
    if ( O_CID > 0 )
      Convert.packL(buf, O_CID, cid, rep);
   }

  public int getBits()
   {
    return bits;
   }

  public void setTC(double wsec, double fsec)
   {
    int isec = (int) (long) wsec;   // the field is 32 bits unsigned: its low 32 bits
    // Round the fraction to picoseconds. A negative result borrows a second, e.g. 5 s and -0.25 s
    // become 4 s and 750000000000 ps.
    long psec = (long) (fsec*1e12 + 0.5);
    
    if (psec < 0) {
      isec--;
      psec = (long) (psec + 1.0e12);
    }
    if (O_TSIS > 0)
      Convert.packL(buf, O_TSIS, isec, rep);
    if (O_TSFS > 0)
      Convert.packX(buf, O_TSFS, psec, rep);
    // The time-stamp types are set to UTC and picoseconds even when the time fields are absent.
    hdr = (hdr & 0xFF0FFFFF) | (TSI_UTC << 22) | (TSF_PSEC << 20);
    Convert.packL(buf, O_HDR, hdr, rep);

   }

  public Time getTC() {
    // Absent time fields read as zero.
    int isec = (O_TSIS < 0) ? 0: Convert.unpackL(buf, O_TSIS, rep);
    long psec = (O_TSFS < 0) ? 0 : Convert.unpackX(buf, O_TSFS, rep);

    double wsec = isec & 0xFFFFFFFFL;   // unsigned
    double fsec = psec*1.0e-12;
    return new Time(wsec, fsec);
   }

  /**
   Pack data in place from ibits per element into obits per element.
   **/

  private void pack(byte[] buf, int boff, int n, int ibits, int obits)
   {
    // Narrows each element in place from front to back. This is possible because obits <= ibits,
    // so output never overtakes unread input. The top obits bits are kept, e.g. 16 to 12 bits
    // turns 0xABC0 into 0xABC. With 'I' the bits inside a byte run from the most significant end.
    int iadr = 0, oadr = 0, diff=ibits - obits;

    if (rep == (byte) 'I') {
      for (int i = 0; i < n; i++) {
        iadr = boff*8 + i*ibits;
        oadr = boff*8 + i*obits;
        for (int j = 0; j < obits; j++) {
          int ibyt = iadr>>3;
          int ibit = 7 & ~ iadr;
          int obyt = oadr>>3;
          int obit = 7 & ~ oadr;

          if ((buf[ibyt] & (1 << ibit)) == 0)
            buf[obyt] &= ~(1 << obit);
          else
            buf[obyt] |= (1 << obit);
          iadr++;
          oadr++;
        }
      }
    } else {
      for (int i = 0; i < n; i++) {
        iadr= boff*8 + i*ibits + diff;
        oadr= boff*8 + i*obits;
        for (int j = 0; j < obits; j++) {
          int ibyt = iadr >> 3;
          int ibit = iadr & 7;
          int obyt = oadr >> 3;
          int obit = oadr & 7;

          if ((buf[ibyt] & (1 << ibit)) == 0)
            buf[obyt] &= ~(1 << obit);
          else
            buf[obyt] |= (1 << obit);

          iadr++;
          oadr++;
        }
      }
    }
  }

  /**
   Unpack data in place from IBITS to OBITS per element.
   **/

  private void unpack(byte[] buf, int boff, int n, int ibits, int obits) {
    // Widens each element from back to front so that no input is overwritten before it is read.
    // Input fills the top of each output element and the low bits are cleared, e.g. 12 to 16 bits
    // turns 0xABC into 0xABC0.
    int diff=ibits - obits;
    if (rep == (byte) 'I') {
      for (int i = n; i > 0; i--) {
        int iadr = boff*8 + i*ibits - 1 - diff, oadr = boff*8 + i*obits - 1;
        for (int j = 0; j < obits; j++) {
          int ibyt = iadr>>3;
          int ibit = 7 & ~ iadr;
          int obyt = oadr>>3;
          int obit = 7 & ~ oadr;

          if ( (j+diff >= 0) && 
                ((buf[ibyt] & (1 << ibit)) != 0))
            buf[obyt] |= (1 << obit);
          else
            buf[obyt] &= ~(1 << obit);
          iadr--;
          oadr--;
        }
      }
    } else {
      for (int i = n; i > 0; i--) {
        int iadr= boff*8 + i*ibits - 1;
        int oadr= boff*8 + i*obits - 1;
        for (int j = obits - 1; j >= 0; j--) {
          int ibyt = iadr >> 3;
          int ibit = iadr & 7;
          int obyt = oadr >> 3;
          int obit = oadr & 7;

          if ((j+diff >= 0) && ((buf[ibyt] & (1 << ibit)) != 0))
            buf[obyt] |= (1 << obit);
          else
            buf[obyt] &= ~(1 << obit);

          iadr--;
          oadr--;
        }
      }
    }
  }

  /**
   Return a shortcut string that acts as a configuration shorthand:
   "VRT", followed by "/DET" and any auxiliary text when a detached
   header file is used.
   **/

  public String getConfiguration(DataFile df)
   {
    String config = "VRT";
    if (df.hp != null)
     {
      config += "/DET";
      if (df.hp.aux != null && df.hp.aux.length() > 0) config+= "=" + df.hp.aux;
     }
    return config;
    }

  /**
   If a detached header file is being assumed, it needs to be established
   and associated with the data file.  Each PacketHandler may have its own
   way of handling this detached header.
   **/

  public void setFileName(DataFile df, FileName filename)
   {
    DataFile hp = new DataFile();
    hp.init(null, filename, "3000", "NH", df.getPacketHandlerFlags());

    // These sub-records are the 32-byte full header layout, with TCFS taking 8 bytes.
    String srec = "HDR|SL,SID|SL,OUID|SL,PIC|SL,TCIS|SL,TCFS|SX,TLR|SL";
    hp.setSubRecords(srec);
    if (rep == (byte) 'I')
      hp.setDataRep("IEEE");
    if (rep == (byte) 'E')
      hp.setDataRep("EEEI");
    df.hp = hp;
   }

  /**
   Take a data byte offset and move it down to the nearest natural
   packet-data boundary.  In this case, it is just a multiple of fixed
   sized packet data buffer.
   **/

  public double naturalDataOffset(DataFile df, double boffset)
   {
    int  bpp = fdataLength;  // Bytes per packet
    double npkt= Math.floor( boffset/bpp );

    return npkt*bpp;
   }

  /**
   Take the data byte offset and move it to the appropriate point in
   the corresponding physical file, which in some cases includes the
   packet headers.
   **/

  public double dataToPacketOffset(DataFile df, double boffset)
   {
    double    npkt, bpkthdr;

    npkt= Math.floor( boffset / fdataLength );
    bpkthdr= npkt*headerLength;
    // Convert from file-format bits to packed bits per element
    if (bits != fbits) boffset=(boffset*bits)/fbits;
    // Worked example, inline headers: 1000 data bytes, a 32-byte header and a 4-byte trailer make
    // a 1032-byte packet. Offset 2500 falls in packet 2 (which starts at 2064) with ipoff 500. The
    // result is 2500 + 64 + 28 = 2592, the 28 being the header that precedes this packet's data.
    ipoff=(int) (boffset - npkt*dataLength);

    if (df.hp == null)
     { // Headers are inline with the data
      boffset += bpkthdr;
      // When ipoff is 0 the header is not skipped, because read and write emit it themselves.
      if (ipoff > 0) boffset += headerLength-trailerLength;
     }
    else // Detached header file: track the header record
     {
      // A detached header record is already consumed once the packet is entered, so round up.
      if (ipoff > 0) npkt++;
      npktoff = npkt;
     }

    return boffset;
   }

  /**
   Take a true physical file offset and position it on the corresponding
   data offset, taking into account the packet headers.
   @param boffset is the byte offset into the complete file, as when NBPD
   is defined for the DataFile.  Otherwise, it would be the byte offset
   into the data portion of the datafile.  Thus when calling packet handlers
   from the DataFile.read() or DataFile.write() methods, these must be
   indices into the data array -- not the physical file.
   **/

  public double packetToDataOffset(DataFile df, double boffset)
   {
    int       bpp = dataLength;  // Bytes of data per packet
    if ( df.hp == null )          // If adding the size of the tail
     bpp+= headerLength;          // and head....

    // Whole packets only: 2592 / 1032 gives 2, which maps to data offset 2000 (the packet start,
    // not 2500).
    double ppp = Math.floor( boffset/bpp );
    return  ppp*fdataLength;
   }

  /**
   Set up this handler as a read or write
   @param df is the DataFile in question
   **/

  public void open( DataFile df )
   {
    isInput = df.isInput;
    setFormat( df.getFormat() );

    if (df.hp != null)        // If header-file is needed
      df.hp.open();           // Open a detached-header file ?

    if (isInput)
      initFrom(df);
   }

  /**
   Position this packet handler on offset boffset relative
   to the start of the DataFile.  The offset is modulo the physical file
   system, hence it may mean different packets if NBPD is defined.
   **/

  public void seek( DataFile df, double boffset )
   {
    boffset= dataToPacketOffset( df, boffset );
    if ( df.hp != null )
      df.hp.seek( npktoff );
    if ( df.io != null )
      df.io.seek( (long) (df.getDataStart()+boffset) );

   }

  /**
   Read in the data as per data-file conventions.  This may involve reading
   in the packet header and discarding it on the fly, depending on the
   order being sought.
   @param df is the relevant DataFile
   @param buf is the data buffer to read into, or null
   @param boff is the offset within BUF
   @param bytes is the number of bytes to read
   @param lbuf is a long buffer, used in case BUF is null
   @return the number of bytes read, or an error code
   **/

  public int read( DataFile df, byte[] buf, int boff, int bytes, long lbuf )
   {
    int   i, nbp= getBytes(), fboff = boff;
    // ndo counts bytes as stored in the file (packed bits), while bytes counts bytes in the
    // caller's format.
    int   ndo = bits != fbits ? (bytes*bits/fbits) : bytes;
    int   nelem = (bytes*8/fbits);

    rhdrs= 0;
    while (ndo > 0)
     {
      if (ipoff == 0)
       {
        // A new packet starts when ipoff is 0. Inline, only the header part is read here; the
        // trailer sits after the data and is read into the end of buf.
        if (df.hp != null)
          df.hp.read(this.buf, headerOffset, headerLength);
        else    // Just re-read partial header (discarding old trailer)
          df.io.read(this.buf, headerOffset, headerLength-trailerLength);
        rhdrs++;
       }

      // Short reads are allowed; the loop continues until ndo is used up.
      i = Math.min(ndo, nbp-ipoff);
      if ( buf != null )
        i=df.io.read(buf, boff, i);
      else
        i=df.io.read(lbuf, boff, i);
      if (i < 0) return i;
      boff+= i;
      ndo-= i;
      ipoff+= i;
      if (ipoff == nbp)
        ipoff = 0;

      // Read in trailer IFF in regular file....

      if (ipoff == 0 && df.hp == null)
        df.io.read(this.buf, trailerOffset, trailerLength);

     }

    // Expansion happens in place after all packets are read, so buf must hold the full unpacked
    // size.
    if (bits != fbits) unpack(buf, fboff, nelem, bits, fbits);
    return bytes;
   }

  /**
   Write the data as per data-file conventions.  This may need to add
   packet headers to anything supplied through this interface.
   **/

  public int write( DataFile df, byte[] buf, int boff, int bytes, long lbuf )
   {
    int   i, nbp= getBytes();
    int   ndo = bits != fbits ? (bytes*bits/fbits) : bytes;
    int   nelem = (bytes*8/fbits);

    // The caller's buffer is packed in place, so its contents change.
    if (bits != fbits) pack(buf, boff, nelem, fbits, bits);

    whdrs=0; i=0;
    while (ndo > 0)
     {
      if (ipoff == 0)
       {
        // Every packet in this call gets the same header bytes; count and time change only through
        // the setters.
        if (df.hp != null)
          df.hp.write(this.buf, headerOffset, headerLength);
        else   // Just write partial header (no trailer)
          df.io.write(this.buf, headerOffset, headerLength-trailerLength);
        whdrs++;
       }
      i = Math.min(ndo, nbp-ipoff);
      if ( buf != null )
        i=df.io.write(buf, boff, i);
      else
        i=df.io.write(lbuf, boff, i);
      if (i < 0) return i;
      boff+= i;
      ndo-= i;
      ipoff+= i;
      if (ipoff == nbp) ipoff = 0;
      // Write out trailer IFF in regular file
      if (ipoff == 0 && df.hp == null)
       df.io.write(this.buf, trailerOffset, trailerLength);

     }

    return bytes;
   }

  /**
   Close this packet handler and its detached header file, if any.
   @param df is the relevant DataFile
   **/

  public void close( DataFile df )
   {
    if (df.hp != null)
      df.hp.close();
   }

  /**
   Required methods
   **/

  public boolean hasHeader()
   {
    return rhdrs > 0;
   }

  /**
   Return a string to be used for user header (or record) inspection.
   The last header encountered is returned.
   **/

  public String listHeader()
   {
    Time t=getTC();
    String ts = (t != null) ? t.toString(12) : null;
    String list= "VRT-Packet ID="+Convert.l2x(getOUID())+
	" Stream=" +  getSID() +
	" Count=" +   getCount() +
	" Size=" +    getSize() +
	" Bits=" +    getBits() +
	" TC=" +      ts;

    return list;
   }

  /**
   Create a copy of this Class, suitable for use by threads.
   **/

  public PacketHandler cloneOf()
   {
    PacketHandler ph=null;
    try
     {
      // clone() is shallow, so the copy gets its own buf and cbuf. On failure this returns null.
      VRTPacket p= (VRTPacket) clone();
      p.buf= buf.clone();
      if (cbuf != null) p.cbuf= cbuf.clone();
      ph= p;
     }
    catch (Exception e) { }

    return ph;
   }

  /**
   Copy the packet header into or out of the internal byte buffer
   **/

  public void setBuffer( byte[] buffer, int boff )
   {
    // Only the raw bytes are copied; hdr, cid and the layout fields are not rederived. As with a
    // header read, getCount then takes the count from them.
    System.arraycopy(buffer, boff, buf, headerOffset, headerLength);
    isInput = true;
   }

  public void getBuffer( byte[] buffer, int boff )
   {
    System.arraycopy(buf, headerOffset, buffer, boff, headerLength);
   }

 }
