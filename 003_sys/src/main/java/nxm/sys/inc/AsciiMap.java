package nxm.sys.inc;

/** Marker of classes that map text (ASCII sources) to generated code. */
public interface AsciiMap {
}
