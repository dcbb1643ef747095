package nxm.ice.prim;

import nxm.sys.lib.KeyVector;

/**
  One data type known to icejvc: a row of CoreTypes.lst (name, bytes, Java, C and Verilog
  types, members as name:type|name:type) or a class of a core source.
*/
class TypeDef {

String key, n, j, c, v, s;
String sv;               // typedef line for coretypes.sv, null if the type has none
KeyVector skv;           // member name to member type, when s is given
int refcnt;

TypeDef(icejvc p, String key, String n, String j, String c, String v, String s) {
	this.key = key; this.n = n; this.j = j; this.c = c; this.v = v; this.s = s;
	if (s != null) {
		skv = new KeyVector();
		sv  = "typedef struct packed {";
		for (String m : s.split("\\|")) {
			int ic = m.indexOf(':');
			String type = m.substring(ic+1);
			skv.add(m.substring(0,ic),type);
			TypeDef td = (TypeDef)p.TcvtKey.get(type);
			sv += " "+((td != null) ? td.v : type)+" "+m.substring(0,ic)+";";
		}
		sv += " } "+key+";";
	}
	else if (v != null && v.startsWith("logic")) sv = "typedef "+v+" "+key+";";
}

public String toString() { return sv; }

}
