package nxm.ice.lib;

import java.io.File;

import nxm.sys.lib.Convert;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.Native;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
*  IceBlockResource is an IOResource subclass that provides block-oriented I/O to RAM disk,
*  IceFS and PIC resources.
*
*  RAM disk locations are looked up in the AUX results table. Each RAM block is described by
*  a .det file holding its physical offset and allocated size, and is accessed through a
*  DMA map on an ICEPIC device.
*
*  Supported URL forms:
*  ramd:	RAM disk block
*  ice:		RAM disk block, or .../icefsN, .../picN, .../qicN resources
*  file:	plain file path
*/
public class IceBlockResource extends IOResource {
/**
 * Handle from FileIO.fopen; 0 means no file is open, so RAM blocks do their I/O through map
 * instead.
 */
private int fb;
private File file;
/**
 * Page size for new RAM blocks; psize is rounded up to a multiple of it.
 */
private static int PGSZ = 8192;	
private static int CBSZ = 131072;	// write cache flush threshold
/**
 * Block offset within the raw disk, read from or written to the .det file; getPhysicalAddress adds
 * rdaddr to it.
 */
private long paddr = -1;	  	
private long psize;			// allocated block size
private long rdaddr;			// raw disk address
private long rdsize;			// raw disk size
private String rdpath;			// directory holding the .det block descriptors
public  MDevIce  pic;			// PIC device for I/O
public  DevIce.DmaMap map;		// DMA map for RAM blocks
public  int type;
public  int devno;
public  int clen = 0;			// bytes held in the write cache
/**
 * Created only for .pkt files in openIFS; null means writes go straight to fb.
 */
public  byte[] cbuf = null;

public static String typeList = "Ram,IceFS,PIC,QIC,PAC"; // Block I/O ICE resources  
/**
 * Values for type; open() handles only RAM, IFS and PIC.
 */
public static int RAM = 1;
public static int IFS = 2;
public static int PIC = 3;
public static int QIC = 4;
public static int PAC = 5;

public boolean exists() {
    return file.exists();
    }

public boolean isFile() {
    return true;
    }

public void setURL(String str) {
    super.setURL(str);
    if (str.startsWith("ramd:")) {
	type = RAM;
	str = str.substring(5);
	} 
    else if (str.startsWith("ice:")) {
	int i;
	type = RAM;
	str = str.substring(4);
	// Needs text before the marker. The single digit after it is 1-based, so "/pic2" gives devno
	// 1. A later match overrides an earlier one.
	if ((i = str.indexOf("/icefs")) > 0) {
	    type = IFS;
	    devno = Convert.s2l(str.substring(i+6,i+7)) - 1;
	    }
	if ((i = str.indexOf("/pic")) > 0) {
	    type = PIC;
	    devno = Convert.s2l(str.substring(i+4,i+5)) - 1;
	    }
	if ((i = str.indexOf("/qic")) > 0) {
	    type = QIC;
	    devno = Convert.s2l(str.substring(i+4,i+5)) - 1;
	    }
	} 
    else if (str.startsWith("file:")) {  // plain file path
	type = IFS;
	str = str.substring(5);
	}
    else
	type = IFS;
    file = new File(str);
    }

public boolean open() {
    if (type == RAM)
        openRAM();
    else if (type == PIC)
	openPIC();
    else if (type == IFS)
	openIFS();
    else
	M.error("IceBlockResource type=" + type + " not handled yet");
    return isOpen;
    }

/*  RAM blocks are located through the AUX table entry for their directory and
    accessed through a DMA map on an ICEPIC device.
*/
public boolean openRAM() {
    isOpen = false;
    String devn = null;
    String auxstr = null;
    // Prefix through the last '/'. The first AUX entry that starts with it supplies the disk
    // fields below.
    String path = urlstr.substring(0,urlstr.lastIndexOf('/') + 1);
    rdpath = path.substring(4);
    Table auxtbl = (Table) M.results.get("AUX");
    Table.Iterator ti = auxtbl.iterator();
    while (auxstr == null && ti.getNext()) {
	String s = ti.value.toString();
	if (s.startsWith(path))
	    auxstr = s;
	}
    if (auxstr == null)
	M.error("IceBlock AUX entry not found for: " + urlstr);
    // get rdpath, devn, rdaddr, rdsize from auxstr
    Parser p = new Parser(auxstr);
    rdpath = p.get(1).substring(5);
    devn   = p.get(2);
    rdaddr = Convert.s2xl(p.get(3));
    rdsize = Convert.s2xl(p.get(4));
    // A URL that names only the directory stops here. rdpath, rdaddr and rdsize are then loaded,
    // but no block is opened.
    if (urlstr.endsWith("/"))
	return false;
    pic = new MDevIce(M,"ICEPIC,DEVNO=0,IOM=NONE,PM=NONE");
    long maxalloc = M.results.getL("ENV.ICE.MAXALLOC",-1);
    if (maxalloc > 0)
        pic.setMaxAlloc(maxalloc << 20);
    if (rdaddr == 0 && rdsize != 0) { // no base address given, take it from the device
	pic.open();
	rdaddr = pic.phys2long(pic.getKeyL(0, 0x81));
	pic.close();
	}
    // get allocated address from the .det descriptor file
    byte[] detbuf = new byte[16];
    // Opens an existing block. The .det file holds paddr, then psize, 8 bytes each, and length is
    // clipped to psize.
    if (dir <= 0) { // just open it and find the block
	int fd = Native.fopen(file.toString(),dir);
	Native.freadb(fd, detbuf, 0, 16);
	if (fd != 0) Native.fclose(fd);
	paddr = Convert.unpackX(detbuf, 0);
	psize = Convert.unpackX(detbuf, 8);
	length = Math.min(length,psize);
	}
    else {  // dir > 0 allocating a new Block
	// Held from the placeholder write to the final descriptor, so concurrent allocators do not
	// pick the same gap.
	lockFileAlloc();
    	int fd = Native.fopen(file.toString(),dir);
	// The placeholder is at -1 with size 1, so it ends at address 0. getAllocation reads it back,
	// sorts it first, and so counts the gap from 0 to the first block.
	Convert.packX(detbuf, 0, -1L);
	Convert.packX(detbuf, 8, 1L);
	Native.fwriteb(fd, detbuf, 0, 16);
	// Rewind so the final descriptor overwrites the placeholder.
	Native.fseek(fd, 0L);
	// Example: length 10000 rounds up to 16384.
	psize = (length + (PGSZ-1)) / PGSZ * PGSZ;
	getAllocation();
	Convert.packX(detbuf, 0, paddr);
	Convert.packX(detbuf, 8, psize);
	Native.fwriteb(fd, detbuf, 0, 16);
	if (fd != 0) Native.fclose(fd);
	lockFileFree();
	}

    map = pic.getMap();
    map.mode = 2;
    map.bytes = length;
    map.paddr = getPhysicalAddress();
    map.dev = pic;
    map.devn = null;
    map.setPaged(Shell.ostag.startsWith("lin"));
    isOpen = true;
    return isOpen;
    }

public boolean openPIC() {
    isOpen = false;
    paddr = 0;		// a PIC device has no .det block: its I/O starts at its offset 0
    fb = FileIO.fopen("/dev/" + file.toString(), dir);
    FileIO.fseek(fb,getPhysicalAddress());
    isOpen = (fb != 0);
    return isOpen;
    }

public boolean openIFS() {
    isOpen = false;
    int flags = 0;
    // Direct I/O defaults on for .det files and the cache for .pkt files. The USEDIRECT and
    // USETHREADED qualifiers change only the flags.
    boolean direct = urlstr.endsWith(".det");
    boolean cache = urlstr.endsWith(".pkt");
    boolean thread = false;
    if (qualTable != null)
        direct = qualTable.getState("USEDIRECT",direct);
    if (qualTable != null)
        thread = qualTable.getState("USETHREADED",thread);
    if (direct) flags |= 4;	// direct I/O
    if (thread) flags |= 8;	// threaded I/O
    fb = FileIO.fopen(file.toString(), dir, flags);
    isOpen = (fb != 0);
    length = file.length();
    if (cache) {
	cbuf = new byte[CBSZ + 4096];	// caching may exceed CBSZ before flush
	clen = 0;
	}
    return isOpen;
    }

public boolean close() {
    // Cached bytes must reach the file before fb is closed.
    if (clen > 0)
	flushCache();
    if (isOpen && type == PIC && pic != null)
	pic.close();
    if (!isOpen)
	return false;
    if (fb != 0)
	FileIO.fclose(fb);
    if (map != null) {
	map.close(10);
	}
    isOpen = false;
    return true;
    }

public boolean delete() {
    return file.delete();
    }

public long getLength() {
    return length;
    }

public boolean seek(long offset) {
    // Flush before moving so cached bytes land at the old position. This also happens when the
    // offset does not change.
    if (clen > 0)
	flushCache();
    if (offset == this.offset)
        return true;
    this.offset = offset;
    if (fb != 0) FileIO.fseek(fb, offset);
    return true;
    }

public long avail() {
    return length - offset;	// returns total length available if READ
    }

public int read(byte[] buf, int boff, int bytes) {
    // Never reads past length; at the end of data it returns 0.
    bytes = (int)Math.min(bytes,(length - offset));
    if (map != null) {
	long vaddr = map.getVirtualAddress(offset,bytes);
	Native.p2ja(vaddr, 0, buf, boff, bytes);
	}
    else
	FileIO.freadb(fb, buf, boff, bytes);
    offset += bytes;
    return bytes;
    }

private void flushCache() {
    FileIO.fwriteb(fb,cbuf,0,clen);
    clen = 0;
    }

public int write(byte[] buf, int boff, int bytes) {
    if (map != null) {
	// Mapped writes past length grow the block (checkAllocation) and are clipped to what fits.
	// Cached and file writes can extend past it.
	bytes = checkAllocation(bytes);
	long vaddr = map.getVirtualAddress(offset,bytes);
	Native.ja2p(buf, boff, vaddr, 0, bytes);
	}
    else if (cbuf != null) {
	// The flush comes only before a copy, so clen can exceed CBSZ by one write; it comes too when
	// this write would not fit behind the cached bytes. A write larger than cbuf goes to the file.
	if (clen >= CBSZ || clen + bytes > cbuf.length) flushCache();
	if (bytes > cbuf.length)
	    FileIO.fwriteb(fb, buf, boff, bytes);
	else {
	    System.arraycopy(buf,boff,cbuf,clen,bytes);
	    clen += bytes;
	    }
	}
    else
	FileIO.fwriteb(fb, buf, boff, bytes);
    offset += bytes;
    return bytes;
    }


public int read(long lbuf, int boff, int bytes) {
    bytes = (int)Math.min(bytes,(length - offset));
    if (map != null) {
	long vaddr = map.getVirtualAddress(offset,bytes);
	Native.p2p(vaddr, 0, lbuf, boff, bytes);
	}
    else
	FileIO.fread(fb, lbuf, boff, bytes);
    offset += bytes;
    return bytes;
    }

public int write(long lbuf, int boff, int bytes) {
    if (map != null) {
	bytes = checkAllocation(bytes);
	long vaddr = map.getVirtualAddress(offset,bytes);
	Native.p2p(lbuf, boff, vaddr, 0, bytes);
	}
    else 
	FileIO.fwrite(fb, lbuf, boff, bytes);
    offset += bytes;
    return bytes;
    }

public String toString() {
    return "IceBlockResource: " + getURL();
    }

// Private helper functions

/* Finds the smallest free gap between existing blocks that fits psize */
private synchronized void getAllocation() {
    String[] lf = M.io.listFiles(rdpath,"*","det");
    int ndet = lf.length;
    long[] paddrs = new long[(ndet + 1)];
    long[] psizes = new long[(ndet + 1)];
    byte[] detbuf = new byte[16];
    // Insertion sort by paddr, so gaps are measured between neighbouring blocks.
    for (int i = 0; i < ndet; i++) {
	String fname = rdpath + lf[i];
	int fd = Native.fopen(fname, -1);
	Native.freadb(fd, detbuf, 0, 16);
	Native.fclose(fd);
	long paddri = Convert.unpackX(detbuf, 0);
	long psizei = Convert.unpackX(detbuf, 8);
	int j = 0;
	while (j < i && paddri > paddrs[j])
	    j++;
	for (int k = (i - 1); k >= j; k--) {
	    paddrs[(k+1)] = paddrs[k];
	    psizes[(k + 1)] = psizes[k];
	    }
	paddrs[j] = paddri;
	psizes[j] = psizei;
	}
    paddr = -1;
    // Slot ndet is a sentinel at rdsize, so the last gap runs to the end of the disk. Starting
    // minsize at rdsize admits any fitting gap.
    long minsize = paddrs[ndet] = rdsize;
    for (int n = ndet - 1; n >= 0; n--) {
	long size = paddrs[(n+1)] - (paddrs[n] + psizes[n]);
	// With <= and the downward scan, equal gaps go to the lowest address. Example: blocks ending
	// at 16384 and starting at 65536 leave a gap of 49152.
	if (size >= psize && size <= minsize) {
	    paddr = paddrs[n] + psizes[n];
	    minsize = size;
	    }
	}
    if (paddr < 0)
	M.error("Could not allocate IceBlock buffer of " + psize + " bytes");
    }

/**
 * 256 * 65536 - 1 = 16,777,215, a mask that rounds psize up to a multiple of 16 MiB.
 */
private long extent = (256 * 65536) - 1;
File lockFile;

public int checkAllocation(int bytes) {
    long next = offset + bytes;
    if (length >= next)		// no additional space required
	return bytes;
    length = next;
    if (psize >= length)	// within current allocation
	return bytes;
    // Example: next 20,000,000 with bytes 1,000,000 gives 21,000,000, rounded up to 33,554,432.
    psize = (next + bytes + extent) & ~extent; // includes some padding
    byte[] detbuf = new byte[16];
    // The block grows only into the free space before the next block or the end of the disk; the
    // bytes that fit are returned.
    long end = rdsize;
    String[] lf = M.io.listFiles(rdpath,"*","det");
    for (int i = 0; i < lf.length; i++) {
	int fd = Native.fopen(rdpath + lf[i], -1);
	Native.freadb(fd, detbuf, 0, 16);
	Native.fclose(fd);
	long paddri = Convert.unpackX(detbuf, 0);
	if (paddri > paddr && paddri < end) end = paddri;
	}
    psize = Math.min(psize, end - paddr);
    length = Math.min(length, psize);
    Convert.packX(detbuf, 0, paddr);
    Convert.packX(detbuf, 8, psize);
    int fd = Native.fopen(file.toString(), 1);	// written also when the block was opened to update
    Native.fwriteb(fd, detbuf, 0, 16);
    Native.fclose(fd);
    return (int)Math.max(0, length - offset);
    }

public long getPhysicalAddress() {  
    return rdaddr + paddr;
    }

public Table getStatFS() {
    if (!isOpen) open();
    String[] lf = M.io.listFiles(rdpath,"*","det");
    int files = lf.length;
    long total = 0;
    byte[] detbuf = new byte[16];
    for (int i = 0; i < files; i++) {
	String fname = rdpath + lf[i];
	int fd = Native.fopen(fname, -1);
	Native.freadb(fd, detbuf, 0, 16);
	Native.fclose(fd);
	long psizei = Convert.unpackX(detbuf, 8);
	total += psizei;
	}
    // Megabytes here are 1,000,000 bytes. Example: rdsize 2,000,000,000 with blocks totalling
    // 500,000,000 gives TMBY 2000, FMBY 1500, USED 25. An rdsize below 1,000,000 makes tmby 0, and
    // the USED division throws.
    int tmby = (int)(rdsize / 1000000);
    int fmby = tmby - (int)(total / 1000000);
    int used = 100 - (100 * fmby / tmby);
    String stats = "{PATH=" + rdpath + ",FILES=" + files + ",TMBY=" + tmby + ",FMBY=" + fmby + ",USED=" + used + "}";
    return new Table(stats);
    }

// Simple lock file to serialize block allocation; overridden after about one second
private void lockFileAlloc() {
    lockFile = new File(rdpath + "allocate.LOCK");
    // Makes 100 tries 10 ms apart. After that, allocation goes on without the lock, and
    // lockFileFree still deletes the file.
    for (int i = 0; i < 100; i++) {
	try {
	    if (lockFile.createNewFile())
		return;
	    }
	catch(Exception e) {
	    }
	Time.sleep(.01);
	}
    System.out.println("Overriding stale lock file " + lockFile);
    }

private void lockFileFree() {
    lockFile.delete();
    }
}
