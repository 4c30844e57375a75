/*
 * Five int fields, laid out by JNA in the listed FieldOrder, pass read and write timeout settings
 * to native code as one structure.
 */
package altavo.bsd.EMVPINPad.jw.struct;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ReadIntervalTimeout", "ReadTotalTimeoutMultiplier", "ReadTotalTimeoutConstant", "WriteTotalTimeoutMultiplier", "WriteTotalTimeoutConstant"})
public class BSDSR8JM_CommTimeouts extends Structure{
	public int ReadIntervalTimeout;
	public int ReadTotalTimeoutMultiplier;
	public int ReadTotalTimeoutConstant;
	public int WriteTotalTimeoutMultiplier;
	public int WriteTotalTimeoutConstant;
	
	// Java already zeroes int fields, so these assignments only make the all-zero start explicit.
	public BSDSR8JM_CommTimeouts() {
		ReadIntervalTimeout = 0;
		ReadTotalTimeoutMultiplier = 0;
		ReadTotalTimeoutConstant = 0;
		WriteTotalTimeoutMultiplier = 0;
		WriteTotalTimeoutConstant = 0;
	}
}
