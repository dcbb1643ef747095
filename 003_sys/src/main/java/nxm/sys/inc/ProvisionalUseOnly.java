package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks API that may still change; the value is a version note. */
@Documented
@Target(ElementType.TYPE)
public @interface ProvisionalUseOnly {
  String value();
}
