/*
 * Gives byte access to a local file, or read-only stream access to any other URL Java can open,
 * picked when setURL parses the string. Call setURL first, then set dir and call open. A file gets
 * a RandomAccessFile, so seeks and positional reads and writes work. A URL gets a forward-only
 * InputStream. offset tracks the position, and read, write and seek update it.
 */
package nxm.sys.lib;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * The I/O resource of a plain file, named by a path or a file: URL. Other URLs that Java can
 * open (jar:, as class-path resources inside JARs give) are read as streams.
 */
public class FileResource extends IOResource {

  private File file;
  private RandomAccessFile raf;
  private URL url;
  private InputStream in;

  @Override
  public void setURL(String str) {
    super.setURL(str);
    url = null;
    // toURI decodes escapes such as %20. If it throws, for example on an unescaped space, the raw
    // text after "file:" is used as the path.
    if (str.startsWith("file:")) {
      try { file = new File(new URL(str).toURI()); }
      catch (Exception e) { file = new File(str.substring(5)); }
    }
    else if (str.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
      try { url = new URL(str); } catch (Exception e) { }
    }
    // The scheme pattern needs two or more characters before the colon, so a drive path such as
    // C:\data falls through to here as a plain file.
    if (url == null && file == null) file = new File(str);
  }

  @Override
  public boolean exists() {
    if (url == null) return file.exists();
    try { url.openStream().close(); return true; }
    catch (Exception e) { return false; }
  }

  @Override
  public boolean open() {
    try {
      if (url != null) {
        // Stream URLs cannot be written, so a write mode fails without a warning.
        if (dir > 0) return isOpen = false;
        in = url.openStream();
      }
      else if (dir < 0) raf = new RandomAccessFile(file, "r");
      else if (dir == 0) raf = new RandomAccessFile(file, file.canWrite()? "rw" : "r");
      else {
        // Creating or updating makes any missing parent directories. Only dir 1 truncates, so
        // larger dir values keep existing contents.
        File p = file.getAbsoluteFile().getParentFile();
        if (p != null) p.mkdirs();
        raf = new RandomAccessFile(file, "rw");
        if (dir == 1) raf.setLength(0);
      }
      offset = 0;
      isOpen = true;
    }
    catch (Exception e) {
      if (M != null) M.warning("Cannot open " + urlstr + ": " + e.getMessage());
      isOpen = false;
    }
    return isOpen;
  }

  @Override
  public boolean close() {
    try {
      if (raf != null) raf.close();
      if (in != null) in.close();
    }
    catch (Exception e) { }
    raf = null; in = null;
    isOpen = false;
    return true;
  }

  @Override
  public boolean isFile() { return url == null; }
  @Override
  public boolean isContainer() { return url == null && file.isDirectory(); }
  @Override
  public boolean delete() { return url == null && file.delete(); }

  @Override
  public int read(byte[] buf, int off, int len) {
    try {
      int n = (raf != null)? raf.read(buf, off, len) : in.read(buf, off, len);
      if (n > 0) offset += n;
      // A zero-length read at the end gives 0 rather than -1, so it reads as "nothing now" under
      // the base contract.
      return (n < 0)? ((len == 0)? 0 : -1) : n;
    }
    catch (Exception e) { return -1; }
  }

  @Override
  public int write(byte[] buf, int off, int len) {
    try { raf.write(buf, off, len); offset += len; return len; }
    catch (Exception e) { return -1; }
  }

  @Override
  public boolean seek(long off) {
    try {
      if (raf != null) raf.seek(off);
      else if (in != null && off >= offset) in.skip(off - offset);
      else if (in != null) return false;
      offset = off;
      return true;
    }
    catch (Exception e) { return false; }
  }

  @Override
  public int read(byte[] buf, int off, int len, long pos) {
    if (raf == null) return super.read(buf, off, len, pos);
    // The channel read leaves the file pointer and offset unchanged. Its -1 at the end becomes 0.
    try { return Math.max(raf.getChannel().read(ByteBuffer.wrap(buf, off, len), pos), 0); }
    catch (Exception e) { return -1; }
  }

  @Override
  public int write(byte[] buf, int off, int len, long pos) {
    if (raf == null) return -1;
    try { return raf.getChannel().write(ByteBuffer.wrap(buf, off, len), pos); }
    catch (Exception e) { return -1; }
  }

  @Override
  public long getLength() {
    // For a stream, the length is estimated from the bytes read plus those available, so offset
    // 100 with 50 available gives 150.
    try { return (raf != null)? raf.length() : (url == null)? file.length() : (in != null)? offset + in.available() : 0; }
    catch (Exception e) { return 0; }
  }

  @Override
  public long lastModified() { return (url == null)? file.lastModified() : 0; }

  @Override
  public String[] getEntryList(FilenameFilter filter) { return (url == null)? file.list(filter) : null; }

  @Override
  public IOResource getEntry(String name) {
    if (!isContainer()) return null;
    FileResource r = new FileResource();
    r.M = M;
    // The child shares the Midas context and uses the joined path as its URL.
    r.setURL(new File(file, name).getPath());
    return r;
  }

  @Override
  public InputStream getInputStream() {
    // A closed file is opened read-only before the base stream wraps it.
    if (in == null && raf == null && url == null) { dir = -1; open(); }
    return super.getInputStream();
  }

  @Override
  public java.io.OutputStream getOutputStream() {
    // dir 1 truncates any existing file before writing.
    if (raf == null && url == null) { dir = 1; open(); }
    return super.getOutputStream();
  }
}
