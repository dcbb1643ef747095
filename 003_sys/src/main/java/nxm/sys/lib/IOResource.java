package nxm.sys.lib;

import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An I/O resource reached by URL (see MidasIO.findResource). Set M, then setURL, then dir
 * (&lt;0 read an existing resource, 0 read and write an existing one, 1 create or truncate) and,
 * for new resources, length, then open. offset is the current byte position.
 * This base class is also the resource of URLs that are only named, never opened (udp:).
 */
public class IOResource {

  public Midas M;
  public String urlstr;
  public boolean isOpen;
  public int dir;
  public long length = Long.MAX_VALUE;  // unbounded until a new resource's size is set
  public long offset;
  public Table qualTable;

  public void setURL(String url) { urlstr = url; }
  public String getURL() { return urlstr; }

  public boolean exists() { return false; }
  public boolean open() { return isOpen; }
  public boolean close() { isOpen = false; return true; }
  public boolean isFile() { return false; }
  public boolean isContainer() { return false; }
  /** True for resources whose data arrives over time (avail() is less than what will come) */
  public boolean isStreaming() { return false; }
  public boolean delete() { return false; }

  /** Reads up to len bytes; returns the count, 0 when none is there now, -1 at the end */
  public int read(byte[] buf, int off, int len) { return -1; }
  public int write(byte[] buf, int off, int len) { return -1; }
  /** Native-buffer I/O: only card resources support it */
  public int read(long lbuf, int off, int len) { return -1; }
  public int write(long lbuf, int off, int len) { return -1; }

  public boolean seek(long off) { offset = off; return true; }

  /** Reads at a byte position of the resource; the current position is kept */
  public int read(byte[] buf, int off, int len, long pos) {
    long cur = offset;
    seek(pos);
    int n = read(buf, off, len);
    seek(cur);
    return n;
  }

  /** Writes at a byte position of the resource; the current position is kept */
  public int write(byte[] buf, int off, int len, long pos) {
    long cur = offset;
    seek(pos);
    int n = write(buf, off, len);
    seek(cur);
    return n;
  }

  public long getLength() { return length; }
  public long avail() { return getLength() - offset; }
  public long lastModified() { return 0; }
  public String[] getEntryList(FilenameFilter filter) { return null; }
  public IOResource getEntry(String name) { return null; }

  public InputStream getInputStream() {
    return new InputStream() {
      public int read() { byte[] b = new byte[1]; return (read(b, 0, 1) == 1)? b[0]&0xFF : -1; }
      public int read(byte[] b, int off, int len) {
        int n = IOResource.this.read(b, off, len);
        return (n <= 0 && len > 0)? -1 : n;
      }
      public void close() { IOResource.this.close(); }
    };
  }

  public OutputStream getOutputStream() {
    return new OutputStream() {
      public void write(int b) throws IOException { write(new byte[]{(byte)b}, 0, 1); }
      public void write(byte[] b, int off, int len) throws IOException {
        if (IOResource.this.write(b, off, len) != len) throw new IOException("Write failed on " + urlstr);
      }
      public void close() { IOResource.this.close(); }
    };
  }

  @Override
  public String toString() { return getClass().getSimpleName() + ": " + urlstr; }
}
