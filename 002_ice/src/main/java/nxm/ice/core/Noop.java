/*
 * Decimates a stream by copying every dec-th element, each 1, 2 or 4 bytes wide, from the first
 * input buffer to the first output buffer. open must run before process, because it fixes the
 * buffers and element widths. ioff carries the decimation phase from one call to the next, so the
 * spacing stays even across buffer boundaries.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;

public class Noop extends CoreFactory 
{
	static public class JVM extends Core
	{
		/**
		 * One element is kept in every dec; dec must be at least 1 for the loop to advance.
		 */
		private int dec = 1;
		private int rate;
		private int frame;
		private int flags;
		private int ioff;
		private int ibps, obps;
		private CoreComponent.Buffer bi, bo;

		
		public int set ( String key, Data value )
		{
			if ( isMatch ( key, "L:DECIMATION" ) ) dec = value.toL();
			else if ( isMatch ( key, "L:RATE" ) ) rate = value.toL();
			else if ( isMatch ( key, "L:FRAME" ) ) frame = value.toL();
			else if ( isMatch ( key, "L:FLAGS" ) ) { flags = value.toL(); }
			else return ( super.set ( key, value ) );
			
			return ( 0 );
		}

		public Data get ( String key, byte type )
		{		
			int value;
			
			if ( isMatch ( key, "L:DECIMATION" ) ) value = dec;
			else if ( isMatch ( key, "L:FRAME" ) ) value = frame;
			else if ( isMatch ( key, "L:FLAGS" ) ) value = flags;
			else if ( isMatch ( key, "L:RATE" ) ) value = rate;
			else return ( super.get ( key, type ) );
	
			return ( new Data ( value ) );
		}
		
		public int open ()
		{
			ioff = 0;
			bi = halo.bi1;
			bo = halo.bo1;
			ibps = getFormatBytes ( 1 );
			obps = getFormatBytes ( 2 );

			return ( 0 );
		}
	
		public int process ()
		{
			int n = 0;
			// n1 counts whole input elements. With n1 = 10, dec = 3 and ioff = 0, the copy takes
			// elements 0, 3, 6 and 9 and ends at i = 12, so the next buffer starts at element 2.
			int i = ioff, n1 = bi.len / ibps;

			// Elements are copied at the input width; any other width copies nothing and returns
			// 0.
			if ( ibps == 1 ) {
				byte[] a = bi.b;
				byte[] b = bo.b;	

				while ( i < n1 ) {
					b[ n++ ] = a[ i ];
					i += dec;
				}
			} else if ( ibps == 2 ) {
				short[] a = Convert.castI ( bi.b, true );
				short[] b = Convert.castI ( bo.b, false );
	
				while ( i < n1 ) {
					b[ n++ ] = a[ i ];
					i += dec;
				}
				
				Convert.uncast ( a, bi.b, false );
				Convert.uncast ( b, bo.b, true );
			} else if ( ibps == 4 ) {
				int[] a = Convert.castL ( bi.b, true );
				int[] b = Convert.castL ( bo.b, false );
	
				while ( i < n1 ) {
					b[ n++ ] = a[ i ];
					i += dec;
				}
				
				Convert.uncast ( a, bi.b, false );
				Convert.uncast ( b, bo.b, true );
			}
			
			// carry the decimation phase over to the next buffer
			ioff = i % n1;
								
			// The byte count uses the output width obps.
			return ( n * obps );
		}
	}
	
	public static class CPU extends CoreNative 
	{
		public native long alloc ();
	}
	
	public static class VHS extends CoreNative 
	{
		public native long alloc ();
	}
	
	public static class ICE extends CoreNative 
	{
		public native long alloc ();
	}
}
