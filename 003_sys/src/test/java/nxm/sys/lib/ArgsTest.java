/*
 * Parses command lines with Args against the dictionary of a fresh Midas and checks how words map
 * to the argument names of UPDATE and PATH, including switches, tables and case. A second test
 * checks abbreviation lookup in the CommandDictionary and that an unknown command fails to run.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArgsTest {

  final Midas M = new Midas();

  @Test
  void splittingAndTagNaming() {
    // UPD expands to UPDATE, and the positional words fill NAME, SUPPORT, NARGS and OPT in turn;
    // getS upper-cases, while getCS keeps the typed case.
    Args a = new Args(M, "UPD/AUTO/ID=x,zap*py \"Ab c\",,4 DEF2={A=1,B=(2,3)} /DELETE=OFF");
    assertEquals("UPDATE", a.name);
    assertEquals("ZAP*PY", a.getS("NAME"));
    assertEquals("zap*py", a.getCS("NAME"));
    assertEquals("Ab c", a.getS("SUPPORT"));          // quoted: case kept
    assertFalse(a.isPresent("NARGS"));                  // empty field between commas
    assertEquals(4, a.getL("OPT"));
    assertEquals("(2,3)", a.getTable("DEF2").getS("B"));
    assertTrue(a.getState("/AUTO"));
    assertFalse(a.getState("/DELETE"));
    assertEquals("X", a.getS("/ID"));
    // Braces hide the inner bars, so the line splits into three fields.
    assertEquals(3, a.getSplitArg("a|{b|c}|d", '|').getFields());

    Args p = new Args(M, "PATH /tmp/x.tmp /BG");       // a path below an existing folder is no switch
    assertEquals("/tmp/x.tmp", p.getCS("ACTION"));
    assertTrue(p.getState("/BG"));
    assertEquals("B", new Args(M, "PATH a b").getS("ARG2"));   // past the TAGs
  }

  @Test
  void abbreviationLookup() {
    CommandDictionary d = M.dictionary;
    int i = d.findMatch("UPDATE");
    assertTrue(i >= 0);
    assertEquals(i, d.findMatch("up"));                 // down to the '*' of UP*DATE
    assertEquals(-1, d.findMatch("U"));
    assertEquals(-1, d.findMatch("UPDATEX"));
    assertEquals("UPDATE;SYS", d.findParser("upd").get(1));
    // The dictionary entry stores NARGS as the text 12.
    assertEquals("12", d.getEntry(i).getS("NARGS"));
    assertFalse(Shell.runCommand(M, "NOSUCHCOMMAND"));
  }
}
