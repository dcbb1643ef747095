package nxm.sys.lib;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Static file-path helpers. */
public class FileUtil {

  /** @return the path with a trailing '/' (or '\') added if missing */
  public static String terminatePath(String path) {
    return (path.endsWith("/") || path.endsWith("\\"))? path : path + "/";
  }

  /** @return true if the path is absolute ("/...", "\...", or a drive such as "C:\" or "C:/") */
  public static boolean startsWithRootDir(String path) {
    if (path == null || path.isEmpty()) return false;
    if (path.startsWith("/") || path.startsWith("\\")) return true;
    return path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
        && (path.charAt(2) == '/' || path.charAt(2) == '\\');
  }

  /** @return the local path of a file URL ("file:/a%20b" gives "/a b"), a plain path as is, null for other URLs */
  public static String toLocalFileName(String url) {
    if (url == null) return null;
    if (url.startsWith("file:")) {
      String p = url.substring(5);
      if (p.startsWith("//")) p = p.substring(p.indexOf('/', 2));
      return URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
    return url.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*") && !startsWithRootDir(url)? null : url;
  }
}
