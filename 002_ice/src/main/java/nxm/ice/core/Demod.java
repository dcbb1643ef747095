/*
 * Turns interleaved complex samples into a real demodulated stream chosen by MODULATION. For AM,
 * FM and PM the JVM core reads float pairs and takes magnitude or phase in floating point. In LUT
 * mode it reads 16-bit integer pairs and finds phase from small interpolated fixed-point tables,
 * which are loaded through LUT.DATA or built on first table access. The last phase and the pass
 * count persist across process calls, so FM differencing and the first-sample patch see one
 * continuous stream. The CPU, VHS and ICE variants get alloc from native code.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;

public class Demod extends CoreFactory 
{
	static public class JVM extends Core
	{
		/**
		 * Current MODULATION code, one of the constants below; processSTD returns -1 for any code
		 * it does not handle.
		 */
		private int mode;
		/**
		 * Count of finished process calls; it is zero only during the first call, when the first
		 * differenced sample is patched.
		 */
		private int pass;
		/**
		 * Bit 0 turns on differencing (set for FM) and bit 1 the quadrant-offset phase (set for FM
		 * and PM); setModulation rewrites it, so LUT.FLAGS only holds if it is set after
		 * MODULATION.
		 */
		private int flags;
		/**
		 * FM and PM multiply radians by fullScale / 2π, so a phase of π comes out as fullScale /
		 * 2.
		 */
		private double fullScale;
		private boolean lut; 	// set true for fixed point lut based mode only!
		
		static final public String keyList = "L:MODULATION,D:FULLSCALE";
		/**
		 * Names follow the code order, so a name's position plus one is its code: AM at position 0
		 * is 1.
		 */
		static final public String modeList = "AM,FM,PM,LSB,USB,CW,PSK,QPSK,LUT";
		static final public int AM = 1, FM = 2, PM = 3, LSB = 4, USB = 5, CW = 6, PSK = 7, QPSK = 8, LUT = 9;

		/**
		 * Handled keys return 0; any other key goes to Core.set, and its result is returned.
		 */
		public int set ( String key, Data value )
		{
			if ( key.equals ( "MODULATION" ) ) setModulation ( value.toL() );
			else if ( key.equals ( "FULLSCALE" ) ) fullScale = value.toD();
			else if ( key.equals ( "LUT.DATA" ) ) loadFPGA ( value );
			else if ( key.equals ( "LUT.FLAGS" ) ) { flags = value.toL(); }
			else return ( super.set ( key, value ) );
			
			return ( 0 );
		}

		public Data get ( String key, byte type )
		{		
			if ( key.equals ( "KEYS" ) ) return ( new Data ( keyList ) );
			
			if ( key.equals ( "MODULATION" ) ) return ( new Data ( mode ) );
			if ( key.equals ( "MODULATIONS" ) ) return ( new Data ( modeList ) );
			if ( key.equals ( "FULLSCALE" ) ) return ( new Data ( fullScale ) );
			
			return ( super.get ( key, type ) );
		}
		
		/**
		 * Sample counts come from byte lengths. In LUT mode a sample is two 16-bit values in and
		 * one out, so 400 input bytes give 100 samples and 200 output bytes. Otherwise a sample is
		 * two floats (8 bytes) in and one float (4 bytes) out. A -1 from processSTD comes back as
		 * -4.
		 */
		public int process ( byte[] inBuf, int inLen, byte[] outBuf, int outLen )
		{
			int n = 0;
			
			if ( lut ) {
				short[] inShorts = Convert.castI ( inBuf, true );
				short[] outShorts = Convert.castI ( outBuf, false );
				n = processFPGA ( inShorts, outShorts, inLen / 4 ) * 2;
				Convert.uncast ( inShorts, inBuf, false );
				Convert.uncast ( outShorts, outBuf, true );
			} else {
				float[] inFloats = Convert.castF ( inBuf, true );
				float[] outFloats = Convert.castF ( outBuf, false );
				n = processSTD ( inFloats, outFloats, inLen / 8 ) * 4;
				Convert.uncast ( inFloats, inBuf, false );
				Convert.uncast ( outFloats, outBuf, true );
			}
			
			// The count rises after the work, so pass is still zero inside the first call's
			// demodulators.
			pass ++;
				
			return ( n );
		}

		/**
		 * This also clears flags and sets lut only for LUT, so changing the mode discards any
		 * earlier LUT.FLAGS value.
		 */
		private void setModulation ( int mode ) {
			this.mode = mode;
			flags = 0;
			if ( mode == FM ) flags |= 1;
			if ( mode == FM || mode == PM ) flags |= 2;
			lut = (mode == LUT);
		}
		
		/**
		 * Returns n. LSB, USB, CW, QPSK and LUT fall to the default and return -1.
		 */
		public int processSTD ( float[] in, float[] out, int n ) {
			switch ( mode ) {
				case AM: processAM ( in, out, n ); break;
				case FM: processFM ( in, out, n ); break;
				case PM: processPM ( in, out, n ); break;
				case PSK: processPSK ( in, out, n ); break;
				default: n = -1;
			}
			return ( n );
		}

		/**
		 * Phase of the last FM sample, kept between calls so each buffer's first step is taken
		 * from the previous buffer's end.
		 */
		private float valueLast;
		private boolean firstPass = true;
		
		/**
		 * Magnitude of each (re, im) pair: (3, 4) gives 5. n counts outputs, and the input holds
		 * 2n floats.
		 */
		private void processAM ( float[] fbi, float[] fbo, int n )
		{
			int i = 0, j = 0;
			
			while ( i < n )
			{
				float fr = fbi[ j++ ];
				float fi = fbi[ j++ ];
				fbo[ i++ ] = (float) Math.sqrt ( fr * fr + fi * fi );
			}
		}

		/**
		 * Frequency is the phase step between neighbouring samples, wrapped into [-π, π) and
		 * scaled by fullScale / 2π. For example, a last phase of 3.0 and a new phase of -3.0 give
		 * a raw step of -6.0; that is below -π, so 2π is added to give 0.283 rad.
		 */
		private void processFM ( float[] fbi, float[] fbo, int n )
		{
			float scale = (float) ( fullScale / ( 2 * Math.PI ) );
			float bound2 = (float) ( 2 * Math.PI );
			float bound = bound2 / 2;
			int i = 0, j = 0;
			
			while ( i < n ) 
			{
				float fr = fbi[ j++ ];
				float fi = fbi[ j++ ];
				float value = getPhase ( fr, fi );
				float fp = value - valueLast;
				fp = ( fp >= bound ? fp - bound2 : fp < -bound ? fp + bound2 : fp );
				fbo[ i++ ] = fp * scale;
				valueLast = value;
			}
			
			// valueLast starts at 0, so the very first step is measured from zero; it is replaced
			// by its neighbour.
			if ( pass == 0 ) fbo[ 0 ] = fbo[ 1 ];
		}
		
		/**
		 * The phase is scaled as in FM: the pair (0, 1) has phase π/2 and gives fullScale / 4.
		 */
		private void processPM ( float[] fbi, float[] fbo, int n ) 
		{
			float scale = (float) ( fullScale / ( 2 * Math.PI ) );
			int i = 0, j = 0;
			
			while ( i < n ) 
			{
				float fr = fbi[ j++ ];
				float fi = fbi[ j++ ];
				fbo [ i++ ] = scale * getPhase ( fr, fi );
			}
		}

		private void processPSK ( float[] fbi, float[] fbo, int n ) {
		}

		private float getPhase ( float dr, float di ) {
			return ( (float) Math.atan2 ( di, dr ) );
		}
		
		/*
		 * FPGA-like implementation,
		 * primary data representation is in short (16 bit) format (I-type wrt DSP platforms)
		 * Phase/magnitude/bin_adr is in unsigned short, 0x0-0xffff represents [-pi .. pi] or [0..1] 
		 * Quad phase is represented by 2-bit, and magnitude is represented by 14-bit 
		 */
		private int valueLastLUT = 0;
		
		// 1K data table, represent 32-row quarter (non-redunant part) of 64x64 LUT
		private short[] iut0, iut1, iut2, iut3;
		
		public int getLUTframe () { return ( QW ); }
		
		/**
		 * Uses a 64x64 table over the whole plane. The top 6 bits of each component pick the cell
		 * (imaginary row, real column), and the low 10 bits interpolate inside it. The tables are
		 * built on the first call.
		 */
		public int processLUT ( short[] ibi, short[] ibo, int n )
		{
			boolean diff = (flags & 1) != 0;
			boolean quad = (flags & 2) != 0;
			int i = 0, j = 0;
			if ( lut0 == null ) initLUT ();
			
			while ( i < n )
			{
				int ar = ibi[ j++ ];
				int ai = ibi[ j++ ];
				// With LB = 10 and TB = 6, ar = 0x0c00 gives column 3 and ai = 0x0400 gives row 1,
				// so k = 64 + 3 = 67.
				int k = ( ( ai & umask ) >> ( LB - TB ) ) | ( ( ar & umask ) >> LB );
				int dr = ( ar & lmask );
				int di = ( ai & lmask );
				int v = lut0[ k ] + dr * lut1[ k ] + di * lut2[ k ];
				// The tables use 2^30 per π, and the slopes were already divided by 1024, so
				// dropping 15 more bits maps ±π to ±32768.
				v >>= ( LB + QB );
				ibo[ i++ ] = (short)( diff ? v - valueLastLUT : v );
				valueLastLUT = v;
			}
			
			if ( diff && pass == 0 ) ibo[ 0 ] = ibo[ 1 ];
			return ( n );
		}

		/**
		 * 16 bits per sample, 5 or 6 index bits per axis for a quadrant or the full plane, and 10
		 * bits interpolated inside a cell.
		 */
		private static final int DB = 16, QB = 5, TB = QB + 1, LB = DB - TB;
		private static final int QW = 1 << QB, TW = 1 << TB, LW = 1 << LB;
		/**
		 * tmask = 63, lmask = 0x3ff and umask = 0xfc00, the six high bits of a 16-bit word.
		 */
		private static final int tmask = TW - 1, lmask = LW - 1, umask = 0xffff ^ lmask;
		private int[] lut0, lut1, lut2, lut3;
		
		/**
		 * Cell (i, j), for i and j in [-32, 32), covers 1024 counts per axis and is stored at the
		 * two's-complement low 6 bits of each index, which match the top bits of a sample. The
		 * value is taken at the cell centre, then moved to the corner by subtracting half of each
		 * slope.
		 */
		private void initLUT () {
			int k = 0;
			double h = 0.5;
			lut0 = new int[ 1 << ( 2 * TB ) ];
			lut1 = new int[ 1 << ( 2 * TB ) ];
			lut2 = new int[ 1 << ( 2 * TB ) ];
			lut3 = new int[ 1 << ( 2 * TB ) ];
			for ( int j = -QW; j < QW; j++ ) for ( int i = -QW; i < QW; i++ ) {
				k = ( i & tmask ) | ( ( j & tmask ) << TB );
				lut0[ k ] = lutval ( j + h, i + h );
				lut1[ k ] = lutval ( j + h, i + 1 ) - lutval ( j + h, i + 0 );
				lut2[ k ] = lutval ( j + 1, i + h ) - lutval ( j + 0, i + h );
				// Shifting left and then arithmetically right by one keeps each slope modulo 2^31,
				// which is a full turn at 2^30 per π. A step across the ±π seam such as 2^31 - 100
				// therefore becomes -100.
				lut1[ k ] <<= 1; lut1[ k ] >>= 1; lut2[ k ] <<= 1; lut2[ k ] >>= 1;
				lut3[ k ] = lut0[ k ];
				lut0[ k ] -= lut1[ k ] / 2 + lut2[ k ] / 2;
				// The slopes are divided by 1024 here, so a 10-bit offset times a slope stays in
				// the 2^30 scale.
				lut1[ k ] >>= LB; lut2[ k ] >>= LB; 
			}
		}
		
		private int valueLastFPGA = 0;
		private static final double scaleAMP = (1L << 31), scaleLUT = (1 << 30);
		
		/**
		 * Each sample is rotated into the first quadrant and looked up in a 32x32 table with
		 * interpolation. The quadrant offset is then added back on a 16-bit turn, where 0x4000 is
		 * 90 degrees. This method builds no tables, so iut0 to iut2 must already exist from
		 * LUT.DATA or from a table access.
		 */
		public int processFPGA ( short[] ibi, short[] ibo, int n )
		{
			boolean diff = (flags & 1) != 0;
			boolean quad = (flags & 2) != 0;
			int i = 0, j = 0;
			
			while ( i < n )
			{
				int ar = ibi[ j++ ];
				int ai = ibi[ j++ ];
				int br, bi, qa;
				
				// fold into the first quadrant and remember the quadrant offset
				if ( ar < 0 ) {
					// The third quadrant turns by half a turn, the second by -90 degrees to (ai,
					// -ar), and the fourth by +90 degrees to (-ai, ar); qa holds the turn to add
					// back.
					if ( ai < 0 ) { br = -ar; bi = -ai; qa = 0x8000; }
					else { br = ai; bi = -ar; qa = 0x4000; }
				} else if ( ai < 0 ) { br = -ai; bi = ar; qa = 0xc000; }
				else { br = ar; bi = ai; qa = 0x0000; }
				
				// -32768 folds to 32768, one past the table's last cell, so it is taken as 32767
				br = Math.min ( br, 0x7fff ); bi = Math.min ( bi, 0x7fff );
				
				// Both values are at most 0x7fff, so bits 10 to 14 give a row and column of 0..31:
				// br = 0x7fff and bi = 0x0400 give column 31, row 1 and k = 63.
				int k = ( ( bi & umask ) >> ( LB - TB + 1 ) ) | ( ( br & umask ) >> LB );
				int dr = ( br & lmask );
				int di = ( bi & lmask );
				// The slopes are stored as whole-cell steps, so each 10-bit offset product is
				// shifted down by LB here.
				int v = iut0[ k ] + ( ( dr * iut1[ k ] ) >> LB ) + ( ( di * iut2[ k ] ) >> LB );
				// With quad, the tables keep one spare bit (shift 14), so v >> 1 puts a quadrant
				// on 0..0x4000 before qa is added. Without quad the tables were shifted by 16, and
				// v << 1 restores the scale.
				if ( quad ) v = qa + ( v >> 1 ); else v <<= 1;
				int vv = v;
				// The short cast wraps the step around the 16-bit turn: a last value of 0xfff0 and
				// a new value of 0x0010 give 32.
				if ( diff ) vv -= valueLastFPGA;
				ibo[ i++ ] = (short)vv;
				valueLastFPGA = v;
			}
			
			if ( diff && pass == 0 ) ibo[ 0 ] = ibo[ 1 ];
			return ( n );
		}

		/**
		 * Fills the quadrant tables at cell centres for i and j in 0..31, with the same seam wrap
		 * and corner shift as initLUT. The mode and the quad flag in effect at that moment fix the
		 * values, and later flag changes do not rebuild the tables. iut3 holds amplitude at 2^15
		 * per unit.
		 */
		private void initFPGA () {
			double h = 0.5;
			
			boolean diff = (flags & 1) != 0;
			boolean quad = (flags & 2) != 0;

			iut0 = new short[ 1 << ( 2 * QB ) ];
			iut1 = new short[ 1 << ( 2 * QB ) ];
			iut2 = new short[ 1 << ( 2 * QB ) ];
			iut3 = new short[ 1 << ( 2 * QB ) ];
			
			for ( int j = 0; j < QW; j++ ) for ( int i = 0; i < QW; i++ ) {
				int k = ( i & tmask ) | ( ( j & tmask ) << QB );
				int coef0 = lutval ( j + h, i + h );							// PM
				int coef1 = lutval ( j + h, i + 1 ) - lutval ( j + h, i + 0 );	// DR
				int coef2 = lutval ( j + 1, i + h ) - lutval ( j + 0, i + h );	// DI
				int amp = lutamp ( j + h, i + h );
				coef1 <<= 1; coef1 >>= 1; coef2 <<= 1; coef2 >>= 1;
				coef0 -= coef1 / 2 + coef2 / 2; 
				int shift = (quad) ? 14 : 16;
				iut0[ k ] = (short)( coef0 >> shift );
				iut1[ k ] = (short)( coef1 >> shift );
				iut2[ k ] = (short)( coef2 >> shift );
				iut3[ k ] = (short)( amp >> 16 );
			} 
		}
		
		/**
		 * Reads 4096 values: tables 0 to 3 in turn, each 32 rows of 32. The tables are allocated
		 * first, so setLUTentry finds iut0 set and does not replace them with computed values.
		 */
		private void loadFPGA ( Data dd )
		{
			int i = 0;
			int fs = QW;
			
			iut0 = new short[ 1 << ( 2 * QB ) ];
			iut1 = new short[ 1 << ( 2 * QB ) ];
			iut2 = new short[ 1 << ( 2 * QB ) ];
			iut3 = new short[ 1 << ( 2 * QB ) ];

			for ( int tn = 0; tn <= 3; tn++ ) { 
				for ( int y = 0; y < fs; y++ ) for ( int x = 0; x < fs; x++ ) {
					setLUTentry ( tn, y * fs + x, dd.getI ( i++ ) );
				}
			}
		}
		
		/**
		 * Arguments are cell coordinates, one unit per 1024 counts. AM gives the magnitude with 32
		 * as one; FM and PM give atan2 / π. Both are scaled by 2^30, so (1, 1) gives 2^28 for FM.
		 * Other modes leave the value at 0.
		 */
		private int lutval ( double imag, double real )
		{
			// FIXME add other modulations
			double value = 0;
			
			if ( imag == 0 && real == 0 ) return ( 0 );
			
			switch ( mode ) {
				case AM: value = Math.sqrt ( ( real /= QW ) * real + ( imag /= QW ) * imag ); break;
				case FM:
				case PM: value = Math.atan2 ( imag, real ) / Math.PI; break;
			}
			
			return ( (int)( value * scaleLUT ) );
		}

		/**
		 * Magnitude with 32 as one, scaled by 2^31 and capped at 2^31 - 1 to fit an int; the
		 * corner (32, 32), about 1.414, is capped.
		 */
		private int lutamp ( double imag, double real )
		{
			// FIXME only did AM
			double value = Math.sqrt ( ( real /= QW ) * real + ( imag /= QW ) * imag );
			return ( (int) Math.min ( ( 1L << 31 ) - 1, value * scaleAMP ) );
		}

		/**
		 * Table 1, 2 or 3 picks iut1 to iut3, and any other number picks iut0; the tables are
		 * built on first use.
		 */
		public short getLUTentry ( int tn, int index )
		{
			if ( iut0 == null ) initFPGA ();
			
			short[] tab = ( tn == 1 ? iut1 : tn == 2 ? iut2 : tn == 3 ? iut3 : iut0 );
									
			return ( tab[ index ] );
		}
		
		/**
		 * The index is row times 32 plus column, in the range 0..1023.
		 */
		public void setLUTentry ( int tn, int index, short value )
		{
			if ( iut0 == null ) initFPGA ();
			
			short[] tab = ( tn == 1 ? iut1 : tn == 2 ? iut2 : tn == 3 ? iut3 : iut0 );
									
			tab[ index ] = value;
		}

		public int getFlags () { return ( flags ); }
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
