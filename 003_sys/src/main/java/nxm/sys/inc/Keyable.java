package nxm.sys.inc;

/** An object whose properties can be listed, set and read by key. */
public interface Keyable {

  /** @return the names of the keys */
  public String[] getKeys();

  /** Sets a key. @return the value set */
  public Object setKey(String key, Object value);

  /** @return the value of a key */
  public Object getKey(String key);
}
