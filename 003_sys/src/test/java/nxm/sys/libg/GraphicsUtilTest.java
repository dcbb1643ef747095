/*
 * Checks GraphicsUtil's export of a 2-D data file to a PNG through a colour table, with and
 * without display limits. It also checks copy and paste through the system clipboard, in a
 * separate headless JVM.
 */
package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.Midas;
import nxm.sys.prim.PlotSupport;

class GraphicsUtilTest {

  @TempDir Path dir;

  @Test
  void imageOfA2DFileThroughAColourTable() throws Exception {
    // Six values in rows of 3, so the image is expected to be 3 wide and 2 high.
    String name = PlotSupport.write(dir.resolve("grid").toString(), 1, 3, new Data(new float[] { 0, 1, 2, 3, 4, 5 }));

    Color[] colors = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN };
    String png = dir.resolve("grid.png").toString();
    GraphicsUtil.createImageFile(new DataFile(null, name), colors, "png", new ImageFile(new Midas(), png), false);

    // values scaled from min..max onto colours 1..5; the first row is drawn at the bottom
    BufferedImage img = ImageIO.read(new java.io.File(png));
    assertEquals(3, img.getWidth());
    assertEquals(2, img.getHeight());
    // Image row 0 is the data's second row (3,4,5), and row 1 is the first (0,1,2). 0 takes colour
    // 1 (red), each unit one colour up, and 4 and 5 both the last colour (cyan).
    Color[][] want = { { Color.YELLOW, Color.CYAN, Color.CYAN }, { Color.RED, Color.GREEN, Color.BLUE } };
    for (int y = 0; y < 2; y++)
      for (int x = 0; x < 3; x++)
        assertEquals(want[y][x].getRGB(), img.getRGB(x, y), "pixel " + x + "," + y);

    // limits 1..4 clamp the data and set the colour range: 1 takes colour 1, 4 colour 5
    GraphicsUtil.createImageFile(new DataFile(null, name), colors, 1, 4, "png", new ImageFile(new Midas(), png), -1, -1, -1, false, "MAG", false);
    img = ImageIO.read(new java.io.File(png));
    // With limits 1..4, 0 is clamped up to 1 (red) like 1 itself; 2 is green, 3 yellow, and 4 and
    // 5 cyan.
    Color[][] limited = { { Color.YELLOW, Color.CYAN, Color.CYAN }, { Color.RED, Color.RED, Color.GREEN } };
    for (int y = 0; y < 2; y++)
      for (int x = 0; x < 3; x++)
        assertEquals(limited[y][x].getRGB(), img.getRGB(x, y), "limited pixel " + x + "," + y);
  }

  @Test
  void copyAndPasteOnAHeadlessSystem() throws Exception {
    // A one-class source program that copies a string to the clipboard and prints what it reads
    // back.
    Path src = Files.writeString(dir.resolve("Copy.java"), "class Copy { public static void main(String[] a) {"
        + " nxm.sys.libg.GraphicsUtil.toSystemClipboard(\"copied\"); System.out.print(nxm.sys.libg.GraphicsUtil.fromSystemClipboard()); } }");
    String classes = new File(GraphicsUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // The java launcher runs the .java file as source, with AWT headless and GraphicsUtil's
    // classes on the class path.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
        "-cp", classes, src.toString()).redirectErrorStream(true).start();
    // The output must be exactly "copied", read before the exit code is awaited.
    assertEquals("copied", new String(p.getInputStream().readAllBytes()));
    assertEquals(0, p.waitFor());
  }
}
