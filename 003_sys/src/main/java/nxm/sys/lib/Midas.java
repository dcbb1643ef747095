package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.MidasReference;

/**
 * The context of a running command: messages and errors, files (io), results, the command
 * dictionary, the terminal, the registry and the running macro (null at the top level).
 */
public class Midas implements MidasReference {

  /** file names and I/O resources */
  public MidasIO io;
  /** the named results (OPT.PATH ...) */
  public Results results;
  /** the command dictionary */
  public CommandDictionary dictionary;
  /** the terminal */
  public Terminal terminal;
  /** the running commands by ID */
  public Registry registry;
  /** the running macro, null at the top level */
  public Macro macro;
  /** pipe mode: 0 no pipe, 1 pipeline active, 3 drag messages sent at once */
  public int pipeMode;
  /** the PAUSE value: seconds to wait while a file is not yet retrievable */
  public double pause = 0.5;

  /** the background commands started in this context */
  private final List<Thread> bg = new ArrayList<Thread>();

  /** A top-level context. */
  public Midas() {
    terminal = new Terminal();
    results = new Results();
    registry = new Registry();
    io = new MidasIO(this);
    dictionary = new CommandDictionary(this);
  }

  /** A macro's context, sharing everything but the macro with its parent. */
  Midas(Midas parent, Macro macro) {
    io = parent.io; results = parent.results; dictionary = parent.dictionary;
    terminal = parent.terminal; registry = parent.registry; pipeMode = parent.pipeMode; pause = parent.pause;
    this.macro = macro;
  }

  /** @return the I/O helper */
  public MidasIO getIO() { return io; }

  /** Aborts the running command with a MidasException. */
  public void error(String msg) { throw new MidasException(msg); }

  public void warning(String msg) { Shell.warning(msg); }

  public void warning(Throwable e) { Shell.warning(String.valueOf(e)); }

  public void info(String msg) { Shell.info(msg); }

  public void printStackTrace(String msg, Throwable t) {
    Shell.warning(msg);
    Shell.printStackTrace(t);
  }

  public void deprecate(String msg) { Shell.warning("Deprecated: " + msg); }

  synchronized void addBackground(Thread t) { bg.add(t); }

  /** Waits for the background commands started in this context to end. */
  void waitBackground() {
    for (;;) {
      Thread t;
      synchronized (this) { if (bg.isEmpty()) return; t = bg.remove(0); }
      try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
    }
  }
}
