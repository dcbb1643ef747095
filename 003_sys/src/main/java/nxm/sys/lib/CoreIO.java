package nxm.sys.lib;

import java.io.File;

/** Low-level file-system helpers. */
public class CoreIO {

  /**
   * @return true if the file exists
   * @param any true counts a directory too, false only a plain file
   */
  public static boolean fexists(String path, boolean any) {
    File f = new File(path);
    return any? f.exists() : f.isFile();
  }
}
