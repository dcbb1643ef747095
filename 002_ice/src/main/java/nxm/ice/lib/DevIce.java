package nxm.ice.lib;

/**
 The device layer of the acquisition card; here its DMA maps of card memory into the host.
 **/
public class DevIce
 {
  public static class DmaMap
   {
    public int mode;
    public long bytes, paddr;
    public MDevIce dev;
    public String devn;

    /** The card's memory is one contiguous host buffer, paged or not */
    public void setPaged(boolean paged)
     {
     }

    /** Host address of bytes at offset in the map */
    public long getVirtualAddress(long offset, int bytes)
     {
      return dev.card().virt(paddr+offset, bytes);
     }

    public void close()
     {
      close(0);
     }

    public void close(int flags)
     {
      bytes = 0;
     }
   }
 }
