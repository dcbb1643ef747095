package nxm.sys.lib;

import java.io.File;

/**
 * The command shell: its start (main), running command lines, console messages, the shared
 * context, and class and native-library loading.
 */
public class Shell {

  /** operating-system tag, e.g. "linux" */
  public static String ostag = System.getProperty("os.name", "").toLowerCase().replace(" ", "");

  private static Midas shared;
  private static final ThreadLocal<Midas> current = new ThreadLocal<Midas>();

  /**
   * The start: with arguments, runs that command line and exits (1 when it failed); with none,
   * prompts and runs each line read until EXIT or the end of input.
   */
  public static void main(String[] args) {
    Midas M = getSharedMidasContext();
    boolean ok = true;
    if (args.length > 0) ok = runCommand(M, String.join(" ", args));
    else for (String line; (line = M.terminal.readLine("nM> ")) != null; ) {
      if (line.trim().equalsIgnoreCase("EXIT")) System.exit(0);
      runCommand(M, line);
    }
    M.waitBackground();
    System.exit(ok? 0 : 1);
  }

  /**
   * Runs a command line: a dictionary command (intrinsic, primitive or macro, /BG in the
   * background, /ID=name registered), or a macro file named *.mm. An error ends only this command.
   * @return false if the command failed (or, with /BG, could not be started)
   */
  public static boolean runCommand(Midas M, String line) {
    Midas prev = current.get();
    current.set(M);
    try {
      line = line.trim();
      if (line.length() == 0 || line.startsWith("!")) return true;
      String word = Args.tokens(line).get(0);
      if (word.toLowerCase().endsWith(".mm")) return new Macro(M, word).run();
      Args MA = new Args(M, line);
      if (MA.entry == null) throw new MidasException("Unknown command " + MA.name);
      String opt = MA.option.toLowerCase(), n = MA.name.toLowerCase();
      for (char c : MA.entry.getSupport().toUpperCase().toCharArray()) {
        String f = (c == 'M')? M.io.name("MCR", n, "mm", MA.option) : null;
        if (f != null && new File(f).isFile()) return new Macro(M, f).run();
        String cls = (c == 'I')? "nxm." + opt + ".intr." + Character.toUpperCase(n.charAt(0)) + n.substring(1)
                   : (c == 'P')? "nxm." + opt + ".prim." + n : null;
        if (cls == null) continue;
        try { Class.forName(cls); } catch (ClassNotFoundException e) { continue; }
        return start(M, (Command)getInstanceForClassName(cls), MA);
      }
      throw new MidasException("No implementation of " + MA.name + " found (support " + MA.entry.getSupport() + ")");
    }
    catch (RuntimeException | LinkageError e) { report(e); return false; }  // e.g. FileIO unloaded
    finally { current.set(prev); }
  }

  private static boolean start(final Midas M, final Command cmd, Args MA) {
    cmd.init(M, MA);
    if (cmd.getID().length() > 0) M.registry.put(cmd.getID(), cmd);
    if (!MA.getState("/BG")) return execute(M, cmd);
    Thread t = new Thread(() -> execute(M, cmd), cmd.getID().length() > 0? cmd.getID() : MA.name);
    M.addBackground(t);
    t.start();
    // the next command line starts once this one is past its open (e.g. a receiver is listening)
    while (cmd.state < 2 && t.isAlive()) try { t.join(1); } catch (InterruptedException e) { break; }
    return true;
  }

  private static boolean execute(Midas M, Command cmd) {
    Midas prev = current.get();
    current.set(M);
    try { cmd.run(); return true; }
    catch (RuntimeException | LinkageError e) { report(e); return false; }  // e.g. FileIO unloaded
    finally {
      if (cmd.getID().length() > 0) M.registry.remove(cmd.getID(), cmd);
      current.set(prev);
    }
  }

  private static void report(Throwable e) {
    if (e instanceof MidasException) System.err.println("ERROR: " + e.getMessage());
    else { System.err.println("ERROR: " + e); e.printStackTrace(); }
  }

  public static void warning(String msg) { System.err.println("WARNING: " + msg); }

  public static void info(String msg) { System.out.println("INFO: " + msg); }

  public static void writeln(String text) { System.out.println(text); }

  public static void printStackTrace(Throwable t) { t.printStackTrace(); }

  /** @return the process-wide context (made on first use) */
  public static synchronized Midas getSharedMidasContext() {
    if (shared == null) shared = new Midas();
    return shared;
  }

  /** @return the context of the command running on this thread, else the shared one */
  public static Midas getMidasContext() {
    Midas M = current.get();
    return (M != null)? M : getSharedMidasContext();
  }

  /** @return the installation root: system property nxm.root, else the current directory */
  public static String getNmRoot() { return System.getProperty("nxm.root", System.getProperty("user.dir")); }

  /** @return a new instance of the class (nested classes as Outer$Inner) */
  public static Object getInstanceForClassName(String className) {
    try { return Class.forName(className).getDeclaredConstructor().newInstance(); }
    catch (java.lang.reflect.InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
      throw new MidasException("Cannot create " + className + ": " + e.getCause(), e.getCause());
    }
    catch (ReflectiveOperationException e) { throw new MidasException("Cannot create " + className + ": " + e, e); }
  }

  /** Loads the native library of a class (nxm.opt.dir.Name: lib/libName.so in the tree's dir). @return true if loaded */
  public static boolean loadLibrary(String name) {
    String[] p = name.split("\\.");
    if (p.length == 4 && p[0].equals("nxm")) return loadLibrary(p[1], p[2], p[3]);
    try { System.loadLibrary(name); return true; }
    catch (UnsatisfiedLinkError e) { return false; }
  }

  /** Loads lib<name>.so from an option tree's folder dir, else from java.library.path. @return true if loaded */
  public static boolean loadLibrary(String option, String dir, String name) {
    try {
      String f = getSharedMidasContext().io.name(dir.toUpperCase(), "lib" + name, "so", option.toUpperCase());
      if (new File(f).isFile()) System.load(new File(f).getAbsolutePath());
      else System.loadLibrary(name);
      return true;
    }
    catch (UnsatisfiedLinkError | MidasException e) { return false; }
  }

  /** @return true if the privilege bit is set in the system property nxm.priv (a number) */
  public static boolean getPriv(int bit) { return (Integer.getInteger("nxm.priv", 0) & bit) != 0; }
}
