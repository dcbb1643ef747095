package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/** Static string helpers. */
public class StringUtil {

  /** @return true if null or empty */
  public static boolean isEmpty(String s) { return s == null || s.length() == 0; }

  /** @return true if null or the text "null" (any case) */
  public static boolean isNull(String s) { return s == null || s.equalsIgnoreCase("null"); }

  /** @return true if null or empty (blank counts as empty) */
  public static boolean isNullOrEmpty(String s) { return s == null || s.trim().length() == 0; }

  /** @return true for T, TRUE, Y, YES, ON or 1 (any case), false for anything else incl. null */
  public static boolean isTrue(String s) {
    if (s == null) return false;
    s = s.trim().toUpperCase();
    return s.equals("T") || s.equals("TRUE") || s.equals("Y") || s.equals("YES") || s.equals("ON") || s.equals("1");
  }

  /** Joins the items with the separator (null items as empty). */
  public static String join(Object[] items, String sep) {
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<items.length; i++) {
      if (i > 0) sb.append(sep);
      if (items[i] != null) sb.append(items[i]);
    }
    return sb.toString();
  }

  /** Joins the items with commas. */
  public static String join(Object[] items) { return join(items, ","); }

  /** Splits at commas and '|', trimming the items and dropping empty ones. */
  public static String[] split(String s) {
    List<String> list = new ArrayList<String>();
    if (s != null) for (String t : s.split("[,|]")) if (t.trim().length() > 0) list.add(t.trim());
    return list.toArray(new String[list.size()]);
  }

  /** Splits at each occurrence of the separator text (not a regular expression); empty gives no items. */
  public static String[] split(String s, String sep) {
    if (isEmpty(s)) return new String[0];
    List<String> list = new ArrayList<String>();
    int i = 0, j;
    while ((j = s.indexOf(sep, i)) >= 0) { list.add(s.substring(i, j)); i = j + sep.length(); }
    list.add(s.substring(i));
    return list.toArray(new String[list.size()]);
  }

  /** Pads with spaces on the right to the width (never truncates). */
  public static String padRight(String s, int width) {
    StringBuilder sb = new StringBuilder(s);
    while (sb.length() < width) sb.append(' ');
    return sb.toString();
  }
}
