package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

public class convolve extends Primitive {

    private DataFile inputFile;   // The input files and buffers
    private DataFile outputFile;		 // and their corresponding Data buffers
    private DataFile impulseFile;
    private Data inputData;
    private Data impulseData;
    private Data outputData;

    private int bufsize;  // The length of arrays used within our routines

    private float [] impulse;
    private float [] impulseWork;
    private float [] inputWork;
    private int numImpulse;
    private int inpst;

    // Open routine

    public int open() {

	// Open the primary input file

	inputFile = MA.getDataFile("IN", "1000", "S#", 0);
	inputFile.open();

	// Open the impulse file

	impulseFile = MA.getDataFile("IMPULSE", "1000", "S#", 0);
	impulseFile.open();
	bufsize = (int)impulseFile.getSize();

	// Open the output file

	outputFile = MA.getDataFile("OUT", inputFile, 0);
	// Shift the output start by the impulse start, measured in impulse samples and scaled to input
	// spacing.
	outputFile.setXStart(inputFile.getXStart()+inputFile.getXDelta()*
			 (impulseFile.getXStart()/impulseFile.getXDelta()));
	outputFile.setXDelta(inputFile.getXDelta());
	outputFile.setXUnits(inputFile.getXUnits());
	// Full convolution length, e.g. 100 input and 5 impulse samples give 104 outputs.
	outputFile.setSize(inputFile.getSize()+impulseFile.getSize()-1);
	if (impulseFile.filename.equals(outputFile.filename)) 
	    M.error("Output file may not override impulse response");
	outputFile.open();

	// Create and allocate our float Data buffers.

	inputData = inputFile.getDataBuffer(bufsize*4, (byte) 'F');
	outputData = outputFile.getDataBuffer(bufsize*4, (byte) 'F');
	impulseData = impulseFile.getDataBuffer(bufsize, (byte) 'F');

	// Read the impulse function in.

	numImpulse = impulseFile.read(impulseData);
	// Samples carried over from the previous block fill inputWork[0..numImpulse-2], so each new
	// block is copied in after them; at the start these are zeros.
	inpst = numImpulse -1;
	if (numImpulse <= 0) return 9;

	// Cast the impulse buffer to a float array.

	impulse = impulseData.castF(true);
	impulseWork = new float[impulse.length];
	int arraySize = impulse.length - 1;

	// Reverse the impule function for the convolution

	for (int i = 0; i <= arraySize; i++) {
	    // Reversed so the inner loop is a forward dot product; {a,b,c} becomes {c,b,a}.
	    impulseWork[i] = impulse[arraySize-i];
	}

	impulseData.uncast(impulse, false);	    // Uncast the impulse buffer

	inputWork = new float[bufsize*4];

	return 0;
    }

    // Process routine reads and process a block of data

    public int process() {

	int numInput = inputFile.read(inputData, numImpulse);

	// A return value of -1 terminates the operation.

	if (numInput == 0) return -1;
	// A negative read count still runs conv once, which flushes the carried tail.
	if (numInput < 0) numInput = 0;

	conv(inputData, outputData, numInput, numImpulse);

	outputFile.write(outputData, bufsize);

	return (numInput < numImpulse) ? 9 : 0;
    }

    // Close it down

    public int close() {
	inputFile.close(); impulseFile.close(); outputFile.close();
	return 0;
    }

    // Body of the convolution program

    private void conv(Data inputData, Data outputData, int numInput, int numImpulse) {

	float [] input = inputData.castF(true);
	float [] output = outputData.castF(false);

	if (numImpulse + numInput > inputWork.length) {
	    M.error("Working input array not large enough.\n" +
		    "numImpulse = " + numImpulse + "\n" +
		    "numImput = " + numInput + "\n" +
		    "inputWork.length = " + inputWork.length);
	}
	if (numInput > input.length) {
	    M.error("input array(" + input.length + ") returned by cast is" +
		    "smaller than numRead(" + numInput + ")");
	}

	int i = 0;

	for (int j = inpst ; j < inpst+numInput ; j++) {
	    inputWork[j] = input[i++];
	}

	// The full bufsize blocks

	if (numInput == bufsize) {
	    for (int j = 0; j < bufsize; j++) {
		output[j] = 0.0f;
		for (i = 0; i < numImpulse; i++) {
		    output[j] += inputWork[j+i] * impulseWork[i];
		}
	    }
	    for (int j = 0; j < numImpulse - 1; j++) {
		// Keep the last numImpulse-1 samples at the front so the next block's first outputs see
		// their history.
		inputWork[j] = inputWork[j+bufsize];
	    }
	}

	// The final partial buffer

	else {
	    // The last output block is numInput + numImpulse - 1 long, which emits the tail of the
	    // convolution. The zeroed slots after it let the final taps read zeros.
	    bufsize = numInput + inpst;
	    for (int j = bufsize; j < bufsize+numImpulse-1; j++) {
		inputWork[j] = 0.0f;
	    }
	    for (int j = 0; j < bufsize; j++) {
		output[j] = 0.0f;
		for (i = 0; i < numImpulse; i++) {
		    output[j] += inputWork[j+i] * impulseWork[i];
		}
	    }
	}
	inputData.uncast(input, false);
	outputData.uncast(output, true);
    }
}
