package nxm.sys.lib;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keyword block of a data file: NAME=VALUE entries, each ending with a zero byte, packed in
 * buf (size bytes). A data file stores it after its data, at a 512-byte block boundary.
 */
public class Keywords {

  public byte[] buf = new byte[0];
  public int size;
  private final Map<String,String> map = new LinkedHashMap<String,String>();

  public Keywords() { }

  /** Keywords unpacked from len bytes of b */
  public Keywords(byte[] b, int len) {
    String s = new String(b, 0, len, StandardCharsets.UTF_8);
    for (String e : s.split("\0")) {
      int i = e.indexOf('=');
      if (i > 0) map.put(e.substring(0, i), e.substring(i+1));
    }
    pack();
  }

  /** The value of a keyword, null if absent */
  public Object get(String name) { return map.get(name.toUpperCase()); }

  public void put(String name, Object value) {
    if (value == null) map.remove(name.toUpperCase());
    else map.put(name.toUpperCase(), value.toString());
    pack();
  }

  private void pack() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String,String> e : map.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\0');
    buf = sb.toString().getBytes(StandardCharsets.UTF_8);
    size = buf.length;
  }
}
