package nxm.sys.lib;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Static general helpers. */
public class Util {

  /** @return true if both are null or equal */
  public static boolean equals(Object a, Object b) { return Objects.equals(a, b); }

  /** @return the JNLP os values for an OS token of a JAR name (e.g. "linux" gives "Linux") */
  public static List<String> getOSList(String os) {
    String s = os.toLowerCase();
    if (s.startsWith("win")) return Arrays.asList("Windows");
    if (s.startsWith("mac") || s.startsWith("darwin") || s.startsWith("osx")) return Arrays.asList("Mac OS X");
    if (s.startsWith("sun") || s.startsWith("solaris")) return Arrays.asList("SunOS");
    if (s.startsWith("lin")) return Arrays.asList("Linux");
    return Arrays.asList(os);
  }

  /** @return the JNLP arch values for an arch token of a JAR name (e.g. "amd64" gives "amd64" and "x86_64") */
  public static List<String> getArchList(String arch) {
    String s = arch.toLowerCase();
    if (s.equals("amd64") || s.equals("x86_64") || s.equals("x64")) return Arrays.asList("amd64", "x86_64");
    if (s.equals("x86") || s.matches("i[3-6]86")) return Arrays.asList("x86", "i386", "i586", "i686");
    if (s.equals("aarch64") || s.equals("arm64")) return Arrays.asList("aarch64", "arm64");
    if (s.equals("ppc64") || s.equals("ppc")) return Arrays.asList(s);
    return Arrays.asList(arch);
  }
}
