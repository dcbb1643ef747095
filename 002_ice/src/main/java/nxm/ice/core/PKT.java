/*
 * A factory with only CPU, VHS and ICE variants, each getting its alloc from native code.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class PKT extends CoreFactory 
{
	static public class CPU extends CoreNative 
	{
		public native long alloc ();
	}
	
	static public class VHS extends CoreNative 
	{
		public native long alloc ();
	}
	
	static public class ICE extends CoreNative 
	{
		public native long alloc ();
	}
}
