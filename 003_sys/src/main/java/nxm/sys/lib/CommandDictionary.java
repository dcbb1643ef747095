package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The command dictionary: the lines of every option tree's cfg/commands.cnf, read in OPT.PATH
 * order. A name matches an entry when it is the full name, or an abbreviation of it no shorter
 * than the part before the entry's '*'; full names win, then the first tree on the path.
 */
public class CommandDictionary {

  private final Midas M;
  private List<CommandLine> lines = new ArrayList<CommandLine>();

  CommandDictionary(Midas M) {
    this.M = M;
    load();
  }

  /** (Re)reads every tree's commands.cnf along OPT.PATH. */
  public void load() {
    List<CommandLine> list = new ArrayList<CommandLine>();
    for (String opt : M.results.getS("OPT.PATH", "").split(",")) {
      opt = opt.trim().toUpperCase();
      if (opt.length() == 0) continue;
      File f = new File(M.io.name("CFG", "commands", "cnf", opt));
      if (!f.isFile()) continue;
      try {
        for (String line : Files.readAllLines(f.toPath())) {
          if (line.trim().length() == 0) continue;
          CommandLine cl = new CommandLine(line);
          if (cl.getOption().length() == 0) cl.setOption(opt);
          list.add(cl);
        }
      } catch (IOException e) { throw new MidasException("Cannot read " + f, e); }
    }
    lines = list;
  }

  /** @return the index of the entry for a (possibly abbreviated) name, -1 if none */
  public int findMatch(String name) {
    List<CommandLine> l = lines;
    String n = name.trim().toUpperCase();
    for (int i=0; i<l.size(); i++) if (l.get(i).getName().equals(n)) return i;
    for (int i=0; i<l.size(); i++) {
      String full = l.get(i).getName();
      int star = l.get(i).getAbbrevName().indexOf('*');
      if (n.length() > 0 && full.startsWith(n) && n.length() >= (star < 0? full.length() : star)) return i;
    }
    return -1;
  }

  /** @return the entry's line, null if the index is out of range */
  CommandLine getLine(int index) {
    List<CommandLine> l = lines;
    return (index >= 0 && index < l.size())? l.get(index) : null;
  }

  /** @return the entry as a table (NAME, ABBR, OPT, SUPPORT, NARGS), null if none */
  public Table getEntry(int index) {
    CommandLine cl = getLine(index);
    if (cl == null) return null;
    Table t = new Table();
    t.put("NAME", cl.getName());
    t.put("ABBR", cl.getAbbrevName());
    t.put("OPT", cl.getOption());
    t.put("SUPPORT", cl.getSupport());
    t.put("NARGS", cl.getNargsString());
    return t;
  }

  /** @return the entry's line for a (possibly abbreviated) name, token 1 being "NAME;OPT"; null if none */
  public Parser findParser(String name) {
    CommandLine cl = getLine(findMatch(name));
    if (cl == null) return null;
    return new Parser(cl.getName() + cl.getCommandLine().substring(cl.getAbbrevName().length()));
  }
}
