package nxm.ice.lib;

import nxm.sys.lib.Data;

/**
 SDDS packets: a 56-byte big-endian header (at offset 8 of buf) ahead of 1024 data bytes.
 The frame sequence count skips 31 in each block of 32 (the parity slot) and wraps at 16 bits.
 **/
public class SDDSPacket extends FixedPacket
 {
  /** Header fields from the header start: format ID, frame sequence, data bytes per packet */
  private static int O_FID=0, O_FSN=2, O_PSIZE=40;
  public static int BYTES = 1024;

  public SDDSPacket()
   {
    super(8, 56, "IEEE");
    setFormat("SI");
    pack(O_PSIZE, 4, BYTES);
   }

  String name()
   {
    return "SDDS";
   }

  String subRecords()
   {
    return "FID|SI,FSN|SI,MSPTR|SI,MSDELTA|SI,TTAG|SX,TTAGE|SL,DFDT|SL,CLOCK|SX,SSC1|SL,SSC2|SL,PSIZE|SL,AAD|SL,AAD2|SX";
   }

  private void pack(int off, int len, long v)
   {
    for (int i = len-1; i >= 0; i--, v >>= 8) buf[hoff+off+i] = (byte)v;
   }

  /** Format ID: standard-format bit, complex bit, bits per sample */
  public void setFormat(String format)
   {
    this.format = format;
    bpe = Data.getBPA(format);
    size = BYTES/bpe;
    int bps = 8*bpe/(format.charAt(0) == 'C' ? 2 : 1);
    pack(O_FID, 2, 0x8000 | (format.charAt(0) == 'C' ? 0x1000 : 0) | bps);
   }

  public void upCount()
   {
    if ((++count & 0x1f) == 0x1f) count++;
    count &= 0xffff;
    pack(O_FSN, 2, count);
   }

  public void setBuffer(byte[] buffer, int boff)
   {
    super.setBuffer(buffer, boff);
    count = ((buf[hoff+O_FSN] & 0xff) << 8) | (buf[hoff+O_FSN+1] & 0xff);
   }

  public String listHeader()
   {
    return "SDDS-Packet Count=" + count + " Size=" + size + " Format=" + format;
   }
 }
