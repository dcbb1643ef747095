/*
 * Tests the ice library's file paths. These cover class-path text through res:, and blocks on a
 * RAM disk (ramd:) that an AUX entry in the Midas results places and 16-byte descriptor files
 * describe. They also cover ice: files once nxm.priv enables direct I/O, ICEExtract cutting time
 * spans out of a file, and VRT 12-bit packing. The block allocator's choice of gap and its growth
 * are tested as well. ramDisk, det and allocate prepare these cases: ramDisk sets up the disk, det
 * writes descriptors before it loads, and allocate creates new blocks and returns their offsets.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

class IceIOTest {

  /**
   * This is a fresh directory for each test; descriptors, results.cnf and data files are kept
   * here.
   */
  @TempDir File dir;

  /** A context whose settings' AUX entry puts a 16 MB RAM disk at dir, its base address taken from the card */
  private Midas ramDisk() throws Exception {
    Midas M = new Midas();
    File cnf = new File(dir, "results.cnf");
    // The entry's path must be the prefix of every ramd: URL used; blockWithoutAuxEntryFails uses
    // a different path and is refused. The last field gives the 16 MB size.
    Files.writeString(cnf.toPath(), "AUX={RD=\"ramd:" + dir + "/,0,0,0x1000000\"}\n");
    M.results.load(cnf.toString());
    return M;
  }

  /**
   * Byte i is i*7 truncated to 8 bits, so the pattern repeats every 256 bytes.
   */
  private static byte[] pattern(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte)(i * 7);
    return b;
  }

  /** Writes a 1000-element SF file through the URL, then reads its header and data back */
  private static void writeAndRead(Midas M, String url) {
    DataFile out = new DataFile(M, url, "1000", "SF", 2);
    out.setSize(1000);
    out.setXDelta(0.5);
    out.getKeywordsObject().put("SITE", "lab");
    assertTrue(out.open());
    // The 4000 bytes are 1000 SF elements of 4 bytes each.
    out.write(pattern(4000), 0, 4000);
    out.close();
    DataFile in = new DataFile(M, url);
    assertTrue(in.open(1));
    assertEquals(1000, in.getSize());
    assertEquals(0.5, in.getXDelta());
    assertEquals("lab", in.getKeywordsObject().get("SITE"));
    byte[] b = new byte[4000];
    assertEquals(4000, in.read(b, 0, 4000));
    assertArrayEquals(pattern(4000), b);
    in.close();
  }

  @Test
  void classPathText() {
    TextFile tf = new TextFile(new Midas(), "res:/nxm/ice/lib/lines.txt");
    assertTrue(tf.open(1));
    assertArrayEquals(new String[]{"first line", "second line"}, tf.readAllLines());
    tf.close();
    assertFalse(new DataFile(new Midas(), "res:/nxm/ice/lib/none.tmp").open(32));   // not on the class path
  }

  @Test
  void ramBlockThroughDataFile() throws Exception {
    Midas M = ramDisk();
    writeAndRead(M, "ramd:" + dir + "/blk.det");
    // blk.det holds only the 16-byte descriptor, two 8-byte values as det writes them; header and
    // data live in the block's memory.
    assertEquals(16, new File(dir, "blk.det").length());  // only the descriptor is on disk
    IceBlockResource r = (IceBlockResource)M.getIO().findResource("ramd:" + dir + "/", 0);
    // The RAM disk root's statistics count this single block's descriptor: one file of 16 bytes.
    Table st = r.getStatFS();
    assertEquals(dir + "/", st.getS("PATH"));
    assertEquals(1, st.getL("FILES"));
    assertEquals(16, st.getL("TMBY"));
  }

  @Test
  void iceFileThroughFileIO() throws Exception {
    System.clearProperty("nxm.priv");
    // initUse is false while nxm.priv is unset and true once it is set, so the ice: file below can
    // use direct I/O.
    assertFalse(FileIO.initUse());
    System.setProperty("nxm.priv", "16");
    assertTrue(FileIO.initUse());
    new File(dir, "icefs1").mkdir();
    writeAndRead(new Midas(), "ice:" + dir + "/icefs1/f.tmp{USEDIRECT=T}");
    File f = new File(dir, "icefs1/f.tmp");
    // On disk the 4000 data bytes follow a 512-byte header, at bytes 512 to 4511.
    assertArrayEquals(pattern(4000), Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 512, 4512));
  }

  @Test
  void extractStreamsHeaderBlocksAndKeywords() throws Exception {
    Midas M = new Midas();
    DataFile out = new DataFile(M, dir + "/in.tmp", "1000", "SF", 2);
    out.setXDelta(0.001);
    out.getKeywordsObject().put("SITE", "lab");
    assertTrue(out.open());
    out.write(pattern(4000), 0, 4000);
    out.close();
    // At xdelta 0.001 the 1000 elements span 1 s. The extract keeps whole 512-byte blocks: 4000
    // bytes give 7 blocks, which is 3584 bytes or 896 elements. asInputStream yields the same
    // bytes as the file written.
    assertEquals(0, ICEExtract.toFile(M, dir + "/in.tmp", 0, 1.0, dir + "/out.tmp"));
    assertEquals(new File(dir, "out.tmp").length(), ICEExtract.asInputStream(M, dir + "/in.tmp", 0, 1.0).readAllBytes().length);
    DataFile in = new DataFile(M, dir + "/out.tmp");
    assertTrue(in.open(1));
    assertEquals("SF", in.getFormat());
    assertEquals(0.001, in.getXDelta());
    assertEquals(896, in.getSize());  // 1 s of 1000 elements, in whole 512-byte blocks of 128
    assertEquals("lab", in.getKeywordsObject().get("SITE"));
    byte[] b = new byte[3584];
    assertEquals(3584, in.read(b, 0, 3584));
    assertArrayEquals(Arrays.copyOf(pattern(4000), 3584), b);
    in.close();

    // 1 s from 0.5 s: the 500 elements left, in whole blocks of 128
    assertEquals(0, ICEExtract.toFile(M, dir + "/in.tmp", 0.5, 1.0, dir + "/out.tmp"));
    in = new DataFile(M, dir + "/out.tmp");
    // Here 0.5 s is element 500, which is byte 2000. The 2000 bytes left give 3 whole blocks, 1536
    // bytes or 384 elements, hence pattern bytes 2000 to 3535.
    assertTrue(in.open(1));
    assertEquals(384, in.getSize());
    assertEquals(0.5, in.getXStart(), 1e-9);
    assertEquals("lab", in.getKeywordsObject().get("SITE"));
    b = new byte[1536];
    assertEquals(1536, in.read(b, 0, 1536));
    assertArrayEquals(Arrays.copyOfRange(pattern(4000), 2000, 3536), b);
    in.close();
    java.io.InputStream is = ICEExtract.asInputStream(M, dir + "/in.tmp", 0, 1.0);
    // The stream begins with the 512-byte header, so 912 = 512 + 100 elements × 4 bytes, and the
    // next 8 bytes are pattern bytes 400 to 407.
    assertEquals(912, is.skip(912));  // the header and 100 elements
    assertArrayEquals(Arrays.copyOfRange(pattern(4000), 400, 408), is.readNBytes(8));
    is.close();
  }

  @Test
  void packetFileCacheTakesManyWrites() throws Exception {
    System.setProperty("nxm.priv", "16");
    assertTrue(FileIO.initUse());
    new File(dir, "icefs1").mkdir();
    IceBlockResource r = (IceBlockResource)new Midas().getIO().findResource("ice:" + dir + "/icefs1/f.pkt", 0);
    r.dir = 1;
    assertTrue(r.open());
    byte[] all = pattern(160000);
    // Twenty writes of 8000 bytes each must reach the file in order, byte for byte.
    for (int off = 0; off < all.length; off += 8000) r.write(all, off, 8000);
    r.close();
    assertArrayEquals(all, Files.readAllBytes(new File(dir, "icefs1/f.pkt").toPath()));
  }

  @Test
  void vrtPackedBitsAtABufferOffsetAndClones() throws Exception {
    Midas M = new Midas();
    DataFile out = new DataFile(M, dir + "/v.tmp", "1000", "SI", 2);
    out.setPacket("VRT");
    assertTrue(out.open());
    VRTPacket v = (VRTPacket)out.getPacketHandler();
    v.setBits(12);
    v.setBytes(1440);  // 960 elements of 12 bits a packet
    byte[] b = new byte[8 + 3840];
    for (int i = 0; i < 1920; i++) { b[8+2*i] = (byte)(i << 4); b[9+2*i] = (byte)(i >> 4); }  // 16-bit values, low 4 bits clear
    byte[] want = b.clone();
    // Both buffers start with eight 0x55 bytes before offset 8, so write and read must use only
    // bytes from the offset on and leave the lead untouched.
    Arrays.fill(b, 0, 8, (byte)0x55);
    Arrays.fill(want, 0, 8, (byte)0x55);
    out.write(b, 8, 3840);
    out.close();
    DataFile in = new DataFile(M, dir + "/v.tmp");
    assertTrue(in.open(1));
    byte[] r = new byte[8 + 3840];
    Arrays.fill(r, 0, 8, (byte)0x55);
    // The 3840 bytes are 1920 SI elements, two packets of 960.
    assertEquals(3840, in.read(r, 8, 3840));
    assertArrayEquals(want, r);
    in.close();

    // The clone takes its own SID and time: setting them on the copy leaves the original's SID at
    // 1 and its whole seconds at 0.
    VRTPacket copy = (VRTPacket)v.cloneOf();
    copy.setSID(7);
    copy.setTC(100.0, 0.5);
    assertEquals(1, v.getSID());
    assertEquals(0.0, v.getTC().getWSec());
  }

  /**
   * Writes a descriptor for an existing block: its address and its size as two 8-byte values,
   * before ramDisk loads.
   */
  private void det(String name, long paddr, long psize) throws Exception {
    byte[] b = new byte[16];
    Convert.packX(b, 0, paddr);
    Convert.packX(b, 8, psize);
    Files.write(new File(dir, name).toPath(), b);
  }

  /**
   * With dir 1 and length set, open places a new block. Its physical address minus PicCard.PHYS
   * gives an offset comparable with the ones det writes.
   */
  private long allocate(Midas M, String name, long length) {
    IceBlockResource r = (IceBlockResource)M.getIO().findResource("ramd:" + dir + "/" + name, 0);
    r.dir = 1;
    r.length = length;
    assertTrue(r.open());
    r.close();
    return r.getPhysicalAddress() - stubs.card.PicCard.PHYS;
  }

  @Test
  void newBlocksTakeTheSmallestGapThatFits() throws Exception {
    // The blocks sit at 0..16K, 64K..72K and 80K..96K, leaving gaps of 48 KB from 16K, 8 KB from
    // 72K, and the space above 96K. d fills 16K..32K and leaves 32 KB below 64K, so e takes the 8
    // KB gap at 73728, the smallest that fits.
    det("a.det", 0, 16384);
    det("b.det", 65536, 8192);
    det("c.det", 81920, 16384);
    Midas M = ramDisk();
    assertEquals(16384, allocate(M, "d.det", 10000));  // 16 KB: only the gap 16K..64K fits
    assertEquals(73728, allocate(M, "e.det", 5000));   // 8 KB: the 8 KB gap, not the lower 32 KB one
    // No lock file is left behind once allocation ends.
    assertFalse(new File(dir, "allocate.LOCK").exists());
  }

  @Test
  void blockGrowsOnlyIntoFreeSpace() throws Exception {
    det("a.det", 0, 8192);
    det("b.det", 16384, 8192);
    Midas M = ramDisk();
    IceBlockResource r = (IceBlockResource)M.getIO().findResource("ramd:" + dir + "/a.det", 0);
    r.dir = 0;
    assertTrue(r.open());
    r.seek(8192);
    // a.det ends at 8192 and b.det starts at 16384. Asking for 16384 more grants only the 8192
    // free bytes up to b.det, and a.det's descriptor size becomes 16384.
    assertEquals(8192, r.checkAllocation(16384));  // up to b.det
    r.close();
    byte[] d = Files.readAllBytes(new File(dir, "a.det").toPath());
    assertEquals(16384, Convert.unpackX(d, 8));
  }

  @Test
  void blockWithoutAuxEntryFails() throws Exception {
    Midas M = ramDisk();
    DataFile out = new DataFile(M, "ramd:/elsewhere/x.det", "1000", "SF", 2);
    out.setSize(10);
    MidasException e = assertThrows(MidasException.class, () -> out.open());
    assertTrue(e.getMessage().contains("AUX entry not found"));
  }
}
