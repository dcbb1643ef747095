package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of key/value pairs; keys match exactly and may repeat. Indices are 0-based. */
public class KeyVector {

  private final List<String> keys = new ArrayList<String>();
  private final List<Object> values = new ArrayList<Object>();

  public synchronized int size() { return keys.size(); }

  /** @return the value at an index */
  public synchronized Object get(int index) { return values.get(index); }

  /** @return the value of the first entry with the key, null when absent */
  public synchronized Object get(String key) {
    int i = keys.indexOf(key);
    return (i < 0)? null : values.get(i);
  }

  /** @return the key at an index */
  public synchronized String getKey(int index) { return keys.get(index); }

  /** @return the index of the first entry with the key, -1 when absent */
  public synchronized int find(String key) { return keys.indexOf(key); }

  /** @return the index of the first entry with the key, -1 when absent */
  public int findKey(String key) { return find(key); }

  /** Appends an entry (an existing key is not replaced). */
  public synchronized void add(String key, Object value) { keys.add(key); values.add(value); }

  /** Replaces the value of the first entry with the key, or appends. @return the old value */
  public synchronized Object put(String key, Object value) {
    int i = keys.indexOf(key);
    if (i < 0) { add(key, value); return null; }
    return values.set(i, value);
  }

  /** Renames the first entry with the old key. @return false when absent */
  public synchronized boolean rename(String oldKey, String newKey) {
    int i = keys.indexOf(oldKey);
    if (i >= 0) keys.set(i, newKey);
    return i >= 0;
  }

  /** @return the keys of the indices from..to-1 as a comma list */
  public synchronized String getKeyList(int from, int to) {
    return String.join(",", keys.subList(from, Math.min(to, keys.size())));
  }

  /** @return all keys as a comma list */
  public synchronized String getKeyList() { return String.join(",", keys); }

  /** Removes the first entry with the key. @return its value, null when absent */
  public synchronized Object remove(String key) {
    int i = keys.indexOf(key);
    if (i < 0) return null;
    keys.remove(i);
    return values.remove(i);
  }

  public synchronized void clear() { keys.clear(); values.clear(); }

  /** Prints the entries, one "index key = value" line each. */
  public synchronized void dump() {
    for (int i=0; i<keys.size(); i++) System.out.println(i + " " + keys.get(i) + " = " + values.get(i));
  }
}
