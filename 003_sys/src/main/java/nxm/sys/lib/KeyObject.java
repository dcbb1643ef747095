package nxm.sys.lib;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Keyable;

/**
 * Static access to an object's properties by key name. A key K is set through a public
 * one-argument method setK (any case) or a public field K, or through setKey(K,value) of a
 * Keyable; a dotted key A.B sets B on the object that getA returns. Keys the object lacks fall
 * through to the next link of a Chainable.
 */
public class KeyObject {

  /** Sets every key of the table on the target; unknown keys are skipped. */
  public static void setKeys(Object target, Table keys) { setKeys(target, keys, null, 0); }

  /**
   * Sets every key of the table on the target.
   * @param args the command's argument store (not used here)
   * @param flags 1 warns about keys the target does not have; 0 skips them quietly
   */
  public static void setKeys(Object target, Table keys, Object args, int flags) {
    if (keys == null) return;
    for (String key : keys.getKeys()) {
      if (!setKey(target, key, keys.get(key)) && (flags & 1) != 0)
        Shell.warning("No key " + key + " in " + target.getClass().getSimpleName());
    }
  }

  /** Sets one key. @return false if the target has no such key */
  static boolean setKey(Object target, String key, Object value) {
    if (target == null) return false;
    int dot = key.indexOf('.');
    if (dot > 0) {
      try { return setKey(getKey(target, key.substring(0, dot), null, null), key.substring(dot+1), value); }
      catch (Exception e) { return false; }
    }
    if (target instanceof Keyable) { ((Keyable)target).setKey(key, value); return true; }
    Method best = null;
    for (Method m : target.getClass().getMethods()) {
      if (m.getParameterCount() != 1 || !m.getName().equalsIgnoreCase("set" + key)) continue;
      if (best == null || (value != null && box(m.getParameterTypes()[0]).isInstance(value))) best = m;
    }
    try {
      if (best != null) { best.invoke(target, convert(value, best.getParameterTypes()[0])); return true; }
      Field f = findField(target.getClass(), key);
      if (f != null && !Modifier.isFinal(f.getModifiers())) { f.set(target, convert(value, f.getType())); return true; }
    }
    catch (java.lang.reflect.InvocationTargetException e) {
      Throwable t = e.getCause();
      throw (t instanceof RuntimeException)? (RuntimeException)t : new MidasException("Error setting " + key, t);
    }
    catch (IllegalAccessException e) { throw new MidasException("Error setting " + key, e); }
    if (target instanceof Chainable) return setKey(((Chainable)target).getNextLink(), key, value);
    return false;
  }

  /**
   * Reads a key: a public field (static when the target is a Class) or a public getter getK/isK.
   * @param arg unused
   * @param caller unused
   */
  public static Object getKey(Object target, String key, Object arg, Object caller) throws Exception {
    Class<?> c = (target instanceof Class)? (Class<?>)target : target.getClass();
    Object obj = (target instanceof Class)? null : target;
    Field f = findField(c, key);
    if (f != null) return f.get(obj);
    for (Method m : c.getMethods()) {
      if (m.getParameterCount() == 0 && (m.getName().equalsIgnoreCase("get" + key) || m.getName().equalsIgnoreCase("is" + key))
          && (obj != null || Modifier.isStatic(m.getModifiers()))) return m.invoke(obj);
    }
    throw new MidasException("No key " + key + " in " + c.getName());
  }

  private static Field findField(Class<?> c, String key) {
    try { return c.getField(key); }
    catch (NoSuchFieldException e) { }
    for (Field f : c.getFields()) if (f.getName().equalsIgnoreCase(key)) return f;
    return null;
  }

  private static Class<?> box(Class<?> c) {
    if (!c.isPrimitive()) return c;
    if (c == int.class) return Integer.class;
    if (c == double.class) return Double.class;
    if (c == float.class) return Float.class;
    if (c == boolean.class) return Boolean.class;
    if (c == long.class) return Long.class;
    if (c == short.class) return Short.class;
    if (c == byte.class) return Byte.class;
    return Character.class;
  }

  private static Object convert(Object v, Class<?> c) {
    if (v == null || box(c).isInstance(v)) return v;
    if (c == String.class) return Convert.o2s(v);
    if (c == int.class || c == Integer.class) return Convert.o2l(v);
    if (c == long.class || c == Long.class) return (long)Convert.o2d(v);
    if (c == short.class || c == Short.class) return (short)Convert.o2l(v);
    if (c == byte.class || c == Byte.class) return (byte)Convert.o2l(v);
    if (c == double.class || c == Double.class) return Convert.o2d(v);
    if (c == float.class || c == Float.class) return (float)Convert.o2d(v);
    if (c == boolean.class || c == Boolean.class) return Convert.o2z(v);
    if (c == Table.class) return Convert.o2t(v);
    return v;
  }
}
