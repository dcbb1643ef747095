/*
 * Checks how Parser splits delimited lists, and its static find, get, mask and mask2s helpers.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParserTest {

  @Test
  void tokensDoNotSplitInsideParentheses() {
    // Commas inside parentheses don't split, so there are 5 elements. get is 1-based, so element 3
    // is the muxf one, and 6 lies past the end and gives null.
    Parser p = new Parser("$wen=T,$woff=%1,$wbus=muxf(%2,%3),x=0,o=1");
    assertEquals(5, p.elements());
    assertEquals("$wbus=muxf(%2,%3)", p.get(3));
    assertNull(p.get(6));
    // With a space delimiter, the double space still yields only 3 elements.
    Parser s = new Parser("int  x *", ' ');
    assertEquals(3, s.elements());
    assertEquals("*", s.get(3));
  }

  @Test
  void findGetAndOffsets() {
    // find is 1-based and ignores case. When nothing matches it returns the default passed in,
    // here -1.
    assertEquals(2, Parser.find("LINE,RASTER,CONTOUR", "raster", 0));
    assertEquals(-1, Parser.find("LINE,RASTER", "MESH", -1));
    assertEquals(1, Parser.find("ARRAY,STREAM,BUFFER", "STREAM", 0, -1));
    assertEquals(3, Parser.find("LINE,RASTER,CONTOUR", "CO", 0, 0, 2));
    assertEquals(7, Parser.find("LINE,RASTER", "C", 7, 0, 2));
    assertEquals("JVM", Parser.get("JVM,CPU,ICE", 0, -1));
    assertEquals("CPU", Parser.get("JVM,CPU,ICE", 2));
  }

  @Test
  void maskAndMask2s() {
    String list = "Click,Motion,Drag";
    // The bits are Click=1, Motion=2, Drag=4, so "CLICK|Drag" gives 5. "+Drag" adds 4 to the start
    // value 2, giving 6, and "-Motion" then clears 2, giving 4.
    assertEquals(5, Parser.mask(list, "CLICK|Drag", 2));
    assertEquals(6, Parser.mask(list, "+Drag", 2));
    assertEquals(4, Parser.mask(list, "+Drag,-Motion", 2));
    assertEquals("Click|Drag", Parser.mask2s(list, 5));
    // mask2s turns 5 back into "Click|Drag", and parsing that again gives 5.
    assertEquals(5, Parser.mask(list, Parser.mask2s(list, 5), 0));
  }
}
