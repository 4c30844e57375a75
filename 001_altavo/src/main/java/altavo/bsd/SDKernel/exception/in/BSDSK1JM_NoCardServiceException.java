/*
 * Marks the no-service error; its package-private constructor leaves creation to code in this
 * package.
 */
package altavo.bsd.SDKernel.exception.in;

public class BSDSK1JM_NoCardServiceException extends BSDSK1JM_XPADException{
	private static final long serialVersionUID = 1L;

	BSDSK1JM_NoCardServiceException(long errorCode, String message) {
		super(errorCode, message);
	}

}
