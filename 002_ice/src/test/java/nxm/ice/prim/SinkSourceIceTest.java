package nxm.ice.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import nxm.ice.lib.SDDSPacket;
import nxm.ice.lib.VRTPacket;
import nxm.sys.lib.Command;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

class SinkSourceIceTest {

  static Midas M = Shell.getSharedMidasContext();
  @TempDir Path dir;

  static int ids;

  static void run(String line) { assertTrue(Shell.runCommand(M, line), line); }

  /** Runs a command in the background under a new ID; returns it once it is past its open() */
  static Command bg(String line) throws Exception {
    String id = "BG" + (++ids);
    run(line.replaceFirst(" ", "/BG/ID=" + id + " "));
    Command cmd = M.registry.getCommand(id, 5);
    while (cmd.state < 2) Thread.sleep(1);
    return cmd;
  }

  String ramp(String name, String format, int n, double xdelta) { return ramp(name, format, n, xdelta, "EEEI"); }

  /** A file of n elements of values 0,1,2... (format SI, SF or CF; rep EEEI or IEEE) spaced xdelta apart */
  String ramp(String name, String format, int n, double xdelta, String rep) {
    String fn = dir.resolve(name).toString();
    DataFile f = new DataFile(M, fn, "1000", format, 0, 0., null);
    f.setXDelta(xdelta);
    f.setDataRep(rep);
    f.open();
    float[] a = new float[n*Data.getSPA(format.charAt(0))];
    for (int i=0; i<a.length; i++) a[i] = (short)i;
    f.write(new Data(a), n);
    f.close();
    return fn;
  }

  /** The data bytes of a file, read through its packet handler */
  static byte[] data(String fn) {
    DataFile f = new DataFile(M, fn);
    f.open();
    byte[] b = new byte[(int)(f.getSize()*f.dbpe)];
    for (int n = 0, i; n < b.length && (i = f.read(b, n, b.length-n)) > 0; n += i);
    f.close();
    return b;
  }

  static int freePort() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
  }

  /** Starts SOURCEICE in the background on a free port, runs SINKICE to it, waits for the source to end */
  static Command netPair(String source, String sink) throws Exception {
    int port = freePort();
    String url = "udp://127.0.0.1:" + port;
    Command src = bg("SOURCEICE " + url + " " + source);
    run("SINKICE " + sink + " " + url);
    for (int i=0; i<1000 && src.state != 10; i++) Thread.sleep(10);
    assertEquals(10, src.state, "SOURCEICE ended");
    return src;
  }

  /** The bytes with each pair swapped */
  static byte[] swap2(byte[] b) {
    for (int i=0; i<b.length; i+=2) { byte t = b[i]; b[i] = b[i+1]; b[i+1] = t; }
    return b;
  }

  // Each packet type carries the input's data in its rep over loopback UDP into the source's
  // FORMAT (the input's); the source counts elem of it per packet, so /MAXOUT ends it on the last
  // one. SDDS data are swapped by 2 bytes on receipt (/SWAP): an IEEE input arrives as its values,
  // an EEEI one swapped. VRT headers are kept with /PKTHDR=Copy (32 of each 1472 bytes), dropped
  // with Strip. The monitor (/MON, its path typed as it is) gets what the output gets.
  @ParameterizedTest
  @CsvSource({"ICE,8,2048,Strip,SI,EEEI", "SDDS,16,256,Strip,SF,EEEI", "SDDS,8,512,Strip,SI,IEEE", "VRT,8,360,Copy,SF,EEEI", "VRT,8,360,Strip,SF,EEEI"})
  void netEachPacketType(String pt, int npkt, int elem, String pkthdr, String format, String rep) throws Exception {
    String in = ramp("in", format, npkt*elem, 1e-3, rep), out = dir.resolve("out").toString(), mon = dir.resolve("MoN").toString();
    netPair(out + " " + format + " /TL=" + elem + " /MAXOUT=" + (npkt*elem-1) + " /PT=" + pt + " /PKTHDR=" + pkthdr + " /MON=" + mon, in + " /PT=" + pt);
    byte[] sent = data(in), got = data(out);
    assertArrayEquals(got, data(mon));
    if (pt.equals("SDDS")) swap2(sent);
    if (pkthdr.equals("Copy")) {
      assertEquals(npkt*1472, got.length);
      byte[] d = new byte[npkt*1440];
      for (int p=0; p<npkt; p++) System.arraycopy(got, p*1472+32, d, p*1440, 1440);
      got = d;
    }
    assertArrayEquals(sent, got);
  }

  // A transfer of 5000 SI elements (10000 bytes) goes out as a datagram of 8192 data bytes and one
  // of the 1808 left; the source, taking up to 4096 elements a packet, gets all the data.
  @Test
  void netSinkSplitsLongTransfer() throws Exception {
    String in = ramp("in", "SI", 3*5000, 1e-3), out = dir.resolve("out").toString();
    netPair(out + " /TL=4096 /MAXOUT=" + (6*4096-1), in + " /TL=5000");
    assertArrayEquals(data(in), data(out));
  }

  // /SINK=File (the default for a file name): the packet handler puts a header before each
  // packet's data (ICE 64 bytes per 2048 SI elements, SDDS 56 per 512, VRT 32 per 720 SI or 180
  // CF, time-stamped now); read back, the handler named in the header strips them, also for
  // SOURCEICE /PT (which swaps SDDS data by 2 bytes, as from the network), SOURCEICE without /PT
  // (ICE) and SINKICE into ICE packets.
  @ParameterizedTest
  @CsvSource({"ICE,2048,64,SI", "SDDS,512,56,SI", "VRT,720,32,SI", "VRT,180,32,CF"})
  void fileSinkEachPacketType(String pt, int elem, int hdr, String format) {
    String in = ramp("in", format, 4*elem, 1e-3), out = dir.resolve("out").toString();
    run("SINKICE " + in + " " + out + " /PT=" + pt);
    DataFile f = new DataFile(M, out);
    f.open();
    assertEquals(pt, f.getPacket());
    assertEquals(4*(Data.getBPA(format)*elem+hdr), f.getDataSize());
    if (pt.equals("VRT")) assertEquals(Time.current(), ((VRTPacket)f.getPacketHandler()).getTC().getWSec(), 60);
    f.close();
    assertArrayEquals(data(in), data(out));
    run("SOURCEICE " + out + " " + dir.resolve("back") + " /PT=" + pt);
    run("SOURCEICE " + out + " " + dir.resolve("back2"));
    run("SINKICE " + out + " " + dir.resolve("again") + " /TL=" + elem);
    byte[] sent = data(in);
    assertArrayEquals(sent, data(dir.resolve("back2").toString()));
    assertArrayEquals(sent, data(dir.resolve("again").toString()));
    assertArrayEquals(pt.equals("SDDS") ? swap2(sent) : sent, data(dir.resolve("back").toString()));
  }

  // Packets sent here with their counts (SDDS: skipping 31 in each 32; VRT: 4 bits), those of
  // k=10 and 20 lost: the source counts 2 sequence gaps, and none at the skipped or wrapped counts.
  @ParameterizedTest
  @CsvSource({"SDDS,256,20", "VRT,360,4"})
  void sequenceGapsCounted(String pt, int elem, int lost) throws Exception {
    int port = freePort();
    Command src = bg("SOURCEICE udp://127.0.0.1:" + port + " " + dir.resolve("out") + " /PT=" + pt + " /SEQCHECK /MAXOUT=" + (38*elem-1));
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream out = System.out, err = System.err;
    System.setOut(new PrintStream(log, true)); System.setErr(System.out);
    try (DatagramSocket s = new DatagramSocket()) {
      SDDSPacket p = new SDDSPacket();
      VRTPacket v = new VRTPacket();
      byte[] b = new byte[pt.equals("SDDS") ? 56+1024 : 32+1440];
      for (int k=0; k<40; k++, p.upCount(), v.upCount()) {
        if (pt.equals("SDDS")) System.arraycopy(p.buf, 8, b, 0, 56);
        else System.arraycopy(v.buf, 0, b, 0, 32);
        if (k != 10 && k != 20) s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
      }
      for (int i=0; i<1000 && src.state != 10; i++) Thread.sleep(10);
    }
    finally { System.setOut(out); System.setErr(err); }
    String text = log.toString();
    assertTrue(text.contains("Sequence gap curr=11 next=10") && text.contains("Sequence gap curr=" + (lost+1) + " next=" + lost), text);
    assertTrue(text.contains("errors=2"), text);
  }

  // Each SOURCEICE /ARCH run (from the network, then from a file of SDDS packets, unswapped)
  // writes the next file of the series (ARCH_0001, ARCH_0002) as ICE packets; SINKICE /ARCHSF
  // reads the series through.
  @Test
  void archiveSeries() throws Exception {
    String in = ramp("in", "SF", 4*1024, 1e-3), arch = dir.resolve("arch").toString(), back = dir.resolve("back").toString();
    netPair(dir.resolve("out") + " /ARCH=\"" + arch + "\" /MAXOUT=" + (4*1024-1), in);
    run("SINKICE " + in + " " + dir.resolve("sdds") + " /PT=SDDS");
    run("SOURCEICE " + dir.resolve("sdds") + " " + dir.resolve("out2") + " /PT=SDDS /SWAP=F /ARCH=\"" + arch + "\"");
    run("SINKICE " + arch + " " + back + " /ARCHSF=1");
    byte[] one = data(in), two = Arrays.copyOf(one, 2*one.length);
    System.arraycopy(one, 0, two, one.length, one.length);
    assertArrayEquals(two, data(back));
  }

  // Read from a file of ICE packets, /PKTHDR=Strip writes plain data, Copy the packets as read.
  @Test
  void pkthdrStripOrCopy() throws Exception {
    String in = ramp("in", "SI", 4*2048, 1e-3), ice = dir.resolve("ice").toString();
    run("SINKICE " + in + " " + ice + " /PT=ICE");
    run("SOURCEICE " + ice + " " + dir.resolve("strip") + " /PKTHDR=Strip");
    run("SOURCEICE " + ice + " " + dir.resolve("copy") + " /PKTHDR=Copy");
    DataFile strip = new DataFile(M, dir.resolve("strip").toString());
    strip.open();
    assertEquals("", strip.getPacket());
    assertEquals(4*4096, strip.getDataSize());
    strip.close();
    byte[] a = Files.readAllBytes(Path.of(ice + ".tmp")), b = Files.readAllBytes(dir.resolve("copy.tmp"));
    assertArrayEquals(Arrays.copyOfRange(a, 512, 512+4*(4096+64)), Arrays.copyOfRange(b, 512, 512+4*(4096+64)));
    assertArrayEquals(data(in), data(dir.resolve("strip").toString()));
  }

  // getKeys lists REPLAY; setKey from another thread goes to the source's queue and is applied on
  // its own thread: STOP holds the packets (in the socket) and writes nothing, START reads them all.
  @Test
  void replayStopAndStart() throws Exception {
    int port = freePort();
    String url = "udp://127.0.0.1:" + port, in = ramp("in", "SF", 8*1024, 1e-3), out = dir.resolve("out").toString();
    sourceice src = (sourceice)bg("SOURCEICE " + url + " " + out + " /REPLAY=Continuous /MAXOUT=" + (8*1024-1));
    assertTrue(Arrays.asList(src.getKeys()).contains("REPLAY"));
    src.setKey("REPLAY", "STOP");
    for (int i=0; i<1000 && !src.getReplay().equals("Stopped"); i++) Thread.sleep(10);
    assertEquals("Stopped", src.getReplay());
    run("SINKICE " + in + " " + url);
    Thread.sleep(200);
    assertEquals(0, src.getOffset());
    src.setKey("REPLAY", "START");
    for (int i=0; i<1000 && src.state != 10; i++) Thread.sleep(10);
    assertEquals("Continuous", src.getReplay());
    assertArrayEquals(data(in), data(out));
  }

  // /FRAME=64 /SKIP=3: the monitor gets the first frame of each 3 (0, 3, 6, 9 of 10), the output all.
  // A frame shorter than the transfer (256 of SDDS's 512) still gets each transfer to the monitor
  // (read back in whole frames: 2 of 256).
  @Test
  void monitorDecimation() {
    String in = ramp("in", "SI", 10*64, 1e-3), mon = dir.resolve("mon").toString();
    run("SOURCEICE " + in + " " + dir.resolve("out") + " /MON=\"" + mon + "\" /FRAME=64 /SKIP=3");
    byte[] all = data(in), want = new byte[4*128];
    for (int k=0; k<4; k++) System.arraycopy(all, 3*k*128, want, k*128, 128);
    assertArrayEquals(want, data(mon));
    assertArrayEquals(all, data(dir.resolve("out").toString()));
    run("SOURCEICE " + in + " " + dir.resolve("out2") + " /MON=\"" + mon + "2\" /FRAME=256 /PT=SDDS /SWAP=F");
    assertArrayEquals(Arrays.copyOf(all, 2*512), data(mon + "2"));
  }

  // /SINK=RtFile writes (paced by /RT) into an existing file as a circular buffer of its size
  // (4 transfers of 0.2 s here), its header counting the bytes in; SOURCEICE /SOURCE=RtFile joins
  // at a whole transfer and follows it: 4 transfers of the input in order.
  @Test
  void rtFileSinkReadBySource() throws Exception {
    String in = ramp("in", "SI", 10*2048, 1e-4), rt = ramp("rt", "SI", 4*2048, 1), out = dir.resolve("out").toString();
    Command snk = bg("SINKICE " + in + " " + rt + " /SINK=RtFile /RT");
    sourceice src = (sourceice)bg("SOURCEICE " + rt + " " + out + " /SOURCE=RtFile /MAXOUT=" + (4*2048-1));
    for (int i=0; i<1000 && (snk.state != 10 || src.state != 10); i++) Thread.sleep(10);
    if (src.state != 10) src.setKey("REPLAY", "ABORT");
    assertEquals(10, src.state, "SOURCEICE ended");
    byte[] got = data(out), all = data(in);
    int start = 2*(got[0]&0xff | (got[1]&0xff)<<8);
    assertEquals(0, start % 4096);
    assertArrayEquals(Arrays.copyOfRange(all, start, start+4*4096), got);
  }

  // /PT=VRT makes the real-time source's transfer 720 SI elements (1440 bytes): joining the sink's
  // 720-element transfers where the stale header says, it starts at a whole one and takes 4 in order.
  @Test
  void rtFileSourceVrtTransfers() throws Exception {
    String in = ramp("in", "SI", 10*720, 1e-4), rt = ramp("rt", "SI", 4*720, 1), out = dir.resolve("out").toString();
    sourceice src = (sourceice)bg("SOURCEICE " + rt + " " + out + " /SOURCE=RtFile /PT=VRT /MAXOUT=" + (4*720-1));
    run("SINKICE " + in + " " + rt + " /SINK=RtFile /RT /TL=720");
    for (int i=0; i<500 && src.state != 10; i++) Thread.sleep(10);
    if (src.state != 10) src.setKey("REPLAY", "ABORT");
    byte[] got = data(out), all = data(in);
    int start = 2*(got[0]&0xff | (got[1]&0xff)<<8);
    assertEquals(0, start % 1440);
    assertArrayEquals(Arrays.copyOfRange(all, start, start+4*1440), got);
  }

  // RESTART from stopped, like START, resyncs a real-time source to the newest data: what the sink
  // wrote while it was stopped is not read.
  @Test
  void rtFileRestartResyncs() throws Exception {
    String in = ramp("in", "SI", 6*2048, 1e-3), rt = ramp("rt", "SI", 4*2048, 1);
    sourceice src = (sourceice)bg("SOURCEICE " + rt + " " + dir.resolve("out") + " /SOURCE=RtFile /REPLAY=Stopped");
    run("SINKICE " + in + " " + rt + " /SINK=RtFile");
    src.setKey("REPLAY", "RESTART");
    for (int i=0; i<1000 && !src.getReplay().equals("Continuous"); i++) Thread.sleep(10);
    Thread.sleep(200);
    assertEquals(0, src.getOffset());
    src.setKey("REPLAY", "ABORT");
    for (int i=0; i<1000 && src.state != 10; i++) Thread.sleep(10);
  }

  // The mended /SINK=DevIce writes a block of the card's RAM disk (ramd:, in the card stand-in's
  // memory) in place, as a circular buffer of its size, the header counting all bytes in; the
  // plain file sink it fell into before would have made a new block of ICE packets.
  @Test
  void devIceSinkWritesCardMemory() throws Exception {
    String rd = Files.createDirectories(dir.resolve("rd")) + "/";
    Path cnf = Files.writeString(dir.resolve("results.cnf"), "AUX={RD=\"ramd:" + rd + ",PIC1,0,0x100000\"}\n");
    M.results.load(cnf.toString());
    String in = ramp("in", "SI", 3*512, 1e-3), dev = "ramd:" + rd + "dev.det";
    DataFile f = new DataFile(M, dev, "1000", "SI", 0, 0., null);
    f.setSize(2*512);
    f.open();
    f.write(new Data(new short[2*512]), 2*512);
    f.close();
    run("SINKICE " + in + " " + dev + " /SINK=DevIce /TL=512");
    f = new DataFile(M, dev);
    f.open();
    assertEquals("", f.getPacket());
    assertEquals(3*1024, f.getInByte());
    f.close();
    byte[] all = data(in), want = new byte[2048];
    System.arraycopy(all, 2048, want, 0, 1024);
    System.arraycopy(all, 1024, want, 1024, 1024);
    assertArrayEquals(want, data(dev));
  }
}
