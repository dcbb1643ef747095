package nxm.sys.lib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Native-style helpers in plain Java. Memory "addresses" are handles into Java-held buffers:
 * alloc() registers a buffer and returns its address; an address inside a buffer (base plus
 * offset) reaches that buffer at the offset. Files are handled by descriptor.
 */
public class Native {

  private static final TreeMap<Long,byte[]> buffers = new TreeMap<Long,byte[]>();
  private static long nextAddr = 0x100000000L;
  private static final Map<Integer,RandomAccessFile> files = new HashMap<Integer,RandomAccessFile>();
  private static int nextFd = 3;

  /** Allocates a zeroed buffer. @return its address */
  public static synchronized long alloc(int bytes) {
    long addr = nextAddr;
    buffers.put(addr, new byte[bytes]);
    nextAddr += (bytes + 0x1FFFL) & ~0xFFFL; // page-aligned, with a gap page
    return addr;
  }

  /** Releases a buffer by its address. */
  public static synchronized void free(long addr) { buffers.remove(addr); }

  /** @return the buffer holding addr..addr+bytes-1; its base address is buffers.floorKey(addr) */
  private static synchronized Map.Entry<Long,byte[]> find(long addr, int bytes) {
    Map.Entry<Long,byte[]> e = buffers.floorEntry(addr);
    if (e == null || addr - e.getKey() + bytes > e.getValue().length)
      throw new MidasException("Native: bad address 0x" + Long.toHexString(addr) + " for " + bytes + " bytes");
    return e;
  }

  /** Copies native memory into a Java array. */
  public static void p2ja(long addr, int addrOff, byte[] buf, int off, int bytes) {
    Map.Entry<Long,byte[]> e = find(addr + addrOff, bytes);
    System.arraycopy(e.getValue(), (int)(addr + addrOff - e.getKey()), buf, off, bytes);
  }

  /** Copies a Java array into native memory. */
  public static void ja2p(byte[] buf, int off, long addr, int addrOff, int bytes) {
    Map.Entry<Long,byte[]> e = find(addr + addrOff, bytes);
    System.arraycopy(buf, off, e.getValue(), (int)(addr + addrOff - e.getKey()), bytes);
  }

  /** Copies native memory to native memory. */
  public static void p2p(long src, int srcOff, long dst, int dstOff, int bytes) {
    Map.Entry<Long,byte[]> s = find(src + srcOff, bytes), d = find(dst + dstOff, bytes);
    System.arraycopy(s.getValue(), (int)(src + srcOff - s.getKey()), d.getValue(), (int)(dst + dstOff - d.getKey()), bytes);
  }

  /**
   * Opens a file. @param dir &lt;=0 reads an existing file, &gt;0 reads and writes (creating it)
   * @return the descriptor, 0 on failure
   */
  public static synchronized int fopen(String path, int dir) {
    try {
      files.put(nextFd, new RandomAccessFile(path, dir > 0? "rw" : "r"));
      return nextFd++;
    }
    catch (IOException e) { return 0; }
  }

  private static synchronized RandomAccessFile file(int fd) { return files.get(fd); }

  /** @return the bytes read, -1 at the end or on error */
  public static int freadb(int fd, byte[] buf, int off, int bytes) {
    RandomAccessFile f = file(fd);
    try { return (f == null)? -1 : f.read(buf, off, bytes); }
    catch (IOException e) { return -1; }
  }

  /** @return the bytes written, -1 on error */
  public static int fwriteb(int fd, byte[] buf, int off, int bytes) {
    RandomAccessFile f = file(fd);
    try { if (f == null) return -1; f.write(buf, off, bytes); return bytes; }
    catch (IOException e) { return -1; }
  }

  /** Moves to a byte offset. @return the offset, -1 on error */
  public static long fseek(int fd, long off) {
    RandomAccessFile f = file(fd);
    try { if (f == null) return -1; f.seek(off); return off; }
    catch (IOException e) { return -1; }
  }

  public static void fclose(int fd) {
    RandomAccessFile f;
    synchronized (Native.class) { f = files.remove(fd); }
    try { if (f != null) f.close(); }
    catch (IOException e) { }
  }
}
