/*
 * Shared constants and C-style helpers for cores: mutable holder classes for real, complex and
 * three-component values, each created through a static or an instance stk() factory, and the
 * data-flow codes that Core.process switches on. Static wrappers cover bit fields, casts, fixed
 * point, trig in radians and in cycles, clipping, byte swaps, powers of two and small dot
 * products. The helpers keep no state; results come back as return values or are written into a
 * holder passed in.
 */
package nxm.ice.lib;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;

public class CoreCommon implements Constants,DataTypes
{
  public static class TypeDef { } // empty base type

  // structures
  public static class SxShort { public short x; public static SxShort stk() { return new SxShort(); }}
  /**
   * The instance factories build new objects just as the static stk() methods do.
   */
  public SxShort SxShort_stk() { return new SxShort(); }
  public static class SxFloat { public float x; public static SxFloat stk() { return new SxFloat(); }}
  public SxFloat SxFloat_stk() { return new SxFloat(); }
  public static class SxDouble { public double x; public static SxDouble stk() { return new SxDouble(); }}
  public SxDouble SxDouble_stk() { return new SxDouble(); }
  public static class CxShort { public short x,y; public static CxShort stk() { return new CxShort(); }}
  public CxShort CxShort_stk() { return new CxShort(); }
  public static class CxFloat { public float x,y; public static CxFloat stk() { return new CxFloat(); }
   /**
    * Copies both components from another CxFloat.
    */
   public void set (final CxFloat to) { x=to.x; y=to.y; }
  }
  public CxFloat CxFloat_stk() { return new CxFloat(); }
  public static class CxDouble { public double x,y; public static CxDouble stk() { return new CxDouble(); }}
  public CxDouble CxDouble_stk() { return new CxDouble(); }
  public static class VxShort { public short x,y,z; public static VxShort stk() { return new VxShort(); }}
  public VxShort VxShort_stk() { return new VxShort(); }
  public static class VxFloat { public float x,y,z; public static VxFloat stk() { return new VxFloat(); }}
  public VxFloat VxFloat_stk() { return new VxFloat(); }
  public static class VxDouble { public double x,y,z; public static VxDouble stk() { return new VxDouble(); }}
  public VxDouble VxDouble_stk() { return new VxDouble(); }

  // common constants
  public static final int FUNC=0, FORM=1, FLOW=2, IMPL=3, FLGS=4, SCID=5, MCID=6;
  /**
   * Flow codes for halo.flow; Core.process handles ARRAY and STREAM the same way.
   */
  public static final int ARRAY=0,STREAM=1,BUFFER=2,PACKET=3;

  // number converters
  public static int getBits(int val,int max, int min) { int v = (2<<(max-min))-1; return (val>>min)&v; }
  public static int getBits(long val,int max, int min) { int v = (2<<(max-min))-1; return (int)(val>>min)&v; }
  public static int setBits(int val,int max,int min,int set) {
    // Clears the field, then ORs in set masked to the field width: val 0, max 7, min 4, set 0xF3
    // gives 0x30.
    int v = (2<<(max-min))-1; return ((val&(~(v<<min)))|((set&v)<<min)); }
  public static long setBits(long val,int max,int min,long set) {
    long v = (2L<<(max-min))-1; return ((val&(~(v<<min)))|((set&v)<<min)); }

  public static float i2f(int x) { return (float) x; }
  public static float d2f(double x) { return (float) x; }
  public static int d2i(double x) { return (int) x; }
  public static int f2i(float x) { return (int) x; }
  public static double f2d(float x) { return (double) x; }
  public static double i2d(int x) { return (double) x; }
  /**
   * Converts to 16.16 fixed point, truncating toward zero: 1.5 gives 98304.
   */
  public static int f2x(float x) { return (int) (x*65536.0); }
  /**
   * Converts to 32.32 fixed point: 0.25 gives 1073741824.
   */
  public static long d2x(double x) { return (long) (4294967296.0*x); }

  // standard functions
  public static int min(int x,int y) { return x<y?x:y; }
  public static int max(int x,int y) { return x>y?x:y; }
  public static float fminf(float x,float y) { return x<y?x:y; }
  public static float fmaxf(float x,float y) { return x>y?x:y; }
  public static double fmin(double x,double y) { return x<y?x:y; }
  public static double fmax(double x,double y) { return x>y?x:y; }
  
  public static float sinf(double x) { return (float) Math.sin(x); }
  public static float cosf(double x) { return (float) Math.cos(x); }
  public static float tanf(double x) { return (float) Math.tan(x); }
  public static float atan2f(float y,float x) { return (float) Math.atan2(y,x); }

  // cycle based trig functions (argument in cycles of 2*pi)
  public static float sincf(double x) { return (float) Math.sin(x*6.283185307179586); }
  public static float coscf(double x) { return (float) Math.cos(x*6.283185307179586); }
  public static float tancf(double x) { return (float) Math.tan(x*6.283185307179586); }
  /**
   * The result is in cycles, from -0.5 to 0.5.
   */
  public static float atan2cf(float y,float x) { return (float) (Math.atan2(y,x)/6.283185307179586); }

  public static float fabsf(float x) { return Math.abs(x); }
  public static float invf(float x) { return 1.0f/x; }
  public static float invfi(int x) { return 1.0f/x; }
  
  public static float sqrtf(float x) { return (float) Math.sqrt(x); }
  public static float log10f(float x) { return (float) Math.log10(x); }
  
  /**
   * Math.round on a float rounds half up to an int, which then widens to float: 2.5 gives 3 and
   * -2.5 gives -2.
   */
  public static float roundf(float x) { return Math.round(x); }
  public static float floorf(float x) { return (float) Math.floor(x); }
  public static float fracf(float x) { return (x-(float) Math.floor(x)); }
  /**
   * Folds the value into [-0.5, 0.5): 0.75 gives frac(1.25) - 0.5 = -0.25.
   */
  public static float wrapf(float x) { return (fracf(x+0.5f)-0.5f); }
  public static float ceilf(float x) { return (float) Math.ceil(x); }
  
  /**
   * Java % keeps the sign of the dividend, so -5 % 3 is -2.
   */
  public static float fmodf(float x,float y) { return x%y; }
  public static float powf(float x,float y) { return (float) Math.pow(x,y); }

  public static double sin(double x) { return Math.sin(x); }
  public static double cos(double x) { return Math.cos(x); }
  public static double sinc(double x) { return Math.sin(x*6.283185307179586); }
  public static double cosc(double x) { return Math.cos(x*6.283185307179586); }
  public static double tan(double x) { return Math.tan(x); }
  public static double atan2(double y,double x) { return Math.atan2(y,x); }

  public static double fabs(double x) { return Math.abs(x); }
  public static double inv(double x) { return 1.0/x; }
  public static double sqrt(double x) { return Math.sqrt(x); }
  public static double log10(double x) { return Math.log10(x); }
  
  public static double round(double x) { return Math.round(x); }
  public static double floor(double x) { return Math.floor(x); }
  public static double ceil(double x) { return Math.ceil(x); }
  public static double frac(double x) { return (x-Math.floor(x)); }
  public static double wrap(double x) { return (frac(x+0.5)-0.5); }
  public static double fmod(double x,double y) { return x%y; }
  public static double pow(double x,double y) { return Math.pow(x,y); }

  // integer shift
  public static double divdi(double x,int k) { return x/k; }
  /**
   * Divides by 2 to the power k: k of 3 divides by 8.
   */
  public static double divp2(double x,int k) { return x/(1<<k); }
  public static double mulp2(double x,int k) { return x*(1<<k); }

  public static float divfi(float x,int k) { return x/k; }
  public static float divfp2(float x,int k) { return x/(1<<k); }
  public static float mulfp2(float x,int k) { return x*(1<<k); }
  public static float mulff(float x,float y) { return x*y; }

  public static double clip(double x,double min,double max) { return (x<min?min:(x>max?max:x)); }
  public static float clipf(float x,float min,float max) { return (x<min?min:(x>max?max:x)); }

  /**
   * Clips symmetrically to [-mm, mm].
   */
  public static double sclip(double x,double mm) { return (x<-mm?-mm:(x>mm?mm:x)); }
  public static float sclipf(float x,float mm) { return (x<-mm?-mm:(x>mm?mm:x)); }

  // os and bit routines
  public static short bswap2(int x) { short wx = (short) (x&0xffff); return (short) (((wx>>8)& 0xff) | (((wx&0xff)<<8))); }
  public static short bswap2(short x) { return ((short) (((x>>8)& 0xff) | (((x&0xff)<<8)))); }
  /**
   * Reverses all four bytes, so 0x11223344 gives 0x44332211; masking after each shift drops
   * sign-extended bits.
   */
  public static int bswap4(int x) { return ((x>>24)&0xff)|(((x>>8)& 0xff00) | ((x<<8)&0xff0000) | ((x<<24)&0xff000000)); } 

  // composite functions
  public static void pc2rcf(double pc,CxDouble rc) { double p=pc*6.283185307179586; rc.x=Math.cos(p); rc.y=Math.sin(p); }
  public static void pc2rcf(float pc,CxFloat rc) { double p=pc*6.283185307179586; rc.x=(float) Math.cos(p); rc.y=(float) Math.sin(p); }

  // pow2 functions
  public static int pow2ge(int val) { int pow=0; for(;(1<<pow)<val;pow++); return pow; }
  public static int power2ge(int val) { int pow=0; for(;(1<<pow)<val;pow++); return (1<<pow); }

  // matrix and vector functions
  public static void msumf(float[] a,float[] b,SxFloat r,int l) { r.x=0.0f; for(int i=0;i<l;i++) r.x+=(a[i]*b[i]); }
  /**
   * Multiplies the complex vector (ax, ay) by the real weights b and sums.
   */
  public static void msumcsf(float[] ax,float[] ay,float[] b,CxFloat r,int l) { r.x=0.0f; r.y=0.0f; 
    for(int i=0;i<l;i++) { r.x+=(ax[i]*b[i]); r.y+=(ay[i]*b[i]); }
  }
  public static void msumccf(float[] ax,float[] ay,float[] bx,float[] by,CxFloat r,int l) { r.x=0.0f; r.y=0.0f; 
    // Complex products without conjugation: each term is (ax + i ay)(bx + i by).
    for(int i=0;i<l;i++) { r.x+=(ax[i]*bx[i]-ay[i]*by[i]); r.y+=(ax[i]*by[i]+ay[i]*bx[i]); }
  }
}
