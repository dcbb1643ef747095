/*
 * Checks Convert in two ways: text parsing, where hex and plus or minus sums are worked out and
 * state words are read, and byte packing, where the byte order is little-endian by default and
 * reversed when 'I' is given as the representation.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConvertTest {

  @Test
  void textToNumbersWithHexAndSums() {
    assertEquals(255, Convert.s2l("0XFF"));
    assertEquals(4, Convert.s2l("3+1"));
    assertEquals(4, Convert.s2l("7-4+1"));
    // 0xFFFFFFFF wraps to -1 as a 32-bit value, while s2xl keeps the full 64-bit value.
    assertEquals(-1, Convert.s2l("0xFFFFFFFF"));
    assertEquals(0x1_0000_0000L, Convert.s2xl("0x100000000"));
    assertEquals(2.5, Convert.s2d("2.5"));
    assertTrue(Convert.s2state("on", false));
    assertTrue(Convert.s2state("?", true));
  }

  @Test
  void packingIsLittleEndianUnlessRepIsIEEE() {
    byte[] b = new byte[8];
    Convert.packL(b, 0, 0x01020304);
    assertEquals(4, b[0]);
    // packL wrote the low byte 4 first, so 'E' reads the same order back and 'I' reverses it,
    // giving 0x04030201.
    assertEquals(0x01020304, Convert.unpackL(b, 0, (byte)'E'));
    assertEquals(0x04030201, Convert.unpackL(b, 0, (byte)'I'));
    Convert.packX(b, 0, 0x0102030405060708L, (byte)'I');
    assertEquals(1, b[0]);
    // packX with 'I' put the high byte 1 first, and unpackX with no representation reads it as
    // little-endian, so the result is byte-reversed.
    assertEquals(0x0807060504030201L, Convert.unpackX(b, 0));
    Convert.packF(b, 0, 1.5f);
    float[] f = new float[1];
    Convert.bb2ja(b, 0, (byte)'F', f, 0, (byte)'F', 1);
    assertEquals(1.5f, f[0]);
  }
}
