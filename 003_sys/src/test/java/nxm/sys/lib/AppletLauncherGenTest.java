/*
 * Builds a fake installation in a temp root and checks what AppletLauncherGen writes for it. The
 * root holds a jars folder with two native jars and one unrelated jar, plus an ice tree with its
 * own jar. With nxm.root pointed at this root, the generator is set up for trees sys and ice and
 * writes into a new folder. The test checks the returned path order (page first, then one JNLP per
 * tree in the order given), that the page matches toHTML, and the content of each JNLP.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The applet page and the per-tree native JNLP files, for an installation with a jars folder. */
class AppletLauncherGenTest {

  @TempDir Path root;

  @Test
  void pageAndOneNativeJnlpPerTree(@TempDir Path out) throws Exception {
    Files.createDirectories(root.resolve("jars"));
    // other.jar fits no tree's native-jar name, so it appears neither in a JNLP nor in the archive
    // list.
    for (String j : new String[] { "nxm-sys-native-linux-amd64.jar", "nxm-ice-native-win-x86.jar", "other.jar" })
      Files.createFile(root.resolve("jars").resolve(j));
    Files.createDirectories(root.resolve("ice/src/main/java/nxm/ice"));
    Files.createDirectories(root.resolve("ice/jars"));
    // icelib.jar in the ice tree's own jars folder is expected to end the page's archive list.
    Files.createFile(root.resolve("ice/jars/icelib.jar"));
    // The old value is kept so the finally block can restore or clear the property.
    String old = System.getProperty("nxm.root");
    System.setProperty("nxm.root", root.toString());
    try {
      AppletLauncherGen g = new AppletLauncherGen("NXM", "Demo", "Vendor", "http://home.example/",
          "http://web.example/nxm/", "1.8+", "64m", "512m");
      g.setOptionTrees("sys", "ice");
      g.setCommand("PLOT data");
      String web = out.resolve("web").toString();   // a new folder: not one in the installation root
      List<String> files = g.writeFiles(new Midas(), web, "index.html");
      assertEquals(List.of(web + "/index.html", web + "/nxm-sys-native.jnlp", web + "/nxm-ice-native.jnlp"), files);

      String html = Files.readString(Path.of(files.get(0)));
      assertEquals(g.toHTML().toString(), html);
      assertTrue(html.contains("<title>Demo</title>"));
      assertTrue(html.contains("archive='applet-launcher.jar,nxm-sys.jar,nxm-ice.jar,icelib.jar'"), html);
      // The extension count of 2 matches the two native JNLP files, and extension 2 is the ice
      // file at the web codebase.
      for (String p : new String[] { "'subapplet.classname' value='nxm.sys.libg.MApplet'", "'jnlpNumExtensions' value='2'",
          "'jnlpExtension2' value='http://web.example/nxm/nxm-ice-native.jnlp'", "'OPTS' value='SYS,ICE'", "'CMD' value='PLOT data'" })
        assertTrue(html.contains("<param name=" + p + ">"), p);

      // each tree's file lists its native jar for every JNLP name of its OS and architecture
      String[][] want = { { "Linux amd64", "Linux x86_64" }, { "Windows x86", "Windows i386", "Windows i586", "Windows i686" } };
      // want[t] belongs to the file at index t+1, because index 0 is the HTML page.
      for (int t = 0; t < 2; t++) {
        String x = Files.readString(Path.of(files.get(t + 1))), jar = t == 0 ? "nxm-sys-native-linux-amd64.jar" : "nxm-ice-native-win-x86.jar";
        assertTrue(x.contains("<jnlp codebase=\"http://web.example/nxm/\" spec=\"1.0+\">"), x);   // no href
        assertTrue(x.contains("<title>NeXtMidas " + (t == 0 ? "SYS" : "ICE") + " Option Tree</title>"), x);
        assertTrue(x.contains("<j2se initial-heap-size=\"64m\" max-heap-size=\"512m\" version=\"1.8+\"/>"), x);
        StringBuilder blocks = new StringBuilder();
        // The expected text joins one block per OS and architecture pair, in want's order, with
        // fixed newlines and indents, and it must be followed directly by component-desc.
        for (String w : want[t]) blocks.append("<resources arch=\"" + w.split(" ")[1] + "\" os=\"" + w.split(" ")[0]
            + "\">\n    <nativelib href=\"" + jar + "\"/>\n  </resources>\n  ");
        assertTrue(x.contains(blocks + "<component-desc/>"), x);
      }
      // Index 1 is the SYS file; the permissions element is checked there.
      assertTrue(Files.readString(Path.of(files.get(1))).contains("<all-permissions/>"));
    } finally {
      if (old == null) System.clearProperty("nxm.root"); else System.setProperty("nxm.root", old);
    }
  }
}
