package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/**
 * THIN IN OUT FSTART= FEND=: copies elements FSTART..FEND-1 (default 0..FS) of every frame of
 * the type-2000 file IN to OUT. OUT takes IN's header with frame size FEND-FSTART and its x start
 * moved to FSTART; header fields in OUT's name override it, e.g. {TYPE=1000} writes the kept
 * elements one after another (a column of IN when one element is kept).
 */
public class thin extends Primitive {

	private DataFile in, out;
	private Data din, dout;
	private int fs, fstart, nout, bpa, nf;

	public int open() {
		in = MA.getDataFile("IN", "2000", "", 0);
		in.open();
		fs = Math.max(1, in.getFrameSize());
		fstart = Math.max(0, MA.getL("FSTART", 0));
		int fend = Math.min(fs, MA.getL("FEND", fs));
		nout = fend - fstart;
		if (nout <= 0) M.error("THIN: no elements in FSTART=" + fstart + " FEND=" + fend + " (frame size " + fs + ")");

		out = MA.getDataFile("OUT", in, 0);
		out.setFS(nout);
		out.setXStart(in.getXStart() + fstart * in.getXDelta());
		out.open();

		bpa = Data.getBPA(in.getFormat());
		nf = Math.max(1, 4096 / fs);
		din = in.getDataBuffer(nf);
		dout = new Data();
		dout.setFormat(in.getFormat());
		dout.setSize(nf * nout);
		return 0;
	}

	public int process() {
		int n = in.read(din, nf);
		if (n < 0) return 9;
		if (n == 0) return -1;
		for (int f = 0; f < n; f++)
			System.arraycopy(din.buf, (f * fs + fstart) * bpa, dout.buf, f * nout * bpa, nout * bpa);
		out.write(dout, (out.typeClass == 2) ? n : n * nout);
		return 0;
	}

	public int close() {
		if (in != null) in.close();
		if (out != null) out.close();
		return 0;
	}
}
