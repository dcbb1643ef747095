package nxm.ice.prim;

import nxm.sys.lib.KeyVector;

/**
  One source line of a core with the forms icejvc derives from it: the sequencer form (ut),
  the Verilog statement (vt), the delays and the variables it reads and writes.
*/
class Line {

icejvc p;
Tokens at;               // original tokens
Tokens ut;               // sequencer form, null when unused
Tokens vt;               // Verilog statement, null if none
String method;           // method name on a method's first line
String func;             // statement kind
String args;             // sequencer arguments
String genvar, genlen, unroll;
String assigns;          // continuous assigns gathered by addA
String idelay = "0";     // input delay (a number or n+SYM+m)
String odelay = "0";     // output delay
KeyVector dep;           // variables read ("I") and written ("O")
int il, itop;            // u-line number and that of the enclosing loop or if
int pipeLevel, loopLevel, ifLevel, genLevel;

Line(icejvc p, Tokens at) {
	this.p  = p;
	this.at = at;
}

/** Stores the sequencer form and gives the line the next u-line number. */
void addU(Tokens ut) {
	this.ut = ut;
	il = p.nut++;
}

/** Stores the Verilog statement; '#' stands for [il]. */
void addV(String s) {
	vt = new Tokens(p,s.replace("#","["+il+"]"));
}

void addV(String s, int odelay) {
	addV(s);
	this.odelay = ""+odelay;
}

/** The execute delay is already part of the sequencer parameters. */
void addV(String s, int odelay, int xdelay) {
	addV(s,odelay);
}

void addV(Tokens t) {
	vt = t;
}

void addA(String s) {
	assigns = (assigns == null) ? s : assigns+s;
}

/** A fully unrolled loop (GenForT) is a kind of GenFor. */
boolean isFunc(String f) { return f.equals(func) || (f.equals("GenFor") && "GenForT".equals(func)); }

boolean hasComment(String tag) { return at.hasComment(tag); }

String getComment(String tag) { return at.getComment(tag); }

}
