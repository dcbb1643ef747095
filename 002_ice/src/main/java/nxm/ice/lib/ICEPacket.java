package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;

/**
 ICE packets: a 64-byte header (little-endian) ahead of each packet of data, in a data file
 or at the start of a datagram.
 **/
public class ICEPacket extends FixedPacket
 {
  /** Header fields: keyword, count, elements, time code, format, rep; the rest is reserved */
  private static int O_KEY=0, O_COUNT=4, O_ELEM=8, O_TCWS=16, O_TCFS=24, O_TCOFF=32, O_TCAVG=40,
                     O_TCST=48, O_FORM=52, O_REP=54;
  /** Keyword of an ICE header, the first word as PKT2DAT recognizes it */
  private static int KEY = 0x00676665;

  public ICEPacket()
   {
    this("SB", 0, 0);
   }

  public ICEPacket(String format, int size, int flags)
   {
    super(0, 64, "EEEI");
    Convert.packL(buf, O_KEY, KEY);
    buf[O_REP] = (byte)'E';
    setFormat(format);
    setSize(size);
   }

  String name()
   {
    return "ICE";
   }

  String subRecords()
   {
    return "KEY|SL,COUNT|SL,ELEM|SL,RES1|SL,TCWS|SD,TCFS|SD,TCOFF|SX,TCAVG|SD,TCST|SL,FORM|SI,REP|SI,RES2|SX";
   }

  public void setFormat(String format)
   {
    this.format = format;
    bpe = Data.getBPA(format);
    buf[O_FORM] = (byte)format.charAt(0);
    buf[O_FORM+1] = (byte)format.charAt(1);
   }

  public void setSize(int elem)
   {
    size = elem;
    Convert.packL(buf, O_ELEM, elem);
   }

  public void upCount()
   {
    Convert.packL(buf, O_COUNT, ++count);
   }

  /** Copy the time code from another header */
  public void setTC(ICEPacket from)
   {
    if (from != this) System.arraycopy(from.buf, O_TCWS, buf, O_TCWS, O_FORM-O_TCWS);
   }

  /** Set the time code: element offset in the packet, status, average and the time itself */
  public void setTC(long tcoff, int tcstatus, double tcavg, double wsec, double fsec)
   {
    Convert.packD(buf, O_TCWS, wsec);
    Convert.packD(buf, O_TCFS, fsec);
    Convert.packX(buf, O_TCOFF, tcoff);
    Convert.packD(buf, O_TCAVG, tcavg);
    Convert.packL(buf, O_TCST, tcstatus);
   }

  public void setBuffer(byte[] buffer, int boff)
   {
    super.setBuffer(buffer, boff);
    count = Convert.unpackL(buf, O_COUNT);
    size = Convert.unpackL(buf, O_ELEM);
    if (buf[O_FORM] > ' ') setFormat(new String(buf, O_FORM, 2));
   }

  /** Without a size the packets take the length of the first write */
  public int write(DataFile df, byte[] buf, int boff, int bytes, long lbuf)
   {
    if (size == 0) setSize(bytes/bpe);
    return super.write(df, buf, boff, bytes, lbuf);
   }

  public String listHeader()
   {
    return "ICE-Packet Count=" + count + " Size=" + size + " Format=" + format +
           " TC=" + Convert.unpackD(buf, O_TCWS) + "+" + Convert.unpackD(buf, O_TCFS);
   }
 }
