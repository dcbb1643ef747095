/*
 * Runs the UPDATE command against a scratch copy of the SYS configuration. Before each test,
 * commands.cnf, commands.template and results.cnf are copied into a temp root, nxm.root is pointed
 * at that root, and a fresh Midas is built; after each test the old property value is put back.
 * Each test issues UPDATE lines through Shell.runCommand and then reads commands.cnf directly to
 * see what was written, or captures stderr to check why a line was refused.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.CommandLine;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasIO;
import nxm.sys.lib.Shell;

/** UPDATE against a scratch copy of the SYS tree (nxm.root pointed at a temp folder). */
class UpdateTest {

  @TempDir Path root;
  Path cnf;
  String oldRoot;
  Midas M;

  @BeforeEach
  void scratchTree() throws Exception {
    // The source folder is looked up before nxm.root is changed, so the copies come from the real
    // SYS tree and not from the empty temp folder.
    Path sys = Paths.get(MidasIO.getTreeDir("SYS"), "cfg");
    cnf = Files.createDirectories(root.resolve("sys/cfg")).resolve("commands.cnf");
    Files.copy(sys.resolve("commands.cnf"), cnf);
    Files.copy(sys.resolve("commands.template"), cnf.resolveSibling("commands.template"));
    Files.copy(sys.resolve("results.cnf"), cnf.resolveSibling("results.cnf"));
    // setProperty returns the previous value, or null if there was none, and restore uses it to
    // undo the change exactly.
    oldRoot = System.setProperty("nxm.root", root.toString());
    // Built only after the property change, so this instance is made with the scratch root in
    // place.
    M = new Midas();
  }

  @AfterEach
  void restore() {
    // A null old value means clearing the property, because System.setProperty throws on a null
    // value.
    if (oldRoot == null) System.clearProperty("nxm.root"); else System.setProperty("nxm.root", oldRoot);
  }

  @Test
  void addRunByAbbreviationAndDelete() throws Exception {
    Files.createDirectories(root.resolve("sys/mcr"));
    Files.write(root.resolve("sys/mcr/zappy.mm"), "PATH\n".getBytes());
    assertTrue(Shell.runCommand(M, "UPDATE ZAP*PY M 0 SYS /AUTO"));
    // The entry keeps its '*' abbreviation mark, followed by the tree and the other two arguments,
    // as ZAP*PY;SYS,M,0.
    assertTrue(Files.readAllLines(cnf).contains("ZAP*PY;SYS,M,0"));
    assertTrue(Shell.runCommand(M, "ZAP"));             // the reloaded dictionary has it at once
    assertTrue(Shell.runCommand(M, "update zappy /DELETE"));
    // Searching the whole line list as one string for ZAP catches a leftover entry under either
    // spelling.
    assertFalse(Files.readAllLines(cnf).toString().contains("ZAP"));
    assertFalse(Shell.runCommand(M, "ZAP"));
  }

  @Test
  void sortedPositionAndEmptyDefault() throws Exception {
    assertTrue(Shell.runCommand(M, "UPDATE QU*IT P 2 SYS DEF2=\"B=\" /AUTO"));
    List<String> lines = Files.readAllLines(cnf), names = new ArrayList<String>();
    // Each line's command name is taken with CommandLine, and the names must already be in sorted
    // order, so the new QU*IT entry has to be inserted at its sorted place.
    for (String l : lines) names.add(new CommandLine(l).getName());
    List<String> sorted = new ArrayList<String>(names);
    Collections.sort(sorted);
    assertEquals(sorted, names);
    assertTrue(lines.contains("QU*IT;SYS,P,2,,B="));    // no stored first default: empty, not "null"
  }

  @Test
  void illegalNamesAreRefused() throws Exception {
    List<String> before = Files.readAllLines(cnf);
    assertTrue(error("UPDATE 9LIVES M 0 SYS /AUTO").contains("must start with a letter"));
    assertTrue(error("UPDATE DEMO.MM M 0 SYS /AUTO").contains("file extension"));
    assertTrue(error("UPDATE NEWONE M 0 /AUTO").contains("No option tree"));   // a new entry needs a tree
    // None of the three refused lines may change commands.cnf.
    assertEquals(before, Files.readAllLines(cnf));
  }

  @Test
  void treeThatDoesNotExistIsNotMade() throws Exception {
    assertTrue(error("UPDATE NEWC2 P 1 SYSX /AUTO").contains("Cannot open"));
    // A failed UPDATE with an unknown tree must not leave a sysx folder behind in the scratch
    // root.
    assertFalse(Files.exists(root.resolve("sysx")));
  }

  @Test
  void abbreviationChangedWithAuto() throws Exception {
    assertTrue(Shell.runCommand(M, "UPDATE MYCMD P 2 SYS \"A=q\" \"B=r\" /AUTO"));
    // The second UPDATE names no defaults, yet the rewritten line keeps A=q and B=r from the first
    // one and replaces the old line rather than adding another.
    assertTrue(Shell.runCommand(M, "UPDATE MY*CMD P 2 SYS /AUTO"));
    List<String> lines = Files.readAllLines(cnf);
    assertTrue(lines.contains("MY*CMD;SYS,P,2,A=q,B=r") && !lines.contains("MYCMD;SYS,P,2,A=q,B=r"), lines.toString());
  }

  private String error(String line) {
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // stderr is redirected into a buffer and put back in finally, so the next tests print normally
    // even when the assertion throws; the captured text is returned for matching.
    System.setErr(new PrintStream(buf, true));
    try { assertFalse(Shell.runCommand(M, line)); }
    finally { System.setErr(err); }
    return buf.toString();
  }
}
