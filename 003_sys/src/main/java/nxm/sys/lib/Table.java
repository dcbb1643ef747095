package nxm.sys.lib;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A key/value table with string keys, kept in insertion order, readable as typed values. Its
 * text form is {@code {K=V,K=V}}; a value may be a nested table, a "quoted" string or plain
 * text, and an item without '=' holds null. Keys are upper-cased (lookups ignore case) unless
 * the table is built to keep their case. A dotted key {@code A.B} that is not itself present
 * reaches key B of the nested table A. Keys missing here are looked up in the previous table.
 */
public class Table {

  private final Map<String,Object> map;
  private final boolean keepCase;
  private Table prev;

  /** An empty table. */
  public Table() { this(1, 16); }

  /**
   * An empty table.
   * @param mode 2 keeps the case of the keys (case-sensitive lookups); others upper-case them
   * @param size initial capacity
   */
  public Table(int mode, int size) {
    map = new LinkedHashMap<String,Object>(Math.max(size, 4));
    keepCase = (mode == 2);
  }

  /** A table parsed from its text form, with or without the outer braces ('&amp;' also separates items without braces). */
  public Table(String text) { this(); append(text); }

  private String k(String key) { return keepCase? key : key.toUpperCase(); }

  /** Parses table text ({@code {K=V,...}}) into this table. */
  public void append(String text) {
    if (text == null) return;
    text = text.trim();
    boolean braced = text.startsWith("{") && text.endsWith("}");
    if (braced) text = text.substring(1, text.length()-1);
    for (String item : splitItems(text, braced? "," : ",&")) {
      item = item.trim();
      if (item.length() == 0) continue;
      int ie = indexOfTop(item, '=');
      if (ie < 0) put(item, null);
      else put(item.substring(0, ie).trim(), parseValue(item.substring(ie+1).trim()));
    }
  }

  private Object parseValue(String v) {
    if (v.length() >= 2 && v.startsWith("{") && v.endsWith("}")) {
      Table t = new Table(keepCase? 2 : 1, 16);
      t.append(v);
      return t;
    }
    if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) return v.substring(1, v.length()-1);
    return v;
  }

  /** Splits at the separators outside quotes, (), [] and {}. */
  private static List<String> splitItems(String s, String seps) {
    List<String> out = new java.util.ArrayList<String>();
    int start = 0;
    for (int i=0; (i = nextTop(s, i, seps)) >= 0; start = ++i) out.add(s.substring(start, i));
    out.add(s.substring(start));
    return out;
  }

  private static int indexOfTop(String s, char c) { return nextTop(s, 0, String.valueOf(c)); }

  private static int nextTop(String s, int from, String chars) {
    int depth = 0;
    boolean quote = false;
    for (int i=from; i<s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"') quote = !quote;
      else if (quote) continue;
      else if (c == '{' || c == '(' || c == '[') depth++;
      else if ((c == '}' || c == ')' || c == ']') && depth > 0) depth--;
      else if (depth == 0 && chars.indexOf(c) >= 0) return i;
    }
    return -1;
  }

  /** @return the value, null if absent */
  public synchronized Object get(String key) {
    String kk = k(key);
    if (map.containsKey(kk)) return map.get(kk);
    int i = key.indexOf('.');
    if (i > 0 && map.get(k(key.substring(0, i))) instanceof Table)
      return ((Table)map.get(k(key.substring(0, i)))).get(key.substring(i+1));
    return (prev != null)? prev.get(key) : null;
  }

  /** @return true if the key is present (here, nested by a dotted key, or in the previous table) */
  public synchronized boolean containsKey(String key) {
    if (map.containsKey(k(key))) return true;
    int i = key.indexOf('.');
    if (i > 0 && map.get(k(key.substring(0, i))) instanceof Table
              && ((Table)map.get(k(key.substring(0, i)))).containsKey(key.substring(i+1))) return true;
    return prev != null && prev.containsKey(key);
  }

  /** Sets a value (a dotted key whose head is a nested table sets it there). @return the old value */
  public synchronized Object put(String key, Object value) {
    int i = key.indexOf('.');
    if (i > 0 && !map.containsKey(k(key)) && map.get(k(key.substring(0, i))) instanceof Table)
      return ((Table)map.get(k(key.substring(0, i)))).put(key.substring(i+1), value);
    return map.put(k(key), value);
  }

  /** Removes a key. @return the old value */
  public synchronized Object remove(String key) { return map.remove(k(key)); }

  public Object getO(String key) { return get(key); }
  public Object getKey(String key) { return get(key); }

  /** @return the value as text, null if absent */
  public String getS(String key) { return getS(key, null); }
  public String getString(String key) { return getS(key, null); }
  public String getS(String key, String def) {
    Object v = get(key);
    return (v == null)? def : Convert.o2s(v);
  }

  public int getL(String key) { return getL(key, 0); }
  public int getL(String key, int def) {
    Object v = get(key);
    return (v == null)? def : Convert.o2l(v);
  }

  public double getD(String key) { return getD(key, 0.0); }
  public double getD(String key, double def) {
    Object v = get(key);
    return (v == null)? def : Convert.o2d(v);
  }

  public float getF(String key, float def) { return (float)getD(key, def); }
  public byte getB(String key, byte def) { return (byte)getL(key, def); }

  /** @return the value as a state (T/F, 1/0, ON/OFF ...), false if absent */
  public boolean getState(String key) { return getState(key, false); }
  public boolean getState(String key, boolean def) {
    Object v = get(key);
    if (v == null) return def;
    if (v instanceof Boolean) return (Boolean)v;
    if (v instanceof Number) return ((Number)v).doubleValue() != 0;
    return Convert.s2state(v.toString(), def);
  }

  /** @return a nested table (a table value or table text), null if absent or not a table */
  public Table getTable(String key) {
    Object v = get(key);
    return (v instanceof Table)? (Table)v : (v instanceof String && ((String)v).startsWith("{"))? new Table((String)v) : null;
  }

  /** @return the keys in insertion order */
  public synchronized String[] getKeys() { return map.keySet().toArray(new String[map.size()]); }

  public synchronized int size() { return map.size(); }

  /** @return a copy (nested tables copied too) with the same previous table */
  public synchronized Table copy() {
    Table t = new Table(keepCase? 2 : 1, map.size());
    for (Map.Entry<String,Object> e : map.entrySet())
      t.map.put(e.getKey(), (e.getValue() instanceof Table)? ((Table)e.getValue()).copy() : e.getValue());
    t.prev = prev;
    return t;
  }

  /** Sets the table consulted for keys missing here. */
  public void setPrevious(Table fallback) { prev = fallback; }

  public Iterator iterator() { return new Iterator(); }

  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String,Object> e : map.entrySet()) {
      if (sb.length() > 1) sb.append(',');
      sb.append(e.getKey());
      Object v = e.getValue();
      if (v == null) continue;
      String s = (v instanceof Table)? v.toString() : Convert.o2s(v);
      if (!(v instanceof Table) && (nextTop(s, 0, ",=&") >= 0 || s.startsWith("{") || !s.equals(s.trim())))
        s = "\"" + s + "\"";
      sb.append('=').append(s);
    }
    return sb.append('}').toString();
  }

  /** Walks the entries of a table in order. */
  public class Iterator {
    private final java.util.Iterator<Map.Entry<String,Object>> it;
    /** current key */
    public String key;
    /** current value */
    public Object value;

    Iterator() { synchronized (Table.this) { it = new java.util.ArrayList<Map.Entry<String,Object>>(map.entrySet()).iterator(); } }

    /** Advances to the next entry. @return false at the end */
    public boolean getNext() {
      if (!it.hasNext()) return false;
      Map.Entry<String,Object> e = it.next();
      key = e.getKey();
      value = e.getValue();
      return true;
    }
  }
}
