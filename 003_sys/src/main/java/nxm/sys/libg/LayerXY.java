/*
 * Plots a file's records as X/Y point pairs on a layer. setFile finds the byte offset and format
 * code of the X and Y fields, either from a type-3000 DataFile's record table through setColumns
 * or by walking a ListFile's record definitions, and then loads the data buffer. process unpacks
 * every record into dbuf as interleaved x,y doubles, taking the log of y in modes 7 and 8.
 * findRange and draw read dbuf and ndata, so process has to run before them.
 */
package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;

public class LayerXY extends Layer {

	/**
	 * Record i's x is at index 2i and its y at 2i+1; the array is reused across process calls
	 * while it is long enough.
	 */
	public double[] dbuf;
	private int colorIndex;
	/**
	 * Byte offsets of the X and Y fields inside a record; record i starts at i * data.bpe.
	 */
	private int xOffset, yOffset;
	/**
	 * Second character of the field's format string; a space means the field was not found.
	 */
	private char xFormat, yFormat;
	private String tag;
	private Color[] colors;
	/**
	 * xMin and yMin are lowered only for 'D' fields; for other formats they stay at
	 * Double.MAX_VALUE after data2daXY.
	 */
	private double xMin, yMin, xlMin, ylMin;
	private boolean xnotDouble = true, ynotDouble = true;

	public LayerXY() {
		super();
		line.setColor(MColor.getColorByIndex(1));
		name = "XY";
	}

	/* Special setup to create XY Layer from selected columns X & Y */
	public void setXRecName(String s) {
		/*
		 * not implemented -- probably should provide selection of column for x
		 * value here
		 */
	}

	public void setX(String s) {
		setXRecName(s);
	}

	public void setYRecName(String s) {
		/*
		 * not implemented -- probably should provide selection of column for y
		 * value here
		 */
	}

	public void setY(String s) {
		setYRecName(s);
	}

	public boolean setFile(PlotFile pf, Table tab, Args ME) {
		setFile(pf);
		DataFile dataFile;
		Data data;
		int xRecIndex, yRecIndex;
		boolean returnStatus = false;
		// The file size, narrowed to int, is the transfer length, so the whole file is buffered.
		int xferlength = (int) pf.getSize();

		if (pf instanceof DataFile) {
			dataFile = (DataFile) pf;
			// Only typeClass 3 is handled; other DataFiles get a warning and no data.
			if (dataFile.typeClass == 3) {
				Object xRec = tab.getKey("X"), yRec = tab.getKey("Y");
				if (xRec == null || yRec == null) {
					warning("Need an X=TAG and Y=TAG for XY plot");
				} else {
					String xRecName = "" + xRec;
					String yRecName = "" + yRec;
					xRecIndex = dataFile.findRec(xRecName);
					yRecIndex = dataFile.findRec(yRecName);
					// A negative index from findRec is treated as not found.
					if (xRecIndex >= 0 && yRecIndex >= 0) {
						setColumns(xRecIndex, yRecIndex, dataFile);
						// Placeholder 0..1 axes stay in place until process sets the minima.
						setXAxis(0.0, 1.0);
						setYAxis(0.0, 1.0);

						data = dataFile.getDataBuffer(xferlength);
						setSize(data.size);
						setData(data);
					} else
						warning("Unable to find X record '" + xRecName
								+ "' and/or Y record '" + yRecName
								+ "' in header");
				}
			} else
				warning("LayerXY plot for type 3000 file only");
		} else if (pf instanceof ListFile) {
			ListFile listFile = (ListFile) pf;

			String xRecName = tab.getS("X", "X"), yRecName = tab
					.getS("Y", "Y");
			tag = pf.getTag();
			name = tag;

			xOffset = yOffset = 0;
			xFormat = yFormat = ' ';

			Table recDef;
			// Until a field's name matches, its offset adds the byte width of each earlier
			// definition, so fields after a 4-byte and an 8-byte field get offset 12; an OFFSET
			// key replaces that sum.
			for (int i = 0; i < listFile.getRecordDefCount(); i++) {
				recDef = listFile.getRecordDef(i);
				// A missing FORMAT defaults to "XA"; its code 'A' has no case in convertData, so
				// the field reads as 0.
				String fmt = recDef.getS("FORMAT", "XA");

				if (xRecName.equals(recDef.getS("NAME"))) {
					xFormat = fmt.charAt(1);
					xOffset = recDef.getL("OFFSET", xOffset);
				}

				if (yRecName.equals(recDef.getS("NAME"))) {
					yFormat = fmt.charAt(1);
					yOffset = recDef.getL("OFFSET", yOffset);
				}

				if (xFormat == ' ')
					xOffset += Data.getBPA(fmt);
				if (yFormat == ' ')
					yOffset += Data.getBPA(fmt);

			}

			// Only a warning is given; loading goes on, and the ' ' format makes convertData
			// return 0 for every record.
			if (xFormat == ' ')
				warning("LayerXY Can not find subrecord '" + xRecName
						+ "' in " + this);
			if (yFormat == ' ')
				warning("LayerXY Can not find subrecord '" + yRecName
						+ "' in " + this);

			setXAxis(0.0, 1.0);
			setYAxis(0.0, 1.0);

			data = pf.getDataBuffer(xferlength);
			setSize(data.size);
			setData(data);
		}
		return returnStatus;
	}

	public void process() {
		ndata = 0;
		if (data != null) {
			ndata = data.size;
			dbuf = data2daXY(data, ndata, dbuf, MP.mode);
			setXAxis(xMin, 1.);
			setYAxis(yMin, 1.);
		}
	}

	/**
	 * Unpacks one value at a byte offset by format code; an unknown code yields 0.
	 */
	private double convertData(Data data, int offset, char format) {
		double result = 0;
		switch (format) {
		case 'B':
			result = data.unpackB(offset);
			break;
		case 'D':
			result = data.unpackD(offset);
			break;
		case 'F':
			result = data.unpackF(offset);
			break;
		case 'I':
			result = data.unpackI(offset);
			break;
		case 'L':
			result = data.unpackL(offset);
			break;
		case 'X':
			result = data.unpackX(offset);
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}

	private double[] data2daXY(Data data, int ndata, double[] dbuf, int mode) {
		double[] dbuftemp = new double[ndata];
		int i;
		int oddindex;
		double scale = setScale(data, mode);
		// Minima start at MAX_VALUE so that any unpacked 'D' value lowers them.
		yMin = Double.MAX_VALUE;
		xMin = Double.MAX_VALUE;
		setxnotDouble(true);
		setynotDouble(true);

		// The buffer is replaced only when it is too short for 2 * ndata values.
		if (dbuf == null || dbuf.length < ndata * 2) {
			dbuf = new double[ndata * 2];
		}

		if (xFormat == 'D') {
			for (i = 0; i < ndata; i++) {
				dbuftemp[i] = data.unpackD(i * data.bpe + xOffset);
			}
			for (i = 0; i < ndata; i++) {
				if (dbuftemp[i] < xMin) {
					xMin = dbuftemp[i];
				}
			}

			for (i = 0; i < ndata; i++) {
				dbuf[i * 2] = dbuftemp[i];
			}
			setxnotDouble(false);
		}

		if (yFormat == 'D') {
			for (i = 0; i < ndata; i++) {
				dbuftemp[i] = data.unpackD(i * data.bpe + yOffset);
			}
			for (i = 0; i < ndata; i++) {
				if (dbuftemp[i] < yMin) {
					yMin = dbuftemp[i];
				}
			}
			for (i = 0; i < ndata; i++) {
				dbuf[i * 2 + 1] = dbuftemp[i];
			}
			setynotDouble(false);
		}

		// Any field not taken by the 'D' path above is converted record by record.
		if (getxnotDouble()) {
			for (i = 0; i < ndata; i++) {
				dbuf[i * 2] = convertData(data, i * data.bpe + xOffset, xFormat);
			}
		}

		if (getynotDouble()) {
			for (i = 0; i < ndata; i++) {
				dbuf[i * 2 + 1] = convertData(data, i * data.bpe + yOffset, yFormat);
			}
		}

		// Modes 7 and 8 replace y with scale * ln(|y|); the 1e-10 floor turns y = 0 into about
		// -23.03 * scale instead of -infinity.
		switch (mode) {
		case 7:
		case 8:
			for (i = 0; i < ndata; i++) {
				oddindex = i * 2 + 1;
				dbuf[oddindex] = scale * Math.log(Math.max(1.e-10, Math.abs(dbuf[oddindex])));
			}
			break;
		default:
			break;
		}
		return dbuf;
	}

	public void findRange() {
		int i;
		// A frame of 0 is taken to cover all records.
		if (frame == 0) {
			frame = ndata;
		}

		x1 = 0.;
		x2 = 1.;
		y1 = 0.;
		y2 = 1.;

		// Without processed data, or with no records, the range stays 0..1.
		if (dbuf == null || ndata == 0) {
			return;
		}

		// The bounds start from record 0, so the loop begins at record 1.
		x1 = x2 = dbuf[0];
		y1 = y2 = dbuf[1];

		for (i = 1; i < ndata; i++) {
			if (dbuf[i * 2] > x2) {
				x2 = dbuf[i * 2];
			}
			if (dbuf[i * 2] < x1) {
				x1 = dbuf[i * 2];
			}
			if (dbuf[i * 2 + 1] > y2) {
				y2 = dbuf[i * 2 + 1];
			}
			if (dbuf[i * 2 + 1] < y1) {
				y1 = dbuf[i * 2 + 1];
			}
		}

		// Mode 6 copies the y range onto x.
		switch (MP.mode) {
		case 6:
			x1 = y1;
			x2 = y2;
		default:
			break;
		}

		autoScale4FindRange(y1, y2);

		setxlMin(xMin);
		setylMin(yMin);

	}

	public void draw(int Passes) {
		super.draw(Passes);
		int start = 0;
		int count, end;
		// Nothing is drawn when there are no records or when frame leaves a zero span.
		if (ndata <= 0) {
			return;
		}
		end = ndata;
		if (size > 0) {
			end = frame;
		}
		count = end - start;
		if (count <= 0) {
			return;
		}
		MP.drawLine(dbuf, 0, 2, data.size, line.copy());
	}

	/**
	 * With more than one element, a colormap of size entries is built and the line takes its
	 * second colour.
	 */
	public void setSize(int value) {
		super.setSize(value);
		if (size > 1) {
			cmap = 6;
			colors = MColor.getColorMap(cmap, size);
			line.setColor(colors[1]);
		}
	}

	/**
	 * Reads the X and Y field offsets and format codes from the file header for records x and y.
	 */
	public void setColumns(int x, int y, DataFile hcb) {
		tag = hcb.getTag();
		name = tag;
		xOffset = hcb.getRecOffset(x);
		xFormat = hcb.getRecFormatType(x);
		yOffset = hcb.getRecOffset(y);
		yFormat = hcb.getRecFormatType(y);
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	public String getTag() {
		return tag;
	}

	public double getxMin() {
		return xMin;
	}

	public double getyMin() {
		return yMin;
	}

	public double getxlMin() {
		return xlMin;
	}

	public double getylMin() {
		return ylMin;
	}

	public void setxlMin(double x) {
		xlMin = x;
	}

	public void setylMin(double x) {
		ylMin = x;
	}

	public boolean getxnotDouble() {
		return xnotDouble;
	}

	public boolean getynotDouble() {
		return ynotDouble;
	}

	public void setxnotDouble(boolean val) {
		xnotDouble = val;
	}

	public void setynotDouble(boolean val) {
		ynotDouble = val;
	}
}
