/*
 * Exposes a native file and buffer library as static methods; whether it can be used is decided
 * once, at class load, and the Java helpers fill in defaults before calling native code.
 */
package nxm.ice.lib;

import nxm.sys.lib.Shell;

public class FileIO
{
/**
 * False unless both the privilege check and the library load succeed.
 */
static private boolean canUse = initUse();

public static boolean initUse() {
	// privilege 16 is required to use the native library
	boolean use = Shell.getPriv(16);
	use = use && Shell.loadLibrary( "ice", "lib", "FileIO");
	return use;
}

public static native int fopen(String fname, int dir, int flags);

public static native long fseek( int fd, long offset);

public static native int fread( int fd, long buff, int off, int bytes);

public static native int fwrite( int fd, long buff, int off, int bytes);

public static native int freadb( int fd, Object buff, int off, int bytes);

public static native int fwriteb( int fd, Object buff, int off, int bytes);

public static native void fclose( int fd);

public static int fopen(String fname, int dir) {
	return fopen(fname,dir,0);
}

public static native byte[] allocBufferN( byte[] buf, int bytes);

public static native int freeBufferN( byte[] buf);

public static byte[] allocBuffer( int bytes) {
	// The array is 4160 bytes longer than requested; for example, 1000 gives 5160.
	byte[] buf =  new byte[bytes+64+4096];
	return allocBufferN(buf, bytes);
}

public static void freeBuffer( byte[] obj) {
	freeBufferN(obj);
}

}
