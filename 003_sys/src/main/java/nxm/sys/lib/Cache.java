package nxm.sys.lib;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A size-limited cache (least recently used entries drop out) whose values expire after a
 * lifetime. Entries also go into a shared weak map, so other caches over the same map find them
 * while any cache still holds them.
 */
public class Cache {

  /** A cached value with the time it was stored. */
  public static class TimeStampedValue {
    public final Object value;
    public final double time;
    public TimeStampedValue(Object value) { this.value = value; time = Time.current(); }
  }

  private final int minSize;
  private int maxSize;
  private final double lifetime;
  private final Map<String,TimeStampedValue> shared;
  private final LinkedHashMap<String,TimeStampedValue> local = new LinkedHashMap<String,TimeStampedValue>(16, 0.75f, true) {
    private static final long serialVersionUID = 1L;
    @Override protected boolean removeEldestEntry(Map.Entry<String,TimeStampedValue> e) { return size() > maxSize; }
  };

  /**
   * @param minSize smallest allowed maximum size
   * @param maxSize maximum number of entries
   * @param lifetime seconds a value stays valid
   * @param shared map shared between caches (may be null)
   */
  public Cache(int minSize, int maxSize, int lifetime, WeakHashMap<String,TimeStampedValue> shared) {
    this.minSize = minSize;
    this.maxSize = Math.max(minSize, maxSize);
    this.lifetime = lifetime;
    this.shared = (shared != null)? shared : new WeakHashMap<String,TimeStampedValue>();
  }

  /** Sets the maximum number of entries (not below the minimum size). */
  public synchronized void setMaxSize(int n) {
    maxSize = Math.max(minSize, n);
    java.util.Iterator<String> it = local.keySet().iterator();
    while (local.size() > maxSize && it.hasNext()) { it.next(); it.remove(); }
  }

  public synchronized int getMaxSize() { return maxSize; }

  /** @return the cached value, null if absent or expired */
  public synchronized Object get(String key) {
    TimeStampedValue v = local.get(key);
    if (v == null) synchronized (shared) { v = shared.get(key); }
    if (v == null) return null;
    if (Time.current() - v.time > lifetime) {
      local.remove(key);
      synchronized (shared) { shared.remove(key); }
      return null;
    }
    local.put(key, v);
    return v.value;
  }

  /** Stores a value. */
  public synchronized void put(String key, Object value) {
    TimeStampedValue v = new TimeStampedValue(value);
    local.put(key, v);
    synchronized (shared) { shared.put(key, v); }
  }
}
