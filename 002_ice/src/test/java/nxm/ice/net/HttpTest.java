/*
 * Mounts an HArchive or HMessage on a JDK HttpServer bound to a free loopback port and sends it
 * requests through java.net.http.HttpClient. The archive should return a file whole or by byte
 * range and answer 404 for a missing file. It should also store a POST under Import/ and return
 * that file under Export/. The message source should turn query parameters into a Message passed
 * to the Midas macro's processMessage.
 */
package nxm.ice.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;

class HttpTest {

  @TempDir File dir;
  private final Midas M = new Midas();
  private final HttpClient client = HttpClient.newHttpClient();
  private HttpServer server;

  /**
   * Port 0 lets the system pick a free port. The returned base ends with the source's mount name,
   * so tests append paths to it. The server is kept in a field so that stop can close it.
   */
  private String serve(HSource src) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    src.mount(server);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + src.getName();
  }

  @AfterEach
  void stop() { server.stop(0); }

  private HttpResponse<byte[]> send(HttpRequest.Builder rb) throws Exception {
    return client.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  @Test
  void archiveFilesRangesImportAndExport() throws Exception {
    String base = serve(new HArchive("/archive", M));
    DataFile df = new DataFile(M, dir + "/a.tmp", "1000", "SB", 2);
    df.getKeywordsObject().put("SITE", "lab");
    assertTrue(df.open());
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++) data[i] = (byte)i;
    df.write(data, 0, data.length);
    df.close();
    // The whole stored file, header included, is the expected body of a plain GET.
    byte[] file = Files.readAllBytes(new File(dir, "a.tmp").toPath());

    HttpResponse<byte[]> r = send(HttpRequest.newBuilder(URI.create(base + dir + "/a.tmp")));
    assertEquals(200, r.statusCode());
    assertArrayEquals(file, r.body());
    // The open-ended range "bytes=1000-" must give 206, a Content-Range of 1000 to the last byte
    // over the total, and only those bytes.
    r = send(HttpRequest.newBuilder(URI.create(base + dir + "/a.tmp")).header("Range", "bytes=1000-"));
    assertEquals(206, r.statusCode());
    assertEquals("bytes 1000-" + (file.length-1) + "/" + file.length, r.headers().firstValue("Content-Range").get());
    assertArrayEquals(Arrays.copyOfRange(file, 1000, file.length), r.body());
    assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + dir + "/none.tmp"))).statusCode());

    // The import writes b.tmp from the body and answers with the first 512 bytes it took, the
    // header.
    r = send(HttpRequest.newBuilder(URI.create(base + "Import/" + dir + "/b.tmp")).POST(HttpRequest.BodyPublishers.ofByteArray(file)));
    assertArrayEquals(Arrays.copyOf(file, 512), r.body());  // the header, echoed
    r = send(HttpRequest.newBuilder(URI.create(base + "Export/" + dir + "/b.tmp")));
    assertEquals(200, r.statusCode());
    assertArrayEquals(file, r.body());
    // The body stops at 2000 bytes, short of the file it begins; the import must still end within
    // 20 s, leaving exactly those 2000 bytes.
    r = send(HttpRequest.newBuilder(URI.create(base + "Import/" + dir + "/c.tmp")).timeout(Duration.ofSeconds(20))
        .POST(HttpRequest.BodyPublishers.ofByteArray(Arrays.copyOf(file, 2000))));  // a cut upload ends too
    assertEquals(2000, new File(dir, "c.tmp").length());
  }

  @Test
  void messageReachesTheMacroQueue() throws Exception {
    List<Message> got = new ArrayList<Message>();
    // This macro records each message it receives and returns 0, so the test can inspect what
    // HMessage delivered.
    M.macro = new Macro(M, "test") {
      @Override public int processMessage(Message msg) { got.add(msg); return 0; }
    };
    String base = serve(new HMessage("/message/", M));
    HttpResponse<byte[]> r = send(HttpRequest.newBuilder(URI.create(base + "?NAME=HELLO&INFO=3&DATA=abc"))
        .POST(HttpRequest.BodyPublishers.noBody()));
    // The reply is "MSG" followed by the query string as sent.
    assertEquals("MSG?NAME=HELLO&INFO=3&DATA=abc", new String(r.body()));
    assertEquals(1, got.size());
    assertEquals("HELLO", got.get(0).name);
    assertEquals(3, got.get(0).info);
    assertEquals("abc", got.get(0).data);
  }
}
