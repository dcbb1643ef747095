/*
 * Checks Table's text form: parsing of braced and unbraced key lists, nesting, quoted values, key
 * case, fallback to a previous table, and copy.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TableTest {

  @Test
  void textFormRoundTripsWithNestingAndQuotes() {
    // The quoted value keeps its comma. A bare FLAG becomes a key whose value is null.
    Table t = new Table("{X1=1.5,NAME=\"a,b\",SUB={A=1,B={C=x}},FLAG}");
    assertEquals(1.5, t.getD("x1"));
    assertEquals("a,b", t.getS("NAME"));
    assertEquals(1, t.getTable("SUB").getL("A", 0));
    // A dotted key walks the nested tables SUB, then B, to C.
    assertEquals("x", t.getS("SUB.B.C"));
    assertTrue(t.containsKey("FLAG"));
    assertNull(t.get("FLAG"));
    // Keys come back upper-cased, in the order they were parsed.
    assertArrayEquals(new String[] {"X1", "NAME", "SUB", "FLAG"}, t.getKeys());
    String text = t.toString();
    assertEquals("{X1=1.5,NAME=\"a,b\",SUB={A=1,B={C=x}},FLAG}", text);
    assertEquals(text, new Table(text).toString());
  }

  @Test
  void unbracedTextCaseModesAndFallback() {
    Table t = new Table("IX=3,IY=0x10");
    assertEquals(3, t.getL("ix", 0));
    assertEquals(16, t.getL("IY", 0));
    assertEquals(16, new Table("NAME=A&INFO=16").getL("INFO", 0));
    // A table built this way keeps key case, so "int" and "Int" are distinct and "INT" is absent.
    Table cs = new Table(2, 64);
    cs.append("{int=I,Int=J}");
    assertEquals("I", cs.getS("int"));
    assertEquals("J", cs.getS("Int"));
    assertNull(cs.get("INT"));
    Table prev = new Table("{A=1,B=2}");
    // t has no B, so the lookup falls through to prev and gives 2.
    t.setPrevious(prev);
    assertEquals(2, t.getL("B", 0));
    // The copy is independent: putting 9 into it leaves t's IX at 3.
    Table c = t.copy();
    c.put("IX", 9);
    assertEquals(3, t.getL("IX", 0));
  }
}
