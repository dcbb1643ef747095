package nxm.sys.lib;

import nxm.sys.inc.Keyable;
import nxm.sys.inc.MessageHandler;

/**
 * Base class of data-processing commands (nxm.*.prim). The shell calls open(), then process()
 * while it returns 0 (work done) or -1 (no data now: wait briefly), until it returns 9; then
 * close(). Messages on MQ are served on the primitive's own thread between the calls.
 */
public abstract class Primitive extends Command {

  /** transfer length in elements */
  public int xfer;

  /** Set-up. @return 0 to go on, 9 when finished */
  public int open() { return 0; }

  /** One pass. @return 0 work done, -1 no data now, 9 finished */
  public int process() { return 9; }

  /** Tear-down. @return 0 */
  public int close() { return 0; }

  /** Registers a progress display for a file: the label is shown as the work starts. */
  public void setProgressFeed(DataFile f, String label) { M.info(label); }

  @Override
  void execute() {
    try {
      state = 1;
      int stat = open();
      state = 2;
      while (stat != 9) {
        for (Message msg; stat != 9 && (msg = MQ.get()) != null; ) stat = serve(msg);
        if (stat != 9) stat = process();
        if (stat == -1) MQ.waitFor(20);
      }
    }
    catch (RuntimeException e) {
      state = 3;
      try { close(); } catch (RuntimeException e2) { }
      throw e;
    }
    state = 3;
    close();
  }

  /** Handles one queued message on the primitive's own thread. @return 9 when the handler ends the primitive */
  private int serve(Message msg) {
    if (this instanceof MessageHandler) return ((MessageHandler)this).processMessage(msg) == 9? 9 : 0;
    if (this instanceof Keyable && msg.name.startsWith("SET."))
      ((Keyable)this).setKey(msg.name.substring(4), msg.data);
    return 0;
  }
}
