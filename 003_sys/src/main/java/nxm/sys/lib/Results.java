package nxm.sys.lib;

/**
 * The named results of the shell (M.results), read at start from the SYS tree's cfg/results.cnf:
 * OPT.PATH holds the option-tree path, AUX the RAM-disk table of ramd: files.
 */
public class Results extends Table {

  public Results() { load(MidasIO.getTreeDir("SYS") + "/cfg/results.cnf"); }

  /** Reads a settings file, if present: one NAME=value a line, a table value in braces. */
  public void load(String name) {
    TextFile tf = new TextFile(name);
    if (!tf.open(1|32)) return;
    for (String s; (s = tf.readProper()) != null; ) {
      int i = s.indexOf('=');
      if (i <= 0) continue;
      String v = s.substring(i+1).trim();
      put(s.substring(0, i).trim(), v.startsWith("{")? new Table(v) : v);
    }
    tf.close();
  }
}
