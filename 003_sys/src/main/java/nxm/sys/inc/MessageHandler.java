package nxm.sys.inc;

import nxm.sys.lib.Message;

/** Anything that accepts messages. */
public interface MessageHandler {

  /** Delivers a message. @return a handler-defined status, -1 if not handled */
  public int processMessage(Message msg);
}
