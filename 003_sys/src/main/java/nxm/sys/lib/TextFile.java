package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.MidasReference;

/**
 * A text file read or written line by line. Names are paths or dotted option-tree names
 * (nxm.ice.inc.CoreTypes.lst). Open flags: 1 input, 2 output; with 32 a failed open only
 * returns false. readProper skips blank lines and comment lines (starting with '!', '#' or "//").
 */
public class TextFile {

  private final Midas M;
  private final FileName fn;
  private BufferedReader in;
  private Writer out;

  public TextFile(MidasReference ref, String name) { M = Convert.ref2Midas(ref); fn = new FileName(name, false); }
  public TextFile(String name) { M = null; fn = new FileName(name, false); }
  public TextFile(FileName name) { M = null; fn = name; }

  private File file() { return new File(fn.toLocalFileName()); }

  public boolean exists() { return file().isFile(); }

  public boolean open(int flags) {
    try {
      IOResource r = resource(flags);
      if (r != null) {
        if ((flags & 2) != 0) out = new OutputStreamWriter(r.getOutputStream());
        else in = new BufferedReader(new InputStreamReader(r.getInputStream()));
      }
      else if ((flags & 2) != 0) {
        File p = file().getAbsoluteFile().getParentFile();
        if (p != null && treeExists(p)) p.mkdirs();
        out = new FileWriter(file());
      }
      else in = new BufferedReader(new FileReader(file()));
      return true;
    }
    catch (IOException e) {
      if ((flags & 32) != 0) return false;
      String msg = "Cannot open " + fn.toLocalFileName() + ": " + e.getMessage();
      if (M != null) M.error(msg);
      throw new MidasException(msg, e);
    }
  }

  /** @return false when f lies in a folder right in the installation root (an option tree) that does not exist */
  private static boolean treeExists(File f) {
    File root = new File(Shell.getNmRoot()).getAbsoluteFile();
    for (File t = f; t != null; t = t.getParentFile())
      if (root.equals(t.getParentFile())) return t.isDirectory();
    return true;
  }

  /** The opened I/O resource of a name with a scheme other than file: (res:, ram: ...); null for local files */
  private IOResource resource(int flags) throws IOException {
    String s = fn.getScheme();
    if (s.length() == 0 || s.equals("file:")) return null;
    IOResource r = Convert.ref2Midas(M).io.findResource(fn.getURL(), 0);
    r.dir = ((flags & 2) != 0)? 1 : -1;
    if (!r.open()) throw new IOException("not found");
    return r;
  }

  /** The next line, null at the end */
  public String read() {
    try { return (in == null)? null : in.readLine(); }
    catch (IOException e) { return null; }
  }

  /** The next line that is neither blank nor a comment, trimmed; null at the end */
  public String readProper() {
    for (String s; (s = read()) != null; ) {
      s = s.trim();
      if (s.length() > 0 && !s.startsWith("!") && !s.startsWith("#") && !s.startsWith("//")) return s;
    }
    return null;
  }

  public String[] readAllLines() {
    List<String> lines = new ArrayList<String>();
    for (String s; (s = read()) != null; ) lines.add(s);
    return lines.toArray(new String[0]);
  }

  public void write(String text) {
    try { out.write(text); }
    catch (IOException e) { throw new MidasException("Cannot write " + fn, e); }
  }

  public void writeln(String line) { write(line + "\n"); }

  public void close() {
    try {
      if (in != null) in.close();
      if (out != null) out.close();
    }
    catch (IOException e) { }
    in = null; out = null;
  }
}
