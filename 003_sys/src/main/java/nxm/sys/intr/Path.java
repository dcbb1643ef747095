package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * <b>PATH</b> - the option-tree path. {@code PATH,REDO} re-reads every tree's commands.cnf into
 * the command dictionary; PATH alone shows the path.
 */
public class Path extends Intrinsic {

  @Override
  public int process() {
    String action = MA.getS("ACTION");
    if (action.equals("REDO")) M.dictionary.load();
    else if (action.length() > 0) M.error("PATH: unknown action " + action);
    else MT.writeln("OPT.PATH=" + M.results.getS("OPT.PATH"));
    return 9;
  }
}
