package nxm.sys.lib;

import java.io.File;

/**
 * A parsed file name: [scheme:][path/]base[.ext][(start:end)][{qualifiers}].
 * The range selects elements start..end-1 of a data file; the qualifiers are a table
 * ({TAG=..,LAYER={..}}, or header fields of a new file such as {TYPE=1000,XSTART=0}).
 * A dotted name nxm.tree.dir.base[.ext] names a file in an option tree's folder.
 */
public class FileName {

  private String scheme = "", path = "", base = "", ext, range;
  private Table quals;

  public FileName(String name) { parse(name); }

  /**
   * @param name a dotted name such as nxm.ice.core.Noop or nxm.ice.inc.CoreTypes.lst
   * @param noExt true when the last part is the base name, false when it is the extension
   */
  public FileName(String name, boolean noExt) {
    String[] p = name.split("\\.");
    if (!name.startsWith("nxm.") || p.length < 3 || name.indexOf('/') >= 0) { parse(name); return; }
    int nb = noExt? p.length-1 : p.length-2;
    StringBuilder sb = new StringBuilder(MidasIO.getTreeDir(p[1])).append('/');
    for (int i=2; i<nb; i++) sb.append(p[i]).append('/');
    path = sb.toString();
    base = p[nb];
    if (!noExt) ext = p[p.length-1];
  }

  public static FileName toFileName(Object o) {
    return (o instanceof FileName)? (FileName)o : new FileName(o.toString());
  }

  private void parse(String s) {
    s = s.trim();
    int i = s.indexOf('{');
    if (i >= 0 && s.endsWith("}")) { quals = new Table(s.substring(i)); s = s.substring(0, i); }
    i = s.lastIndexOf('(');
    if (i > 0 && s.endsWith(")")) { range = s.substring(i+1, s.length()-1); s = s.substring(0, i); }
    if (s.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) { i = s.indexOf(':')+1; scheme = s.substring(0, i); s = s.substring(i); }
    i = s.lastIndexOf('/')+1;
    path = s.substring(0, i);
    base = s.substring(i);
    i = base.lastIndexOf('.');
    if (i > 0 && !scheme.equals("udp:")) { ext = base.substring(i+1); base = base.substring(0, i); }
  }

  public String getScheme() { return scheme; }
  public String getBase() { return base; }
  public String getExt() { return ext; }
  public void setExt(String ext) { this.ext = ext; }
  /** The element range text "start:end", or null */
  public String getRange() { return range; }
  /** The qualifier table, or null */
  public Table getQualifiers() { return quals; }

  /** The resource URL: the name without range and qualifiers */
  public String getURL() {
    return scheme + path + base + ((ext != null && ext.length() > 0)? "." + ext : "");
  }

  /** The path of the file in the local file system */
  public String toLocalFileName() {
    String s = getURL().substring(scheme.length());
    return (scheme.equals("file:") && s.startsWith("//"))? s.substring(2) : new File(s).getPath();
  }

  @Override
  public String toString() {
    return getURL() + ((range != null)? "(" + range + ")" : "") + ((quals != null)? quals.toString() : "");
  }
}
