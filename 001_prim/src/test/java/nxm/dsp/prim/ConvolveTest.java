/*
 * Writes an input and an impulse as SF data files in a temporary directory, runs the convolve
 * command through the shell, then reads the output back and checks its length, start and samples
 * against a direct convolution sum. The second test passes the impulse path as the output and
 * expects the command to fail with the impulse file unchanged.
 */
package nxm.dsp.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

class ConvolveTest {

  @TempDir Path dir;
  final Midas M = new Midas();

  /**
   * The x start and delta are set before open, so they are in the header when it is written.
   */
  private String write(String name, float[] v, double xstart, double xdelta) {
    String fn = dir.resolve(name).toString();
    DataFile df = new DataFile(M, fn, "1000", "SF", 0, 0.0, null);
    df.setXStart(xstart);
    df.setXDelta(xdelta);
    df.open();
    df.write(new Data(v), v.length);
    df.close();
    return fn;
  }

  @Test
  void convolveThroughShell() {
    float[] x = new float[23], h = { 1f, -2f, 0.5f, 3f };   // 5 full blocks of 4, then 3
    for (int i=0; i<x.length; i++) x[i] = (float)Math.sin(0.7*i) + i%3;
    String in = write("in.tmp", x, 10.0, 0.5), imp = write("imp.tmp", h, 0.5, 0.25), out = dir.resolve("out.tmp").toString();

    assertTrue(Shell.runCommand(M, "CONV " + in + " " + imp + " " + out));

    DataFile df = new DataFile(M, out);
    df.open();
    // The full linear convolution has 23+4-1 = 26 samples.
    assertEquals(x.length + h.length - 1, (int)df.getSize());
    // The impulse start 0.5 over its delta 0.25 is 2 samples, which at the input delta 0.5 moves
    // 10.0 to 11.0.
    assertEquals(11.0, df.getXStart(), 1e-12);              // shifted by 2 impulse samples
    Data d = df.getDataBuffer((int)df.getSize(), (byte)'F');
    assertEquals(26, df.read(d));
    float[] y = d.castF(true);
    df.close();
    for (int n=0; n<26; n++) {
      double s = 0;
      // Terms with n-k outside the input count as zero, which covers both tails.
      for (int k=0; k<h.length; k++) if (n-k >= 0 && n-k < x.length) s += x[n-k]*h[k];
      assertEquals(s, y[n], 1e-4, "sample " + n);
    }
  }

  @Test
  void outputOverImpulseIsRefusedBeforeItIsWritten() throws Exception {
    String in = write("in.tmp", new float[] { 1, 2, 3, 4, 5 }, 0, 1), imp = write("imp.tmp", new float[] { 1, 1, 1 }, 0, 1);
    byte[] before = Files.readAllBytes(new File(imp).toPath());
    assertFalse(Shell.runCommand(M, "CONVOLVE " + in + " " + imp + " " + imp));
    assertArrayEquals(before, Files.readAllBytes(new File(imp).toPath()));
  }
}
