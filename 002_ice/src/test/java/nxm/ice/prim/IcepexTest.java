package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

public class IcepexTest {

  static final Midas M = Shell.getSharedMidasContext();

  @TempDir
  File dir;

  /** Runs a command line and returns what it printed. */
  static String run(String line) {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try { assertTrue(Shell.runCommand(M, line)); }
    finally { System.setOut(out); }
    return buf.toString();
  }

  @Test
  void generate() {
    String in1 = dir + "/in1", in2 = dir + "/in2";
    run("ICEPEX/GENERATE IN1=" + in1 + " IN2=" + in2);
    for (String name : new String[]{in1, in2}) {
      DataFile f = new DataFile(M, name);
      f.open();
      assertEquals(8, f.getFrameSize());
      Data d = f.getDataBuffer(4);
      assertEquals(4, f.read(d));
      f.close();
      // rows of 8 lanes, each symbol a value byte and a K flag byte: COM, then three rows of SKP
      for (int i=0; i<32; i++) assertEquals((i < 8)? 0x1bc : 0x11c, d.unpackI(2*i));
    }
  }

  @Test
  void gencrc() {
    byte[] bytes = {0x01, 0x02, (byte)0xa5, (byte)0xff};
    CRC32 crc = new CRC32();
    crc.update(bytes);
    // the link CRC as the generator emits it: the CRC-32 with its bytes in transmit order
    String want = "0x" + Integer.toHexString(Integer.reverseBytes((int)crc.getValue())).toUpperCase();
    assertTrue(run("ICEPEX/GENCRC=0102A5FF").contains("CRC len=4 crc=" + want + "\n"));
  }

  static void write(String name, long... rows) {
    DataFile f = new DataFile(M, name, "1000", "SX", 0, 0.0, null);
    f.open(2);
    byte[] b = new byte[8*rows.length];
    for (int i=0; i<rows.length; i++) for (int j=0; j<8; j++) b[8*i+j] = (byte)(rows[i] >>> (56-8*j));
    f.write(b, 0, b.length);
    f.close();
  }

  @Test
  void check() {
    long com = 0xbcbcbcbcbcbcbcbcL, skp = 0x1c1c1c1c1c1c1c1cL;
    String in1 = dir + "/link1", in2 = dir + "/link2";
    // row bytes in lane order: a SKP set, a 3-DW memory read TLP (STP, seq, header, LCRC, END),
    // an Ack DLLP (SDP ... END), another SKP set
    write(in1, com, skp, skp, skp,
        0xfb00010000000101L, 0xce010fd840004811L, 0x223344fd00000000L,
        0x5c00000001aabbfdL, com, skp, skp, skp);
    write(in2, com, skp, skp, skp, 0x0102030405060708L);
    String out = run("ICEPEX IN1=" + in1 + " IN2=" + in2 + " /ECHO=TLP|DLP");
    assertTrue(out.contains("H1 SKP=2 TS1=0 TS2=0 FTS=0 IDL=0 DLP=1 TLP=1 CMP=0 OTH=0"), out);
    assertTrue(out.contains("H2 SKP=1 TS1=0 TS2=0 FTS=0 IDL=0 DLP=0 TLP=0 CMP=0 OTH=1"), out);
    assertTrue(out.contains("c=MRd     l=1 a=0xD8400048"), out);
    assertTrue(out.contains("d=5C00000001AABBFD c=Ack"), out);

    // four lanes fill the first four bytes of each row; the rest are not compared
    long com4 = 0xbcbcbcbc00000000L, skp4 = 0x1c1c1c1c00000000L;
    write(in1, com4, skp4, skp4, skp4, com4, 0x7c7c7c7c00000000L);
    write(in2, com4, 0x3c3c3c3c00000000L);
    out = run("ICEPEX IN1=" + in1 + " IN2=" + in2 + " /LANES=4");
    assertTrue(out.contains("H1 SKP=1 TS1=0 TS2=0 FTS=0 IDL=1 DLP=0 TLP=0 CMP=0 OTH=0"), out);
    assertTrue(out.contains("H2 SKP=0 TS1=0 TS2=0 FTS=1 IDL=0 DLP=0 TLP=0 CMP=0 OTH=0"), out);
  }
}
