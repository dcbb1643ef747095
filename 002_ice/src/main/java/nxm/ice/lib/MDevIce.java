package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import stubs.card.PicCard;

/**
 The host side of an acquisition card (PIC): open it, read its keys, map its DMA memory.
 The card is the stand-in stubs.card.PicCard, chosen by DEVNO= of the configuration.
 **/
public class MDevIce
 {
  private int devno;
  private long maxalloc;

  public MDevIce(Object ref, String config)
   {
    int i = config.indexOf("DEVNO=");
    if (i >= 0) devno = Convert.s2l(config.substring(i+6).split(",")[0]);
   }

  /** Configuration of a card alias: PIC<n><mode> is card n (e.g. PIC1AUTO gives
      ICEPIC,DEVNO=0,IOM=AUTO,PM=AUTO); other text is a configuration already */
  public static String getConfig(Args args, String alias)
   {
    if (!alias.startsWith("PIC") || alias.length() < 4 || !Character.isDigit(alias.charAt(3))) return alias;
    String mode = (alias.length() > 4) ? alias.substring(4) : "NONE";
    return "ICEPIC,DEVNO=" + (alias.charAt(3)-'1') + ",IOM=" + mode + ",PM=" + mode;
   }

  PicCard card()
   {
    return PicCard.get(devno, maxalloc);
   }

  /** @return 1 when the card is there, 0 if not */
  public int open()
   {
    return (card() != null) ? 1 : 0;
   }

  public void close()
   {
   }

  /** Size of the card's memory, when it is first reached */
  public void setMaxAlloc(long bytes)
   {
    maxalloc = bytes;
   }

  public int getKeyL(int index, int key)
   {
    return card().getKeyL(index, key);
   }

  /** A 32-bit physical address key as the unsigned byte address */
  public long phys2long(int v)
   {
    return v & 0xFFFFFFFFL;
   }

  public DevIce.DmaMap getMap()
   {
    DevIce.DmaMap map = new DevIce.DmaMap();
    map.dev = this;
    return map;
   }

  /** Map of the data of a file on the card's RAM disk (a ramd: block); null for other files */
  public DevIce.DmaMap mapFile(DataFile f)
   {
    if (!(f.io instanceof IceBlockResource)) return null;
    DevIce.DmaMap map = getMap();
    map.paddr = ((IceBlockResource)f.io).getPhysicalAddress() + (long)f.getDataStart();
    map.bytes = (long)f.getDataSize();
    return map;
   }
 }
