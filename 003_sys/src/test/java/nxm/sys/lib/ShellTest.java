/*
 * Runs Shell in a separate JVM with input piped to it, and checks exit codes and output for
 * interactive input, an unknown command argument and a macro file. It also checks that a new Midas
 * loads the shipped results settings.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start, run as a user runs it (a separate JVM). */
class ShellTest {

  @TempDir Path dir;

  private String[] run(String stdin, String... args) throws Exception {
    // The command runs this JVM's java binary, passes the nxm root as a system property, and puts
    // the location of Shell's classes on the class path.
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dnxm.root=" + Shell.getNmRoot(),
        "-cp", new File(Shell.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
        "nxm.sys.lib.Shell"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
    // Closing stdin gives the shell end of input after the given lines.
    p.getOutputStream().close();
    // The output is read in full before waitFor, so a child that fills the pipe cannot block
    // forever.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new String[] { "" + p.waitFor(), out };
  }

  @Test
  void startWithAndWithoutArguments() throws Exception {
    // Commands come from stdin. The unknown NOPE is reported, yet the run still exits 0.
    String[] r = run("PATH\nNOPE\nEXIT\nPATH,REDO\n");
    assertEquals("0", r[0]);
    assertTrue(r[1].contains("OPT.PATH=DSP,ICE,SYS") && r[1].contains("Unknown command NOPE"));

    // Given as an argument, an unknown command makes the process exit 1.
    assertEquals("1", run("", "NOPE")[0]);

    // A file path as the argument runs that macro; its PATH line prints the option path.
    Path mm = Files.write(dir.resolve("demo.mm"), "! a macro\nPATH\n".getBytes());
    r = run("", mm.toString());
    assertEquals("0", r[0]);
    assertTrue(r[1].contains("OPT.PATH="), r[1]);
  }

  /** The shipped cfg/results.cnf reaches M.results: a table value in braces, its quoted commas kept. */
  @Test
  void resultsFromTheSettingsFile() {
    // The AUX entry of results is a Table, and RD1 is expected whole, commas included.
    Table aux = (Table)new Midas().results.get("AUX");
    assertEquals("ramd:/tmp/,PIC1,0,0x1000000", aux.getS("RD1"));
  }
}
