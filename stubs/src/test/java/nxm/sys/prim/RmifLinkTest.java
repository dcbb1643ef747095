package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import stubs.rmif.RmifServer;

/** A PLOT linked to an RMIF sends MODIFY to the remote end on zoom (needs a display: Xvfb). */
class RmifLinkTest {

  @TempDir Path dir;

  private static void await(BooleanSupplier ok, String what) throws InterruptedException {
    for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(ok.getAsBoolean(), what);
  }

  @Test
  void zoomSendsModifyToTheChannelNamedAfterTheLayer() throws Exception {
    String file = dir.resolve("ramp").toString();
    // 200 zero samples at XDelta 0.01 span x from 0 to 2, so the zoom to 0.5..1.0 covers elements
    // 50 to 100, which are the TRIM1 and TRIM2 checked below.
    DataFile out = new DataFile(null, file, "1000", "SD", 0);
    out.setXDelta(0.01);
    out.open(2);
    out.write(new Data(new double[200]), 200);
    out.close();
    try (RmifServer server = new RmifServer(0)) {
      Midas M = new Midas();
      assertTrue(Shell.runCommand(M, "RMIF/BG/ID=TRMIF 127.0.0.1:" + server.getPort() + " {ramp=Tuner1.Sig,other}"));
      assertTrue(Shell.runCommand(M, "PLOT/BG/ID=TRPLOT " + file + " SETUP={RMIF=TRMIF}"));
      plot p = (plot) M.registry.getCommand("TRPLOT", 20);
      await(() -> p.MP != null && p.MP.getBaseLayer() != null && p.MP.getBaseLayer().ndata == 200, "plot drawn");
      assertEquals("Plot", p.getRMIFCompression());

      p.processMessage(new Message("ZOOM", 0, new Table("{X1=0.5,X2=1.0}")));
      await(() -> server.properties.containsKey("TUNER1.SIG"), "MODIFY received");
      Table t = server.properties.get("TUNER1.SIG");
      // The compression named Plot arrives as COMP 2, and Data, set below, arrives as 1.
      assertEquals(2, t.getL("COMP"));
      assertEquals(p.MP.ix21, t.getL("PLOTWIDTH"));
      assertEquals(50, t.getL("TRIM1"));
      assertEquals(100, t.getL("TRIM2"));
      // Only the file named ramp is plotted, so the entry other gets no MODIFY.
      assertEquals(1, server.properties.size(), "no layer named OTHER");

      p.setRMIFCompression("Data");
      await(() -> server.properties.get("TUNER1.SIG").getL("COMP") == 1, "compression sent");
      // Closing the server drops the link, and RMIF must end with it before PLOT is told to exit.
      server.close();
      await(() -> M.registry.getCommand("TRMIF", 0) == null, "RMIF ends with its link");
      p.processMessage(new Message("EXIT", 0, null));
    }
  }
}
