package nxm.sys.lib;

/** A message between commands, widgets and handlers. */
public class Message {

  /** name of the message */
  public String name;
  /** info code (menu index, mask, flag ...) */
  public int info;
  /** data of the message */
  public Object data;
  /** handler (or ID) the message is for, null for any */
  public Object to;
  /** sender */
  public Object from;
  /** qualifiers: a Table or table text */
  public Object quals;

  public Message(String name, int info, Object data) {
    this(name, info, data, null, null, null);
  }

  public Message(String name, int info, Object data, Object to, Object from, Table quals) {
    this.name = name; this.info = info; this.data = data;
    this.to = to; this.from = from; this.quals = quals;
  }

  public String getName() { return name; }
  public Object getData() { return data; }
  public Object getQuals() { return quals; }
  public void setQuals(Table quals) { this.quals = quals; }
}
