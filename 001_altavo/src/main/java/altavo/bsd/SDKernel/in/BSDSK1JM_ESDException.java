/*
 * Checked exception for kernel errors that keeps a numeric code and builds a message prefixed with
 * that code in decimal.
 */
package altavo.bsd.SDKernel.in;

public class BSDSK1JM_ESDException extends Exception {

	public BSDSK1JM_ESDException(int errorCode, String message, int isw) {
		// The message is used as a String.format pattern filled with isw before the prefix is
		// added; for example, code 0xC100 with "Incorrect type" reads "Error [49408] : Incorrect
		// type".
		this(errorCode, String.format(message, isw));
	}

	public BSDSK1JM_ESDException(int errorCode, String message) {
		super("Error [" + errorCode + "] : " + message);
		sdrErrorCode = errorCode;
	}

	public BSDSK1JM_ESDException(int errorCode) {
		super("Error [" + errorCode + "].");
		sdrErrorCode = errorCode;
	}

	public int getSdrErrorCode() {
		return sdrErrorCode;
	}

	private int sdrErrorCode;
}
