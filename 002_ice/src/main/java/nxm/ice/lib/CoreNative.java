package nxm.ice.lib;

import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

/**
 * This class implements the generic Core API using the hooks
 * defined in the native library. This is a base class for use with
 * native Core implementations. The original Core API methods are
 * overriden by the corresponding native methods.
 *
 */

public class CoreNative extends Core {

/** Handle representing the core instance in the native code. */
protected long handle;
/**
 * The configuration string last passed to allocNative.
 */
protected String config;
/** Flag indicating if native access is supported by the Core class. */
public static boolean useNative = false;
public native long alloc();
public native int config(long hCore,int cmd, int param);
public native int init(long hCore);
public native int setkey(long hCore, String key, char type, byte[] pdata, int size);
public native int getkey(long hCore, String key, char type, byte[] pdata, int size);
public native int open(long hCore);
public native int work(long hCore, byte[] buf1, int n1, byte[] buf2, int n2,
                        byte[] buf3, int n3, byte[] buf4, int n4);
public native int workl(long hCore, long in, int ndlen, long out, int nolen);
public native int free(long hCore);

public CoreNative() {
	// The shared library is loaded before the subclass library. Since loadNative throws on
	// failure, useNative becomes true once any instance is built.
	useNative |= loadNative("nxm.ice.lib.CoreNative");
	loadNative(getClass().getName());
}

private static boolean loadNative(String libName) {
     boolean ok = Shell.loadLibrary(libName);
     if(!ok) throw new MidasException("Problem with load of native library: "+libName);
     return ok;
}
/**
 * Sets the formats in the native core (config command 1).
 *
 * @param dfmt the first format.
 * @param ufmt the second format.
 * @return the result of the native config call.
 */

public int setFormats( String dfmt, String ufmt) {
	return config(handle,FORM,
	               getFormats(dfmt,ufmt));
}
/**
 * Sets the inter-process Message Core ID (config command 6).
 *
 * @param mcid the MessageCore ID.
 * @return the result of the native config call.
 */

public int setMCID( int mcid) {
	return config(handle,MCID,mcid);
}

/**
 * Allocates and initializes a native core associated with this core.
 *
 * @param cfg the native core configuration.
 */

public void allocNative(String cfg ) {
	// The implementation, flow and flags settings must reach the native core before init. A handle
	// of zero means alloc failed, and the exception stops any native call with it.
	config = cfg;
	handle = alloc();
	if(handle == 0) throw new MidasException("Problem with alloc of native config="+ cfg);
	// config commands: 3 = implementation, 2 = flow, 4 = flags
	config(handle,IMPL,halo.impl);
	config(handle,FLOW,halo.flow);
	config(handle,FLGS,halo.flgs);
	init(handle);
}

/**
 * Sets the value corresponding to a passed key in the native core.
 * A value of type 'A' is passed to the native core as type 'S'.
 * If the native core does not accept the key, the Core
 * implementation is used instead.
 *
 * @param key the passed key.
 * @param value the passed value.
 * @return the native result, or the Core result if the native one is negative.
 */


public synchronized int set( String key, Data value) {
	char ctype = (char)value.type;
	if(ctype == 'A') ctype = 'S';
	// The native size is in bytes: size elements times bytes per element.
	int  slen =  setkey( handle, key, ctype, value.buf, value.size*value.bpe);
	// A negative native result means the key was not accepted there.
	if(slen < 0) slen = super.set( key, value);
	return slen;
}

/**
 * Gets the value corresponding to a passed key from the native core.
 * A key of the form "t:<key>" selects the type character t.
 * Values of type 'S' are returned as type 'A', padded with zeros
 * to a multiple of 8 bytes. If the native core returns nothing,
 * the Core implementation is used instead.
 *
 * @param key the passed key.
 * @param type the type code.
 * @return the value corresponding to the passed key.
 * @see Data
 */
 
public synchronized Data get( String key, byte type) {
	// Native values are limited to this 256-byte buffer.
	byte[] buffer = new byte[256];
	char  ctype = (char)type;
	// A prefix such as "L:" changes only the type sent to the native core. The conversion and
	// returned type below follow the type argument.
	if(key.length() > 2 && key.charAt(1) == ':') {
		ctype = key.charAt(0);
		key = key.substring(2);
	}
	int  slen =  getkey( handle, key, ctype, buffer, buffer.length);
	if(type == 'S') {
	 type = 'A';
	 while(slen > 0 && (slen % 8) != 0) buffer[slen++] = 0;
	}
	if( slen > 0)  return new Data( buffer, 0, slen, type, 1);
	// When type was 'S', this fallback is asked for 'A', and it gets the key without its prefix.
	return super.get( key, type);
}
/**
 * Opens the native core.
 * @return the result of the native open call.
 *
 */

public int open() {
	return open( handle);
}
/* Processing methods*/

/**
 * Runs the native core with no buffers.
 *
 * @return the result of the native work call.
 *
 */

public synchronized int process( ) {
	// process, set and get are synchronized on this core, so their calls on one instance do not
	// overlap in the native code.
	return work(handle, null, 0, null, 0, null, 0, null, 0);
}
/**
 * Runs the native core on one buffer.
 *
 * @param buf1 the first buffer
 * @param n1 the first buffer length
 * @return the result of the native work call.
 *
 */

public synchronized int process(byte [] buf1, int n1) {
	return work(handle,buf1,n1,null,0,null,0,null,0);
}

/**
 * Runs the native core on two buffers, passed as the
 * first and third native buffers.
 *
 * @param buf1 the first buffer
 * @param n1 the first buffer length
 * @param buf2 the second buffer
 * @param n2 the second buffer length
 * @return the result of the native work call.
 *
 */

public synchronized int process(byte[] buf1,
                       int n1, byte[] buf2, int n2) {
	return work(handle,buf1,n1,null,0,buf2,n2,null,0);
}

/**
 * Runs the native core on three buffers.
 *
 * @param buf1 the first buffer
 * @param n1 the first buffer length
 * @param buf2 the second buffer
 * @param n2 the second buffer length
 * @param buf3 the third buffer
 * @param n3 the third buffer length
 * @return the result of the native work call.
 *
 */

public synchronized int process(byte[] buf1,
                       int n1, byte[] buf2, int n2, byte[] buf3, int n3) {
	return work(handle,buf1,n1,buf2,n2,buf3,n3,null,0);
}

/**
 * Runs the native core on four buffers.
 *
 * @param buf1 the first buffer
 * @param n1 the first buffer length
 * @param buf2 the second buffer
 * @param n2 the second buffer length
 * @param buf3 the third buffer
 * @param n3 the third buffer length
 * @param buf4 the fourth buffer
 * @param n4 the fourth buffer length
 * @return the result of the native work call.
 *
 */

public synchronized int process(byte[] buf1,
                       int n1, byte[] buf2, int n2, byte[] buf3, int n3, byte[] buf4, int n4) {
	return work(handle,buf1,n1,buf2,n2,buf3,n3,buf4,n4);
}

/**
 * Frees the native core.
 *
 * @return the result of the native free call.
 *
 */

public int close() {
	return free( handle);
}

}
