package nxm.sys.lib;

import nxm.sys.inc.MessageHandler;
import nxm.sys.libg.MWindow;

/**
 * Base class of graphical primitives (a Primitive with a window). Its messages are handled by
 * processMessage() on its own thread; sendMessage() hands messages on to its listeners, which
 * are the running macro when there is one.
 */
public abstract class GPrimitive extends Primitive implements MessageHandler {

  /** the main window */
  public MWindow MW;
  /** the raw argument store (the arguments' own table) */
  public Table args;

  @Override
  void init(Midas M, Args MA) {
    super.init(M, MA);
    args = MA.args;
  }

  /** Default message handling. @return -1 (not handled) */
  public int processMessage(Message msg) { return -1; }

  /** @return the handler of this primitive's messages */
  public MessageHandler getMessageHandler() { return this; }

  /** Sends a message to the listeners: the running macro, if any. */
  protected void sendMessage(Message msg) {
    if (msg.from == null) msg.from = this;
    if (M.macro != null) M.macro.queue.put(msg);
  }
}
