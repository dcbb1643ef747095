/*
 * Declares the operations a data file delegates to a packet-format plug-in: offset conversion
 * between data and packet byte positions, file open, seek, read, write and close, header listing,
 * and copying. Every file operation takes the DataFile it serves as its first argument.
 */
package nxm.sys.inc;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;

/** A packet format plug-in of a data file. Offsets are in bytes. */
public interface PacketHandler {

  public String getConfiguration(DataFile df);
  public void setFileName(DataFile df, FileName name);
  public double naturalDataOffset(DataFile df, double boffset);
  public double dataToPacketOffset(DataFile df, double boffset);
  public double packetToDataOffset(DataFile df, double boffset);
  public void open(DataFile df);
  public void seek(DataFile df, double boffset);
  public int read(DataFile df, byte[] buf, int boff, int bytes, long lbuf);
  public int write(DataFile df, byte[] buf, int boff, int bytes, long lbuf);
  public void close(DataFile df);
  public boolean hasHeader();
  public String listHeader();
  /**
   * The handler returns a PacketHandler copy through cloneOf, so one configured handler can serve
   * as the template for another file.
   */
  public PacketHandler cloneOf();
  public void setBuffer(byte[] buffer, int boff);
  public void getBuffer(byte[] buffer, int boff);
}
