/*
 * Declares a core factory holding three native-backed cores, each of which only declares alloc,
 * and one pure-Java core, JVM, that decimates a sample stream. JVM takes its decimation factor
 * through set and get under the key DECIMATION. It reads sample sizes from the format word in
 * open, then copies every dec-th sample in each process call and carries the phase across calls.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;

public class User extends CoreFactory //=====================================================================
{
  // cores implemented in c/c++

  public static class CPU extends CoreNative {
    public native long alloc();
    public CPU() { super(); }
  }
  public static class VHS extends CoreNative {
    public native long alloc();
    public VHS() { super(); }
  }
  public static class ICE extends CoreNative {
    public native long alloc();
    public ICE() { super(); }
  }

  // java implemented cores

  public static class JVM extends Core {
    /**
     * Decimation factor; 1 copies every sample.
     */
    private int dec = 1;
    private int ioff,ibps,obps;

    public int set(String key,Data data) {
      if(key.equals("DECIMATION")) {
        dec = data.toL();
        return 0;
      } else return super.set(key,data);
    }
    public Data get(String key,byte type) {
      if(key.equals("DECIMATION")) {
        return new Data(dec);
      } else return super.get(key,type);
    }

    public int open() {
      ioff = 0;
      // Sizes come from the low byte of halo.fmts for io 1 and the next byte for io 2, so the
      // format word must be set before open; left at zero, both come out as 2 bytes.
      ibps = getFormatBytes(1);
      obps = getFormatBytes(2);
      return 0;
    }
    public int process(byte[] in,int inLen,byte[] out,int outLen) {
      int iy=0,in_n,out_n=0;
      in_n = inLen/ibps;
      iy = ioff;

      if(ibps == 1) {
        for(;iy < in_n;iy+=dec) { out[out_n++] = in[iy]; }
      } else
      if(ibps == 2) {
        short[] ip = Convert.castI(in,true);
        short[] op = Convert.castI(out,false);
        for(;iy < in_n;iy+=dec) { op[out_n++] = ip[iy]; }
        Convert.uncast(ip,in,false);
        Convert.uncast(op,out,true);
      } else 
      if(ibps == 4) {
        int[] ip = Convert.castL(in,true);
        int[] op = Convert.castL(out,false);
        for(;iy < in_n;iy+=dec) { op[out_n++] = ip[iy]; }
        Convert.uncast(ip,in,false);
        Convert.uncast(op,out,true);
      }
      // Keeps the phase for the next block: with 10 samples and dec 3 the picks are 0, 3, 6 and 9,
      // iy ends at 12, and the next block starts at index 2.
      ioff = iy%in_n;
      // The result is in bytes written, not samples.
      return out_n*obps;
    }
  }
}
