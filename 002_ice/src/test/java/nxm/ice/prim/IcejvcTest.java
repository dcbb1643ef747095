/*
 * Tests the icejvc translator. translatesDecimatingCore copies the cfg and inc folders into a
 * scratch root and points nxm.root at it. It runs ICEJVC on CORE with /NEWPIPE and then without
 * it, compiles the generated Java and runs the JVM core, and checks the C and SystemVerilog
 * outputs. convertsTypeRows adds two CoreTypes.lst rows and checks the Java, C and Verilog forms
 * that cvtKeyJ, cvtKeyC and the TypeDef strings in TcvtKey give.
 */
package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

class IcejvcTest {

  /**
   * CORE.process adds 1 for each sample kept and subtracts 1 for each dropped. The Unroll=T loop
   * leaves dec unchanged and is there to be translated into the generate block checked below.
   * Acc's loop has no such comment and becomes a sequential For.
   */
  static final String CORE = String.join("\n",
    "package nxm.ice.core;",
    "import nxm.ice.lib.Core;",
    "import nxm.ice.lib.CoreComponent;",
    "import nxm.ice.lib.CoreFactory;",
    "import nxm.ice.lib.CoreNative;",
    "/* keeps every dec-th sample */",
    "public class Decim extends CoreFactory {",
    "  public static class CORE extends Core {",
    "    public int dec = 2;",
    "    int phase;",
    "    public int open () {",
    "      phase = 0;",
    "      return 0;",
    "    }",
    "    public int process (StreamI si, StreamO so) {",
    "      int n = 0;",
    "      while (si.rok) {",
    "        int v = si.rdL();",
    "        if (phase == 0) {",
    "          so.wrL(v);",
    "          n = n + 1;",
    "        } else {",
    "          n = n - 1;",
    "        }",
    "        phase = phase + 1;",
    "        if (phase >= dec) phase = 0;",
    "        for (int i=0; i<4; i++) { // Unroll=T",
    "          dec = dec + 0;",
    "        }",
    "      }",
    "      return n;",
    "    }",
    "  }",
    "  /* a component summing a value four times in a plain loop */",
    "  public static class Acc extends CoreComponent {",
    "    public int sum;",
    "    public Acc () {",
    "      sum = 0;",
    "    }",
    "    public int process (int v) {",
    "      int i;",
    "      for (i=0; i<4; i++) {",
    "        sum = sum + v;",
    "      }",
    "      return sum;",
    "    }",
    "  }",
    "}", "");

  /** ICEJVC through the shell in a scratch installation; the Java it writes is compiled and run. */
  @Test
  void translatesDecimatingCore(@TempDir Path root) throws Exception {
    Path main = Paths.get(Shell.getNmRoot());
    // ICEJVC reads its configuration and type files from these folders under nxm.root, so they are
    // copied from the real installation.
    for (String d : new String[] {"003_sys/cfg", "002_ice/cfg", "002_ice/inc"}) {
      Files.createDirectories(root.resolve(d));
      for (File f : main.resolve(d).toFile().listFiles()) Files.copy(f.toPath(), root.resolve(d).resolve(f.getName()));
    }
    Files.createDirectories(root.resolve("003_sys/src/main/java/nxm/sys"));
    Files.createDirectories(root.resolve("002_ice/src/main/java/nxm/ice"));
    Path dir = Files.createDirectories(root.resolve("002_ice/core"));
    Files.writeString(dir.resolve("Decim.jv"), CORE);
    // nxm.root is restored in the finally block even if a run fails, since other tests use the
    // same JVM properties.
    String old = System.getProperty("nxm.root");
    System.setProperty("nxm.root", root.toString());
    String sv;
    try {
      assertTrue(Shell.runCommand(new Midas(), "ICEJVC Decim /NEWPIPE"));
      // Decim.sv is read after the /NEWPIPE run because the default run that follows writes it
      // again.
      sv = Files.readString(dir.resolve("Decim.sv"));
      assertTrue(Shell.runCommand(new Midas(), "ICEJVC Decim"));
    }
    finally { if (old == null) System.clearProperty("nxm.root"); else System.setProperty("nxm.root", old); }

    // The code sources of CoreNative and Convert are added to the test class path so the generated
    // Decim.java compiles against the same library classes.
    String cp = String.join(File.pathSeparator, System.getProperty("java.class.path"),
        Paths.get(CoreNative.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
        Paths.get(Convert.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
    Path out = Files.createDirectories(root.resolve("classes"));
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", cp,
        "-d", out.toString(), dir.resolve("Decim.java").toString());
    assertEquals(0, rc, Files.readString(dir.resolve("Decim.java")));
    // The parent is Core's own loader, so Decim$JVM extends the same Core type and the cast holds.
    try (URLClassLoader cl = new URLClassLoader(new java.net.URL[] {out.toUri().toURL()}, Core.class.getClassLoader())) {
      Core core = (Core)cl.loadClass("nxm.ice.core.Decim$JVM").getDeclaredConstructor().newInstance();
      // With dec set to 3, inputs 100..109 keep 100, 103, 106 and 109. Four ints of 4 bytes make
      // the 16 that process returns.
      core.getClass().getField("dec").setInt(core, 3);
      core.open();
      byte[] in = new byte[40], o = new byte[40];
      for (int i=0; i<10; i++) Convert.packL(in, i*4, 100+i);
      assertEquals(16, core.process(in, 40, o, 40));
      for (int i=0; i<4; i++) assertEquals(100+3*i, Convert.unpackL(o, i*4));
    }
    String c = Files.readString(dir.resolve("Decim.c"));
    assertTrue(c.contains("int_4 Decim_open (Decim * plan)") && c.contains("v = Stream_rdL (si);"), c);
    // the else branch does not wait on the if branch, in the default pass and under /NEWPIPE
    String line = "doSeq #(0,0,\"setVar\")       f12 (clk,rst,en[11],en[12],xn[12], T,F);           // n = n - 1 ;";
    assertTrue(sv.contains(line), sv);
    sv = Files.readString(dir.resolve("Decim.sv"));
    assertTrue(sv.contains("module Decim_core") && sv.contains(line) && sv.contains("endmodule"), sv);
    assertTrue(sv.contains("  generate\n  genvar I1,I2,I3;\n  for (I1 = 0; I1 < 4; I1 = I1 + 1) begin"), sv);
    // the component's plain loop (no Unroll comment) runs as a sequential For
    assertTrue(sv.contains("module Decim_Acc") && sv.contains("\"For\")          f3 (clk,rst,en[2],en[3],xn[3], i+1 < 4,F);"), sv);
    // The translation also writes coretypes.sv with each type's typedef, including fptx's.
    assertTrue(Files.readString(root.resolve("002_ice/code/soc/lib/coretypes.sv")).contains("typedef logic[31:0] fptx;"));
  }

  /** A CoreTypes.lst row gives the Java, C and Verilog forms of the type (and of its _stk form). */
  @Test
  void convertsTypeRows() throws Exception {
    icejvc jvc = new icejvc();
    List<String> rows = Files.readAllLines(Paths.get(Shell.getNmRoot(), "002_ice/inc/CoreTypes.lst"));
    // Only two rows are added. When TypeDef builds CxFloat's struct it looks up each member type
    // in TcvtKey: a type already added gives its Verilog form (logic[31:0] for fptx), and one not
    // yet added would appear under its own name.
    for (String r : rows) if (r.startsWith("fptx,") || r.startsWith("CxFloat,")) jvc.addTypeDef(r);
    assertEquals("float", jvc.cvtKeyJ("fptx"));
    assertEquals("real_4*", jvc.cvtKeyC("fptx[]"));
    assertEquals("typedef logic[31:0] fptx;", jvc.TcvtKey.get("fptx").toString());
    assertEquals("CxFloat[]", jvc.cvtKeyJ("CxFloat[]"));
    assertEquals("CxFloat*", jvc.cvtKeyC("CxFloat"));
    assertEquals("CxFloat", jvc.cvtKeyC("CxFloat_stk"));
    assertEquals("typedef struct packed { logic[31:0] x; logic[31:0] y; } CxFloat;", jvc.TcvtKey.get("CxFloat").toString());
  }
}
