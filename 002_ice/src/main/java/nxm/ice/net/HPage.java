package nxm.ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * One HTTP exchange of the JDK's server: the request (method, headers, body) and the response
 * (status and headers, sent by open(), then the body).
 */
public class HPage {

  private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d*)?");
  private final HttpExchange ex;
  private int status = 200;
  private long length = -1;
  private OutputStream out;

  public HPage(HttpExchange ex) { this.ex = ex; }

  public String getMethod() { return ex.getRequestMethod(); }

  /** A request header as a number: the first number in it (100 of "bytes=100-"); -1 when absent */
  public double getHeaderD(String name) {
    String v = ex.getRequestHeaders().getFirst(name);
    Matcher m = NUMBER.matcher((v == null)? "" : v);
    return m.find()? Double.parseDouble(m.group()) : -1;
  }

  public InputStream getInputStream() { return ex.getRequestBody(); }

  public void setStatus(int code) { status = code; }

  public void setContentType(String type) { ex.getResponseHeaders().set("Content-Type", type); }

  public void setContentLength(long bytes) { length = bytes; }

  /** A partial answer: bytes from..to of total */
  public void setContentRange(long from, long to, long total) {
    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
    if (status == 200) status = 206;
  }

  /**
   * Sends the status and headers. A body of unknown length goes chunked, and so does the answer
   * to an upload (POST), whose set length is that of the upload.
   */
  public void open() {
    if (out != null) return;
    try {
      boolean head = getMethod().equals("HEAD");
      long len = getMethod().equals("POST")? -1 : length;
      if (head && len >= 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
      ex.sendResponseHeaders(status, (head || len == 0)? -1 : Math.max(len, 0));
    }
    catch (IOException e) { }
    out = ex.getResponseBody();
  }

  public void writeNotFound() { write("Not Found: " + ex.getRequestURI().getPath()); }

  /** @return the bytes written, -1 on error */
  public int write(byte[] buf, int off, int len) {
    try { out.write(buf, off, len); return len; }
    catch (IOException e) { return -1; }
  }

  public void write(String text) {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    write(b, 0, b.length);
  }

  public void flush() {
    try { out.flush(); }
    catch (IOException e) { }
  }

  /** Ends the answer (sending it first if it was not opened) */
  public void close() {
    open();
    try { out.close(); }
    catch (IOException e) { }
    ex.close();
  }
}
