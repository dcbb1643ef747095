package nxm.sys.lib;

/** Base class of built-in shell commands (nxm.*.intr): process() runs once. */
public abstract class Intrinsic extends Command {

  /** Runs the command. @return 9 when done */
  public abstract int process();

  @Override
  void execute() {
    state = 2;
    process();
  }
}
