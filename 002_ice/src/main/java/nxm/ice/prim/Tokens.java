package nxm.ice.prim;

import java.util.ArrayList;

/**
  One line of a core source split into tokens by icejvc.tokenLength, with its trailing
  comment (tags such as Unroll=4, Lang=C, ROM) kept apart. Negative indexes count from the end.
*/
class Tokens {

icejvc p;
ArrayList<String> list = new ArrayList<String>();
String comment;          // trailing comment including "//", null if none
StringBuffer sb = new StringBuffer(); // the tokens as text (kept in step with every edit)

Tokens(icejvc p) {
	this.p = p;
}

Tokens(icejvc p, String line) {
	this.p = p;
	int ic = line.indexOf("//");
	if (ic >= 0) {
		comment = line.substring(ic).trim();
		line = line.substring(0,ic);
	}
	app(line);
}

Tokens copyOf() {
	Tokens t = new Tokens(p);
	t.list.addAll(list);
	t.comment = comment;
	return t.sync();
}

private Tokens sync() {
	sb.setLength(0);
	sb.append(toString());
	return this;
}

private int ix(int i) { return (i<0) ? list.size()+i : i; }

private boolean in(int i) { return (i>=0) && (i<list.size()); }

int len() { return list.size(); }

String get(int i) {
	i = ix(i);
	return in(i) ? list.get(i) : "";
}

String get(int from, int to) {
	from = Math.max(0,ix(from));
	to   = Math.min(list.size(),ix(to));
	return (from<to) ? String.join(" ",list.subList(from,to)) : "";
}

String getRest(int i) { return get(i,list.size()); }

boolean eqs(int i, String s) { return get(i).equals(s) && in(ix(i)); }

boolean eqs(int i, String a, String b) { return eqs(i,a) || eqs(i,b); }

int indexOf(String s) { return find(s,0); }

int find(String s, int start) {
	for (int i=Math.max(0,start); i<list.size(); i++) if (list.get(i).equals(s)) return i;
	return -1;
}

int find(String a, String b, String c, int start) {
	for (int i=Math.max(0,start); i<list.size(); i++) if (eqs(i,a) || eqs(i,b) || eqs(i,c)) return i;
	return -1;
}

public String toString() { return String.join(" ",list); }

boolean hasComment(String tag) { return getComment(tag) != null; }

/** Value of a comment tag: "Unroll=4" gives "4", a bare "ROM" gives "". */
String getComment(String tag) {
	if (comment == null) return null;
	for (String item : comment.substring(2).trim().split("\\s+")) {
		if (!item.startsWith(tag)) continue;
		String v = item.substring(tag.length());
		if (v.length()==0) return v;
		char c = v.charAt(0);
		if (c=='=' || c==':') return v.substring(1);
		if (!Character.isLetterOrDigit(c)) return v;
	}
	return null;
}

void rep(int i, String s) {
	i = ix(i);
	if (in(i)) list.set(i,s);
	sync();
}

/** Replaces the whole content with the blank separated pieces of s. */
void rep(String s) {
	list.clear();
	for (String item : s.trim().split("\\s+")) if (item.length()>0) list.add(item);
	sync();
}

void app(String s) {
	int i = 0;
	while (i < s.length()) {
		if (s.charAt(i) <= ' ') {i++; continue;}
		int l = Math.min(s.length()-i,Math.max(1,p.tokenLength(s.substring(i))));
		list.add(s.substring(i,i+l));
		i += l;
	}
	sync();
}

void appc(int i, String s) { if (in(ix(i))) rep(i,get(i)+s); }

void prec(int i, String s) { if (in(ix(i))) rep(i,s+get(i)); }

void pre(int i, String s) {
	i = ix(i);
	if (i>=0 && i<=list.size()) list.add(i,s);
	sync();
}

void del(int i) {
	i = ix(i);
	if (in(i)) list.remove(i);
	sync();
}

void del(int from, int to) {
	from = Math.max(0,ix(from));
	to   = Math.min(list.size(),ix(to));
	if (from<to) list.subList(from,to).clear();
	sync();
}

void replace(String from, String to) {
	for (int i=0; i<list.size(); i++) if (list.get(i).equals(from)) list.set(i,to);
	sync();
}

}
