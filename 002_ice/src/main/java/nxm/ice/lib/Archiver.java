package nxm.ice.lib;

import java.io.File;
import java.io.RandomAccessFile;

import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;

/**
 Writes packets to an archive: the next free file of the ArchSFN series NAME_nnnn, a data file
 of ICE packets. Also streams an archive file out (export) or in (import) as bytes, for HArchive.
 **/
public class Archiver
 {
  public boolean isOpen;
  private DataFile df;
  private ICEPacket pkh;
  private boolean hdrs = true;
  private int nchan;
  private RandomAccessFile raf;
  private long esize;

  public Archiver()
   {
   }

  /** The archive named name takes its header from template */
  public void init(Primitive owner, String name, DataFile template, int flags)
   {
    int index = ArchSFN.lowest(name);
    while (exists(ArchSFN.name(name, index))) index++;
    df = new DataFile(owner, ArchSFN.name(name, index), template, flags);
   }

  private static boolean exists(String name)
   {
    File f = new File(name).getAbsoluteFile();
    String[] names = f.getParentFile().list();
    for (int i = 0; names != null && i < names.length; i++)
      if (names[i].startsWith(f.getName())) return true;
    return false;
   }

  public void setPacketHandler(ICEPacket p)
   {
    pkh = p;
    df.setPacketHandler(p);
   }

  /** The header of the next packets; writes then carry data only */
  public void setPktHeader(PacketHandler p)
   {
    hdrs = false;
    if (p instanceof ICEPacket) pkh.setTC((ICEPacket)p);
   }

  public void setNChan(int n)
   {
    nchan = n;
   }

  public void setFS(int frameSize)
   {
    df.setFS(frameSize);
   }

  public void open(int flags)
   {
    if (nchan > 1) df.setFS(nchan);	// channels interleave as the elements of a frame
    isOpen = df.open(flags);
   }

  /** Write whole packets (header and data) of len bytes from the network, else len elements of data */
  public void write(int chan, byte[] buf, int off, int len, int flags)
   {
    if (hdrs)
     {
      pkh.setBuffer(buf, off);
      off += 64;
      len -= 64;
     }
    else len *= df.bpa;
    if (len > 0) df.write(buf, off, len);
    if (!hdrs) pkh.upCount();
   }

  public double getOffset()
   {
    return df.getOffset();
   }

  public void close()
   {
    if (df != null) df.close();
    try { if (raf != null) raf.close(); }
    catch (Exception e) { }
    isOpen = false;
   }

  /** An archive file as a byte stream: dir -1 to read it out, 1 to write it from header512 on */
  public static Archiver openForExport(Midas M, String path, byte[] header512, int dir)
   {
    Archiver a = new Archiver();
    try
     {
      File f = new File(path);
      if (dir < 0)
       {
        a.raf = new RandomAccessFile(f, "r");
        a.esize = a.raf.length();
       }
      else
       {
        a.raf = new RandomAccessFile(f, "rw");
        a.raf.setLength(0);
        a.raf.write(header512, 0, 512);
        a.esize = DataFile.getFileSize(header512);
       }
      a.isOpen = true;
     }
    catch (Exception e) { Shell.warning("Archive " + path + ": " + e); }
    return a;
   }

  public long getExportSize()
   {
    return esize;
   }

  public int readExport(byte[] buf, long offset, int bytes)
   {
    try
     {
      raf.seek(offset);
      return raf.read(buf, 0, bytes);
     }
    catch (Exception e) { return -1; }
   }

  public void writeExport(byte[] buf, int bytes)
   {
    try { raf.write(buf, 0, bytes); }
    catch (Exception e) { Shell.warning("Archive import: " + e); }
   }
 }
