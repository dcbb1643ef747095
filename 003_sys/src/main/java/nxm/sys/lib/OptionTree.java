package nxm.sys.lib;

import java.io.File;
import java.util.Arrays;

/**
 * An installed option tree. A tree's folder is the folder below the installation root whose
 * src/main/java holds nxm/&lt;tree in lower case&gt;; its JAR files lie in its jars folder.
 */
public class OptionTree {

  /** @return the JAR files of an option tree (none if it has no jars folder) */
  public static File[] getJarFiles(String tree) {
    File[] dirs = new File(Shell.getNmRoot()).listFiles(File::isDirectory);
    if (dirs == null) return new File[0];
    for (File d : dirs) {
      if (!new File(d, "src/main/java/nxm/" + tree.toLowerCase()).isDirectory()) continue;
      File[] jars = new File(d, "jars").listFiles((dir, name) -> name.endsWith(".jar"));
      if (jars == null) return new File[0];
      Arrays.sort(jars);
      return jars;
    }
    return new File[0];
  }
}
