package nxm.sys.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import nxm.sys.inc.MessageHandler;

/**
 * A macro: a text file of command lines run one after the other in a context of its own (its
 * commands' M.macro is this macro). Messages reaching it are printed as they arrive. It ends when
 * its lines are done and the background commands it started have ended.
 */
public class Macro implements MessageHandler {

  /** the macro's message queue: each message put here is handled at once */
  public final MessageQueue queue = new MessageQueue(this);

  private final Midas M;
  private final String file;

  public Macro(Midas parent, String file) {
    this.file = file;
    M = new Midas(parent, this);
  }

  /** Runs the lines until the end, EXIT or a failed command. @return true if none failed */
  boolean run() {
    List<String> lines;
    try { lines = Files.readAllLines(Paths.get(file)); }
    catch (IOException e) { throw new MidasException("Cannot read macro " + file, e); }
    boolean ok = true;
    for (String line : lines) {
      if (line.trim().equalsIgnoreCase("EXIT")) break;
      if (!(ok = Shell.runCommand(M, line))) break;
    }
    M.waitBackground();
    return ok;
  }

  /** Prints a message: name, info and data. @return 0 */
  public int processMessage(Message msg) {
    String data = Arrays.deepToString(new Object[] { msg.data });
    M.terminal.writeln("MESSAGE " + msg.name + " INFO=" + msg.info + " DATA=" + data.substring(1, data.length()-1));
    return 0;
  }
}
