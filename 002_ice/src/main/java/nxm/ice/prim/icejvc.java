package nxm.ice.prim;

import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

/**
  ICE Master Java Code Generator
*/
public class icejvc extends Primitive implements AsciiMap {

/** Constants */
final int MAXIDEP = 1;
final int MINODEP = 2;
final int SIGPIPE = 4;
final int FLOW_ARRAY  = 0;
final int FLOW_STREAM = 1;
final int FLOW_BUFFER = 2;
final String flowList = "ARRAY,STREAM,BUFFER";

/** Tables */
KeyVector tc;  // class table
KeyVector tg;  // global table
KeyVector tgm; // global param table
KeyVector tig; // immutable global table
KeyVector tgs; // list of global tables for each class
KeyVector tgms; // List of global meta tables for each class
KeyVector tv;  // variable table (short lifetime after done with method)
KeyVector tvp; // pipelined variable table
KeyVector tl;  // local variable table
KeyVector tm;  // methods table
KeyVector tp;  // parameters used for JV and C code
KeyVector tdep; // method local dependency table
KeyVector ta; // assign later table
KeyVector tac; // accumulators
KeyVector tfd; // function definition table
KeyVector tfq; // 'Task' Q table
KeyVector tfqs; // 'Task' Q table for each class
KeyVector tpp; // preprocessor directive table
KeyVector tim; // Import table
FileName fn;

String cfname = "Bogus"; // main core name
String impl   = "NONE";  // implementation type
String flow   = "ARRAY"; // default
String genLC  = null; // global for loop counter
String opt    = "ice";

int    indent;
int    debugN;
int    vxdelay,vodelay; // in/out delay for expressions
int    tmpno; // number of tmp variables used
int    pipeMode; // pipeline mode from the PIPE define

boolean debug;
boolean autolocal; // if true, copy member variables to local vars in methods

boolean newPipe; // use new pipeline algorithm
boolean adc; // auto deep copy

Vector<Line> alines = new Vector<Line>();

/** Default values */
Table Defines  = nTab("{FLOW=ARRAY,PIPE=-1,AUTOLOCAL=0,MC=0," + // generic lists
                      "CW=6,AW=16,BW=32,IBW=BW,IFMT=FRAW,OBW=BW,OFMT=FRAW,VERBOSE=0}");
Table ResKey   = nTab("{clks,clk,clk2,rst,T,F,T8,F8}");
Table TcvtKey  = new Table(2,64);    // type javatocv table

// variables outside of local method
String cvars = ",c_rd,c_wr,c_addr,c_rbus,c_wbus,si_rok,si_ren,si_rbus,so_wok,so_wen,so_wbus,bi_rd,bi_adr,bi_bus,bo_wr,bo_adr,bo_bus,";
String gvars = ",c,s,si,so,bi,bo,";
String svars = ",Dma,";
String noDefs= ",gint,byte,short,int,long,float,double,";

String flowKeys = ",if,else,while,for,";

boolean isCore,isNew,isOpen,isProcess,isHandled,isTypeDef,isRefCnt,isFactory,isClose;
String curMethod = "none";
String curClass  = "none";
String curFile   = "none";
String cName     = null;
String cType     = "Class";
String acName;
int    nsub      = 0;

public icejvc() {
}


/**********************************************************************
** Open Method
**********************************************************************/

public int open() {
	String sfn = MA.getCS("IN");
 	if (sfn.startsWith("nxm.")) {
 		int i = sfn.indexOf('.',4);
 		opt = sfn.substring(4,i);
 	}
	opt = MA.getCS("/OPT",opt);
    if (!sfn.startsWith("nxm.")) {
    	sfn = "nxm."+opt+".core."+sfn;
    }
    fn  = new FileName(sfn,true);
		curFile = sfn;
	debug  = MA.getState("/DEBUG");
	debugN  = (int)MA.getL("/DEBUGN");
	newPipe = MA.getState("/NEWPIPE");
	adc     = MA.getState("/AUTODC");
	loadTypeDefs();
	writeTypeDefs();
	loadCoreFuncs();
	loadJV();
	genJ();
	genC();
	genV();
	return 9;
}

/**********************************************************************/
/**   P r e p r o c e s s o r                                        **/
/**********************************************************************/

private TypeDef typeDef(String item) { // strip off '*' and '[]'
	while (item.endsWith("*"))  item = item.substring(0,item.length()-1);
	while (item.endsWith("[]")) item = item.substring(0,item.length()-2);
	return (TypeDef)TcvtKey.get(item);
}

void addTypeDef(String line) {
	Parser p = new Parser(line);
	String type  = p.get(1);
	String typeN = p.get(2);
	String typeJ = p.get(3);
	String typeC = p.get(4);
	String typeV = p.get(5);
	String typeS = p.elements()>5?p.get(6):null;
	TcvtKey.put(type,new TypeDef(this,type,typeN,typeJ,typeC,typeV,typeS));
	if (debug) System.out.println("Types: "+ line);
	if (!isUC(type)) return;
	type += "_stk"; // allocated memory
	typeC = typeC.replace("*","");
	TcvtKey.put(type,new TypeDef(this,type,typeN,typeJ,typeC,typeV,typeS));
}

void loadTypeDefs() {
	TextFile tf = new TextFile("nxm.ice.inc.CoreTypes.lst");
	tf.open(1);
	String line;
	while ((line = tf.readProper()) != null) addTypeDef(line);
	tf.close();
}

void writeTypeDefs() {
	TextFile tf = new TextFile("nxm.ice.code.soc.lib.coretypes.sv");
	tf.open(2);
	tf.writeln("package CORE_types;");
	tf.writeln("parameter IPW=16,FPW=32,DPW=64,BPW=64;");
	String keys[] = TcvtKey.getKeys();
	for (int i=0; i<keys.length; i++) {
		TypeDef td = typeDef(keys[i]);
		if (isSub(keys[i],noDefs)) continue;
		String line = td.toString();
		if (line != null) tf.writeln(line);
	}
	tf.writeln("endpackage");
	tf.close();
}

void addCoreFunc(String line) {
	Parser p = new Parser(line);
	String type = p.get(1);
	String params = p.get(2);
	if ((params != null) && (params.length() == 0)) params = null;
	tfd.add(type,params);
	if (debug) System.out.println("Functions: "+ line);
}

void loadCoreFuncs() {
	tfd = new KeyVector();
	TextFile tf = new TextFile("nxm.ice.inc.CoreFunctions.lst");
	tf.open(1);
	String line;
	while ((line = tf.readProper()) != null) addCoreFunc(line);
	tf.close();
}

void loadJV() {
	fn.setExt("jv");
	TextFile tf = new TextFile(fn);
	tf.open(1);
	Vector<String> lines   = new Vector<String>();
	Vector<Tokens> dtokens = new Vector<Tokens>();
	Vector<Tokens> ftokens = new Vector<Tokens>();
	while (true) {
		String line = "";
		String comm = null;
		boolean rok = true;
		boolean term = false;
		int ic,jc,ds;
		ic=jc=ds=0;
// combine if no ; or ends with }
		do {
			String s = tf.read();
			if (s == null) {rok=false; break;}
			ds = s.indexOf("//");
			if (ds>=0) {
				comm = s.substring(ds);
				s    = s.substring(0,ds);
			}
			s    = s.trim();
			if (line.length()>0) line += " ";
			line += s;
			ic = line.indexOf("/*");
			jc = line.indexOf("*/");
			term = line.endsWith(";") || line.endsWith("}") || line.startsWith("#") ||
				(line.endsWith("{") && !(line.replace(" ","").endsWith("={")));
		} while ((ic<0) ? ((countParen(line)>0) || !term) : (jc<0));
		if (!rok) break;
		if ((ic>=0) && (jc>=0)) {
    	line = line.substring(0,ic)+line.substring(jc+2);
    	line = line.trim();
		}
// split lines apart
		int ls;
		while ((ls = lineSplit(line)) > 0) {
			if (comm == null) lines.add(line.substring(0,ls));
			else lines.add(line.substring(0,ls)+" "+comm);
			while ((ls<line.length()) && (line.charAt(ls)==' ')) ls++;
			line = line.substring(ls);
		}
		if (line.length()>0) {
			if (comm == null) lines.add(line);
			else lines.add(line+" "+comm);
		}
	}
	tf.close();
	int nl   = lines.size();
// reset accumulated tables
	tc  = new KeyVector();
	tv  = new KeyVector();
	tl  = new KeyVector();
	tm  = new KeyVector();
	tp  = new KeyVector();
	ta  = new KeyVector();
	tac = new KeyVector();
	tdep = new KeyVector();
	tvp = new KeyVector();
	tgs = new KeyVector();
	tig = new KeyVector();
	tpp = new KeyVector();
	tgms = new KeyVector();
	tfqs = new KeyVector();
	tim = new KeyVector();
	tim.add("Lib","nxm.ice.lib.CoreComponent");
	tim.add("File",curFile);
// convert lines to tokens and populate tables
	boolean isFor = false;
	int     ncurly = 0;
	for (int i=0; i<nl; i++) {
		String line1  = lines.get(i);
		Tokens tokens = new Tokens(this,line1);
		int icurly = countCurlys(tokens); // accumulate curly brackets
		line1 = tokens.toString();
		int    id = alines.size();
		String fitem = tokens.get(0);
		boolean isDecl = isDecl(fitem);
		if (fitem.equals("import"))
			tim.add("Import",tokens.get(1)); // add import to import table
// flush pre-decl if not previous decl type
		if (isProcess && !isDecl && (dtokens.size()>0)) {
			for (int j=0; j<dtokens.size(); j++) addLine(dtokens.get(j));
			dtokens.clear();
		}
// flush jammed for-loop cond/inc if not before close curly
		if (isHandled && isFor && line1.equals("}")) {
			int ic1 = findStartCurlyFor(id);
			if (atoken(ic1).eqs(0,"while")) {
				for (int j=0; j<ftokens.size(); j++) addLine(ftokens.get(j));
				ftokens.clear();
				isFor = false;
			}	
		}
// pre-decl line all decls to start of method
		int deq = line1.indexOf('=');
		if (isProcess && isDecl && (deq>0)) {
			while (deq>0) {
				int d1 = line1.lastIndexOf(' ',deq-2);
				int d2 = line1.indexOf(',',deq);
				if (d2 < 0) d2 = line1.length()-1;
				dtokens.add(new Tokens(this,line1.substring(d1+1,d2)+";"));
				line1 = line1.substring(0,deq-1)+line1.substring(d2-1);
				deq = line1.indexOf('=');
			}
			tokens = new Tokens(this,line1);
		}
// save for-loop cond/inc and break into while loop
		if (isHandled && fitem.equals("for") &&
		   (tokens.eqs(-1,"{")) && !tokens.hasComment("Unroll")) {
		  int f0 = line1.indexOf('(');
		  int f1 = line1.indexOf(';');
		  addParts(line1.substring(f0 + 1,f1));
		  int f3 = line1.lastIndexOf(')');
		  int f2 = line1.lastIndexOf(';',f3);
		  addParts(line1.substring(f2+1, f3), ftokens);
			line1 = "while (" + line1.substring(f1 + 1,f2) + ") {";
			if (tokens.comment != null) line1 = line1 + " " + tokens.comment;
			tokens = new Tokens(this,line1);
			isFor = true;
		}
// massage no-close-curly if and while statements
		int ifk = isSubIndex(fitem,flowKeys);
		if (isHandled && (ifk>=0) && (tokens.indexOf("{")<0)) {
			int rp = indexOfRParen(line1);
			if ((ifk==8) && (rp==line1.length()-2)) {
					atoken(id-1).app(tokens.toString());
					continue;
			} else if ((ifk==3) && !tokens.eqs(1,"if")) { // just 'else'
				addLine(new Tokens(this,"else { "));
				addLine(new Tokens(this,line1.substring(5)));
				tokens = new Tokens(this,"}");
			} else {
				addLine(new Tokens(this,line1.substring(0,rp) + " { "));
				addLine(new Tokens(this,line1.substring(rp)));
				tokens = new Tokens(this,"}");
			}
		}
// process statement
		addLine(tokens);
		if (match(tokens,"public class * extends CoreFactory")) {
			cfname=tokens.get(2); // core name
			addClass("CoreFactory",id);
		} else if (match(tokens,"public static class * extends *")) {
			curClass=tokens.get(3);
			addClass(curClass,id);
		} else if (match(tokens,"public static class *")) {
			curClass=tokens.get(3);
			addClass(curClass,id);
		} else if (match(tokens,"public class *")) {
			curClass=tokens.get(2);
			addClass(curClass,id);
		} else if (match(tokens,"public "+curClass+" (")) {
			setCurrentMethod("new");
			addMethod(curMethod,id);
		} else if (match(tokens,"public * * (")) {
			setCurrentMethod(tokens.get(2));
			addMethod(curMethod,id);
		} else if (match(tokens,"private * * (")) { // OS task
			setCurrentMethod(tokens.get(2));
			addMethod(curMethod,id);
		} else if ((ncurly==2) && tokens.get(0).startsWith("#")) {
			tpp.add("Direct",tokens);
		} else if (((ncurly==1) || (ncurly==2)) && (tokens.len()>2) &&
			       ((tokens.indexOf("(")<0)||(tokens.indexOf("=")>0))) {
			addGlobals(tokens);
		}
		ncurly += icurly;
	}
// process directives for autolocal
	flow = Defines.getS("FLOW");
	autolocal = Defines.getState("AUTOLOCAL");
// print dependency table
	if (debug) {System.out.println("TC"); tc.dump();}
	if (debug) {System.out.println("TG"); tg.dump();}
	if (debug) {System.out.println("TM"); tm.dump();}
}

void addParts(String s, Vector<Tokens> xtokens) {
	int i = s.indexOf(',');
	while (i>0) {
		xtokens.add(new Tokens(this,s.substring(0,i)+";"));
		s = s.substring(i+1);
		i = s.indexOf(',');
	}
	if (s.length()>1) xtokens.add(new Tokens(this,s+";"));
}

void addParts(String s) {
	int i = s.indexOf(',');
	while (i>0) {
		addLine(new Tokens(this,s.substring(0,i)+";"));
		s = s.substring(i+1);
		i = s.indexOf(',');
	}
	if (s.length()>1) addLine(new Tokens(this,s+";"));
}

int flowID(String flow) {
	return Parser.find(flowList,flow,0,-1);
}

/**********************************************************************/
/**   J a v a                                                        **/
/**********************************************************************/

void genJ() {
	fn.setExt("java");
	TextFile tf = new TextFile(fn);
	tf.open(2);
	tf.writeln("/**\n  Do NOT edit.\n" +
		"  This file is generated by ICEJVC.\n  See "+cfname+
		".jv for documentation.\n*/");
	indent = 0;
	for (int il=0; il<alines.size(); il++) {
		Tokens t = atoken(il).copyOf();
		boolean isFactory = t.eqs(4,"CoreFactory");
		String stack = null;
		for (int i=0; i<t.len(); i++) {
			String item   = t.get(i);
			String iten   = cvtKeyJ(item);
			// populate default stack allocs
			if ((stack != null) && isAlpha(item))
				iten = item+"="+stack+".stk()";
			if ((i==0) && (iten != null) && item.endsWith("_stk")) stack = iten;
	        if (iten != null) t.rep(i,iten);
		}
// remove pre-processor statements
		if (t.get(0).startsWith("#")) {
			if (t.get(0).startsWith("#C")) continue;
			if (t.get(0).startsWith("#J")) t.del(0,1);
		}
		String s = format(t,'J');
		tf.writeln(s);
		if (isFactory) {
			tf.writeln("");
			tf.writeln("public static class JVM extends CORE       {                             public JVM() { setFlow("+flow+"); } }");
			tf.writeln("public static class CPU extends CoreNative { public native long alloc(); public CPU() { setFlow("+flow+"); } }");
			tf.writeln("public static class VHS extends CoreNative { public native long alloc(); public VHS() { setFlow("+flow+"); } }");
			tf.writeln("public static class ICE extends CoreNative { public native long alloc(); public ICE() { setFlow("+flow+"); } }");
			tf.writeln("");
			indent = 0;
		}
	}
	tf.close();
}

/**********************************************************************/
/**   C   A c c e l e r a t o r                                      **/
/**********************************************************************/

void genC() {
	fn.setExt("c");
	TextFile tf = new TextFile(fn);
	tf.open(2);
	tf.writeln("/**\n  Do NOT edit.\n" +
		"  This file is generated by ICEJVC.\n  See "+cfname+
		".jv for documentation.\n*/");
// import
	for (int i=0; i<tim.size(); i++) {
		String classTyp = tim.getKey(i);
		String classPkg = (String)tim.get(i);
		int ic = classPkg.indexOf(".core.");
    if (classTyp.equals("Import") && (ic>0))
			tf.writeln("#include \""+classPkg.substring(ic+6)+".c\"");
	}
// write port definitions
	tf.writeln("/** Define Signatures */");
	tf.writeln("#define CORE_NAME "+cfname);
	tf.writeln("#define CORE_AREA nxm_"+opt+"_core");
	tf.writeln("#define CORE_FLOW "+flowID(flow));
	tf.writeln("#include \"cores/CoreDefs.h\"");
	tf.writeln("");
	tf.writeln("#define  VERBOSE "+Defines.getS("VERBOSE"));
	tf.writeln("#define  AW "+Defines.getS("AW"));
	tf.writeln("#define  BW "+Defines.getS("BW"));
	tf.writeln("#define  CW "+Defines.getS("CW"));
	boolean hasPoll = false;
	// Parameters
	for (int i=0; i<tp.size(); i++) {
		String name = tp.getKey(i);
		String type = (String)tp.get(i);
		tf.writeln("#define  " + name + " " + type);
	}
	tf.writeln("");
	// Immutable Tables
	for (int i=0; i<tig.size(); i++) {
		String name = tig.getKey(i);
		int is = name.indexOf(' ');
		String type = name.substring(0,is);
		name = name.substring(is+1);
		String value = (String)tig.get(i);
		tf.writeln("static "+cvtKeyC(type)+" "+name+"[] = "+value+";");
	}
	// Preprocessor
	for (int i=0; i<tpp.size(); i++) {
		Tokens tokens = (Tokens)tpp.get(i);
		if (tokens.eqs(0,"#C"))
			tf.writeln(tokens.getRest(1));
	}
	tf.writeln("");
// for each Class's global tables
	tf.writeln("/** Define CORE Plan Handles */");
	for (int j=0; j<tgs.size(); j++) {
		String listTypes = "";
		setClassName(tgs.getKey(j));
		if (tg.size() == 0) continue;
		tf.writeln("typedef struct {"); 
		if (isCore) tf.writeln("  HALO halo;");
		String classname = isCore?cName:cfname+"_"+cName;
		String listDefs = "";
		for (int i=0; i<tg.size(); i++) {
			String name = tg.getKey(i);
			String type = cvtKeyC((String)tg.get(i)).replace(".CORE","*");
			tf.writeln("  "+type+" "+name+";");
			String jtype = cvtKeyJ((String)tg.get(i));
			listTypes += jtype.charAt(0);
		}
		// generate load poll methods
		int level = isCore ? 0: 1;
		tf.writeln("} "+classname+";");
		tf.writeln("");
		tf.writeln("int_4 "+classname+"_load ("+classname+"* plan) {");
		tf.writeln("  HW_loadHdr ("+tg.size()+","+level+");");
		for (int i=0; i<tg.size(); i++) {
			String name = tg.getKey(i);
			String type = cvtKeyJ((String)tg.get(i));
			String handle = getField(type,"handleArgs");
			boolean handleSets = (handle != null) && handle.startsWith("sets,");
			String off = "("+i+"<<"+(isCore?2:12)+")";
			if (isUC(type)) {
				tf.writeln(handleSets ?
					"  HW_loadObj (" + cfname + "_" + type + "_load(plan->" + name + "));" :
					"  HW_loadInt (0);");
			}
			else if (type.endsWith("[]")) tf.writeln("  HW_loadBuf (plan->"+name+");");
			else if (type.charAt(0)=='f')  tf.writeln("  HW_loadFlt (plan->"+name+");");
			else if (type.charAt(0)=='d')  tf.writeln("  HW_loadDbl (plan->"+name+");");
			else                           tf.writeln("  HW_loadInt (plan->"+name+");");
		}
		tf.writeln("  return "+tg.size()+";");
		tf.writeln("}");
		String pollArgs = getField(isCore?"CORE":cName,"pollArgs");
		if (pollArgs != null) {
			int ip = 0;
			hasPoll |= isCore; // the core's work routine calls only the core's poll
			tf.writeln("");
			tf.writeln("int_4 "+classname+"_poll ("+classname+"* plan) {");
			for (int i=0; i<tg.size(); i++) {
				String name = tg.getKey(i);
				if (pollArgs.indexOf(name)<0) continue;
				String type = cvtKeyJ((String)tg.get(i));
				if (type.charAt(0)=='f')
					tf.writeln("  plan->"+name+" = HW_unloadFlt ("+i+");");
				else if (type.charAt(0)=='d')
					tf.writeln("  plan->"+name+" = HW_unloadDbl ("+i+");");
				else
					tf.writeln("  plan->"+name+" = HW_unloadInt ("+i+");");
				ip++;
			}
			tf.writeln("  return "+ip+";");
			tf.writeln("}");
		}
		// populate 'new'
		if (listDefs.length() > 0) tf.write(listDefs);
		// default method if not a core or new method
		if (!isCore && tm.findKey(classname+"_new")<0) 
			tf.writeln(classname+"* "+classname+"_new() { \n  return (" + classname + "*)zalloc(sizeof("+classname+")); \n}");
		tf.writeln("");
	}
// Your code for each classes methods
  for (int im=0; im<tm.size(); im++) {
		String method = tm.getKey(im);
		int    i1     = Convert.o2l(tm.get(im));
		int    i2     = findStopCurlyFor(i1);
		if (method.endsWith("CLASS"))  {
			setClassNameAt(i1);
			if (!cName.equals(cfname)) continue;
			tf.writeln("");
			tf.writeln("/** CORE Code */");
			tf.writeln("");
			tf.writeln("#include \"cores/CoreHandles.h\"");
			tf.writeln("");
			tf.writeln("void* "+cfname+"_alloc (char *config) {");
			tf.writeln("  "+cfname+"* plan = "+cfname+"_plan();");
			tf.writeln("  if (plan==NULL) return NULL;");
			tf.writeln("  plan->halo.config=config;");
			tf.writeln("  HW_open(config);");
			tf.writeln("  return (void*)plan;");
			tf.writeln("}");
			tf.writeln("");
			if (tm.findKey(cfname+"_init")<0) {
				tf.writeln("int_4 "+cfname+"_init ("+cfname+"* plan) {");
				// populate init
				tf.writeln("  return 0;");
				tf.writeln("}");
				tf.writeln("");
			}
			tf.writeln("int_4 " + cfname + "_work (" + cfname + "* plan) {");
			tf.writeln("  VBUFI(buf1,n1); VBUFO(buf2,n2);");
			if (hasPoll) tf.writeln("  " + cfname + "_poll (plan);");
			tf.writeln("  return HW_proc(buf1,n1, buf2,n2);");
			tf.writeln("}");
		} else {
			String mName = method.substring(method.lastIndexOf("_")+1);
// make method
			String s;
			Tokens tokens = atoken(i1);
			tokens = makeMethodC(tokens,mName);
			isRefCnt = isHandled;
			tf.writeln("");  // blank line
			indent=0;
			s = format(tokens,'C');
			tf.writeln(s);
// allocate new class
			if (isNew) tf.writeln("  "+cfname+"_"+cName+"* plan=zalloc(sizeof("+cfname+"_"+cName+"));");
// allocate local variable table
			if (isProcess) for (int ig=0; ig<tg.size(); ig++) {
				String name = tg.getKey(ig);
				String type = cvtKeyC((String)tg.get(ig));
				if (autolocal && (isUC(type) || type.endsWith("*"))) {
					 tf.writeln("  "+type+" "+name+" = plan->"+name+";");
					 tl.add(name,type);
				}
			}
// convert tokens to cvl
			for (int i=i1+1; i<=i2; i++) {
				tokens = atoken(i);
				boolean doLang  = tokens.hasComment("Lang");
				if (!doLang) tokens = makeSubsC(tokens);
				else if (!tokens.getComment("Lang").equals("C")) continue;
				s = format(tokens,'C');
// issue save-off 'set','get','open','close'
				if (tokens.eqs(0,"return") && ("set,get,open,close".indexOf(curMethod)>=0) && (isCore)) {
					if (curMethod.equals("open")) 
						tf.writeln("  "+cfname+"_load (plan);");
					tf.writeln("  HW_push(plan,HW_"+curMethod.toUpperCase()+");");
				}
// add return
				if (isNew && (indent==0)) tf.writeln("  return plan;");
				tf.writeln(s);
				if (indent==0) break;
			}
			isRefCnt = false;
		}
	}
	tf.writeln("");
	tf.writeln("int_4 " + cfname + "_free (" + cfname + "* plan) {");
	tf.writeln("  HW_close();");
	tf.writeln("  free(plan);");
	tf.writeln("  return 0;");
	tf.writeln("}");
	tf.writeln("");
	tf.writeln(cfname+"* "+cfname+"_subCore (HALO* halo) {");
	tf.writeln("  "+cfname+"* plan = "+cfname+"_alloc(halo->config);");
	tf.writeln("  if (plan==NULL) return NULL;");
	// copy values from halo
	tf.writeln("  plan->halo.impl=halo->impl;");
	tf.writeln("  plan->halo.flow=halo->flow;");
	tf.writeln("  plan->halo.flgs=halo->flgs;");
	// init method
	tf.writeln("  "+cfname+"_init(plan);");
	tf.writeln("  return plan;");
	tf.writeln("}");
	tf.writeln("#undef CORE_NAME");
	tf.writeln("#undef CORE_AREA");
	tf.writeln("#undef CORE_FLOW");
	tf.writeln("#undef VERBOSE");
	tf.writeln("#undef AW");
	tf.writeln("#undef BW");
	tf.writeln("#undef CW");
	tf.close();
}

private boolean isUC(String s) {
	return Character.isUpperCase(s.charAt(0));
}

private boolean isGlobalType(String type) {
	if (type.length()<=0) return false;
	if (type.endsWith("]")) return true;
 	if ((type.charAt(0)>='A') && (type.charAt(0)<='Z')) return true;
 	return false;
}

private String resName(String name) {
	if (!isAlpha(name)) return null;
	if (flowKeys.indexOf(","+name+",") >= 0) return null;
	String _name = "_"+name;
	for (int im=0; im<tm.size(); im++) {
		String mname = tm.getKey(im);
		if (mname.endsWith(_name)) return mname;
	}
	return name;
}

private void setCurrentMethod(String name) {
	curMethod = name;
	isNew = curMethod.startsWith("new") || curMethod.endsWith("_new");
  isOpen    = curMethod.startsWith("open");
  isProcess = curMethod.startsWith("process");
  isClose   = curMethod.startsWith("close");
	isHandled = (getField(cName,"handleMethod_"+name) != null);
	isHandled |= isCore && isProcess;
}

Tokens makeMethodC(Tokens otokens, String name) { // remap args
	int ip = otokens.find("(",0);
	int len = otokens.len();
	String mname = otokens.get(0);
	setCurrentMethod(name);
	Tokens tokens = new Tokens(this);
	String classname = cfname.equals(cName) ? cName : cfname + "_" + cName;
	boolean needComma = false;
	if (name.equals("new")) {
		tokens.app(classname + "* " + classname + "_new");
		tokens.app("(");
	} else {
		tokens.app(cvtKeyC(otokens.get(1)));
		tokens.app(classname + "_" + name);
		tokens.app("(");
		  tokens.app(classname + "* plan");
      needComma = true;
	}
	tv.clear();
	tl.clear();
	for (int i=ip+1; i<len-2; i++) {
		String vtype = cvtKeyC(otokens.get(i++));
		String vname = otokens.get(i++);
		if (vname.equals("[]")) {
			vtype = vtype + "*";
			vname = otokens.get(i++);
		}
		tv.add(vname,vtype);
		if (needComma) tokens.app(",");
		needComma = true;
		tokens.app(vtype);
		tokens.app(vname);
	}
	tokens.app(") {");
if (debug) {System.out.println("TV"); tv.dump();}
	return tokens;
}

// remap sub-structures
Tokens makeSubsC(Tokens otokens) {
	Tokens tokens = otokens.copyOf();
	int itl = tokens.len();
	String fitem = tokens.get(0); // first line item
	String litem = tokens.get(-1); // last item
	String pitem = null;
	boolean cterm= litem.equals(";") ; // chained operators (no ;)
	boolean isDecl = isDecl(fitem);

	String decl    = isDecl ? typeDef(fitem).c : null;
	boolean isStack = isDecl && fitem.endsWith("_stk");

	int inp=0;
	for (int i=0; i<itl; i++) {
		String item = tokens.get(i);
if (item.equals("(")) inp++;
if (item.equals(")")) inp--;
		item   = cvtKeyC(item); // convert items
		int ip  = item.indexOf('.');
		String var = (ip > 0) ? item.substring(0,ip) : item;
		String vtype = getVar(var);
		if (vtype != null) vtype = vtype.replace("*","");
		String vmeth = resName((ip > 0) ? vtype + "_" + item.substring(ip+1) : item);
		int itg = tg.findKey(var);
		boolean isHalo = var.equals("halo");
		if (item.equals("new")) {
			vtype = tokens.get(i+1);
			vtype = cvtKeyC(vtype);
		// allocate arrays since cleared
		  if (isUC(vtype) && vtype.endsWith("*"))
		    vtype = vtype.substring(0,vtype.length()-1);
		  if (tokens.eqs(i+2,"[")) {
		  	if (isUC(vtype)) vtype = vtype+"*";
		    item = "zalloc(sizeof("+vtype+")"+tokens.get(i+2,-1)+")";
		    item = item.replace("[","*(").replace("]",")");
		    tokens.del(i+1,-1);
		  } else if (vtype.endsWith(".CORE")) {
		  	tokens.rep(i+1,vtype.replace(".CORE","")+"_subCore");
		  	tokens.rep(i+2,"(&plan->halo");
		  	item = "";
		  } else {
		    tokens.rep(i+1,vtype+"_new");
		  	item = "";
		  }
		} else if ((vmeth != null) && tokens.eqs(i+1,"(")) {
			if ((itg>=0) && (!isProcess || (tl.findKey(var)<0))) var = "plan->"+var;
			String vplan = ((ip>0) && !var.equals("super")) ? var : "plan";
			item = vmeth.replace(".CORE","");
			if (!isSub(vtype,svars) && (vmeth.indexOf("_")>=0) && !(vmeth.endsWith("_new"))) {
				  tokens.appc(i+1,vplan);
			    if (!tokens.eqs(i+2,")")) tokens.appc(i+1,",");
			}
		} else if ((vtype != null) && (ip>0)) {
			if ((itg>=0) && (!isProcess || (tl.findKey(var)<0))) var = "plan->"+var;
			item = var+"->"+item.substring(ip+1);
		} else if (itg >= 0) {
			// if not equation or not declare, use plan->
			boolean fromPlan = (!isProcess
// declare and first after '='
				|| (isDecl && tokens.eqs(i - 1,"="))
// not declare and not local var
				|| (!isDecl && (tl.findKey(var) < 0)));
			if (fromPlan)	item = "plan->" + var;
		} else if (isHalo && !isProcess) {
			item = "plan->"+item;
		}
		if (var.equals("this") && (ip>0)) item = "plan->"+item.substring(ip+1);
		if (isDecl && (i>0) && (item.length()>0)) {
			if ((i==1) && item.equals("[]")) {
				decl = decl + "*";
				item = " ";
				tokens.appc(0,"*");
			}
			else if (isAlpha(item) && ((i<=2) || pitem.equals(",")))
				{tl.add(item,decl);
				 if (isStack) item = item + "_,*" + item + "=&" + item + "_";
				}
		}
		tokens.rep(i,item);
		pitem = item;
	}
	return tokens;
}

/**********************************************************************/
/**   M   V e r i l o g   A c c e l e r a t o r                      **/
/**********************************************************************/
int ilProc = 0;
int icStart;
int pipeLevel=0;
int genLevel =0;
int loopLevel=0;
int ifLevel  =0;
int nut=0;
int nvt=0;
String loopInits;

void genV() {
// process everything but the init
	int imp = tm.findKey(cfname+"_process");
	if (imp < 0) {
		M.warning("No process method for verilog implementation");
		return;
	}
	int flowid  = flowID(flow);
	pipeMode = (int)Defines.getL("PIPE");
	String sig  = cfname.toUpperCase().substring(0,Math.min(4,cfname.length()));
	fn.setExt("sv");
	TextFile tf = new TextFile(fn);
	tf.open(2);
	tf.writeln("/**\n  Do NOT edit.\n" +
		"  This file is generated by ICEJVC.\n  See "+cfname+
		".jv for documentation.\n*/");
	tf.writeln("");
	tf.writeln("import CORE_types::*;");
	tf.writeln("package " + cfname + "_types;");
	tf.writeln("import CORE_types::*;");
	for (int j=0; j<tgs.size(); j++) {
		String cname = tgs.getKey(j);
		setClassName(cname);
		if (isTypeDef && (tg.size() != 0)) { 
			tf.writeln("typedef struct packed {"); 
			for (int i=0; i<tg.size(); i++) {
				String name = tg.getKey(i);
				String type = (String)tg.get(i);
				tf.writeln("  "+type+" "+name+";");
			}
			tf.writeln("} " + cName + ";"); 
		}
	}
	tf.writeln("endpackage");
	tf.writeln("import " + cfname + "_types::*;");
	tf.writeln("");
// for each class in this file
	for (int ic = 0; ic<tc.size(); ic++) {
		String cname = tc.getKey(ic);
		int i1     = Convert.o2l(tc.get(ic));
		int i2     = findStopCurlyFor(i1);
		setClassName(cname);
		Line line = aline(i1);
		Tokens tokens = line.at;
		String s = null;
// make class and gather variables
		if (!isFactory && !isTypeDef) {
			makeClassV(line,i1);
			boolean inUse = false;
			ilProc = i1;
			for (int i=i1+1; i<i2; i++) {
				line = aline(i);
				if (line.method != null) {
					String mname = line.method;
					boolean isCons = mname.endsWith("_new");
					setCurrentMethod(mname);
					inUse = (isProcess || isHandled) && !isNew && !isCons;
					if (inUse) makeMethodV(line,i);
				} else {
  				if (inUse && !line.hasComment("noV")) {
						makeSubsV(line,i); // make all non method lines
  					if (line.isFunc("endMethod")) inUse = false;
					}
				}
			}
// pipeline variables
			pipeLine(i1,i2);
			indent = 0;
			loopInits = "";
			int  nsets, io, lines;
			boolean handleSets;
			io = -1;
			nsets = tg.size();
			lines = nut;
			handleSets = false;
// module level io
			if (isCore) {
				io = tm.findKey(acName+"_open");
				tf.writeln("module "+cName+"_core #(PORT=1, IOBW=64, OIBW=IOBW, SUB=0, NR=2, NKR=16) (");
				tf.writeln("  input[1:0] s_clks, input s_rst, input s_cs, input[SBW-1:0] s_addr,");
				tf.writeln("               input s_wr, input[SBW-1:0] s_wrbus, input s_rd, output[SBW-1:0] s_rdbus, output s_ack,");
				tf.writeln("  input io_clk, output i_rdy, input i_ena, input[7:0] i_sel, input[IOBW-1:0] i_bus,");
				tf.writeln("                output o_rdy, input o_ena, output[7:0] o_sel, output[OIBW-1:0] o_bus,");
				tf.writeln("  output[7:0] s_test);\n");
				tf.writeln("  wire T=1,F=0; wire[7:0] T8=~0,F8=0;");
				tf.writeln("  localparam SBW=32, ARRAY=0, STREAM=1, BUFFER=2, FRAW=0, FCXI=8, BDMA=2048, BENA=16384;");
				tf.writeln("  localparam "+toList(Defines)+";");
				tf.writeln("  localparam IBWO=(IBW>64)? 4 : (IBW>32)? 3 : (IBW>16)? 2 : (IBW>8)? 1 : 0;");
				tf.writeln("  localparam OBWO=(OBW>64)? 4 : (OBW>32)? 3 : (OBW>16)? 2 : (OBW>8)? 1 : 0;");
				tf.writeln("");
				s  = "  wire s_clk=s_clks[0],clk=s_clks[0],clk2=s_clks[1]; wire[1:0] clks=s_clks;\n";
				s += "  logic rst,s_wrsys,s_wrsub; logic[31:0] s_sys,s_setsub;\n";
				s += "  always @(posedge s_clk) begin\n";
				s += "    s_wrsys <= s_cs && s_wr && s_addr[11:0]==0;\n";
				s += "    s_wrsub <= s_cs && s_wr && s_addr[11:0]==1;\n";
				s += "    if (s_wrsys) s_sys <= s_wrbus;\n";
				s += "    if (s_wrsub) s_setsub <= s_wrbus;\n";
				s += "    rst <= s_rst || s_sys[31];\n";
				s += "  end\n";
				s += "  wire frst=!s_sys[0]; wire[3:0] s_ifmt=s_sys[11:8], s_ofmt=s_sys[15:12];\n\n";
				s += "  logic c_rd,c_wr; logic[15:0] c_adr; logic[31:0] c_wbus,c_rbus; wire c_ok;\n";
				s += "  swrstatdp #(\""+sig+"\",0) s_r (s_clk,s_cs,s_wr, s_addr,s_wrbus,s_rdbus,   clk,1'b1,c_wr,c_adr,c_wbus,c_rbus);\n";
				s += "  wire["+(nsets-1)+":0] s_set; swrbank #(1,"+nsets+",8,12) bank (clk,s_cs,s_wr,s_addr,s_set);\n\n  ";
				loopInits += "    c_wr <= F; c_rd <= F; c_done <= F;\n";
				handleSets = true;
				s += "  wire i_clk=io_clk, o_clk=io_clk;\n";
			    if (flowid == FLOW_BUFFER) {
					s += "  logic[AW-1:0] bi_len=NKR*1024/4, bo_len=NKR*1024/2;\n";
					s += "  logic bi_rd,bo_wr,bi_nxt,bo_nxt,bi_rdy,bo_rdy; logic[AW-1:0] bi_adr,bo_adr;\n";
					s += "  logic[31:0] bo_dma,bi_dma; logic[OBW-1:0] bo_bus; logic[IBW-1:0] bi_bus;\n";
					s += "  logic[IBWO-1:0] bi_adrb;  always @(posedge s_clk) bi_adrb <= bi_adr;\n";
					s += "  logic[7:0] bi_busb; assign bi_busb = bi_bus >> {bi_adrb,3'h0};\n";
					s += "  logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
					s += "  wire c_rdy = (bi_rdy && bo_rdy);\n\n";
					s += "  fiaoNxM #(IOBW,IBW,NKR,8,0,BDMA|BENA) f_i (i_clk,frst, i_rdy,i_val,i_bus, s_clk,frst, bi_rdy,bi_rd,bi_dma,bi_nxt,bi_adr,bi_len,bi_bus);\n";
					s += "  aifoNxM #(OBW,OIBW,NKR,8,BDMA|BENA,0) f_o (s_clk,frst, bo_rdy,bo_wr,bo_dma,bo_nxt,bo_adr,bo_len,bo_bus, o_clk,frst, o_rdy,o_ena,o_bus);\n";
					loopInits += "    bo_wr <= F; bo_nxt <= F; bo_dma <= F;\n";
					loopInits += "    bi_rd <= F; bi_nxt <= F;\n";
					tv.add("bi","BufferI");
					tv.add("bo","BufferO");
		    } else { 
					s += "  logic si_ren,so_wen,si_rok_,so_wok; logic[OBW-1:0] so_wbus; logic[IBW-1:0] si_rbus;\n";
					s += "  wire c_rdy = (si_rok_ && so_wok); wire si_rok = si_rok_ && c_ok;\n";
					s += "  generate if (SUB==0) begin:fifio\n";
					s += "    logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
					if (Defines.getS("IFMT").equals("FCXI"))
					s += "    fifoNxMfmt  #(IOBW,IBW,NR) f_i (i_clk,frst, s_ifmt,i_rdy,i_val,i_bus, s_clk,frst, 4'h8, si_rok_,si_ren,si_rbus);\n";
					if (Defines.getS("IFMT").equals("FRAW"))
					s += "    fifoNxM #(IOBW,IBW,NR) f_i (i_clk,frst, i_rdy,i_val,i_bus, s_clk,frst, si_rok_,si_ren,si_rbus);\n";
					if (Defines.getS("OFMT").equals("FCXI"))
					s += "    fifoNxMfmti #(OIBW,OBW,NR) f_o (o_clk,frst, s_ofmt,o_rdy,o_ena,o_bus, s_clk,frst, 4'h8, so_wok,so_wen,so_wbus);\n";
					if (Defines.getS("OFMT").equals("FRAW"))
					s += "    fifoNxM #(OBW,OIBW,NR) f_o (s_clk,frst, so_wok,so_wen,so_wbus, o_clk,frst, o_rdy,o_ena,o_bus);\n";
					s += "  end endgenerate\n";
					s += "  generate if (SUB>0) begin:subio   // ena & rdy are backwards in this mode\n";
					s += "    assign si_rbus=i_bus, o_bus=so_wbus, i_rdy=si_ren, o_rdy=so_wen, si_rok_=i_ena, so_wok=o_ena;\n";
					s += "  end endgenerate\n\n";
					loopInits += "    if (SUB==0 && MC==0) begin so_wen <= F; si_ren <= F; end\n";
					tv.add("si","StreamI");
					tv.add("so","StreamO");
		    }				
         s += "  logic c_start,c_done,c_active; logic[15:0] c_cnt,c_stat;\n";
         s += "  always @(posedge clk) begin\n";
         s += "    if (frst) c_start <= 0; else c_start <= c_rdy && !c_start && !c_active;\n";
         s += "    if (frst) c_active <= 0; else c_active <= c_start || (c_active && !c_done);\n";
         s += "    if (c_start) c_cnt <= 0; else c_cnt <= c_cnt+1;\n";
         s += "  end\n";
         s += "  assign c_ok = !c_cnt[15];\n";
         tf.write(s);
			} else {
				io = tm.findKey(resName(cName+"_new"));
				tokens = atoken(Convert.o2l(tm.get(io)));
				s = "";
				for (int i=3; i<(tokens.len()-2); i++) {
					if (i>3) s = s + ",";
					String type = tokens.get(i++);
					String name = tokens.get(i++);
					s += name+"=0";
				}
				String handle = getField(cName,"handleArgs");
				handleSets = (handle != null) && handle.startsWith("sets,");
				tf.write("module " + cfname+"_"+cName+" #(" + s + ") (input[1:0] clks, input rst,");
				if (handleSets) tf.write("input s_wr, input[31:0] s_setadr, input[31:0] s_wrbus,");
				tf.writeln("");
				tf.writeln("  "+makeArgV(cName,tokens,"BW")+");\n");
				tf.writeln("  wire clk=clks[0],clk2=clks[1];");
				tf.writeln("  logic T=1,F=0; logic[7:0] T8=~0,F8=0;");
				tf.writeln("  logic[15:0] c_cnt; always @(posedge clk) c_cnt <= c_cnt+1;");
				if (handleSets) {
					tf.writeln("  wire["+(nsets-1)+":0] s_set; swrbanks #("+nsets+") bank (clk,s_wr,s_setadr,s_set); wire[23:0] s_setsub=s_setadr[31:8];\n  ");
				}

			}
			if (debug) tf.writeln("  logic[15:0] d_cnt; ffr #(16,1) ffd(d_cnt,d_cnt+16'd1,clk,rst);");
			tf.writeln("");
			tf.writeln("  import CORE_funcs::*;");
			tf.writeln("");
			// write module parameters
            if (isCore) {
            	s = "  localparam NL="+lines;
// warning: may not be in order
				for (int i=0; i<tp.size(); i++) {
					String name = tp.getKey(i);
					String type = (String)tp.get(i);
                    if (!type.startsWith("\"") && !type.endsWith("F"))
					s += ", "+name+"="+type;
				}
				tf.writeln(wrap(s+";"));
				tf.writeln("  localparam CV_halo_sys=0,CV_halo_flag=28,CV_halo_func=64,CV_halo_fmts=68,CV_halo_flow=72,CV_halo_impl=76;");
				s = "";
				int iv = 0;
				int ivo = 0x100;
				while (iv < tg.size()) {
					String name = tg.getKey(iv);
					if (tgm.findKey(name+"_isPublic") >= 0) 
					    s += ",CV_"+name+"="+ivo;
					iv++;
					ivo += 4;
				}
				if (s.length()>0) tf.writeln(wrap("  localparam "+s.substring(1)+";"));
				tf.writeln("");
			}
// Global storage
			for (int iv = 0; iv<tg.size(); iv++) {
				String name = tg.getKey(iv);
				String type = (String)tg.get(name);
				String rtype = type.replace("[]","");
				if (isUC(type) || noDefs.indexOf(","+rtype+",")>=0) continue;
				if (type.equals("lint")) tf.writeln("  localparam "+findParamAssign(name,io));
				else if (findResource(name,io) == null) {
					tf.writeln("  "+type+" "+name+";");
					makeDelayPipes(name,"  ","clk",tf);
				}
			}
			for (int i=0; i<tig.size(); i++) {
				if (!isCore) break;
				if (i==0) tf.writeln("");
				String name = tig.getKey(i);
				int is = name.indexOf(' ');
				String type = name.substring(0,is);
				TypeDef td  = typeDef(type);
				if (td.key.equals(td.j) || td.key.equals(td.c)) continue;
				name = name.substring(is+1);
				String data = (String)tig.get(i);
				int ld = data.length() - 1;
				String[] vals = StringUtil.split(data.substring(1, ld),",");
				int k = vals.length;
				s = "  "+type+" "+name+"["+(k-1)+":0]; assign ";
				for (int j=0; j<k; j++) {
					if (j>0) s+= ", ";
					s+= name+"["+j+"]="+vals[j].trim();
				}
				tf.writeln(wrap(s+";"));
			}
			// add master constructed objects
			for (int nio=0; nio<=1; nio++) {
				int iio = (nio==0) ? tm.findKey(acName+"_init") : io;
				if (iio < 0) continue;
				int io1 = (Convert.o2l(tm.get(iio)));
				int io2 = (Convert.o2l(tm.get(iio+1)));
				for (int i=io1+1; i<io2; i++) {
					tokens = atoken(i);
					if ((tokens.len()>=4) && tokens.eqs(1,"=") && tokens.eqs(2,"new"))
					tf.writeln(fsubsV(formConstructor(tokens)));
					if ((tokens.len()>=4) && tokens.eqs(2,"=") && tokens.eqs(0,"lint"))
					tf.writeln(tokens.toString().replace("lint","  localparam"));
				}
			}
			indent=1;
			tf.writeln("");
			tf.writeln("  /* verilator lint_off UNOPTFLAT */");
			tf.writeln("  logic["+lines+":0] en,xn;");
			if (tmpno>0) tf.writeln("  fptx f_tmp["+tmpno+"];");
			tf.writeln("  /* verilator lint_on UNOPTFLAT */");
			tf.writeln("");
// declare tokens
			for (int i=i1+1; i<i2; i++) {
				line = aline(i);
				if (!line.isFunc("decl")) continue;
				s = format(line.ut,'V');
				int lind = s.lastIndexOf("\n")+81;
				while (s.length()<lind) s += " ";
				s += " // "+line.at;
				tf.writeln(s);
				makeDelayPipes(line,"  ","clk",tf);
			}
			tf.writeln("");
// put declare in here
		if (tfq.size() > 0) {
			for (int iq = 0; iq < tfq.size(); iq++) {
				String tq = (String)tfq.get(iq);
				tf.writeln("  "+tq);
			}
			tf.writeln("");
		}
// write tokens
			for (int i=i1+1; i<i2; i++) {
				line = aline(i);
				if (line.ut==null) continue;
				if (line.isFunc("decleq") || line.isFunc("decl")) continue;
				s = format(line.ut,'V');
				int lind = s.lastIndexOf("\n")+81;
				while (s.length()<lind) s += " ";
				s += " // "+line.at;
				tf.writeln(s);
			}
// write decls & assigns
			int ili;
			for (int ia=0; ia<ta.size(); ia++) {
				String var = ta.getKey(ia);
				String val = (String)ta.get(ia);
				tf.writeln("  assign "+val.substring(0,val.length()-1)+";");
				// remove unnecessary inits
				ili = loopInits.indexOf(var+" <= F;");
				if (ili >= 0) loopInits = loopInits.substring(0,ili) + loopInits.substring(ili+var.length()+7);
			}
// write sequential statements
			tf.writeln("");
			tf.writeln("  always @(posedge clk) begin");
			tf.write(loopInits);
			indent = 1;
// global assigns for methods
			for (int iv = 0; iv<tg.size(); iv++) {
				if (!handleSets) break;
				String name = tg.getKey(iv);
				String type = (String)tg.get(name);
				String rtype = type.replace("[]","");
				if (isUC(type) || (noDefs.indexOf(","+rtype+",")>=0) || type.equals("lint")) continue;
				if (findResource(name,io) == null)
            tf.writeln("    if (s_set["+iv+"]) "+name+" <= s_wrbus;");
				else if (tgm.findKey(name + "_setArray") >= 0)
            tf.writeln("    if (s_set["+iv+"]) "+name+"[s_setsub] <= s_wrbus;");
			}
			boolean hasgens = false;
			indent=2;
			for (int i=i1+1; i<i2; i++) {
				line = aline(i);
				if ((line.genLevel >0) && !line.isFunc("GenFor"))  hasgens = true;
				else if (line.vt != null) tf.writeln(format(line.vt,'V'));
			}
			tf.writeln("  end\n");
			indent = 1;
			if (hasgens) {
				tf.writeln("  generate");
				tf.writeln("  genvar I1,I2,I3;");
				boolean clk2x = false;
				boolean indecl = true;
				String genvar=null;
				String genass=null;
				for (int i=i1+1; i<i2; i++) {
					line = aline(i);
					if (line.genLevel == 0) continue;
					Tokens vt = line.vt;
					String clk = clk2x ? "clk2" : "clk";
					if (line.isFunc("GenFor")) {
						clk2x = line.hasComment("Clk2x");
						indecl=true;
						genvar=line.genvar;
						genass="";
						String v = "for (IX=0; IX<"+line.genlen+"; IX=IX+1) {:b"+line.il;
						vt = new Tokens(this,v.replace("IX","I"+line.genLevel));
					} else if (line.isFunc("endGen")) {
						tf.writeln("   end");
						if (genass.length()>0) tf.writeln("   assign "+genass.substring(0,genass.length()-1)+";");
					} else if (line.isFunc("gendecl")) {
						tf.writeln(format(line.at,'V'));
						makeDelayPipes(line,"    ",clk,tf);
					} else if (!line.hasComment("accum") && indecl) {
						tf.writeln("   always @(posedge "+clk+") begin");
						indecl = false;
					}
					if (vt != null) {
						String gindex = "I"+line.genLevel;
						vt.replace(genvar,gindex);
						tf.writeln(format(vt,'V'));
					}
					if (line.assigns!=null) genass += line.assigns;
				}
				tf.writeln("  endgenerate\n");
			}
			tf.writeln("endmodule");
			tf.writeln("");
		}
	}
	tf.close();
}

void makeDelayPipes(Line line, String pre, String clk, TextFile tf) {
	Tokens t = line.at;
	for (int i=1; i<t.len(); i+=2) {
		String name = t.get(i);
		makeDelayPipes(name,pre,clk,tf);
	}
}

void makeDelayPipes(String name, String pre, String clk, TextFile tf) {
	for (int ip=0; ip<tvp.size(); ip++) {
		String kvd = tvp.getKey(ip);
		if (!kvd.startsWith(name+".") && !kvd.startsWith(name+"_")) continue;
		int    ju = kvd.lastIndexOf('_');
		String del = kvd.substring(ju+1);
		String var = kvd.substring(0,ju);
		String vard = var.replace(".","_")+"_"+del;
		String typ = getVar(var);
		String typv = typeDef(typ).v;
		String sz = sizeOf(typv);
		tf.writeln(pre+typ+" "+vard+"; delaypipe #("+del+",1,"+sz+") dp"+ip+"("+clk+","+var+","+vard+");");
	}
}

String findResource(String name, int io) {
	if (io < 0) return null;
	int io1 = (Convert.o2l(tm.get(io)));
	int io2 = (Convert.o2l(tm.get(io+1)));
	for (int i=io1+1; i<io2; i++) {
		Tokens tokens = atoken(i);
		if (tokens.len()>=3 && tokens.eqs(0,name) && tokens.eqs(1,"=") && tokens.eqs(2,"new")) return name;
	}
	return null;
}

String findParamAssign(String name, int io) {
	if (io < 0) return name+"=0;";
	int io1 = (Convert.o2l(tm.get(io)));
	int io2 = (Convert.o2l(tm.get(io+1)));
	for (int i=io1+1; i<io2; i++) {
		Tokens tokens = atoken(i);
		if (tokens.len()>=3 && tokens.eqs(0,name) && tokens.eqs(1,"=")) return tokens.toString();
	}
	return name+"=0;";
}

void makeClassV(Line line, int il) {
	Tokens t = line.at;
	tv.clear();
	tl.clear();
	tvp.clear();
	tdep.clear();
	ta.clear();
	initTop();
	Tokens ut = t.copyOf();
	nut  = 0;
	nvt  = 0;
	tmpno = 0;
	line.addU(ut);
	line.func = "startClass";
if (debug) {System.out.println("TV"); tv.dump();}
if (debug) {System.out.println("TVP"); tvp.dump();}
}

// calculate method
Tokens makeMethodV(Line line, int il) {
	Tokens t = line.at;
	int ie, idl;
	String ena = isCore ? "c_start" : "ena";
	String handle = getField(cName,"handleMethod_"+curMethod);
    if (handle != null) {
    	ie = handle.indexOf("=T");
    	idl = handle.substring(0,ie).lastIndexOf("$");
    	ena = handle.substring(idl+1,ie);
    }
	Tokens ut = new Tokens(this," ");
	line.addU(ut);
	line.func = "startMethod";
	for (int ii=4; ii<(t.len()-2); ii++) {
		String type = t.get(ii++);
		String name = t.get(ii++);
		tv.add(name,type);
	}
	icStart = 0;
	ilProc  = il - nut + 1; // problem if rearrange
	genLevel  = 0;
	loopLevel = 0;
	ifLevel   = 0;
	pipeLevel = 0;
	return t;
}

Tokens makeSubsV(Line line, int i0) {
	Tokens otokens = line.at;
	int ieq    = -1;
	int ifunc  = -1;
	boolean rw = false;
	int il = nut;
	int otl = otokens.len();
	int itop = getTop(il);
	int ibr    = 0;
	int degen  = 0;
	line.il    = nut;
	Tokens tokens = new Tokens(this);
	String caddr = null;
	String raddr = null;
	String decl  = null;
	String args  = "T";
	String func  = null;
	String sl    = null;
	boolean isVar,isFloat,isDouble;
	isVar=isFloat=isDouble=false;
	boolean isFor = otokens.eqs(0,"for");
	for (int i=0; i<otl; i++) {
		String s = otokens.get(i);
		if (s.equals("[")) ibr=i;
		if (s.equals("++")) {
			if ((i != 1) && !isFor)
				M.warning("Construct not pipeable: "+otokens);
			else s = "= "+sl+" + 1";
		}
		if (s.equals("--")) {
			if ((i != 1) && !isFor)
				M.warning("Construct not pipeable: "+otokens);
			else s = "= "+sl+" - 1";
		}
		if (s.equals("+=") && (i==1) && (tac.get(sl)!=null)) {
			tokens.rep(0,(String)tac.get(sl));
			s = "=";
		}
		if (s.equals("+=")) s = "= "+sl+" + ";
		if (s.equals("-=")) s = "= "+sl+" - ";
		if (s.equals("*=")) s = "= "+sl+" * ";
		if (s.equals("/=")) s = "= "+sl+" / ";
		if (s.equals("<<=")) s = "= "+sl+" << ";
		if (s.equals(">>=")) s = "= "+sl+" >> ";
		if (s.equals("/") && (sl.equals("1"))) { // inverse
			if (otokens.eqs(i+2,"(")) {
				tokens.rep(i-1,"inv"+otokens.get(++i));
				s = "";
			} else {
				tokens.rep(i-1,"invf");
				s = "( "+otokens.get(++i)+" )";
			}
		}
		if ((s.equals("*") || s.equals("/")) && (isFloat || (isDouble))) { // floating point or buffered integer
			String sf = s.equals("/") ? "div" : "mul";
			sf += isDouble ? "d" : isFloat ? "f" : "i";
			String sn = otokens.get(++i);
			isVar = isAlpha(sn) && getVar(sn) != null;
			if (!isVar) M.warning("Equation not pipeable: "+otokens+" : "+sn);
			isFloat = isVar && getVar(sn).startsWith("fptx");
			isDouble = isVar && getVar(sn).startsWith("dptx");
			sf += isDouble ? "d" : isFloat ? "f" : "i";
			tokens.rep(-1,sf);
			s = "( "+sl+" , ";
			s += otokens.get(i)+" ";
			if (otokens.eqs(i+1,"[")) do {
			 	s += otokens.get(++i)+" ";
			} while (!otokens.eqs(i,"]"));
			s += ") ";
		}
		tokens.app(s); // append string
		sl = s.equals("]") ? otokens.get(ibr-1,i+1) : s; // save last string
		isVar = isAlpha(s) && (getVar(s) != null);
		isFloat = isVar && getVar(s).startsWith("fptx");
		isDouble = isVar && getVar(s).startsWith("dptx");
	}
	String fitem = tokens.get(0);
	String sl2   = tokens.get(1);
	String litem = tokens.get(-1);
	String delay = "0";
	boolean cterm= litem.equals(";") ; // chained operators (no ;)
	boolean isDecl = isDecl(fitem);
	if (isDecl) decl    = fitem;
	if ((icStart == 0) && (!isDecl || (tokens.indexOf("=")>0)))
	    icStart = il;
if (debug) System.out.println(""+il+"> "+otokens);
	int itl = tokens.len();
	for (int i=0; i<itl; i++) {
		String item = tokens.get(i);
		int ip  = item.indexOf('.');
		int ib  = item.indexOf('[');
		String var = (ip > 0) ? item.substring(0,ip) : item;
		String vtype = getVar(var);
		// get result
 		if (item.equals("=")) {
 			if (isDecl && (i==2)) {
 				item = "";
 				for (int ii=i+1; ii<itl-1; ii++) tokens.rep(ii,"");
  			} else ieq = i;
		}
		// a little hokey giving right before left for read memory
		if (var.equals("this") && (ip>0)) {
			rw = ieq > 0;
			String vname = item.substring(ip+1).replace(".","_");
			if (tokens.eqs(i+1,"["))
				item = item.replace(".","_");
			else {
				item = rw ? "c_rbus" : "c_wbus";
				caddr = "CV_"+vname;
			}
		} else if ((ip > 0) && (vtype != null)) {
			if (tokens.eqs(i+1,"(")) ifunc = i;
			else {
				if (isSub(var,gvars)) item = item.replace('.','_');
			}
		}
		if (isDecl) { 
			if ((i==1) || tokens.eqs(i-1,",")) tl.add(item,decl);
			if (ieq > 0) break; // only declare variable
		}
		tokens.rep(i,item);
	}
	String s = tokens.toString();
	int ilp,irb;
	ilp = s.indexOf('(');
	irb = s.lastIndexOf(')');
	String vtype = getVar(fitem);
	String pfn = tokens.get(ieq+1);
	String pfd = (String)tfd.get(pfn);
	boolean isTask = tokens.eqs(1,"(") && tokens.eqs(-2,")") && tokens.eqs(-1,";");
	vxdelay = vodelay = 0;
	KeyVector kvtop = null; // pattern matching return value
	if (isDecl) { // declaration - allocate locally
		func = (ieq>0) ? "decleq" : "decl";
		if (genLevel > 0) func = "gen"+func;
	} else if ((ieq == 1) && (vtype != null) && vtype.equals("genvar")) {
		line.addV("localparam "+tokens, 0);
	} else if (ifunc >= 0 && cterm) { // FUNCTION CALL
		String item = tokens.get(ifunc);
		int ip = item.indexOf('.');
		String var = item.substring(0,ip);
		String meth = item.substring(ip+1);
		String type = getVar(var);
		func = type+"_"+meth;
		tokens.rep(ifunc,func);
		String fval = (ieq>0) ? tokens.get(0,ieq) : tokens.get(ifunc+2);
		s = makeFuncV(type,meth,var,fval,tokens,ifunc,line);
		int ia = s.indexOf("a=");
		if (ia > 0) {
			args = s.substring(ia+2);
			s = s.substring(0,ia).trim();
		}
		if (s.length()>0) line.addV(s,vodelay,vxdelay);
	} else if (ieq > 0 && cterm && caddr != null) { // raddr
		func = rw ? "Ram_rd" : "Ram_wr";
		String equ = tokens.get(ieq+1,-1);
		String res = tokens.get(0,ieq);
		if (rw) {
			line.addV("if (en#) begin c_rd <= T; c_adr <= "+caddr+"; end NL4"+
			      "if (xn#) begin "+res+" <= "+equ+"; end",3);
			args = caddr;
		} else {
			line.addV("if (xn#) begin c_wr <= T; c_adr <= "+caddr+"; c_wbus <= "+equ+"; end");
			args = caddr;
		}
	} else if (ieq > 0 && cterm) { // signal assign
		func = "setVar";
		String res = tokens.get(0,ieq);
// issue replace parms for single equation
		if ((ieq==1) && (pfd != null)) {
		  int ic1 = tokens.find("(",2);
		  int icm = tokens.find(",",ic1);
		  int ic2 = tokens.find(")",ic1);
      pfd = pfd.replace("F",res);
      pfd = pfd.replace("=","<=");
			if (pfd.indexOf("T1")>=0) {
      	pfd = pfd.replace("T1","f_tmp["+tmpno+"]");
      	tmpno++;
      }
			if (pfd.indexOf("T2")>=0) {
      	pfd = pfd.replace("T2","f_tmp["+tmpno+"]");
      	tmpno++;
      }
      if (pfd.indexOf("Y")>=0) {
				pfd = pfd.replace("X",tokens.get(ic1+1,icm));
				pfd = pfd.replace("Y",tokens.get(icm+1,ic2));
    	} else {
				pfd = pfd.replace("X",tokens.get(ic1+1,ic2));
			}
      if (pfd.indexOf("_task(") > 0) {
      	func = "doTask";
        pfd = pfd.replace("_task(","_task fn"+il+" (clks,rst, ");
        tfq.add("fn"+il,pfd);
		line.addV("if (xn#&F) begin "+tokens.toString().replace("=","<=")+" end ",2);
      } else 
			line.addV("if (en#) begin "+pfd.replace(";;","; end NL4if (xn#) begin ")+" end ",2);
		} else if (line.hasComment("accum")) {
			degen = 1;
			String na = line.getComment("accum");
			String var = fitem.replace(".","_")+"_a";
			tac.add(fitem,var+"[I"+(genLevel+1)+"]");
			line.addV(new Tokens(this,"fptx "+var+"["+na+"]; sumf #("+na+") a"+il+"(clk,rst, "+var+","+fitem+",0);"));
		} else {
			String equ = tokens.get(ieq+1,-1);
			if (genLevel>1)
				line.addV("if (T) begin "+res+" <= "+equ+"; end",1);
			else
				line.addV("if (xn#) begin "+res+" <= "+equ+"; end",1);
		}
	} else if (fitem.equals("print") && cterm) { // PRINT
		func = "print";
    s = s.replace("print","if (xn#) $write");
		s = s.replace("%f","%x");
		s = s.replace("%b","%x");
    line.addV(s); 
	} else if ((fitem.equals("print") || fitem.equals("vprint")) && cterm) { // PRINT
		func = "print";
		if (((String)Defines.get("VERBOSE")).equals("0")) args = "F";
    line.addV(s.replace("vprint","if (xn#) $write")); 
	} else if (fitem.equals("return") && cterm) {
		func = "return";
		setTop(il);
		String equ = tokens.get(1,-1);
		if (isCore) {
			line.addV("if (xn#) begin c_stat <= "+equ+"; c_done <= T; end");
			args = "c_stat";
		} else {
			line.addV("if (xn#) begin "+curMethod+" <= "+equ+"; end");
		}
	} else if (isTask) { // Task
		System.out.println("Task: "+tokens);
		func = "doTask";
		String taskArgs = tokens.len()>4 ? tokens.get(2,-2) : ""; // task arguments
		String tstr = tokens.get(0);
		String parms = otokens.getComment("MP"); // parameter list
		if (parms != null) tstr += " #"+parms;
		tstr += " fn"+il+" (clks,rst, "+taskArgs+");";
		tfq.add("fn"+il,tstr);
	} else if (fitem.equals("continue") && cterm) {
		func = "continue";
		setTop(il);
	} else if (fitem.equals("break") && cterm) {
		func = "break";
		setTop(il);
	} else if (fitem.equals("while") && tokens.eqs(-2,")")) {
		int i2 = findStopCurlyFor(il+ilProc) - ilProc;
		func   = "While";
		args = tokens.get(2,-2)+",xn["+i2+"]";
		pushTop(il);
		if (pipeMode != 0) { // use pipe mode
			pipeLevel ++;
			vxdelay = 1;
		}
		loopLevel ++;
	} else if (fitem.equals("do") && tokens.eqs(-1,"{")) {
		int i2 = findStopCurlyFor(il+ilProc) - ilProc;
		func = "DoWhile";
		args = "xn["+i2+"]";
		pushTop(il);
		if (pipeMode == 1) {
			pipeLevel ++;
			vxdelay = 1;
		}
		loopLevel ++;
	} else if (fitem.equals("for") && tokens.eqs(-2,")")) {
		int f1 = tokens.find(";",0);
		int f2 = tokens.find(";",f1+1);
		String fvar = tokens.get(2);
		String fSt  = tokens.get(4,f1); // test start
		String fini = tokens.get(f1-1,f1); // init expression
		String test = tokens.get(f1+1,f2); // test expression
		String ftst = tokens.get(f2-1,f2); // test end
		String finc = tokens.get(f2+3,-2); // incr
		finc = tokens.get(-3,-2);
		String unroll = otokens.getComment("Unroll");
		if (unroll == null) unroll = "F"; // no Unroll comment: a plain loop
		String fper   = unroll.equals("F") ? "1" : unroll.equals("T") ? ftst : unroll;
		line.genvar = fvar;
		line.genlen = fper;
		if (unroll.equals("T")) {
			func = "GenForT";
			args = "T";
			genLevel++;
		} else if (!unroll.equals("F")) {
			func = "GenFor";
      finc = (finc.equals("1")) ? fper : finc+"*"+fper;
			genLevel++;
		} else {
			func = "For";
		}
		if (!unroll.equals("T")) {
	    line.addV("if (xn#||rst) begin "+fvar+" <= "+fini+"; end else if (en#) begin "+fvar+" <= "+fvar+" + "+finc+"; end");
		  args = test.replace(fvar,fvar+"+"+finc);
			pushTop(il);
			pipeLevel++;
			loopLevel++;
		}
		line.unroll = unroll;
	} else if (fitem.equals("if") && tokens.eqs(-2,")")) {
		func = "If";
		args = tokens.get(2,-2);
		pushTop(il);
		ifLevel ++;
	} else if (fitem.equals("else")) {
		boolean justElse = !tokens.eqs(-2,")");
		int ic = findStartCurlyFor(i0-1);
		func = "ElseIf";
    vxdelay = 0;
		if (justElse) args="T";
		else {
			args = tokens.get(3,-2);
			int ics = findStartIfForElse(i0-1);
			kvtop = aline(ics).dep;
		}
		args += ",xn["+aline(ic).il+"]";
		pushTop(il);
		ifLevel ++;
	} else if (fitem.equals("}")) {
		int ic = findStartCurlyFor(i0);
		Line lic = aline(ic);
		Tokens tu = lic.ut;
		if (lic.method != null) {
			func = "endMethod";
			String mname = isCore && curMethod.startsWith("process") ? "c_start" : curMethod+"_ena";
			tu.rep("assign en["+(icStart-1)+"] = "+mname+";");
  	} else if (lic.func.startsWith("GenFor")) {
			line.addV("}");
			func = "endGen";
			args = "xn["+lic.il+"],F";
			if (--genLevel == 0) genLC = null; // unassign global loop counter
			degen = 1;
		} else {
			popTop();
			func = "end"+lic.func;
			args = "xn["+lic.il+"],F";
			if (lic.func.equals("DoWhile")) {
				setTop(il);
				if (pipeMode == 1) pipeLevel --;
				loopLevel --;
				args = tokens.get(3,-2)+",F";
			}
			if (lic.func.equals("While")) {
				setTop(il);
				if (pipeMode != 0) pipeLevel --;
				loopLevel --;
			}
			if (lic.func.equals("For")) {
				setTop(il);
				if (pipeMode != 0) pipeLevel --;
				loopLevel --;
			}
			if ((func.indexOf("While")>0))
				args += findContinues(ic,i0);
			if (func.startsWith("endE")) func = "endIf";
			if (func.equals("endIf")) {
				if (pipeLevel == 0) setTop(il);
				if (atoken(i0+1).eqs(0,"else")) {
					func += "E";
					if (lic.func.equals("If")) {
						lic.func = "IfElse";
						tu.rep(1,tu.get(1).replace("If","IfElse"));
					}
				} else
				args += findElses(i0);
				ifLevel --;
			}
		}
	}
	line.func = func;
	line.args = args;
	line.itop = itop;
	line.pipeLevel = pipeLevel;
	line.loopLevel = loopLevel;
	line.ifLevel   = ifLevel;
	line.genLevel  = genLevel + degen;
	line.addU(tokens);
	if ((func != null) && !(func.startsWith("decl"))) {
		if (func.equals("endMethod")) tokens.rep(" ");
		else {
			boolean clk2x = line.hasComment("Clk2x") || pline(itop).hasComment("Clk2x");
			String clk = clk2x ? "clk2" : "clk";
			if (kvtop != null) addDependencies(i0,kvtop);
			else line.dep = getDependencies(i0);
			String parm = "#(d,"+vxdelay+",\""+func+"\")";
			String name = "f"+il+" ";
			String head = "("+clk+",rst,en["+itop+"],en["+il+"],xn["+il+"], ";
			if (args.length()==0) args="T,F";
			else if (args.indexOf(",")<0) args += ",F";
			String tail = ");";
			tokens.rep("doSeq "+parm+" "+name+head+args+tail);
		}
	}
	return tokens;
}

String addTask(Tokens t, int i0) {
	String equ  = t.get(2,-2);
	String s = t.get(0);
	String parms = t.getComment("#"); // parameter list
	if (parms != null) s += " "+parms;
	s += " fn"+i0+" (clks,rst, "+equ+");";
    tfq.add("fn"+i0,s);
	return "fv"+i0;
}

// Setup dependency table between variables
KeyVector getDependencies(int ii) { // start at end finding last value read or written
	KeyVector kv = new KeyVector();
	return addDependencies(ii,kv);
}

KeyVector addDependencies(int ii, KeyVector kv) { // start at end finding last value read or written
	Line line = aline(ii);
	int il    = ii;
	Tokens t  = line.ut;
	int itop  = line.itop; // top of current method
	String adep = line.func.startsWith("Dma_") && (line.func.indexOf('2')>0) ? line.args : null;
	if (line.vt != null) t = line.vt;
	else if (line.args != null) t = new Tokens(this,line.args);
	else return kv;
	int ib=0;		
	for (int i=0; i<t.len(); i++) {
		String s = t.get(i);
if (t.eqs(i,"[")) ib++;
if (t.eqs(i,"]")) ib--;
		String ty = getVar(s);
// if var, output if assigned (before <=, ; and in brackets)
		if (ty != null) {
			int ie = t.find("<=",i);
			int ic = t.find(";",i);
			String val = ((ie>0)&&(ie<ic)&&(ib==0)) ? "O" : "I";
			// material adds '@' for clocks
			if (t.eqs(i+1,"[") && !t.eqs(i+3,":"))
    		s = s+"@"+t.get(i+2);
			kv.add(s,val);
			if (val.equals("O")) tdep.put(s+"_"+itop,il);
			if (isUC(ty)) {
				TypeDef td = typeDef(ty);
				if ((td != null) && (td.skv!=null)) for (int k=0; k<td.skv.size(); k++) {
					String key = td.skv.getKey(k);
		    		kv.add(s+"."+key,val);
					if (val.equals("O")) tdep.put(s+"."+key+"_"+itop,il);
				}
			}
		}
	}
	if (adep != null) {
		kv.add(adep,"O");
		tl.add(adep,"bool");
	}
	return kv;
}

public boolean checkPipe(int i) {
	Line line = aline(i);
	Tokens t  = line.ut;
	if (i<=(ipStart+1)) pipeLevel=0;
	if ((t == null) || (line.func == null) || line.func.startsWith("decl")) return false;
	boolean isPipe = (pipeMode != 0) && (line.func.equals("For") || line.func.equals("While"));
	boolean isPipeDone = (pipeMode != 0) && (line.func.equals("endFor") || line.func.equals("endWhile"));
	boolean isPipeCall = (pipeMode != 0) && !isCore && line.func.equals("startMethod") && line.method.startsWith("process");
	boolean isPipeDoneCall = (pipeMode != 0) && !isCore && line.func.equals("endMethod");
	if (isPipe) pipeLevel++;
	if (isPipeDone) pipeLevel--;
	if (isPipeCall) pipeLevel = 1;
	if (isPipeDoneCall) pipeLevel = 0;
	return isPipe;
}

// Pass for all variables to dependency table
int ipStart=0;

public void pipeLine(int i1, int i2) {
	ipStart=i1;
	for (int i=i1+1; i<i2; i++) getPipe(i,MAXIDEP);
	for (int i=i1+1; i<i2; i++) getPipe(i,MINODEP);
	for (int i=i1+1; i<i2; i++) addPipeLine(i);
}

void addPipeLine(int i) {
	Line line = aline(i);
	Tokens t  = line.ut;
	if (t == null) return; // function definition
	boolean isPipe = checkPipe(i);
	boolean isPiped= (pipeLevel > 0);
	String pms = t.get(1);
	pms = pms.replace("#(d","#("+line.idelay);
	t.rep(1,pms);
	// add variable pipes
	KeyVector kvs = line.dep;
	String idelay = isPipe ? "0" : line.idelay;
	if (isPiped && (kvs != null)) for(int is=0; is<kvs.size(); is++) {
		String ks = kvs.getKey(is);
		String ksty = (String)kvs.get(is);
		if (getVar(ks).equals("genvar")) continue;
		if (ksty.equals("O")) continue;
		Object ko = tdep.get(ks+"_"+line.itop);
		if (ko != null) {
			int io = Convert.o2l(ko);
			Line lnio = aline(io);
			Tokens to = lnio.ut;
			String odelay = (io > i) ? "0" : lnio.odelay;
			String dd = mmDelay(idelay,lnio.idelay+"+"+odelay,0);
			if (!dd.startsWith("-")) continue;
			String delay = dd.substring(1);
			String ksd = ks+"_"+delay;
			tvp.put(ksd,delay);
			ksd = ksd.replace(".","_");
			for (int j=0; j<t.len(); j++) if (t.eqs(j,ks)) t.rep(j,ksd);
			if (line.vt != null) { t = line.vt; for (int j=0; j<t.len(); j++) if (t.eqs(j,ks)) t.rep(j,ksd); }
		}
	}
}

int topOff=0;
void getPipe(int il, int flags) {
	if (newPipe)
		getPipeN(il,flags);
	else
		getPipeO(il,flags);
}

void getPipeN(int ii, int flags) {
	Line line = aline(ii);
	int il    = line.il;
	Tokens tks = line.ut;
	if (tks == null) return;
	if (line.genLevel>0 && tks.eqs(0,"for","}")) return;
	if ((line.func == null) || line.func.startsWith("decl")) return;
	int itop = line.itop;
	String idelay = line.idelay;
	KeyVector kvs = line.dep;
	boolean isPipe = checkPipe(ii);
	boolean isWhile = (line.func != null) && (line.func.indexOf("While")>=0);
	boolean isIf    = (line.func != null) && (line.func.indexOf("If")>=0 && pipeLevel==0);
	boolean isEndIf = (line.func != null) && (line.func.indexOf("endIf")>=0 && pipeLevel==0);
	boolean isPiped = isPipe || (isWhile && (pipeMode != 0)) || pipeLevel>0;
	boolean debug1 = il<=debugN;
	boolean debug2 = il==debugN;
if (debug2) System.out.println("Check assign i="+il+" t="+itop+" d="+line.idelay+" f="+line.func+" p="+isPiped+" il="+line.ifLevel+" sl="+kvs+" : "+line.func+" // "+line.il);
	if (kvs == null) return;
	if ((kvs.size()==0) && !isWhile && !isIf) return;
	boolean[] isDone = new boolean[kvs.size()];
	int iflev = line.ifLevel;
	topOff = 0;
	int[] topOffs = new int[20];
	topOffs[iflev] = topOff;
// Find tokens of current assigned var value
	for (int i=ii-1; i>=ipStart; i--) {
		Line linei= aline(i);
		Tokens tkp =  linei.ut;
		if (tkp == null) continue;
		if (linei.genLevel>0 && tkp.eqs(0,"for","}")) continue;
		if (linei.itop != itop) {
			itop = linei.itop;
			String idly = linei.idelay;
			if (idly != null && idly.charAt(0)<'A') topOff += Convert.s2l(idly);
		}
		if (linei.func != null && (linei.func.equals("startMethod") || linei.func.equals("While") && isPiped)) break;
		if (topOff>5) break;
		if (linei.il<=itop && (isPiped)) break;
		KeyVector kvp = linei.dep;
		if ((kvp == null) || (kvp.size()==0)) continue;
		if (debug2) System.out.println("Against i="+i+
		  " tpi="  +linei.idelay+
		  " tpo="  +linei.odelay+
		  " idel=" +idelay+
		  " ifl="+iflev+
		  " top="+itop+
		  " "+
		  " topo="+topOff+
		  " : "  +linei.func+" // "+linei.il);
		if (isWhile) idelay = maxDelay(idelay,linei.idelay+"+"+linei.odelay);
		for (int is=0; is<kvs.size(); is++) {
			if (isDone[is]) continue;
			String ks = kvs.getKey(is);
			if (getVar(ks).equals("genvar")) continue; // skip
			boolean kso = "O".equals((String)kvs.get(is));
			for (int ip=0; ip<kvp.size(); ip++) {
				String kp = kvp.getKey(ip);
				if (getVar(kp).equals("genvar")) continue; // skip
				if (!kp.equals(ks)) continue;
				boolean kpo = "O".equals((String)kvp.get(ip));
				// more complicated since i/o ordering is whacked
				if (kpo && kso && (flags == MAXIDEP)) // i<o
					idelay=maxDelay(idelay,linei.idelay+"+1");
				if (kpo && !kso && (flags == MAXIDEP)) // i<i
					idelay=maxDelay(idelay,linei.idelay+"+"+linei.odelay);
				if (!kpo && kso && (flags == MAXIDEP)) // o<o
					idelay=maxDelay(idelay,linei.idelay);
				if (!kpo && kso && (flags == MINODEP) && isPiped)
					idelay=minDelay(idelay,linei.idelay);
				if (!kpo && kso && (flags == MINODEP) && isPiped)
					idelay=minDelay(idelay,linei.idelay);
				if (kpo && !kso && (flags == MAXIDEP)) // o<i
					isDone[is]=true;
if (debug2) System.out.println("On  kp="+kp+" ks="+ks+" kso="+kso+" kpo="+kpo+" "+
	idelay);
			}
		}
	}
if (debug2) System.out.println("set "+il+" "+line.idelay+" to "+idelay);
	line.idelay = idelay;
	topOff = 0;
}

void getPipeO(int ii, int flags) {
	Line line = aline(ii);
	int il    = line.il;
	Tokens tks = line.ut;
	if (tks == null) return;
	if (line.genLevel>0 && tks.eqs(0,"for","}")) return;
	if ((line.func == null) || line.func.startsWith("decl")) return;
	int itop = line.itop;
	String idelay = line.idelay;
	KeyVector kvs = line.dep;
	boolean isPipe = checkPipe(ii);
	boolean isWhile = (line.func != null) && (line.func.indexOf("While")>=0);
	boolean isIf    = (line.func != null) && (line.func.indexOf("If")>=0 && pipeLevel==0);
	boolean isPiped = isPipe || (isWhile && (pipeMode != 0)) || pipeLevel>0;
	if (kvs == null) return;
	if ((kvs.size()==0) && !isWhile && !isIf) return;
	boolean[] isDone = new boolean[kvs.size()];
	boolean debug2 = false;
if (debug2) System.out.println("Check assign "+il+" "+itop+" "+flags+" "+line.func+" "+isPiped+" "+kvs);
// Find tokens of current assigned var value
	for (int i=ii-1; i>=ipStart; i--) {
		Line linei= aline(i);
		Tokens tkp =  linei.ut;
		if (tkp == null) continue;
		if (linei.genLevel>0 && tkp.eqs(0,"for","}")) continue;
		if (linei.func != null && linei.func.equals("If")) itop = linei.itop;
		if (linei.func != null && linei.func.equals("IfElse")) {itop = linei.itop; if (!isPiped) break;}
		if (linei.il <= itop) break;
		KeyVector kvp = linei.dep;
		if ((kvp == null) || (kvp.size()==0)) continue;
if (debug2) System.out.println("  Against i="+i+
    " tpi="+linei.idelay+
    " tpo="+linei.odelay+
    " idel="+idelay+
		" "+linei.func+" "+kvp);
		if (isWhile || isIf) idelay = maxDelay(idelay,linei.idelay+"+"+linei.odelay);
		for (int is=0; is<kvs.size(); is++) { // on output args
			if (isDone[is]) continue;
			String ks = kvs.getKey(is);
			if (getVar(ks).equals("genvar")) continue;
			boolean kso = "O".equals((String)kvs.get(is));
			for (int ip=0; ip<kvp.size(); ip++) { // on input args
				String kp = kvp.getKey(ip);
    		if (getVar(kp).equals("genvar")) continue;
				if (!kp.equals(ks)) continue;
				boolean kpo = "O".equals((String)kvp.get(ip));
				// more complicated since i/o ordering is whacked
				if (kpo && kso && (flags == MAXIDEP)) // i<o
					idelay=maxDelay(idelay,linei.idelay+"+1");
				if (kpo && !kso && (flags == MAXIDEP)) // i<i
					idelay=maxDelay(idelay,linei.idelay+"+"+linei.odelay);
				if (!kpo && kso && (flags == MAXIDEP)) // o<o
					idelay=maxDelay(idelay,linei.idelay);
				if (!kpo && kso && (flags == MINODEP) && isPiped) // ddelay=minpd; idelay=maxpd -> idelay=maxpd-minpd
					idelay=minDelay(idelay,linei.idelay);
				if (!kpo && kso && (flags == MINODEP) && isPiped)
					idelay=minDelay(idelay,linei.idelay);
				if (kpo && !kso && (flags == MAXIDEP)) { // o<i
					isDone[is]=true;
				}
if (debug2) System.out.println("setX "+il+" "+kp+" "+kpo+" "+kso+" "+
	linei.idelay+" to "+idelay);
			}
		}
	}
	line.idelay = idelay;
}

int s2l(String s) {
	int j = s.indexOf('+');
	if (j>0) s = s.substring(0,j);
	return Convert.s2l(s);
}

String mmDelay(String d1, String d2, int minmax) {
	int j = d2.lastIndexOf('+');
	char c = d2.charAt(j+1);
	if ((j>0) && (c < 'A')) {
		int i = d2.indexOf('+');
		int d = Convert.s2l(d2.substring(0,i)+d2.substring(j));
		d2 = ""+d+d2.substring(i,j);
	}
	int i1 = s2l(d1);
	int i2 = s2l(d2);
	i2 -= topOff;
	if ((minmax<0) && (i2<i1)) d1 = d2;
	if ((minmax>0) && (i2>i1)) d1 = d2;
	if (minmax == 0) d1 = ""+(i2-i1);
	return d1;
}

String maxDelay(String d1, String d2) {
	return mmDelay(d1,d2,1);
}

String minDelay(String d1, String d2) {
	return mmDelay(d1,d2,-1);
}

String sizeOf(String type) {
// convert name[31:0] to max=32
	String sz = "1";
	int ip = type.indexOf('[');
	int ic = type.indexOf(':');
	char lc = type.charAt(type.length()-1);
	if (ip>0 && ic>0) {
		sz = type.substring(ip+1,ic);
		if (sz.endsWith("-1")) sz = sz.substring(0,sz.length()-2);
		else sz = sz + "+1";
		if (!isAlpha(sz)) sz = ""+Convert.s2l(sz);
	} else if (lc >= '0' && lc <= '9') {
		char lc2 = type.charAt(type.length()-2);
		if (lc2 == '_') sz = "8*"+lc;
		else if (lc2 >= '0' && lc2 <= '9') sz = ""+lc2+lc;
		else sz = ""+lc;
	} else {
		TypeDef td = typeDef(type);
		if (td != null) sz = "8*" + td.n;
	}
	return sz;
}

String subConstructorArgs(Tokens t, String arg) {
	int ip;
	while ((ip = arg.indexOf('#'))>=0) {
		int iarg = arg.charAt(ip+1)-'0';
		String narg = t.get(3+iarg*2);
		arg = arg.substring(0,ip) + narg + arg.substring(ip+2);
	}
	return arg;
}

String formConstructor(Tokens t) {
	String name = t.get(0);
	String type = t.get(3);
	TypeDef td = typeDef(type);
	boolean array = t.eqs(-2,"]");
	if (array) {
		if (isUC(type)) loopInits+="    if (rst) "+name+"[c_cnt] <= 0;\n";
		return "  "+type+" "+name+"["+t.get(5,-2).trim()+"];";
	// for sub cores has to be done inline
	} else if (type.endsWith(".CORE")) {
	  	nsub++;
		String sc  = "wire %_s_cs=s_cs&&(s_addr[19:16]==SUB); logic[SBW-1:0] %_s_rdbus; logic %_s_ack; logic[7:0] %_test;\n  ";
		sc += "logic %_i_rdy,%_o_rdy,%_i_ena,%_o_ena; logic[7:0] %_i_sel,%_o_sel; logic[BW-1:0] %_i_bus,%_o_bus;\n  ";
		sc += type.replace(".CORE","_core")+" #(PORT,BW,BW,"+nsub+",NR,NKR) % (s_clks,s_rst, %_s_cs,s_addr,s_wr,s_wrbus,s_rd,%_s_rdbus,%_s_ack,\n    ";
	    sc += "io_clk,%_i_rdy,%_i_ena,%_i_sel,%_i_bus,%_o_rdy,%_o_ena,%_o_sel,%_o_bus,%_test);";
		return "\n  " + sc.replace("%",name);
	} else if (td == null) {
		return "  "+type+" "+name+";"; // constant or logic reg
	} else if (td.sv != null) {
		loopInits+="    if (rst) "+name+" <= 0;\n";
		return "  "+type+" "+name+";"; // logic reg
	}
	String vtype = td.v;
	String s = "";
	String sv = "";
	String loopInit = "";
	String handle = getField(type,"handleArgs");
	if (handle == null) return "  "+type+" "+name+";";
	boolean noInit    = (tgm.findKey(name+"_noInit") >= 0);
	boolean handleSets = (handle != null) && handle.startsWith("sets,");
	if (handleSets) handle = handle.substring(5); // remove sets params
	Parser p = new Parser(handle);
	for (int i=1; i<=p.elements(); i++) {
		String arg = p.get(i);
		if (arg.equals("NL2"))
			s += "\n  ";
		else if (arg.toUpperCase().equals("NOINIT"))
			noInit = true;
		else {
			arg = subConstructorArgs(t,arg);
			int ic = arg.indexOf(':');
			int icc = arg.lastIndexOf(':');
			int ib = arg.indexOf('[');
			type = (icc > ic) ? arg.substring(ic+1,icc) : "logic";
			if ((icc > ic) && (typeDef(type)==null)) type = "logic[" + type + "-1:0]";
			s += type;
			String meth = (ib>0) ? arg.substring(icc+1,ib) : arg.substring(icc+1);
			String argn = name+"_"+meth;
			// add constructor to reset loop and clock inits to 0 - matches handle types
			if (!noInit) {
				if (arg.charAt(0) == 'c')
					loopInit += argn+" <= F; ";
				else if (arg.charAt(0) == 'i' && sizeOf(type).equals("1"))
					loopInit += argn+" <= F; ";
			}
			sv += ","+argn;
			s += " "+argn;
			if (ib>0) s += arg.substring(ib);
			s += "; ";
			tl.add(argn,"logic");
		}
	}
// add class after ports
	if (loopInit.length() > 0) loopInits += "    "+loopInit+"\n";
	vtype = resName(vtype);
	String c = vtype+" #"+t.get(4,-1)+" "+name+" (clks,rst";
	if (handleSets) {
		int ig = tg.findKey(name);
		c += ",s_set["+ig+"],s_setsub,s_wrbus";
	}
	c += sv + ");";
	return "\n  "+s+"\n  "+c;
}

// for method only
private void initTop() {
	ltop = 0;
}
int ltop = 0;
int[] tops = new int[16];

private void pushTop(int il) { // on while/if
 tops[++ltop]=il;
}

private void setTop(int il) { // on return, continue, break
	tops[ltop]=il; 
}

private int popTop() { // on }
	if (ltop==0) M.warning("Unclosed loop or if ?");
	else ltop--;
	return tops[ltop];
}

private int getTop(int il) { // normal operation
	if (icStart==0) tops[ltop]=il-1;
	return tops[ltop];
}

String getLoopCount(Tokens t) {
	int f0 = t.find("(",1);
	int f1 = t.find(";",f0+1);
	int f2 = t.find(";",f1+1);
	int f3 = t.find(")",f2+1);
	String s = null;
	if (t.eqs(f3-1,"1")) {
    if (t.eqs(f3-2,"+")) {
    	int f = t.find("<",f1);
      s = t.get(f+1);
    } else if (t.eqs(f3-2,"-")) {
    	int f = t.find("=",f0);
      s = t.get(f+1);
    }
  }
	return s;
}

int findStartIfForElse(int il) {
	int ic = il - 1;
	int ib = -1;
	while (ic > 0) {
		Tokens t = atoken(ic);
		ib += countCurlys(t);
		if (ib == 0 && t.eqs(0,"if")) break;
		ic--;
	}
	return ic;
}

int findStartCurlyFor(int il) {
	int ic = il - 1;
	int ib = -1;
	while (ic > 0) {
		Tokens t = atoken(ic);
		ib += countCurlys(t);
		if (ib == 0) break;
		ic--;
	}
	return ic;
}

int findStopCurlyFor(int il) {
	int nl = alines.size();
	int ic = il + 1;
	int ib = 1;
	while (ic < nl) {
		Tokens t = atoken(ic);
		ib += countCurlys(t);
		if (ib == 0) break;
		ic++;
	}
	return ic;
}

int countCurlys(Tokens tokens) {
	StringBuffer sb = tokens.sb;
	int ib = 0;
	for (int i=0; i<sb.length(); i++) {
		char c = sb.charAt(i);
		if (c=='{') ib ++;
		if (c=='}') ib --;
	}
	return ib;
}

String findContinues(int i1, int i2) {
	String s = "";
	for (int i=i1; i<i2; i++) {
		Line l = aline(i);
		if (l.func != null && l.func.equals("continue"))
			s += "|xn["+l.il+"]";
	}
	return s;
}

String findElses(int i2) {
	String s = "";
	int level = 1;
	for (int i=i2-1; i>0; i--) {
		Line l = aline(i);
		if (l.func != null) {
			if (l.func.startsWith("endIf")) level++;
			else if (l.func.equals("If")) {
				if (--level == 0) return s;
			} else if (l.func.equals("IfElse")) {
				if (--level == 0) return s;
			} else if (l.func.equals("ElseIf")) {
				if (--level == 0) {
					s += "|en["+(l.il-1)+"]";
				}
			}
		}
	}
	return s;
}

String makeArgV(String className, Tokens t,String bw) {
	String handle = getField(className,"handleArgs");
	String s = "";
	if (handle == null) return s;
	if (handle.startsWith("sets,")) handle = handle.substring(5);
	Parser p = new Parser(handle);
	for (int i=1; i<=p.elements(); i++) {
		String arg = p.get(i);
		int ic = arg.indexOf(':');
		int icc = arg.lastIndexOf(':');
		int ib = arg.indexOf('[');
		char arg0 = arg.charAt(0);
		boolean isOut = "ocd".indexOf(arg0) >= 0;
		if (arg0 == 'i') s += "input";
		if (arg0 == 'o') s += "output";
		if (arg0 == 'c') s += "output reg";
		if (arg0 == 'd') s += "output";
		if (arg0 == 'b') s += "inout";
		String type = "";
		boolean isType = false;
		if (icc > ic) {
			type = arg.substring(ic+1,icc);
			isType = (typeDef(type)!=null);
			if (isType) type = " "+type;
			else        type = "["+type+"-1:0]";
		}
		if (isOut && !isType) type = " logic" + type;
		s += type+" "+arg.substring(icc+1);
		if (i != p.elements()) s += ", ";
	}
	if (bw != null) s = s.replace("BW",bw);
	for (int i=1; i<10; i++) {
		int j = 1 + 3*i;
		if (j >= t.len()) break;
		s = s.replace("#"+i,t.get(j));
	}
	return s;
}

String makeFuncV(String cname, String mname, String var, String fval, Tokens t, int ifunc, Line line) {
	String handle = getField(cname,"handleMethod_"+mname);
	if ((handle == null) && mname.equals("process") && cname.endsWith(".CORE"))
	    handle = "%1_ren==$i_rdy,$i_ena==%1_rok,$i_bus==%1_rbus,x=0,%2_wen==$o_rdy,$o_ena==%2_wok,%2_wbus==$o_bus";
    if (handle == null) return cname+" "+mname;
    Parser p = new Parser(handle);
    boolean syncFunc = false;
    vxdelay = vodelay = 0;
    String args = null;
    String sen,sxn,spn;
    int ie;
    sen = sxn = spn = "";
    boolean ex = false;
	for (int i=1; i<=p.elements(); i++) {
		String arg = p.get(i);
	    ie = arg.indexOf('=');
    	String pre,post;
	    pre = arg.substring(0,ie);
	    post= arg.substring(ie+1);
	    if (pre.equals("x"))   {vxdelay=Convert.s2l(post); vodelay=vxdelay+1; ex=true;}
	    else if (pre.equals("o"))   vodelay=Convert.s2l(post);
	    else if (pre.equals("a")) args=post;
	    else if (pre.equals("b")) args+=","+post;
	    else if (pre.equals("c")) args+=","+post;
	    else if (post.startsWith("=")) spn += pre+post+",";
	    else if (pre.equals("s")) syncFunc = Convert.s2l(post) > 0;
	    else if (ex) sxn += pre+"<="+post+"; ";
	    else sen += pre+"<="+post+"; ";
	}
    String s = "";
    spn = spn.replace("=T,","=en["+line.il+"],");
    if (spn.length() > 0) s += spn+"@";
    if (sen.length() > 0) s += "if (en#) begin "+sen+" end";
    if (sen.length() > 0 && sxn.length() > 0) s += " NL4";
    if (sxn.length() > 0) s += "if (xn#) begin "+sxn+" end";
    if (args != null) s += " a="+args;
    s = s.replace("$$",var);
    s = s.replace("$.",var+".");
    s = s.replace("$",var+"_");
    s = s.replace("%0",fval);
    s = s.replace("IX",(genLevel==0)?"0":"I"+genLevel);
    int ia;
    for (ia=1; ia<9; ia++) {
    	if (s.indexOf("%"+ia) >= 0) s = s.replace("%"+ia,t.get(ifunc+2*ia));
    }
	ia = s.indexOf('@');
	ie = s.indexOf('=');
	if (ia > 0) {
		spn = s.substring(0,ia);
		if (genLevel > 0) line.addA(spn);
		else                 ta.put(s.substring(0,ie),spn);
		s = s.substring(ia+1);
	}
	// if 's', backup and clear pipe
	if (syncFunc) setTop(line.il);
	if (genLevel > 0) s = s.replace("NL4","");
	return s;
}

private int countParen(String line) {
	int paren = 0;
	for (int i=0; i<line.length(); i++) {
		char c = line.charAt(i);
		if (c=='(') paren++;
		if (c==')') paren--;
	}
	return paren;
}

private String getToken(int id, int i) {
	Tokens tokens = atoken(id);
	if ((i<0) || (i>=tokens.len())) return null;
	return tokens.get(i);
}

private int lineSplit(String line) {
	int paren = 0;
	int quote = 0;
	int ceq = -3;
	int ll = line.length();
	for (int i=0; i<ll-1; i++) {
		char c = line.charAt(i);
		if (c=='=') ceq=i;     // floating point intiializer
		if (c=='(') paren++;
		if (c==')') paren--;
		if (c=='"') quote=1-quote;
		if ((paren==0) && (quote==0)) {
			if (c==';') return i+1;
			if (c=='{' && ((i-ceq)>2)) return i+1;
			if (c=='}' && i<(ll-2)) return i+1;
		}
	}
	return -1;
}

public void addClass(String name, int id) {
	cName = name;
	tc.put(name,id);
	String cname = cfname;
	if (!name.equals("CORE")) cname += "_"+name;
  	tm.add(cname+"_CLASS",id); 
	TypeDef td = new TypeDef(this,name,"8",name,cname+"*",cname,null);
	TcvtKey.put(name,td);
	tg = new KeyVector();
	tgm = new KeyVector();
	tfq = new KeyVector();
	tgs.add(name,tg);
	tgms.add(name,tgm);
	tfqs.add(name,tfq);
	isCore = name.equals("CORE");
}

// Parse all global items in this file and insert into tables
public void addGlobals(Tokens t) {
	String type = "none";
	boolean isFinal = false;
	boolean isStatic = false;
    boolean isPublic = false;
	for (int i=0; i<t.len(); i++) {
		String name = t.get(i);
		char c = name.charAt(0);
		if (isDecl(name)) type = name;        // declaration
		else if (name.equals("[]"))
			type += "[]"; // fix arrays
		else if ((Character.isAlphabetic(c))) {    // variable or reserved word
			if (name.equals("public")) isPublic = true;
			else if (name.equals("private")) {} // ignored
			else if (name.equals("static")) isStatic = true;
			else if (name.equals("final")) isFinal = true;
			else if (type.equals("none")) type = name; // set type
			else if (isFinal && isStatic) {
				int i1 = t.find("=",i);
				int i2 = t.find(",",";","}",i);
				if (type.endsWith("]")) {
					i2 = t.len();
					tig.put(
					    type.substring(0,type.length()-2)+" "+name,
							format(t.get(i1+1,i2)));
				}
				else if (Defines.containsKey(name)) Defines.put(name,format(t.get(i1+1,i2)));
				else if (!name.startsWith("handle")) tp.put(name,format(t.get(i1+1,i2)));
				i  = i2;
			} 
			else {
// add variable type and meta flags
				tg.put(name,type);
                if (isPublic) tgm.put(name+"_isPublic","T");
				if (t.hasComment("ROM"))       tgm.put(name+"_setArray","T");
				if (t.hasComment("PreLoad"))   tgm.put(name+"_setArray","T");
				if (t.hasComment("Passive"))   tgm.put(name+"_noInit","T");
                if (t.hasComment("OnStack"))   tgm.put(name+"_onStack","T");
			}
		}
	}	
}

// remove blanks from string
String format(String si) {
	String so = "";
	for (int i=0; i<si.length(); i++) {
		char c = si.charAt(i);
		if (c != ' ') so += c;
	}
	return so;
}

public void addMethod(String name, int id) {
	String cname = cName.equals("CORE") ? cfname : cfname+"_"+cName;
	String mname = cname+"_"+name;
	tm.add(mname,id);
aline(id).method = name;
}

boolean match(Tokens tokens,String line) { // wild cards '*' only
	Parser p = new Parser(line,' ');	
	if (tokens.len() < p.elements()) return false;
	for (int i=0; i<p.elements(); i++) {
		String key = p.get(i+1);
		if (key.equals("*")) continue;
		if (key.endsWith("*") && (tokens.get(i).startsWith(key.substring(0,key.length()-1)))) continue;
		if (key.equals(tokens.get(i))) continue;
		return false;
	}
	return true;
}

String format(Tokens tokens, char mode) {
	Tokens t = tokens.copyOf();
	int lindent = indent;
	int len = t.len();
	int ilb,irb,iqm,ic;
	ilb=irb=iqm=ic=0;
	int packed = -1;
	if ((mode == 'J') && t.eqs(0,"vprint")) t.rep(0,"if(VERBOSE!=0)System.out.printf");
	if ((mode == 'C') && t.eqs(0,"vprint")) t.rep(0,"if(VERBOSE!=0)printf");
	for (int i=0; i<len; i++) {
		if ((mode == 'J') && t.eqs(i,"print")) t.rep(i,"System.out.printf");
		if ((mode == 'C') && t.eqs(i,"print")) t.rep(i,"printf");
		String sv = t.get(i);
		String st = isAlpha(sv) && (sv.indexOf('.')<0) ? getVar(sv) : "none";
		if (t.eqs(i,"{")) {
			indent++;
			if (mode == 'V') t.rep(i,indent==1?";":"begin");
		}
		if (t.eqs(i,"}")) {
			indent--;
			if (mode == 'V') t.rep(i,indent==0?"endmodule":"end");
		}
		if (t.eqs(i,"[")) ilb = i;
		if (t.eqs(i,"]")) irb = i;
		if (t.eqs(i,":")) ic = i;
		if (t.eqs(i,"?")) iqm = i;
		if (mode != 'V') {
			if (ilb>0 && ic>ilb && iqm<ilb && i==irb) {
				if ((i<len) && t.eqs(i+1,"=")) {
					t.rep(irb,",");t.rep(ic,",");t.rep(ilb,",");
					t.prec(ilb-1,t.get(ilb-1)+"=setBits(");
					t.pre(len-1,")");
					t.del(i+1);
				} else {
					int  nbits = Convert.s2l(t.get(ilb+1)+"-"+t.get(irb-1)+"+1");
					t.rep(irb,")");t.rep(ic,",");t.rep(ilb,",");
					t.prec(ilb-1,"getBits(");
				}
				ic=iqm=irb=ilb=0;
			}
		}
		if (t.eqs(i,"T") && (mode != 'V')) t.rep(i,mode=='J' ? "true" : "1");
		if (t.eqs(i,"F") && (mode != 'V')) t.rep(i,mode=='J' ? "false": "0");
		if (t.eqs(i,"packed")) packed=i;
		if ((mode == 'V') && isSub(sv,",i2f,d2f,d2i,f2i,f2d,i2d,")) {
			String cval = t.get(i+2);
			if (!isAlpha(cval)) {
				if      (sv.charAt(0)=='d') t.rep(i+2,String.format("0x%016x",(long)(Convert.s2d(cval)*4294967296.)));
				else if (sv.charAt(0)=='f') t.rep(i+2,String.format("0x%08x",(int)(Convert.s2d(cval) *65536.)));
				else if (sv.charAt(0)=='i') t.rep(i+2,String.format("0x%08x",(int)(Convert.s2d(cval) *1.0)));
			}
		}
		if ((mode == 'V') && isNumber(sv)) {
			if      (sv.endsWith("F")) t.rep(i,String.format("c2f(32'h%08x)",(long)(Convert.s2d(sv.substring(0,sv.length()-1))*65536.)));
			else if (sv.endsWith("D")) t.rep(i,String.format("c2d(64'h%016x)",(long)(Convert.s2d(sv.substring(0,sv.length()-1))*4294967296.)));
			else if (sv.indexOf(".")>0)t.rep(i,String.format("c2d(64'h%016x)",(long)(Convert.s2d(sv.substring(0,sv.length()-0))*4294967296.)));
		}
	}
	if (packed>=0) {
		int ieq = t.find("=",0);
// pointer dereferencing different for c
		String sn,vn;
		Tokens tn = new Tokens(this);
		String sep = (mode=='C') ? "->" : ".";
		if (mode == 'V') {
			t.rep(packed+1,"{");
			t.rep(packed  ,"");
			t.rep(t.find(")",packed),"}");
		}
		else if (packed == 0) {
			sn = t.get(ieq+1);
			for (int i=2; i<ieq-1; i+=2) {
				vn = t.get(i);
				tn.app(vn+"="+sn+sep+vn+";");
			}
			t = tn;
			len = t.len();
		} else if (packed == ieq+1) {
			sn = t.get(ieq-1);
			for (int i=ieq+3; i<len-1; i+=2) {
				vn = t.get(i);
				tn.app(sn+sep+vn+"="+vn+";");
			}		
			t = tn;
			len = t.len();
		}
	}
	if (indent < lindent) lindent = indent;
// make indent
	String str = "";
	for (int i=0; i<lindent; i++) str +="  ";
	boolean isSeq = t.eqs(0,"doSeq");
	for (int i=0; i<len; i++) {
		if ((i==2) && (mode == 'V') && isSeq)
			while (str.length()<30) str += " ";
		String s = t.get(i);
		if ((mode == 'V') && (s.startsWith("0x") || s.startsWith("0X"))) {
			int n = (s.length()-2)*4;
			s = ""+n+"'h"+s.substring(2);
		}
		char lc = (str.length()==0) ? ' ' : str.charAt(str.length()-1);
		char nc = (s.length()==0)   ? ' ' : s.charAt(0);
		if ((lc != ' ') && (lc != ':') && (lc != '(') && (lc != '['))
			if ((nc != ',') && (nc != ')') && (nc != ']') && (nc != '[') && (nc != ';') && (nc != ':'))
				str += ' ';
		str += s;
	}
	if (mode == 'V') {
		str = str.replace("NL1","\n ");
		str = str.replace("NL4","\n    ");
		str = str.replace("gint","genvar");
	}
	return str;
}

String fsubsV(String str) {
	str = str.replace("null","0");
	str = str.replace("ulog","logic ");
	str = str.replace("slog","logic signed ");
	str = str.replace("flog","logic signed ");
	str = str.replace("dlog","logic signed ");
	return str;
}

String cvtKeyC(String item) { 
	if ((item == null) || (item.length() == 0)) return item;
	if (!isAlpha(item)) return item;
	if (item.indexOf('.')>0) return item;  // probably a constant
	String s = item;
	int array = 0;
	while (s.endsWith("[]")) {
  		array++;
  		s = s.substring(0,s.length()-2);
  	}
	TypeDef td = (TypeDef)TcvtKey.get(s);
	if (td == null) return item;
	if (isRefCnt) td.refcnt++;
	String ss = td.c;
	while (array > 0) {array--; ss += "*";}
// increment dependent object reference counts
	if (td.skv != null) {
    	for (int i=0; i<td.skv.size(); i++) {
	  	  String type = (String)td.skv.get(i);
	  	  TypeDef tdi = (TypeDef)TcvtKey.get(type);
	  	  if (tdi != null && isRefCnt) tdi.refcnt++;
     	} 
	}
	return ss;
}

String cvtKeyJ(String item) {
	String s = item;
	boolean array = item.endsWith("[]");
	if (array) s = s.substring(0,s.length()-2);
	TypeDef td = (TypeDef)TcvtKey.get(s);
	if (td == null) return item;
	String ss = td.j;
	if (array) ss += "[]";
	return ss;
}

boolean isSub(String item, String list) {
	return list.indexOf(","+item+",")>=0;
}

int isSubIndex(String item, String list) {
	return list.indexOf(","+item+",");
}

String getVar(String name) {
	int ip = name.indexOf('.');
	if (ip>0) {
		String s1 = name.substring(0,ip);
		String s2 = name.substring(ip+1);
		String type = getVar(s1);
		if (type == null) return null;
    	type = type.replace("[]","");
		TypeDef td = (TypeDef)TcvtKey.get(type);
		if (td != null && td.s != null)
			return (String)td.skv.get(s2);
		return null;
	}
	int ia = name.indexOf('@');
	if (ia > 0) name = name.substring(0,ia);
	int itv = tv.findKey(name);
	if (itv >= 0) return (String)tv.get(itv);
	int itl = tl.findKey(name);
	if (itl >= 0) return (String)tl.get(itl);
	int itg = tg.findKey(name);
	if (itg >= 0) return (String)tg.get(itg);
	if (isSub(name,cvars)) return "common";
	if (isSub(name,svars)) return name;
	if (name.equals("super")) return "Core";
	return null;
}

boolean isDecl(String item) {
	return TcvtKey.containsKey(item);
}

boolean isAlpha(String item) {
	return (item != null) && (item.length()>0) && (Character.isAlphabetic(item.charAt(0)));
}

boolean isNumber(String item) {
	if (item == null || item.length() == 0) return false;
	char c = item.charAt(0);
	return (c >= '0' && c <= '9') || c=='-';
}

String cvtKeyV(String item) {
	boolean array = item.endsWith("[]");
	if (array) item = item.substring(0,item.length()-2);
	String s = item;
	TypeDef td = (TypeDef)TcvtKey.get(s);
	if (td != null) s = td.v;
	if (array) s += "[]";
	return s;
}

void addMethodHandleC(Tokens tokens, int i) {
	String item = tokens.get(i);
	if (item.equals("(")) {
		item = "(plan";
		if (!tokens.eqs(i+1,")")) item += ',';
	}
	tokens.rep(i,item);
}

/**********************************************************************/
/**   T o k e n i z e r                                              **/
/**********************************************************************/

int tokenLength(String line) { // char with sign, then continue char
	int i = 1;
	char cl;
	int l = line.length();
	if (l==0) return 0;
	char c = line.charAt(0);
	char d = (l > 1) ? line.charAt(1) : ' ';
	if ((c >= '0') && (c <= '9')) { 
	  for (; i<l; i++) {
	    cl = c; // last char
		c  = line.charAt(i);
		if ((c=='.') || ((c >= '0') && (c <= '9')) ||
		    ((c >= 'A') && (c <= 'F')) ||
		    ((c=='X') || (c=='x')) ||
		    ((c=='E') || (c=='e')) ||
		    ((c=='-') || (c=='+')) && ((cl=='E') || (cl=='e')))
			continue;
		return i;
	  }
	  return i;
	}
	if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || 
	    (c=='_') || (c=='$') || (c=='#') || (c=='\'')) {
	  for (; i<l; i++) {
	    cl = c; // last char
		c  = line.charAt(i);
		if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) ||
		      (c=='_') || (c=='$') || (c=='#') || (c=='\'') ||
		      ((c >= '0') && (c <= '9')) || (c=='.'))
			{cl = c; continue;}
		if ((c=='[') && (line.charAt(i+1)==']')) return i+2;
		if (cl == '.') {cl = c; continue;} // for abc . def
		return i;
	  }
	  return i;
	}
	if ((c=='[') && (l > 1) && (line.charAt(1)==']')) return 2;
	if ("+-/*=!|%&^<>".indexOf(c)  >= 0) {
	  for (; i<l; i++) {
	  	cl = c; // last char
	    c  = line.charAt(i);
	    if ((cl=='=') || ("+-/*=!|%&^<>".indexOf(c)<0))
	    	if ((cl != '=') || (c != '=')) break;
	  }
	  return i;
	}
	if (c=='"')	{
	  for (; i<l; i++) {
		c = line.charAt(i);
		if (c=='"') {i++; break;}
	  }
	  return i;
	}
	return 1;
}

public int indexOfRParen(String s) {
	int lp = s.indexOf('(');
	int rp = lp+1;
	int paren = 1;
	while ((paren>0) && (rp<s.length())) {
		char c = s.charAt(rp);
		if (c=='(') paren++;
		if (c==')') paren--;
		rp ++;
	}
	return rp;
}

public String wrap(String s) {
	int lw = 120;
	int ic = -1;
	int i  = 0;
	int il = 0;
	while (i<s.length()) {
		if (s.charAt(i)==',') ic=i;
		if (il>lw && ic>0) {
			s = s.substring(0,ic+1)+"\n    "+s.substring(ic+1);
			il=5;
			i+=il;
		}
		i++; il++;
	}
	return s;
}

private String getField(String className, String fieldName) {
	if (className == null) return null;
	if (Character.isLowerCase(className.charAt(0)))	return null;
	ClassLoader loader = this.getClass().getClassLoader();
	for (int i=0; i<tim.size(); i++) {
		String classPkg = (String)tim.get(i);
		if (classPkg.endsWith("*")) continue;
		try {
			Class<?> c = loader.loadClass(classPkg+"$"+className);
			Object val = KeyObject.getKey(c, fieldName, null, this);
			return val.toString();
		}
		catch (Exception e) {}
	}
	return null;
}

	private void setClassNameAt(int il) {
		String name = null;
		for (int i=0; i<tc.size(); i++) {
			if (Convert.o2l(tc.get(i)) <= il)
				name = tc.getKey(i);
		}
		setClassName(name);
	}

	private void setClassName(String name) {
		isCore = (name == null) || name.equals("CORE");
		if (isCore) {
			cName    = cfname;
			cType    = "Class";
		} else {
			cName  = name;
			cType  = "CoreComponent";
		}
		acName   = cName;
		tg       = (KeyVector)tgs.get(name);
		tgm      = (KeyVector)tgms.get(name);
		tfq      = (KeyVector)tfqs.get(name);
		int il= Convert.o2l(tc.get(name));
		Tokens tokens = atoken(il);
		isFactory = tokens.eqs(4,"CoreFactory");
		isTypeDef = tokens.eqs(5,"TypeDef");
	}

/**********************************************************************/
/**  Util Methods                                                    **/
/**********************************************************************/

private static Table nTab(String s) {
	Table t = new Table(2,64);
	t.append(s);
	return t;
}

private String toList(Table t) {
	String s = "";
	String[] keys = t.getKeys();
	for (int i=0; i<keys.length; i++) {
		if (i > 0) s += ", ";
		s += keys[i];
		s += "=";
		s += t.get(keys[i]);
	}
	return s;
}

/**********************************************************************/
/**   A S C I I - M A P                                              **/
/**********************************************************************/

private Tokens atoken(int index) { return alines.get(index).at; }
private void   addLine(Tokens ta)  {
	addLine(new Line(this,ta));
}
private void   addLine(Line aline) {        alines.add(aline); }
private Line   aline(int index)    { return alines.get(index);}
private Line   pline(int index)    { return alines.get(index+ilProc);}

}
