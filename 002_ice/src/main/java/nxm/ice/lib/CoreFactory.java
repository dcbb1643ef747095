package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;

/**
 * Core classes are chosen by implementation index: the positions in factoryList match the
 * constants below, so JVM is 0 and ICE is 6.
 */
public class CoreFactory {

public static final String factoryList = "JVM,CPU,PHI,GPU,MLS,VHS,ICE";
public static final int JVM = 0;
public static final int CPU = 1;
public static final int PHI = 2;
public static final int GPU = 3;
public static final int MLS = 4;
public static final int VHS = 5;
public static final int ICE = 6;

public static final int ARRAY = 0;
public static final int STREAM = 1;
public static final int BUFFER = 2;
public static final int PACKET = 3;

/**
 * Gets an instance of a concrete Core class specified by
 * <coreclassname> and <coreoptions>.  Note that <coreoptions>
 * (if present) is separated from <coreclassname> by a ';'.
 * Also, if specified, <coreoptions> overrides the option
 * from Args; a /COREOPT switch overrides both.
 *
 * @param name the name of the core class.
 * @param args the argument structure.
 * @return the new core object.
 */

public static Core getCore(String name,Args args) {
        String config = null;
        String  cflags = null;
        String opt = args.option;
        Core core;
        // A ';' at index 0 is not treated as a separator, so the name keeps it and args.option
        // stays in effect.
        int semi = name.indexOf(";");
        if( semi > 0 ) {
                opt = name.substring(semi+1);
                name = name.substring(0,semi);
        }
        opt = args.getS("/COREOPT",opt);
        // For example, an option of ICE gives the package nxm.ice.core.
        String path = "nxm."+opt.toLowerCase()+".core";
	int coreio, impl = ICE;
	if( args.getS("/CORE").equals("ICEX") )
		{ coreio = 0;  }
        else { coreio = 1;
        	impl = args.getSelectionIndex("/CORE",factoryList,0,-1);
	}
    // A VHS request with /COREDEV given is handled as ICE, so it gets the device configuration
    // below.
    if(impl == VHS && args.isPresent("/COREDEV") ) impl = ICE;
       if (impl == ICE)
        {
        	String alias = args.getS("/COREDEV","PIC1AUTO:11");
			int barIndex = alias.indexOf('|');
			int colonIndex = alias.indexOf(':');
			if(barIndex > 0) { cflags   =  alias.substring(barIndex); alias = alias.substring(0,barIndex);}
			int coreIndex = 11;
			if(colonIndex > 0) {
				String port = alias.substring(colonIndex+1);
				// A port of CORE21 and a port of 21 select the same core.
				if(port.startsWith("CORE")) port = port.substring(4);
				coreIndex = Convert.s2l(port);
				// A negative port maps above 40, e.g. -3 gives 43.
				if (coreIndex<0) coreIndex = 40-coreIndex;
				alias = alias.substring(0,colonIndex);
			}
			// Tens select the PM and units the core: 11 gives PM1CORE1 with input side 1, and 12
			// gives side 2, so odd cores read side 1 and even cores side 2.
			int pmi = coreIndex / 10;
			int ci  = coreIndex % 10;
			int side = (ci+1)%2+1;
			config = MDevIce.getConfig(args, alias);
			// Ports are added only if the device configuration does not already name them.
			if(config.indexOf(",IPORT=") < 0) config += ",IPORT=PM0CORE"+side;
			if(config.indexOf(",OPORT=") < 0) config += ",OPORT=PM"+pmi+"CORE"+ci;
			config += ",COREIO="+coreio;
			if(cflags != null) config += cflags;
       }
		core = getCore(path,name,impl);
        // /XAB and /XIO set the core flag bits 0x08 and 0x10
        if ((core != null)&& args.getState("/XAB"))  core.halo.flgs |= 8;
        if ((core != null)&& args.getState("/XIO"))  core.halo.flgs |= 0x10;
        // This runs after the flag bits are set because allocNative hands halo.flgs to the native
        // core. JVM cores get no native allocation, and config is null unless the ICE branch ran.
        if (impl >= CPU) core.allocNative(config);
        return core;
    }

/**
 * Gets an instance of a concrete Core class for the
 *  core implementation
 *
 * @param path the package path of the core class
 * @param name the name of the core class
 * @param impl the core implementation type
 * @return the new core object.
 */

public static Core getCore(String path,String name,int impl) {
        // Cores are nested classes named by implementation, e.g. path nxm.ice.core with impl GPU
        // gives nxm.ice.core.<name>$GPU.
        name = path+"."+name+"$"+Parser.get(factoryList,impl,-1);
        Core core =  (Core)Shell.getInstanceForClassName(name);
        core.halo.impl = impl;
        return core;
    }

/**
 * Gets the data format acceptable to the core implementation.
 *  @param impl the core implementation type
 *  @return the data format character.
 */

public static byte getDataType( int impl) {
  if(impl == VHS) return 'I';
  if(impl == ICE) return 'I';
  return 'F';
}

public static class TypeDef
{
public TypeDef()
	{}

}
}
