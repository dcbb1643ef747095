package nxm.sys.lib;

/** The named results of the shell (M.results); OPT.PATH holds the option-tree path. */
public class Results extends Table {

  public Results() { put("OPT.PATH", "DSP,ICE,SYS"); }
}
