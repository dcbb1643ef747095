/*
 * Keeps the bytes of each ram: or pipe name in a Store found in a static map, so resources opened
 * with the same name share one growable buffer. open looks up or creates the store; read and write
 * lock it and move this resource's own offset.
 */
package nxm.sys.lib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The I/O resource of a ram: URL (and of pipes, names starting with '_'): bytes held in memory,
 * shared by name within the process, so that one command writes what another reads.
 */
public class RamResource extends IOResource {

  private static final Map<String,Store> stores = new HashMap<String,Store>();

  private static class Store {
    byte[] data = new byte[4096];
    int len;
  }

  private String name;
  private Store store;

  @Override
  public void setURL(String str) {
    super.setURL(str);
    // ram:buf gives the name buf, while a pipe name such as _p keeps its underscore for
    // isStreaming.
    name = str.startsWith("ram:")? str.substring(4) : str;
  }

  @Override
  public boolean exists() {
    synchronized (stores) { return stores.containsKey(name); }
  }

  @Override
  public boolean open() {
    synchronized (stores) {
      store = stores.get(name);
      // dir 1 always replaces the store with an empty one, another positive dir creates one only
      // when missing, and dir 0 or less fails on an unknown name.
      if (dir == 1 || (dir > 0 && store == null)) stores.put(name, store = new Store());
    }
    offset = 0;
    return isOpen = (store != null);
  }

  @Override
  public boolean isFile() { return true; }
  /** A pipe's data arrives while it is read */
  @Override
  public boolean isStreaming() { return name.startsWith("_"); }

  @Override
  public boolean delete() {
    synchronized (stores) { return stores.remove(name) != null; }
  }

  @Override
  public int read(byte[] buf, int off, int len) {
    synchronized (store) {
      int n = (int)Math.min(len, store.len - offset);
      // At or past the stored length a nonzero request gets -1, but a zero-length one gets 0.
      if (n <= 0) return (len == 0)? 0 : -1;
      System.arraycopy(store.data, (int)offset, buf, off, n);
      offset += n;
      return n;
    }
  }

  @Override
  public int write(byte[] buf, int off, int len) {
    synchronized (store) {
      int end = (int)offset + len;
      // Grows to at least double the capacity: 4096 bytes and an end of 5000 give 8192.
      if (end > store.data.length) store.data = Arrays.copyOf(store.data, Math.max(end, 2*store.data.length));
      System.arraycopy(buf, off, store.data, (int)offset, len);
      store.len = Math.max(store.len, end);
      offset = end;
      return len;
    }
  }

  @Override
  public int read(byte[] buf, int off, int len, long pos) {
    synchronized (store) { return super.read(buf, off, len, pos); }
  }

  @Override
  public int write(byte[] buf, int off, int len, long pos) {
    synchronized (store) { return super.write(buf, off, len, pos); }
  }

  @Override
  public long getLength() {
    Store s = (store != null)? store : find();
    if (s == null) return 0;
    synchronized (s) { return s.len; }
  }

  private Store find() {
    synchronized (stores) { return stores.get(name); }
  }
}
