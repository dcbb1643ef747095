package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of an option tree's cfg/commands.cnf: {@code CONV*OLVE;DSP,P,3,IN=,IMPULSE=,OUT=},
 * the name (a '*' marks the end of its shortest abbreviation) with ";OPT", the SUPPORT letters,
 * NARGS, then one {@code TAG=default} per positional argument.
 */
public class CommandLine {

  private static final String SUPPORTS = "IPMHDOU";

  private String name = "", abbrev = "", option = "", support = "", nargs = "0";
  private List<String> defaults = new ArrayList<String>();

  /** Parses one line of a commands file. */
  public CommandLine(String line) {
    List<String> f = Args.split(line.trim(), ',');
    String head = f.get(0).trim();
    int i = head.indexOf(';');
    setAbbrevName(i < 0? head : head.substring(0, i));
    if (i >= 0) option = head.substring(i+1).trim().toUpperCase();
    if (f.size() > 1) support = f.get(1).trim();
    if (f.size() > 2) nargs = f.get(2).trim();
    if (f.size() > 3) defaults = new ArrayList<String>(f.subList(3, f.size()));
  }

  /**
   * The entry for name as found in the commands files of the trees in path (a comma list); a '*'
   * given in name is kept over the stored one.
   */
  public CommandLine(String name, String path) {
    this(name, "", "", "", null);
    CommandLine cl = find(path);
    if (cl != null) {
      if (name.indexOf('*') < 0) abbrev = cl.abbrev;
      option = cl.option; support = cl.support; nargs = cl.nargs; defaults = cl.defaults;
    }
  }

  /** A new entry; defaults as for setDefaults, or null. */
  public CommandLine(String name, String option, String support, String nargs, String defaults) {
    setAbbrevName(name);
    if (option != null) setOption(option);
    if (support != null) this.support = support;
    if (nargs != null && nargs.length() > 0) this.nargs = nargs;
    if (defaults != null) setDefaults(defaults);
  }

  /** @return the entry of this name in the first commands file along path that has it, or null */
  private CommandLine find(String path) {
    Midas M = Shell.getMidasContext();
    for (String opt : path.split(",")) {
      if (opt.trim().length() == 0) continue;
      File f = new File(M.io.name("CFG", "commands", "cnf", opt.trim()));
      if (!f.isFile()) continue;
      try {
        for (String line : Files.readAllLines(f.toPath())) {
          if (line.trim().length() == 0) continue;
          CommandLine cl = new CommandLine(line);
          if (cl.name.equals(name)) {
            if (cl.option.length() == 0) cl.option = opt.trim().toUpperCase();
            return cl;
          }
        }
      } catch (IOException e) { throw new MidasException("Cannot read " + f, e); }
    }
    return null;
  }

  /** @return true if the entry is in a commands file along path */
  public boolean isInCommandsFile(String path) { return find(path) != null; }

  /** @return the full name, without '*' */
  public String getName() { return name; }

  /** @return the name with its '*' abbreviation marker */
  public String getAbbrevName() { return abbrev; }

  public void setAbbrevName(String s) {
    abbrev = s.trim().toUpperCase();
    name = abbrev.replace("*", "");
  }

  /** @return the option tree, "" when unset */
  public String getOption() { return option; }

  public void setOption(String s) { option = s.trim().toUpperCase(); }

  public String getSupport() { return support; }

  public void setSupport(String s) { support = s; }

  public String getNargsString() { return nargs; }

  public void setNargsString(String s) { nargs = s; }

  /** @return the number of arguments, 0 when NARGS is not a number */
  public int getNargs() {
    try { return Integer.parseInt(nargs.trim()); }
    catch (NumberFormatException e) { return 0; }
  }

  /** @return the default of argument i (1-based): "" for a slot up to NARGS with none stored, null past them */
  public String getDefault(int i) {
    if (i >= 1 && i <= defaults.size()) return defaults.get(i-1);
    return (i >= 1 && i <= getNargs())? "" : null;
  }

  /** Replaces the defaults: a leading comma and one after each slot, e.g. ",A,B," or ",A,,". */
  public void setDefaults(String list) {
    if (list.startsWith(",")) list = list.substring(1);
    List<String> d = Args.split(list, ',');
    if (list.endsWith(",") || list.length() == 0) d.remove(d.size()-1);
    defaults = d;
  }

  /** @return the entry as one commands.cnf line */
  public String getCommandLine() {
    StringBuilder sb = new StringBuilder(abbrev);
    if (option.length() > 0) sb.append(';').append(option);
    sb.append(',').append(support).append(',').append(nargs);
    for (String d : defaults) sb.append(',').append(d);
    return sb.toString();
  }

  /** @return true if every letter is a valid support code */
  public static boolean isValidSupport(String letters) {
    if (letters == null || letters.length() == 0) return false;
    for (char c : letters.toCharArray()) if (SUPPORTS.indexOf(c) < 0) return false;
    return true;
  }

  /** @return the valid support letters */
  public static String getValidSupports() { return SUPPORTS; }
}
