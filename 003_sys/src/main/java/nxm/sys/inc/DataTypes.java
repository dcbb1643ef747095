package nxm.sys.inc;

/** Shared data type codes. */
public interface DataTypes {
}
