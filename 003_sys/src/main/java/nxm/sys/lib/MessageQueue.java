package nxm.sys.lib;

import java.util.Iterator;
import java.util.LinkedList;

import nxm.sys.inc.MessageHandler;

/**
 * A command's message queue. Messages put from any thread wait here until the owner's thread
 * takes them; a queue made with a handler passes each message straight to it instead.
 */
public class MessageQueue {

  private final LinkedList<Message> list = new LinkedList<Message>();
  private final MessageHandler handler;

  /** @param handler the handler that gets each message at once, or null to queue them */
  public MessageQueue(MessageHandler handler) { this.handler = handler; }

  /** Queues a message (or hands it to the queue's handler). */
  public void put(Message msg) {
    if (handler != null) { handler.processMessage(msg); return; }
    synchronized (list) { list.add(msg); list.notifyAll(); }
  }

  /** Queues a message built from its parts. */
  public void put(String name, int info, Object data) { put(new Message(name, info, data)); }

  /** Builds a message and sends it to the target handler (queued here when it is none). */
  public void put(String name, int info, Object data, Object target) {
    Message msg = new Message(name, info, data, target, null, null);
    if (target instanceof MessageHandler) ((MessageHandler)target).processMessage(msg);
    else put(msg);
  }

  /** Drops the queued messages with that name. */
  public void remove(String name) {
    synchronized (list) {
      for (Iterator<Message> it = list.iterator(); it.hasNext(); )
        if (it.next().name.equalsIgnoreCase(name)) it.remove();
    }
  }

  /** @return the next queued message, null if none */
  Message get() {
    synchronized (list) { return list.poll(); }
  }

  /** Waits up to ms milliseconds for a message to arrive. */
  void waitFor(long ms) {
    synchronized (list) {
      if (list.isEmpty()) try { list.wait(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
  }
}
