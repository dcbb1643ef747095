package nxm.sys.lib;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

/**
 * The file and resource services of a context (M.io): option-tree file names, directory
 * listings, and the I/O resource for a URL, chosen by its scheme.
 */
public class MidasIO {

  private static final Map<String,String> trees = new HashMap<String,String>();
  private final Midas M;

  public MidasIO(Midas M) { this.M = M; }

  /**
   * The folder of an option tree (SYS, ICE, DSP): the folder below the installation root whose
   * src/main/java holds nxm/&lt;tree&gt;.
   */
  public static String getTreeDir(String tree) {
    String t = tree.toLowerCase(), key = Shell.getNmRoot() + File.pathSeparator + t;
    synchronized (trees) {
      String d = trees.get(key);
      if (d != null) return d;
      File root = new File(Shell.getNmRoot());
      d = new File(root, t).getPath();
      File[] subs = root.listFiles();
      for (int i=0; subs != null && i < subs.length; i++)
        if (new File(subs[i], "src/main/java/nxm/" + t).isDirectory()) d = subs[i].getPath();
      trees.put(key, d);
      return d;
    }
  }

  /** Full path of file base.ext in the area folder (CFG, INC, ...) of an option tree */
  public String name(String area, String base, String ext, String tree) {
    if (tree.trim().length() == 0) throw new MidasException("No option tree given for " + base + "." + ext);
    return getTreeDir(tree) + File.separator + area.toLowerCase() + File.separator + base + "." + ext;
  }

  /** Bare names of the files in dir that pass the filter; null if dir is no folder */
  public String[] listFiles(String dir, FilenameFilter filter) {
    return new File(dir).list(filter);
  }

  /** Bare names of the files in dir matching a pattern ('*' any text) with the given extension */
  public String[] listFiles(String dir, String pattern, String ext) {
    final String re = pattern.replace(".", "\\.").replace("*", ".*") + "\\." + ext;
    String[] list = listFiles(dir, new FilenameFilter() {
      public boolean accept(File d, String n) { return n.matches(re); }
    });
    return (list != null)? list : new String[0];
  }

  /**
   * The I/O resource for a URL: ram: and pipes (_name) in memory, res: on the class path,
   * ramd: and ice: card blocks, udp: named only, anything else a plain file (path or file:).
   * The resource is set up (setURL) but not opened.
   */
  public IOResource findResource(String url, int flags) {
    IOResource r;
    if (url.startsWith("ram:") || url.startsWith("_")) r = new RamResource();
    else if (url.startsWith("res:")) r = new ClassPathResource();
    else if (url.startsWith("ramd:") || url.startsWith("ice:")) {
      try { r = (IOResource)Class.forName("nxm.ice.lib.IceBlockResource").getDeclaredConstructor().newInstance(); }
      catch (Exception e) { throw new MidasException("No block I/O resource for " + url, e); }
    }
    else if (url.startsWith("udp:")) r = new IOResource();
    else r = new FileResource();
    r.M = M;
    r.setURL(url);
    return r;
  }
}
