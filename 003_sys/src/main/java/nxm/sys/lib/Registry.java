package nxm.sys.lib;

import java.util.HashMap;
import java.util.Map;

import nxm.sys.inc.MessageHandler;

/** The running commands registered by ID (/ID=name); IDs ignore case. */
public class Registry {

  private final Map<String,Command> map = new HashMap<String,Command>();

  synchronized void put(String id, Command cmd) { map.put(id.toUpperCase(), cmd); notifyAll(); }

  synchronized void remove(String id, Command cmd) { map.remove(id.toUpperCase(), cmd); }

  /**
   * @param wait seconds to wait for the ID to be registered (0 or less: no wait)
   * @return the command registered under the ID, null if none
   */
  public synchronized Command getCommand(String id, int wait) {
    long end = System.currentTimeMillis() + 1000L*Math.max(wait, 0);
    Command cmd;
    while ((cmd = map.get(id.toUpperCase())) == null && System.currentTimeMillis() < end) {
      try { wait(Math.max(1, end - System.currentTimeMillis())); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
    }
    return cmd;
  }

  /** @return the handler registered under the ID, null if none */
  public MessageHandler getMessageHandler(String id, int wait) {
    Command cmd = getCommand(id, wait);
    return (cmd instanceof MessageHandler)? (MessageHandler)cmd : null;
  }

  /** @return the command registered under the ID if it is of that type, else null */
  public <T> T get(String id, Class<T> type, int wait) {
    Command cmd = getCommand(id, wait);
    return type.isInstance(cmd)? type.cast(cmd) : null;
  }
}
