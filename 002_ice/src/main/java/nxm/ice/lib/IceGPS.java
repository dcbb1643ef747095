package nxm.ice.lib;

/**
*  IceGPS is a virtual I/O processor module that steers the VCO from GPS tick
*  offsets, including offset correction and drift calibration, and builds IRB
*  time words from the NEMA sentences received with each tick.
*
*  It also tracks DOP, Number of Satellites and Speed-Over-Ground, and stores
*  its state in memory registers after every tick.
*/
public class IceGPS extends IceIOM {

public static final int minoff = -4096;
public static final int maxoff =  4096;
public static int lvco;
public static int loff;
public static int mode;
public static int calib;
public static int dfvco;
public static int dpvco;
public static int acc_off;
public static int acc_dif;
public static int acc_sav;
public static int nos;
public static int dop;
public static int sog;
public static int count;

public static void run() {
//	#################### Initialization ####################
loff = 0;
// lvco is the VCO setting scaled by 65536. Only lvco >> 16 reaches the bus, so the low half
// accumulates fractional corrections.
lvco = 0x90000000;
mode = 0;
// These start values fail the lock test until parsed sentences replace them.
dop  = 10;
sog  = 100;
nos  = 0;
count= 0;
awBus(0x00010000,1);		// stop VCO
awBus(0x00080000,22);		// set   GPS_CTRL to IOM 22
int beat = 1;
while (true) {
    awMem(HBT,beat);	// send heartbeat
    // While mode is 0, ticks are ignored for the first 1000 passes.
    if (mode != 0 || beat >= 1000) {
	//	#################### Check for GPS signal ####################
	int status = arBus(0x00010000); // check status reg
	if ((status & 0x70000000) == 0x30000000) { 
	    processTick(status);
	    processNEMA(status);
	    // wait until tick is over
	    while ( (arBus(0x00010000) & 0x70000000) == 0x30000000) udelay(10);
	    }
        }
    beat++;
    }
}

public static void processTick(int status) {
int off = status & 0x0FFFFFFF; // offset value
// Values above half of 0x09896800 (160,000,000) wrap negative: 159,999,900 becomes -100.
if (off > 0x04C4B400) off = off - 0x09896800; // adjust negatives
awMem(0x1c,status);
// [mode] tells you the current phase of operation
int cfg     = arMem(0x04);
int offset  = (cfg >> 8) & 0xFF;
int navg    = (cfg >>16) & 0xFF;
//	#################### Check the calibration bit, if not locked already ####################
if ((mode == 0) && ((cfg & 0x08) != 0)) {
    // Mode -1 has no exit. The last branch pins count so the sums clear every tick, and the
    // +/-1600 restart is skipped.
    count = -4;
    mode = -1;
    }
//	#################### Restart on offsets beyond +/-1600 #################### 
off -= offset;
// Restarts the current phase without changing mode.
if (mode >= 0 && ((off > 1600) || (off < -1600))) {
    count = -4;
    }
int dif = off - loff;
// Count -4 stops the VCO and -3 starts it. Through count 0 the sums are cleared, so accumulation
// starts fresh after a restart.
if (count <= -4) awBus(0x00010000,1);      // stop VCO
if (count == -3) awBus(0x00010000,0);      // start VCO
if (count <=  0) {			// clear on restart
    acc_off = 0;
    acc_dif = 0;
    }
count++;
//	#################### condition of initial lock ####################
if (nos > 6 && sog < 20 && dop < 3) {
    // nos, sog and dop come from the previous tick's sentences, because processNEMA runs after
    // processTick.
    acc_off += off;
    acc_dif += dif;
    if (mode == 0) {
	mode = 1;
        count = -4;
	        }
    }
//	#################### lock mode ####################
if (mode == 5 && count == 64) { // adjust VCO once each 64 GPS ticks
    // dpvco is applied for one tick and added back at count 65. The phase moves once, and only
    // dfvco stays applied.
    dfvco = _idiv(acc_dif << 10, calib) << 16; // VCO offset
    dpvco = _idiv(acc_off << 10, calib) << 16; // VCO offset
    lvco = lvco - dpvco; 
    }
else
if ((mode == 5) && (count == 65)) { // make net slew a zero...
    lvco = lvco + dpvco - dfvco;
    dpvco = 0; 
    mode = 6;
    count = -1;
    } 
else
if ((mode == 6) && (count == navg)) { // offset update every navg ticks
    lvco = lvco + dpvco;
    // A new correction replaces the old one every navg ticks. count 0 clears the sums on the next
    // tick.
    dpvco = _idiv(acc_off << 23, calib);
    lvco = lvco - dpvco;  
    count = 0;
    } 
//	#################### calibration of drift mode ####################
else
if ((mode == 1) && (count == 16)) { // calibrate offset values
    // Saves acc_dif, then steps lvco. The change in acc_dif over the next 16 ticks gives calib.
    // Modes 3 and 4 repeat this over 64 ticks with half the step.
    acc_sav = acc_dif;
    lvco += 0x04000000;
    mode = 2;
    count = -1;
    }  
else
if ((mode == 2) && (count == 16)) {  // calibrate frequency 
    calib = (acc_dif - acc_sav) << 2;
    dfvco = _idiv(acc_dif << 12, calib) << 16; // VCO offset
    lvco -= dfvco; 
    lvco -= 0x01000000;
    mode = 3;
    count = -4;
    } 
else
if ((mode == 3) && (count == 64)) { // calibrate offset values
    acc_sav = acc_dif;
    lvco += 0x02000000;
    mode = 4;
    count = -1;
    } 
else
if ((mode == 4) && (count == 64)){ // calibrate frequency 
    calib = (acc_dif - acc_sav) << 1;
    dfvco = _idiv(acc_dif << 10, calib) << 16; // VCO offset
    lvco -= dfvco; 
    mode = 5; 
    count = -4;
    }
else
if (mode <  0 && count >  0) count = 0;
loff = off;
// The arithmetic shift keeps the sign: 0x90000000 gives 0xFFFF9000.
awBus(0x00040000,lvco >> 16);
//	#################### remember register values from last tick ####################
awMem(0x20,count);
awMem(0x24,status);
awMem(0x28,off);
awMem(0x2C,dif);
awMem(0x30,acc_off);
awMem(0x34,acc_dif);
awMem(0x38,lvco);
// Example: sog 5, dop 2, nos 8 give 0x00050208.
awMem(0x3C,(sog << 16) | (dop << 8) | nos);
awMem(0x40,calib);
awMem(0x44,mode);
awMem(0x48,dpvco);
awMem(0x4C,dfvco);
}

public static void processNEMA(int status) {
int iadr = 0x00020000;	// start of NEMA sentence storage
iadr = checkLine(iadr);	// quit after 9 lines
iadr = checkLine(iadr);	// of up to 200 characters each
iadr = checkLine(iadr);
iadr = checkLine(iadr);
iadr = checkLine(iadr);
iadr = checkLine(iadr);
iadr = checkLine(iadr);
iadr = checkLine(iadr);
iadr = checkLine(iadr);
}

//	#################### Parse one NEMA sentence ####################
public static int checkLine(int iadr) {
// Characters 3 to 5 after '$' hold the sentence type.
int a = arBus(iadr+3);
int b = arBus(iadr+4);
int c = arBus(iadr+5);

if ((a == 82) & (b == 77) & (c == 67)) {	// RMC sentence
    int sec = 0;
    int day = 0, mon = 0, year = 0;
    iadr = nextField(iadr,1);
    int nadr = nextField(iadr,1);
    if (nadr - iadr > 5) {
        // hhmmss: "123456" gives 36000 + 7200 + 1800 + 240 + 50 + 6 = 45296.
        sec  = arBCD(iadr,5);   // seconds
        sec += 10*arBCD(iadr,4);
        sec += 60*arBCD(iadr,3);
        sec += 600*arBCD(iadr,2);
        sec += 3600*arBCD(iadr,1);
        sec += 36000*arBCD(iadr,0);
        // Skips five fields to speed over ground; the date is one field after it.
        iadr = nextField(nadr,5);
        nadr = nextField(iadr,1);
        sog = readDecimal(iadr,nadr); 
	iadr = nextField(nadr,1);
	nadr = nextField(iadr,1);
        if (nadr - iadr > 5) {
            // The date is ddmmyy, so the year has two digits.
            day  = 10*arBCD(iadr,0) + arBCD(iadr,1);
            mon  = 10*arBCD(iadr,2) + arBCD(iadr,3);
            year = 10*arBCD(iadr,4) + arBCD(iadr,5);
            processIRB(year, mon, day, sec);
	    }
	iadr = nadr;
	}
    } 
else if ((a == 76) && (b == 89) && (c == 80)) {
    // The dop field is 16 commas in, and the satellite count 2 fields later.
    iadr = nextField(iadr,16);
    int nadr = nextField(iadr,1);
    dop = readDecimal(iadr,nadr);
    iadr = nextField(nadr,2);
    nadr = nextField(iadr,1);
    nos = readSatellites(iadr,nadr);
    }
return nextLine(iadr,200);
}

//	#################### prepare IRB ####################
public static void processIRB(int year, int mon, int day, int sec) {
int irb0 = 0;	// prepares the date and time information in IRB format
int irb1 = 0; 
int irb2 = 0;
int	doy = getDoY(day, mon, year);
awMem(0x10,year); 	
awMem(0x14,doy);
awMem(0x18,sec); 
// IRB carries the time of the next tick. Midnight rollover advances doy but not year.
sec++; if (sec >= 86400) { doy++; sec -= 86400; } // time of the next tick
irb2 |= ((sec << 8) & 0xFFFFFFFF); 				// seconds of day
int dn = 36000;
int cn = 0;
while (sec >= dn) { cn++; sec -= dn; }
// irb0 bits: tens of hours at 23, hours at 18, tens of minutes at 14, minutes at 9, tens of
// seconds at 6, seconds at 1, doy units at 27. Example: 45297 gives 1,2,3,4,5,7.
irb0 |=  (cn << 23);
dn = 3600;
cn = 0;
while (sec >= dn) { cn++; sec -= dn; }
irb0 |=  (cn << 18);
dn = 600;
cn = 0;
while (sec >= dn) { cn++; sec -= dn; }
irb0 |=  (cn << 14);
dn = 60;
cn = 0;
while (sec >= dn) { cn++; sec -= dn; }
irb0 |=  (cn << 9);
dn = 10;
cn = 0;
while (sec >= dn) { cn++; sec -= dn; }
irb0 |=  (cn << 6);
cn = sec;
irb0 |=  (cn << 1); 
dn = 100;
cn = 0;
while (doy >= dn) { cn++; doy -= dn; }
// irb1 bits: doy hundreds at 4, tens at 0; year tens at 18, units at 13.
irb1 |=  (cn << 4);
dn = 10;
cn = 0;
while (doy >= dn) { cn++; doy -= dn; }
irb1 |=  (cn << 0);
cn = doy;
irb0 |=  (cn << 27); 	// Write DoY
dn = 10;
cn = 0;
while (year >= dn) { cn++; year -= dn; }
irb1 |=  (cn << 18);
cn = year;
irb1 |=  (cn << 13);
// write the IRB contents
awBus(0x00020000,irb0);		//	IRB0 contents
awBus(0x00020004,irb1);		//	IRB1 contents
awBus(0x00020008,irb2);		//	IRB2 contents
}

// advance to the next '$' or '#' within len characters
public static int nextLine(int adr, int len) {
adr++;
// Starts one past adr so the current '$' is not matched again, and gives up after len characters.
while (arBus(adr) != 36 && arBus(adr) != 35 && len > 0) { adr++; len--; }
return adr;
}

//	#################### Read nr of satellites ####################
public static int readSatellites(int iadr, int nadr) {
// Lengths include the comma. Any other length yields 0, which fails nos > 6.
if (nadr - iadr == 3) return (10*arBCD(iadr,0) + arBCD(iadr,1));
if (nadr - iadr == 2) return    arBCD(iadr,0);
return 0; 
}

//	#################### Read nr of dop or speed_over ground ####################
public static int readDecimal(int iadr, int nadr) {
int per = findChar(iadr,nadr-1,46); 
int nc = per - iadr;
// Reads only the integer part. 512 fails both the dop < 3 and sog < 20 lock tests.
if (nc > 2 || nc == 0) return 512;
if (nc == 2) return 10*arBCD(iadr,0) + arBCD(iadr,1);
return arBCD(iadr,0);
}

//	#################### find decimal point in short strings ####################
public static int findChar(int iadr, int eind, int ac) {
while ((eind > iadr) && (arBus(iadr) != ac)) iadr++;
return iadr;
}

//	#################### Compute BCD number ####################
public static int arBCD(int adr, int off) {
// ASCII digit minus '0'; a non-digit gives a value outside 0 to 9.
return arBus(adr + off) - 48;
}

//	#################### find field separation comma ####################
public static int nextField(int adr, int cc) {
while (cc > 0) {
    if (arBus(adr++) == 44 ) cc--;
    }
return adr;
}

//	#################### Date and Time processing functions ####################
public static int getDoY(int day, int mon, int year) { // day of year
// Adds the days of earlier months. Example: 1 March in year 24 gives 1 + 31 + 28 + 1 = 61.
if (mon  > 1) day +=31;
if (mon  > 2) day +=28; 
if (mon  > 3) day +=31; 
if (mon  > 4) day +=30; 
if (mon  > 5) day +=31; 
if (mon  > 6) day +=30; 
if (mon  > 7) day +=31; 
if (mon  > 8) day +=31; 
if (mon  > 9) day +=30; 
if (mon  >10) day +=31; 
if (mon  >11) day +=30; 
if ((mon > 2) && ((year & 3) == 0)) day++;
return day;
}

public static int addBCD(int word, int bcd, int shft){
return word | (bcd << shft);
}
}
