/*
 * Tests that DataFile writes a header and samples to disk and reads them back. The cases are a
 * type 1000 file with its x axis, time code and keyword, a type 2000 file of frames, and a type
 * 3000 record file whose fields are found by name. Each case writes through one DataFile opened
 * with 2 and closed, then opens a second DataFile on the same name with 1 to read.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFileTest {

  /**
   * JUnit gives each test a fresh temporary directory, so names resolved against it never collide
   * between tests.
   */
  @TempDir Path dir;

  /**
   * Wraps the given doubles in a Data buffer for write.
   */
  private static Data doubles(double... v) { return new Data(v); }

  @Test
  void headerAndDataRoundTrip() {
    String name = dir.resolve("rt").toString();
    DataFile out = new DataFile(null, name, "1000", "SD", 0);
    out.setXStart(2.5); out.setXDelta(0.25); out.setXUnits(1);
    out.setDataRep("IEEE");
    // The time is given in two parts, 100 and 0.5, and the reader is expected to report them
    // summed as 100.5.
    out.setTime(new Time(100, 0.5));
    out.keywords.put("PLOTLAYERTABLE", "{LINE=2}");
    assertTrue(out.open(2));
    out.write(doubles(1, -2, 3.5), 3);
    out.close();
    // The file lands on disk under the given name with ".tmp" added.
    assertTrue(new File(name + ".tmp").isFile());

    // The reader asks for format "S#", yet getFormat is expected to report the "SD" stored in the
    // header.
    DataFile in = new DataFile(null, name, "1000", "S#", 0);
    assertTrue(in.open(1));
    assertEquals(3, in.getSize());
    assertEquals(2.5, in.getXStart()); assertEquals(0.25, in.getXDelta()); assertEquals(1, in.getXUnits());
    assertEquals("SD", in.getFormat()); assertEquals("IEEE", in.getDataRep());
    assertEquals(100.5, in.getTimeCode());
    assertEquals("{LINE=2}", in.keywords.get("PLOTLAYERTABLE"));
    // The buffer holds 4 'F' elements but the file has 3 samples. read returns 3 and leaves the
    // fourth slot at 0, and the next read returns -1 at end of file.
    Data f = in.getDataBuffer(4, (byte)'F');
    assertEquals(3, in.read(f));
    assertArrayEquals(new float[]{1, -2, 3.5f, 0}, f.castF(true));
    assertEquals(-1, in.read(f));
    in.close();

    // type 2000 frames; a file of another type or format fails (quietly with 64)
    DataFile fr = new DataFile(null, name + "2", "2000", "SI", 0);
    fr.setFS(2);
    fr.setSubRecords("X|SD");   // not a record file: ignored for 2000 sizes
    fr.open(2);
    fr.write(new Data(new short[]{1, 2, 3, 4, 5, 6}), 3);
    fr.close();
    // A comma list of types accepts a file of any of them, so this 2000 file opens.
    DataFile fi = new DataFile(null, name + "2", "1000,2000", "SI", 0);
    fi.open();
    assertEquals(3, fi.getSize()); assertEquals(2, fi.getFrameSize());
    // With a frame size of 2, frame 2 holds the shorts 5 and 6, and 6 is expected from it.
    assertEquals(6, fi.getData(2).unpackI(2));
    fi.close();
    assertFalse(new DataFile(null, name + "2", "3000", "", 0).open(64));
    // An empty type list with formats SF or CF does not match the SI file, so open with 64 returns
    // false.
    assertFalse(new DataFile(null, name + "2", "", "SF,CF", 0).open(64));
  }

  @Test
  void recordsByName() {
    DataFile out = new DataFile(null, dir.resolve("rec").toString(), "3000", "NH", 0);
    // The record is SD, SF and SA fields; the reader reports 20 bytes per element, with Y at
    // offset 8.
    out.setSubRecords("X|SD,Y|SF,NAME|SA");
    out.open(2);
    Data r = out.getDataBuffer(1);
    // The fields are written little-endian: the double at byte 0, the float at byte 8, and the
    // text from byte 12.
    java.nio.ByteBuffer.wrap(r.buf).order(java.nio.ByteOrder.LITTLE_ENDIAN).putDouble(0, 7.0).putFloat(8, 3f);
    System.arraycopy("abc".getBytes(), 0, r.buf, 12, 3);
    out.write(r, 1);
    out.close();
    // Opened with no type or format given, so both come from the file's header.
    DataFile in = new DataFile(null, dir.resolve("rec").toString());
    in.open();
    assertEquals(3, in.typeClass); assertEquals(20, in.getBPE());
    // The field name lookup is case-insensitive ("y" finds field 1); an unknown name gives -1.
    assertEquals(1, in.findRec("y")); assertEquals(8, in.getRecOffset(1)); assertEquals('F', in.getRecFormatType(1));
    assertEquals(-1, in.findRec("Z")); assertEquals(null, in.getCompFormat(-1));
    Data d = in.getDataBuffer(1);
    in.read(d);
    assertEquals(7.0, d.unpackD(0)); assertEquals(3f, d.unpackF(8)); assertEquals("abc", d.unpackS(12, 8));
  }
}
