package nxm.sys.lib;

/**
 * A running command (intrinsic or primitive): its context, arguments, terminal, results and
 * message queue, and its registry ID.
 */
public abstract class Command {

  /** the context */
  public Midas M;
  /** the arguments and switches */
  public Args MA;
  /** the terminal */
  public Terminal MT;
  /** the results */
  public Results MR;
  /** the message queue, served on the command's own thread */
  public MessageQueue MQ;
  /** the registry ID (/ID=name), "" when unset */
  protected String id = "";
  /** life cycle: 0 new, 1 opening, 2 processing, 3 closing, 10 done */
  public volatile int state;

  private Thread thread;

  /** Sets the context and arguments before the command runs. */
  void init(Midas M, Args MA) {
    this.M = M; this.MA = MA;
    MT = M.terminal; MR = M.results; MQ = new MessageQueue(null);
    id = MA.getS("/ID");
  }

  /** @return the registry ID, "" when unset */
  public String getID() { return id; }

  /** @return true when called on the command's own thread */
  public boolean thisIsMe() { return Thread.currentThread() == thread; }

  /** Runs the life cycle on the current thread. */
  final void run() {
    thread = Thread.currentThread();
    try { execute(); }
    finally { state = 10; }
  }

  /** The life cycle of the kind of command. */
  abstract void execute();
}
