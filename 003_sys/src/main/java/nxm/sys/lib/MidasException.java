/*
 * An unchecked exception for command errors; Shell.report prints only its message, without a stack
 * trace.
 */
package nxm.sys.lib;

/** The project's error exception (unchecked). */
public class MidasException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MidasException(String msg) { super(msg); }

  public MidasException(String msg, Throwable cause) { super(msg, cause); }
}
