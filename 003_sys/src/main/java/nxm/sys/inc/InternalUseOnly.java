package nxm.sys.inc;

import java.lang.annotation.Documented;

/** Marks API that is internal to the project. */
@Documented
public @interface InternalUseOnly {
}
