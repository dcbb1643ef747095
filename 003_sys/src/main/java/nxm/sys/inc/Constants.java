package nxm.sys.inc;

/** Shared constants. */
public interface Constants {
}
