/*
 * Runs THIN through Shell.runCommand on the 5-frame, 4-element grid file and reads the output back
 * with DataFile: open asserts that the file opens, and values reads the whole file as floats, then
 * closes it.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** THIN: an element range of every frame, into a file or a ram: file named with its header. */
class ThinTest {

  @TempDir Path dir;
  private final Midas M = new Midas();

  private static DataFile open(String name) {
    DataFile f = new DataFile(null, name);
    assertTrue(f.open());
    return f;
  }

  private static float[] values(DataFile f) {
    // The buffer is sized to the file's full size, so a single read takes every element.
    Data d = f.getDataBuffer((int) f.getSize());
    f.read(d);
    f.close();
    return d.castF(true);
  }

  @Test
  void elementsFStartToFEndOfEveryFrame() {
    String in = PlotSupport.grid(dir), out = dir.resolve("mid").toString();
    // FSTART=1 FEND=3 keeps elements 1 and 2 of each frame (the end is excluded), giving 1, 2, 11,
    // 12 and so on.
    assertTrue(Shell.runCommand(M, "THIN " + in + " " + out + " FSTART=1 FEND=3"));
    DataFile f = open(out);
    assertEquals(2, f.typeClass);
    assertEquals(2, f.getFrameSize());
    // XStart is 1.0 because element 1 is at x=1 with step 1.
    assertEquals(1.0, f.getXStart());
    assertArrayEquals(new float[] {1, 2, 11, 12, 21, 22, 31, 32, 41, 42}, values(f));

    // frames 1..2 of the input only (an element of a type-2000 file is a frame)
    String last = dir.resolve("last").toString();
    // (1.0:3.0) selects frames 1 and 2; FSTART=3 with no FEND keeps element 3 to the end, so the
    // values are 13 and 23.
    assertTrue(Shell.runCommand(M, "THIN " + in + "(1.0:3.0) " + last + " FSTART=3"));
    f = open(last);
    assertEquals(1.0, f.getYStart());
    assertArrayEquals(new float[] {13, 23}, values(f));

    // FSTART equal to FEND leaves no elements, and the command fails.
    assertFalse(Shell.runCommand(M, "THIN " + in + " " + out + " FSTART=3 FEND=3"), "no elements");
  }

  @Test
  void ramFileTakesTheHeaderFieldsOfItsName() {
    // One element per frame gives a type-1000 file of 5 values; the header fields come from the
    // table after the ram: name.
    assertTrue(Shell.runCommand(M, "THIN " + PlotSupport.grid(dir) + " ram:col_{TYPE=1000,XStart=5,XDelta=0.5,XUnits=TIME} FSTART=2 FEND=3"));
    DataFile f = open("ram:col_");
    assertEquals(1, f.typeClass);
    assertEquals(5.0, f.getXStart());
    assertEquals(0.5, f.getXDelta());
    assertEquals(1, f.getXUnits());
    assertArrayEquals(new float[] {2, 12, 22, 32, 42}, values(f));
    assertFalse(new DataFile(null, "ram:other_").find(0), "only the named ram: file exists");
  }
}
