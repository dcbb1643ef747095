/*
 * Checks the shared MidasIO: which resource class a name maps to by its scheme or prefix, and how
 * option-tree names resolve to files under the nxm root.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class MidasIOTest {

  /**
   * Both tests use the one MidasIO held by the shared Midas context.
   */
  private final MidasIO io = Shell.getSharedMidasContext().io;

  @Test
  void resourcesByScheme() {
    assertEquals(RamResource.class, io.findResource("ram:x", 0).getClass());
    // A name starting with an underscore is a pipe, and it is expected to map to the same RAM
    // resource as "ram:".
    assertEquals(RamResource.class, io.findResource("_pipe", 0).getClass());
    assertEquals(FileResource.class, io.findResource("/tmp/x.tmp", 0).getClass());
    assertEquals(IOResource.class, io.findResource("udp://127.0.0.1:9000", 0).getClass());
  }

  @Test
  void optionTreeNames() {
    String cnf = io.name("CFG", "commands", "cnf", "SYS");
    // The CFG area of the SYS tree resolves under the nxm root to 003_sys/cfg.
    assertEquals(new File(Shell.getNmRoot(), "003_sys/cfg/commands.cnf").getAbsolutePath(), new File(cnf).getAbsolutePath());
    String[] list = io.listFiles(new File(cnf).getParent(), "commands", "cnf");
    assertArrayEquals(new String[]{"commands.cnf"}, list);

    // A dotted name, given its extension here, resolves to the dsp cfg commands.cnf file. Its
    // first proper line is expected to start with the CONV*OLVE entry.
    FileName fn = new FileName("nxm.dsp.cfg.commands", true);
    fn.setExt("cnf");
    TextFile tf = new TextFile(fn);
    assertTrue(tf.open(1));
    assertTrue(tf.readProper().startsWith("CONV*OLVE;DSP"));
    tf.close();
    // Opening a missing file with flag 32 returns false.
    assertEquals(false, new TextFile("nxm.dsp.cfg.none.cnf").open(32));
  }
}
