package nxm.sys.lib;

/**
 * A file or resource opened by name, read and written as bytes through its I/O resource.
 * Subclasses (DataFile) add a structure. Open flags: 1 input, 2 output, 3 update an existing
 * file; with 32, 64 or 128 a failed open only returns false.
 */
public class BaseFile {

  public Midas M;
  public IOResource io;
  public boolean isOpen;
  protected FileName fn;
  protected String name = "";
  protected int flags;

  protected BaseFile() { }

  public BaseFile(Midas M, String path) { init(M, path); }

  protected void init(Object ref, String path) {
    M = Convert.ref2Midas(ref);
    name = (path == null)? "" : path;
    fn = new FileName(name);
  }

  /** The file object suited to the name: a ListTableFile for .lst, else a DataFile */
  public static BaseFile getInstanceFor(Object ref, String name) {
    return "lst".equalsIgnoreCase(new FileName(name).getExt())? new ListTableFile(ref, name) : new DataFile(ref, name);
  }

  protected MidasIO mio() { return (M != null && M.io != null)? M.io : new MidasIO(M); }

  protected IOResource resource() {
    IOResource r = mio().findResource(fn.getURL(), 0);
    r.qualTable = fn.getQualifiers();
    return r;
  }

  public boolean open(int flags) {
    int d = (flags|this.flags) & 3;
    io = resource();
    io.dir = (d == 3)? 0 : (d == 2)? 1 : -1;
    isOpen = (d == 2 || io.exists()) && io.open();
    if (!isOpen) return fail("Cannot open " + name, flags);
    return true;
  }

  /** Signals a failed open: an error, or only false with the quiet flags 32, 64 or 128 */
  protected boolean fail(String msg, int flags) {
    if (io != null && io.isOpen) io.close();
    isOpen = false;
    if (((flags|this.flags) & (32|64|128)) != 0) return false;
    if (M != null) M.error(msg);
    throw new MidasException(msg);
  }

  public boolean find(int mode) { return name.length() > 0 && resource().exists(); }
  public void setFlags(int flags) { this.flags = flags; }
  public Object getQualifier(String key) { Table q = fn.getQualifiers(); return (q == null)? null : q.get(key); }
  public String getName() { return name; }

  /** Size in bytes */
  public double getSize() { return (io != null)? io.getLength() : resource().getLength(); }

  /** Moves to a byte offset of the file */
  public void seek(long offset) { io.seek(offset); }

  public int read(byte[] buf, int off, int len) { return io.read(buf, off, len); }

  public void close() {
    if (io != null) io.close();
    isOpen = false;
  }

  @Override
  public String toString() { return name; }
}
