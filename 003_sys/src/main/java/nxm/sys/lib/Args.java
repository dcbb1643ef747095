package nxm.sys.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The parsed arguments and switches of a command line: {@code NAME/SW/SW=val arg arg TAG=val}.
 * Arguments are split by blanks or commas (not inside quotes, (), [] or {}); a switch may also
 * stand alone ({@code /AUTO}). Positional arguments take the TAG names of the command's
 * dictionary line (ARGn past them). Names ignore case; unquoted values read by getS are
 * upper-cased, quoted ones keep their case (getCS keeps it always).
 */
public class Args {

  /** the option tree of the command */
  public String option = "";
  /** the command's full name */
  String name;
  /** the command's dictionary line, null if none */
  CommandLine entry;
  /** the given arguments and switches by name (/SW for switches), as typed */
  Table args = new Table();

  private final Midas M;

  /** Parses a command line, naming its positional arguments from the dictionary. */
  public Args(Midas M, String line) {
    this.M = M;
    List<String> tok = tokens(line.trim());
    List<String> head = split(tok.isEmpty()? "" : tok.get(0), '/');
    name = head.get(0).trim().toUpperCase();
    entry = M.dictionary.getLine(M.dictionary.findMatch(name));
    if (entry != null) { name = entry.getName(); option = entry.getOption(); }
    putSwitches(head);
    int npos = 0;
    for (int i=1; i<tok.size(); i++) {
      String t = tok.get(i);
      int ie = t.indexOf('=');
      if (isSwitches(t)) putSwitches(split(t, '/'));
      else if (ie > 0 && t.substring(0, ie).matches("[A-Za-z_]\\w*")) args.put(t.substring(0, ie).toUpperCase(), t.substring(ie+1));
      else {
        npos++;
        String d = (entry == null)? null : entry.getDefault(npos);
        int eq = (d == null)? -1 : d.indexOf('=');
        if (t.length() > 0) args.put(eq > 0? d.substring(0, eq).trim() : "ARG" + npos, t);
      }
    }
  }

  /** Puts split switches (pieces 1 on); a value naming a folder runs on into the next piece: /MON=/tmp/Dir/mon */
  private void putSwitches(List<String> sw) {
    for (int j=1; j<sw.size(); j++) {
      String s = sw.get(j);
      while (s.indexOf('=') > 0 && j+1 < sw.size() && new File(s.substring(s.indexOf('=')+1) + "/").isDirectory()) s += "/" + sw.get(++j);
      putSwitch(s);
    }
  }

  private void putSwitch(String s) {
    int ie = s.indexOf('=');
    if (ie < 0) args.put("/" + s.trim(), "");
    else args.put("/" + s.substring(0, ie).trim(), s.substring(ie+1));
  }

  /** A token starting with '/' is a switch group unless it is a path below an existing top-level folder. */
  private static boolean isSwitches(String t) {
    if (!t.startsWith("/") || t.length() < 2) return false;
    int i = 1;
    while (i < t.length() && t.charAt(i) != '/' && t.charAt(i) != '=') i++;
    return !(i < t.length() && t.charAt(i) == '/' && new File(t.substring(0, i)).isDirectory());
  }

  /** Splits a command line at blanks and commas outside quotes and brackets; ",," gives an empty field. */
  static List<String> tokens(String s) {
    List<String> out = new ArrayList<String>();
    int depth = 0, start = -1, commas = 0;
    boolean quote = false;
    for (int i=0; i<=s.length(); i++) {
      char c = (i < s.length())? s.charAt(i) : ' ';
      if (i == s.length() || (!quote && depth == 0 && (c == ' ' || c == '\t' || c == ','))) {
        if (start >= 0) { out.add(s.substring(start, i)); start = -1; commas = 0; }
        if (c == ',' && ++commas > 1) out.add("");
        continue;
      }
      if (start < 0) start = i;
      if (c == '"') quote = !quote;
      else if (!quote && "{([".indexOf(c) >= 0) depth++;
      else if (!quote && "})]".indexOf(c) >= 0 && depth > 0) depth--;
    }
    return out;
  }

  /** Splits text at sep outside quotes and brackets, keeping empty fields. */
  static List<String> split(String s, char sep) {
    List<String> out = new ArrayList<String>();
    int depth = 0, start = 0;
    boolean quote = false;
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"') quote = !quote;
      else if (quote) continue;
      else if ("{([".indexOf(c) >= 0) depth++;
      else if ("})]".indexOf(c) >= 0 && depth > 0) depth--;
      else if (c == sep && depth == 0) { out.add(s.substring(start, i)); start = i+1; }
    }
    out.add(s.substring(start));
    return out;
  }

  private static boolean quoted(String r) { return r.length() >= 2 && r.startsWith("\"") && r.endsWith("\""); }

  /** @return the text given for name, else its non-empty dictionary default, else null */
  private String raw(String name) {
    Object v = args.get(name);
    if (v != null) return v.toString();
    if (entry == null) return null;
    for (int i=1; entry.getDefault(i) != null; i++) {
      String d = entry.getDefault(i);
      int ie = d.indexOf('=');
      if (ie > 0 && d.substring(0, ie).trim().equalsIgnoreCase(name) && ie+1 < d.length()) return d.substring(ie+1);
    }
    return null;
  }

  /** @return true when the argument or switch was given explicitly */
  public boolean isPresent(String name) { return args.containsKey(name); }

  /** @return true when the argument or switch is given or has a default */
  public boolean find(String name) { return raw(name) != null; }

  public String getS(String name) { return getS(name, ""); }

  /** @return the value (upper case unless quoted), def when absent */
  public String getS(String name, String def) {
    String r = raw(name);
    return (r == null)? def : quoted(r)? r.substring(1, r.length()-1) : r.toUpperCase();
  }

  public String getCS(String name) { return getCS(name, ""); }

  /** @return the value with its case kept, def when absent */
  public String getCS(String name, String def) {
    String r = raw(name);
    return (r == null)? def : quoted(r)? r.substring(1, r.length()-1) : r;
  }

  /** @return the text as typed (quotes kept), "" when absent */
  public String getRaw(String name) {
    String r = raw(name);
    return (r == null)? "" : r;
  }

  /** @return the value as a number, def when absent, 1 for a switch given without a value */
  public double getD(String name, double def) {
    String r = getCS(name, null);
    if (r == null) return def;
    if (r.length() == 0) return 1;
    try { return Double.parseDouble(r); } catch (NumberFormatException e) { }
    try { return Long.decode(r); } catch (NumberFormatException e) { }
    throw new MidasException("Bad number for " + name + ": " + r);
  }

  public double getD(String name) { return getD(name, 0); }
  public float getF(String name, float def) { return (float)getD(name, def); }
  public int getL(String name) { return getL(name, 0); }
  public int getL(String name, int def) { return (int)getD(name, def); }

  /** @return the value (as text), def when absent */
  public Object getO(String name, Data def, boolean flag) {
    String r = raw(name);
    return (r == null)? def : getS(name);
  }

  public boolean getState(String name) { return getState(name, false); }

  /** @return false for F, FALSE, OFF, NO, N or 0, true for other values or a bare switch, def when absent */
  public boolean getState(String name, boolean def) {
    String r = getS(name, null);
    if (r == null) return def;
    return !r.matches("F|FALSE|OFF|NO|N|0");
  }

  public Table getTable(String name) { return getTable(name, null, 0); }
  public Table getTable(String name, Table def) { return getTable(name, def, 0); }

  /**
   * @param flags 32: null (no error) when the value is not a table
   * @return the value as a table ({...} text or a .tbl file), def when absent
   */
  public Table getTable(String name, Table def, int flags) {
    String r = getCS(name, null);
    if (r == null) return def;
    Table t = Convert.o2t(r, M);
    if (t == null && (flags & 32) == 0) throw new MidasException("Not a table for " + name + ": " + r);
    return t;
  }

  public int getSelectionIndex(String name, String list, int def) { return getSelectionIndex(name, list, def, 0); }

  /** @return the position (plus offset) of the value in the comma list, def when absent or not in it */
  public int getSelectionIndex(String name, String list, int def, int offset) {
    String r = getS(name, null);
    return (r == null)? def : Parser.find(list, r, def, offset, 1);
  }

  /** @return the 1-based position of the value in the list, def when absent */
  public int getChoice(String name, String list, int def) { return getSelectionIndex(name, list, def, 0); }

  /** @return bit k-1 set for each list item k given ("+A|-B" change def), def when absent */
  public int getOptionMask(String name, String list, int def) {
    String r = getS(name, null);
    return (r == null)? def : Parser.mask(list, r, def);
  }

  /** @return the format given (checked against the allowed ones), or the allowed ones when absent */
  public String getFormat(String name, String def) {
    String r = getS(name, null);
    if (r == null) return def;
    if (!DataFile.checkFormat(r, def)) throw new MidasException("Format " + r + " not one of " + def);
    return r;
  }

  /** @return a handle (not opened) for the file named by the argument */
  public DataFile getDataFile(String name) { return new DataFile(M, getCS(name)); }

  /** @return a handle (not opened) limited to the file types and formats */
  public DataFile getDataFile(String name, String types, String formats, int flags) {
    DataFile df = new DataFile(M, getCS(name), types, formats, flags);
    if (name.toUpperCase().startsWith("OUT")) df.setOutput(true);  // OUT arguments open for output by default
    return df;
  }

  /** @return an output handle (not opened) whose header is copied from the template */
  public DataFile getDataFile(String name, DataFile template, int flags) {
    return new DataFile(M, getCS(name), template, flags);
  }

  /** @return the text split at sep, outside quotes and brackets */
  public SplitArg getSplitArg(String text, char sep) { return new SplitArg(split(text, sep)); }

  /** The fields of a split argument. */
  public static class SplitArg {
    private final List<String> fields;
    SplitArg(List<String> fields) { this.fields = fields; }
    /** @return the number of fields */
    public int getFields() { return fields.size(); }
    /** @return field i (0-based) */
    public String getField(int i) { return fields.get(i); }
  }
}
