/*
 * Builds cores through CoreFactory.getCore from a command line on the shared Midas context and
 * checks what they do. jvmCores runs the JVM forms of Noop, Demod, User and PKT2DAT on Data
 * buffers and compares each output with values worked out by hand. naming reads back the device
 * configuration string that a probe core receives in allocNative, for several /CORE and /COREDEV
 * forms, and checks fallback or failure when a core cannot be had. keys covers typed, case-blind
 * key setting, lookup and matching. ramp, shorts and frame build 16-bit sample ramps, read
 * little-endian samples back, and build captured packet frames.
 */
package nxm.ice.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

public class CoreTest {

  /** A core class of this package that keeps the device configuration handed to it. */
  public static class Probe {
    /**
     * config() casts every core it builds to this class, so each /CORE form that naming tests must
     * resolve to it.
     */
    public static class ICE extends Core {
      public String config;
      public void allocNative(String config) { this.config = config; }
    }
  }

  /**
   * The line is parsed as a command with switches, and name selects the core class; naming shows
   * name listing alternatives after ';'.
   */
  static Core core(String line, String name) {
    return CoreFactory.getCore(name, new Args(Shell.getSharedMidasContext(), line));
  }

  /**
   * Holds n consecutive values from `from`; a value past 32767 wraps negative through the short
   * cast.
   */
  static short[] ramp(int from, int n) {
    short[] a = new short[n];
    for (int i=0; i<n; i++) a[i] = (short)(from+i);
    return a;
  }

  @Test
  void jvmCores() {
    Core noop = core("ICEPEX/CORE=JVM", "Noop");
    assertTrue(noop instanceof Noop.JVM);
    noop.set("DECIMATION", 3);
    noop.open();
    Data out = new Data(new short[10]);
    assertEquals(4, noop.process(new Data(ramp(0, 10)), 10, out, 10));
    assertArrayEquals(new short[]{0, 3, 6, 9}, Arrays.copyOf(shorts(out), 4));
    // The decimation phase carries over between calls: after keeping 9 the core skips 10 and 11,
    // so this call keeps 12, 15 and 18.
    assertEquals(3, noop.process(new Data(ramp(10, 10)), 10, out, 10));
    assertArrayEquals(new short[]{12, 15, 18}, Arrays.copyOf(shorts(out), 3));
    noop = core("ICEPEX/CORE=JVM", "Noop");  // no DECIMATION: every sample
    noop.open();
    assertEquals(10, noop.process(new Data(ramp(0, 10)), 10, out, 10));
    assertArrayEquals(ramp(0, 10), shorts(out));

    // 64 complex samples of amplitude 2 that advance 0.1 cycle per sample, stored as interleaved
    // real and imaginary floats. AM should give the magnitude 2, and FM with FULLSCALE 1.0 should
    // give the 0.1 step. unpackF takes a byte offset, hence 4*i.
    float[] tone = new float[128];
    for (int i=0; i<64; i++) {
      tone[2*i] = (float)(2*Math.cos(2*Math.PI*0.1*i));
      tone[2*i+1] = (float)(2*Math.sin(2*Math.PI*0.1*i));
    }
    Data in = new Data(tone);
    in.setFormat("CF");
    Core am = core("ICEPEX", "Demod"), fm = core("ICEPEX", "Demod");
    am.set("MODULATION", 1);  // AM
    fm.set("MODULATION", 2);  // FM
    fm.set("FULLSCALE", 1.0);
    Data oa = new Data(new float[64]), of = new Data(new float[64]);
    assertEquals(64, am.process(in, 64, oa, 64));
    assertEquals(64, fm.process(in, 64, of, 64));
    for (int i=0; i<64; i++) {
      assertEquals(2.0, oa.unpackF(4*i), 1e-5);
      assertEquals(0.1, of.unpackF(4*i), 1e-5);
    }
    // LUT: each sample folds into the first quadrant and picks a cell of the 32x32 tables;
    // a table holding its own index shows the cell (doubled, as no quadrant is added)
    Core lut = core("ICEPEX", "Demod");
    lut.set("MODULATION", 9);
    short[] tab = new short[4096];
    for (int i=0; i<1024; i++) tab[i] = (short)i;
    lut.set("LUT.DATA", tab);
    Data ol = new Data(new short[4]);
    // Eight shorts are four interleaved I,Q pairs, and each pair yields one output cell.
    assertEquals(4, lut.process(new Data(new short[]{1000, 2000, -32768, 0, 0, -32768, -32768, -32768}), 8, ol, 8));
    assertArrayEquals(new short[]{2*32, 2*31*32, 2*31, 2*1023}, shorts(ol));
    // the 64x64 table path builds its PM table on first use: 0x8000 is half a turn
    Demod.JVM pm = (Demod.JVM)core("ICEPEX", "Demod");
    pm.set("MODULATION", 3);
    short[] po = new short[4];
    // Four I,Q pairs on the PM scale, where 0x8000 is half a turn. (10000,10000) is 45 degrees,
    // 8192. (-10000,0) is 180 degrees, close to ±32768, so only its magnitude is checked.
    // (0,20000) is 90 degrees, 16384. (1000,-1000) is -45 degrees, -8192. Each is allowed ±16.
    assertEquals(4, pm.processLUT(new short[]{10000, 10000, -10000, 0, 0, 20000, 1000, -1000}, po, 4));
    assertEquals(8192, po[0], 16);
    assertTrue(Math.abs(po[1]) > 32700, "" + po[1]);
    assertEquals(16384, po[2], 16);
    assertEquals(-8192, po[3], 16);

    Core user = core("ICEPEX/CORE=JVM", "User");
    user.set("DECIMATION", 2);
    user.open();
    // DECIMATION 2 keeps every other sample of 0..9: 0, 2, 4, 6, 8.
    assertEquals(5, user.process(new Data(ramp(0, 10)), 10, out, 10));
    assertArrayEquals(new short[]{0, 2, 4, 6, 8}, Arrays.copyOf(shorts(out), 5));
  }

  /**
   * Reads the whole buffer as little-endian shorts; any odd trailing byte is dropped by
   * buf.length/2.
   */
  static short[] shorts(Data d) {
    short[] s = new short[d.buf.length/2];
    ByteBuffer.wrap(d.buf).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
    return s;
  }

  /** A captured frame as PKT2DAT reads it: 6 lead bytes, Ethernet, IPv4/UDP headers, payload, 8 tail bytes. */
  static byte[] frame(int etherType, byte[] payload) {
    // There are 48 header bytes. After the 6 lead bytes, the EtherType sits at 6+12=18. The IPv4
    // header starts at 20 with 0x45, its protocol byte at 20+9=29 is 17 (UDP), and its destination
    // at 20+16=36. The 20-byte IP header and 8-byte UDP header put the payload at 48. The 8 tail
    // bytes stay zero.
    ByteBuffer b = ByteBuffer.allocate(48+payload.length+8);
    b.putShort(18, (short)etherType).put(20, (byte)0x45).put(29, (byte)17).putInt(36, 0xe0000001);
    b.position(48);
    b.put(payload);
    return b.array();
  }

  @Test
  void pkt2dat() {
    byte[] data = new byte[48];
    for (int i=0; i<48; i++) data[i] = (byte)(i+1);
    // The ICE payload is a 64-byte header, with its first four bytes set, followed by data bytes
    // 0..31.
    ByteBuffer ice = ByteBuffer.allocate(64+32).put(new byte[]{'e', 'f', 'g', 0});
    ice.position(64);
    ice.put(data, 0, 32);
    ByteBuffer vrt = ByteBuffer.allocate(20+16).putInt(0x10600009).putInt(7);  // IF data with stream id, 9 words
    vrt.position(20);
    vrt.put(data, 32, 16);
    // f3 carries the ARP EtherType 0x0806 and no data, so it must reach the status output rather
    // than out.
    byte[] f1 = frame(0x0800, ice.array()), f2 = frame(0x0800, vrt.array()), f3 = frame(0x0806, new byte[28]);
    ByteBuffer all = ByteBuffer.allocate(f1.length+f2.length+f3.length).put(f1).put(f2).put(f3);
    int[] lens = {f1.length, f2.length, f3.length};  // one length word a packet

    Core pk = core("ICEPEX/CORE=JVM", "PKT2DAT");
    pk.set("L:MYIP", 0x0a000001);
    assertEquals(0x0a000001, pk.getL("MYIP"));
    pk.open();
    Data out = new Data(new byte[256]), status = new Data();
    status.setType((byte)'X');
    status.setSize(32);
    // The return value packs the data bytes written into its low 16 bits and the status word count
    // above them.
    int n = assertTimeoutPreemptively(Duration.ofSeconds(10),
        () -> pk.process(new Data(all.array()), all.capacity(), new Data(lens), 3, out, 256, status, 32));
    assertEquals(48, n & 0xffff);   // ICE and VRT payloads
    assertEquals(1, n >> 16);       // one status word: the ARP frame
    assertArrayEquals(data, Arrays.copyOf(out.buf, 48));
    // The status word carries MYIP in its upper 32 bits and the ARP frame's length (84 = 48+28+8)
    // in its low bits, with fixed fields between.
    assertEquals((0x0a000001L<<32) | (0x1ceL<<20) | (3<<16) | f3.length, status.unpackX(0));
  }

  /**
   * Returns the string allocNative received, then a space, then the core's halo flags.
   */
  static String config(String line) {
    Core c = core("ICEPEX" + line, "CoreTest$Probe");
    return ((Probe.ICE)c).config + " " + c.halo.flgs;
  }

  @Test
  void naming() {
    String pic = "ICEPIC,DEVNO=0,IOM=AUTO,PM=AUTO,IPORT=PM0CORE";
    assertEquals(pic + "1,OPORT=PM1CORE1,COREIO=0 0", config("/CORE=ICEX"));
    assertEquals(pic + "2,OPORT=PM2CORE2,COREIO=1 24", config("/CORE=ICE/COREDEV=PIC1AUTO:CORE22/XAB/XIO"));
    assertEquals(pic + "1,OPORT=PM4CORE3,COREIO=1|X 0", config("/CORE=VHS/COREDEV=PIC1AUTO:-3|X"));
    // A quoted COREDEV is used as the configuration as given, with only COREIO appended.
    assertEquals("A,IPORT=B,OPORT=C,COREIO=1 0", config("/CORE=ICE/COREDEV=\"A,IPORT=B,OPORT=C\""));

    // These check outcomes only: with an unknown device, both ';' lists still yield Noop.JVM,
    // while ICEPEX with Noop;DSP throws.
    assertTrue(core("NOSUCH", "Noop;ICE") instanceof Noop.JVM);
    assertTrue(core("NOSUCH/COREOPT=ICE", "Noop;DSP") instanceof Noop.JVM);
    assertThrows(MidasException.class, () -> core("ICEPEX", "Noop;DSP"));
    MidasException e = assertThrows(MidasException.class, () -> core("ICEPEX/CORE=CPU", "Noop"));
    assertTrue(e.getMessage().startsWith("Problem with load of native library"));
  }

  @Test
  void keys() {
    Core c = core("ICEPEX", "Noop");
    // The L: type prefix and letter case do not matter for lookup: L:DECIMATION reads back as
    // decimation, and a key set as rate reads back as L:RATE.
    c.set("L:DECIMATION", 4);
    c.set("rate", 7);
    assertEquals(4, c.getL("decimation"));
    assertEquals(7, c.get("L:RATE").toL());
    // isSubMatch matches TAP_3 to TAP across type prefixes, and subKey returns the part after the
    // underscore. isMatch does not accept the prefix DEC for DECIMATION.
    assertTrue(c.isSubMatch("L:TAP_3", "D:TAP"));
    assertEquals("3", c.subKey("TAP_3"));
    assertFalse(c.isMatch("L:DECIMATION", "DEC"));
    // An unknown dotted key makes set return 0, whereas the unknown plain key GAIN throws on both
    // set and get.
    assertEquals(0, c.set("BOGUS.X", 1));
    assertThrows(MidasException.class, () -> c.set("GAIN", 1));
    assertThrows(MidasException.class, () -> c.getL("GAIN"));
  }
}
