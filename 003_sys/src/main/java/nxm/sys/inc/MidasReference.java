package nxm.sys.inc;

/** Anything that can supply a context (Midas), or the context itself. */
public interface MidasReference {
}
