package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** The shell's terminal: lines written to standard output, answers read from standard input. */
public class Terminal {

  private static InputStream source;
  private static BufferedReader in;

  /** Writes a line. */
  public void writeln(String text) { System.out.println(text); }

  /** Prompts and reads one line. @return the line, null at the end of input */
  String readLine(String prompt) {
    System.out.print(prompt);
    System.out.flush();
    synchronized (Terminal.class) {
      if (in == null || source != System.in) in = new BufferedReader(new InputStreamReader(source = System.in));
      try { return in.readLine(); }
      catch (IOException e) { return null; }
    }
  }

  /** Prompts and reads one answer. @return the answer trimmed, def at the end of input */
  public String getInput(String prompt, String def, int flags) {
    String s = readLine(prompt);
    return (s == null)? def : s.trim();
  }
}
