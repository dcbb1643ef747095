/*
 Stand-in for the ICE acquisition card (PIC) and its driver, which can't be had here.
 It holds the card's DMA memory as one buffer in nxm.sys.lib.Native's address registry, seen at
 physical addresses PHYS onward, and answers what nxm.ice.lib.MDevIce asks of the card: its keys
 (0x81: physical base of the RAM disk) and host addresses of physical ranges for DMA maps.
 One card per device number, kept for the life of the process like the memory of a real card.
*/
package stubs.card;

import nxm.sys.lib.Native;

public class PicCard {
  /** Physical address of the card's DMA memory */
  public static final long PHYS = 0x10000000L;
  /** Memory size when no allocation limit is given */
  public static final long SIZE = 16 << 20;

  private static PicCard[] cards = new PicCard[4];
  private long vbase, bytes;

  private PicCard(long bytes) {
    this.bytes = bytes;
    vbase = Native.alloc((int)bytes);
  }

  /** The card of a device number, its memory maxalloc bytes (or SIZE) when first reached */
  public static synchronized PicCard get(int devno, long maxalloc) {
    if (devno < 0 || devno >= cards.length) return null;
    if (cards[devno] == null) cards[devno] = new PicCard(maxalloc > 0 ? maxalloc : SIZE);
    return cards[devno];
  }

  /** A key of the card as an int; 0x81 is the physical base of the RAM disk */
  public int getKeyL(int index, int key) {
    return (key == 0x81) ? (int)PHYS : 0;
  }

  /** Host address of a physical range, which must lie inside the card's memory */
  public long virt(long paddr, long len) {
    if (paddr < PHYS || paddr+len > PHYS+bytes)
      throw new IllegalArgumentException("PIC address 0x"+Long.toHexString(paddr)+"+"+len+" outside card memory");
    return vbase + (paddr - PHYS);
  }
}
