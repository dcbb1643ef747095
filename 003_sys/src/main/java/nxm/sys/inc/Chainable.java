package nxm.sys.inc;

/** An object linked to a next and a previous object, through which key lookups fall. */
public interface Chainable {

  /** @return the next object in the chain, or null */
  public Object getNextLink();

  /** @return the previous object in the chain, or null */
  public Object getPrevLink();
}
