package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Separated lists (comma by default): static lookups in list strings, and a tokenizer object.
 * Positions are 1-based; an offset argument shifts them (-1 makes them 0-based). A list is never
 * split inside parentheses, brackets or braces. Name matches ignore case.
 */
public class Parser {

  private final List<String> items;

  /** Tokenizes a comma list. */
  public Parser(String list) { this(list, ','); }

  /** Tokenizes a list with the given separator (a space separator treats runs of blanks as one). */
  public Parser(String list, char sep) { items = split(list, sep); }

  /** @return the token at a 1-based index, null when out of range */
  public String get(int index) {
    return (index < 1 || index > items.size())? null : items.get(index-1);
  }

  /** @return the number of tokens */
  public int elements() { return items.size(); }

  /** Splits at top-level separators (outside (), [] and {}), trimming each token. */
  static List<String> split(String list, char sep) {
    List<String> out = new ArrayList<String>();
    if (list == null || list.length() == 0) return out;
    boolean blank = (sep == ' ');
    int depth = 0, start = 0, n = list.length();
    for (int i=0; i<=n; i++) {
      char c = (i < n)? list.charAt(i) : sep;
      if (c == '(' || c == '[' || c == '{') depth++;
      else if ((c == ')' || c == ']' || c == '}') && depth > 0) depth--;
      else if (i == n || (depth == 0 && (c == sep || (blank && Character.isWhitespace(c))))) {
        String s = list.substring(start, i).trim();
        if (!blank || s.length() > 0) out.add(s);
        start = i+1;
      }
    }
    return out;
  }

  /** @return the item at a 1-based index, null when out of range */
  public static String get(String list, int index) { return get(list, index, 0); }

  /** @return the item whose position plus offset is index, null when out of range */
  public static String get(String list, int index, int offset) {
    return new Parser(list).get(index - offset);
  }

  /** @return the 1-based position of the item (any case), def if absent */
  public static int find(String list, String item, int def) { return find(list, item, def, 0, 0); }

  /** @return the position plus offset of the item (any case), def if absent */
  public static int find(String list, String item, int def, int offset) {
    return find(list, item, def, offset, 0);
  }

  /**
   * @return the position plus offset of the item, def if absent. With minLen>0 an item of at
   * least minLen characters that starts exactly one list entry (an abbreviation) matches it too.
   */
  public static int find(String list, String item, int def, int offset, int minLen) {
    if (item == null) return def;
    item = item.trim();
    List<String> l = split(list, ',');
    int abbrev = -1;
    for (int i=0; i<l.size(); i++) {
      String s = l.get(i);
      if (s.equalsIgnoreCase(item)) return i+1+offset;
      if (minLen > 0 && item.length() >= minLen && s.regionMatches(true, 0, item, 0, item.length()))
        abbrev = (abbrev == -1)? i : -2;
    }
    return (abbrev >= 0)? abbrev+1+offset : def;
  }

  /**
   * Bit mask from names separated by '|' or ','. Bit k-1 stands for list item k; a number gives
   * its bits. "+name" sets and "-name" clears a bit in current; a spec starting with a plain
   * (known) name starts from 0 instead of current. Unknown names are ignored.
   */
  public static int mask(String list, String spec, int current) {
    if (spec == null) return current;
    String[] names = spec.split("[|,]");
    int m = current;
    for (int i=0; i<names.length; i++) {
      String name = names[i].trim();
      if (name.length() == 0) continue;
      char c = name.charAt(0);
      boolean clear = (c == '-'), plain = (c != '+' && c != '-');
      if (!plain) name = name.substring(1).trim();
      int bits;
      if (name.matches("\\d+")) bits = Integer.parseInt(name);
      else {
        int k = find(list, name, 0);
        if (k <= 0) continue;
        bits = 1 << (k-1);
      }
      if (plain && i == 0) m = 0;
      m = clear? (m & ~bits) : (m | bits);
    }
    return m;
  }

  /** @return the names of the set bits, joined with '|' */
  public static String mask2s(String list, int mask) {
    List<String> l = split(list, ',');
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<l.size() && i<32; i++) {
      if ((mask & (1 << i)) == 0) continue;
      if (sb.length() > 0) sb.append('|');
      sb.append(l.get(i));
    }
    return sb.toString();
  }
}
