package nxm.ice.lib;

import java.io.FileOutputStream;
import java.io.InputStream;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.Shell;

/**
 * Presents a file as one stream: a 512-byte header, whole blocks of data, then the extended header
 * keywords.
 */
public class ICEExtract extends InputStream {
    DataFile dfi; DataFile dfo; Keywords kw;
    static int XFER = 0x10000;
	long pos_cur = 0;
	long pos_dat = 512;
	long pos_ext = 0;
	long pos_end = 0;
	double ostart = 0;	// the first element taken from the input file
	public ICEExtract() {}
	public ICEExtract(Object ref, String ifname, double start, double duration) {
		 open( ref, ifname,start,duration);
	}
	
	public boolean open(Object ref,String ifname, double start, double duration) {
	    dfi = new DataFile(ref, ifname);
        if(!dfi.open(1)) return false;
		double delta = dfi.getXDelta();
		double dbpe =dfi.getBPE();
		// Elements per 512-byte block, e.g. 64 for 8-byte elements.
		double ospblk = Math.round(512.0/dbpe);
		ostart = Math.round(start/delta);	// start is in seconds from the file's first element
		// Data length is rounded down to whole blocks, and to what the file holds after ostart:
		// 1 s at 0.001 s per element is 1000 elements, which gives 960.
		double osize = Math.max(0, Math.floor(Math.min(duration/delta, dfi.getSize()-ostart)/ospblk)*ospblk);
		dfo = new DataFile(ref,"NULL",dfi,0);
		dfo.setPacket("NONE");
		dfo.setDetached(0);
		dfo.setDataStart(pos_dat);
		dfo.setDataSize(osize*dbpe);
		dfo.setXStart(dfi.getXStart() + ostart*delta);
		dfi.seek(ostart);
		pos_ext = pos_dat+(long)dfo.getDataSize();
		kw = dfo.getKeywordsObject();
		// Counted in 512-byte blocks; with 960 8-byte elements the keywords start at byte 8192,
		// which is block 16.
		dfo.setExtStart((int)(pos_ext/512));
		dfo.setExtSize(kw.size);
		pos_end = pos_ext + kw.size;
		return true;
	}
	public int available() {
		long avail =  pos_end-pos_cur;
		// Capped at 1 MiB so the value fits an int.
		return (int) Math.min(avail,(long)0x100000);
	}
	
	public void close() {
		if (dfi != null) dfi.close();
	}

/**
 * Reads a single byte from the
 * stream.
 *
 * @return the byte read, or -1 if no byte is available.
 */

public int read() {
	byte [] b = new byte[1];
	int n = read(b, 0, 1);
	if(n <= 0) return -1;
	return b[0] & 0xFF;
}

/**
 * Reads data from the current offset into the entire buffer.
 *
 * @param b the destination buffer
 * @return the number of bytes read.
 */

public int read(byte b[]) {
	return read(b, 0, b.length);
}

/**
 * Reads data from the current offset into a partial buffer,
 * taking the header, then the data, then the extended header.
 *
 * @param b the destination buffer
 * @param off the destination offset
 * @param len the number of bytes to read.
 * @return the number of bytes read.
 */

public int read(byte  b[], int  off, int  len) {
    int ioff = off;
	if(pos_cur < pos_dat && len > 0) {
	   int xfer = (int)Math.min(len,pos_dat-pos_cur);
	   System.arraycopy(dfo.hb,(int)pos_cur,b,off,xfer);
	   off += xfer; pos_cur += xfer; len -= xfer;
	}
	if(pos_cur < pos_ext && len > 0) {
	   int xfer = (int)Math.min(len,pos_ext-pos_cur);
	   // If the data file returns fewer bytes, pos_cur stays below pos_ext and the keywords are
	   // not reached in this call.
	   xfer = dfi.read(b,off,xfer);
	   off += xfer; pos_cur += xfer; len -= xfer;
	}
	if(pos_cur < pos_end && len > 0) {
	   int xfer = (int)Math.min(len,pos_end-pos_cur);
	   System.arraycopy(kw.buf,(int)(pos_cur-pos_ext),b,off,xfer);
	   off += xfer; pos_cur += xfer; len -= xfer;
	}
	// Returns -1 once all three parts have been read, as an InputStream does at its end.
	return (off == ioff && len > 0 && pos_cur >= pos_end)? -1 : off-ioff;
}


    public long skip( long n ) {
    	  // Moves the stream position, and the input file's within the data; returns n unchanged.
    	  pos_cur += n;
    	  if (pos_cur < pos_ext) dfi.seek(ostart + Math.max(pos_cur-pos_dat, 0)/dfi.getBPE());
    	  return n; }

static public InputStream asInputStream(Object ref,
		String ifname, double start, double duration) {
		ICEExtract fis = new ICEExtract();
		boolean ok = fis.open(ref,ifname,start,duration);
	return ok?fis:null;
}

static public int toFile(String ifname, 
		double start, double duration, String ofname) {
	return toFile(Shell.getMidasContext(),ifname,start,duration,ofname);
}

static public int toFile(Object ref, String ifname, 
		   double start, double duration, String ofname) {
     InputStream fis = null;
     FileOutputStream fos = null;
     try {
		fis = asInputStream(ref,ifname,start,duration);
		fos = new FileOutputStream(ofname);
		byte [] buffer = new byte[XFER];
		int xfer;
		// Copies until a read returns 0 or less.
		do { 
			xfer = fis.read(buffer,0,XFER);
			if(xfer > 0) fos.write(buffer,0,xfer);
		} while	(xfer > 0);
		fos.close(); fis.close();
		return 0;
	 } catch (Exception e) {
     	System.out.println("Problem in ICEExtract.toFile: "+e);
     	try { if (fos != null) fos.close(); if (fis != null) fis.close(); } catch (Exception x) { }
 	 return -1;
 	}
}
}
