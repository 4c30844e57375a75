/*
 * Checked exception that carries only an integer error code; its message is that code written in
 * decimal.
 */
package altavo.bsd.SDKernel.in;

public class BSDSK1JM_EAPSException extends Exception {

	private int errorCode;
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public BSDSK1JM_EAPSException(int error) {
		errorCode = error;
	}

	@Override
	public String getMessage() {
		return String.valueOf(errorCode);
	}
}
