package nxm.sys.lib;

import nxm.sys.libg.Symbol;

/** Helpers for the older file and symbol conventions. */
public class XmUtil {

  /**
   * The plot symbol name of a symbol code (the FLAG byte of a type-5000 point): 0 none ("NULL"),
   * 1 to 7 the symbols of Symbol.symbolList in order (Dot, Cross, Plus, Circle, Square, Triangle,
   * Filled); null for any other code.
   */
  public static String getXmSymbolName(byte code) {
    if (code == 0) return "NULL";
    String s = Parser.get(Symbol.symbolList, code);
    return (s == null || s.length() == 0)? null : s.toUpperCase();
  }
}
