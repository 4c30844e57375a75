/*
 * Chooses the exception class for an error code. The sharing-violation code and the no-service
 * code each get their own subclass, and every other code gets the base exception.
 */
package altavo.bsd.SDKernel.exception.in;

public class BSDSK1JM_ExceptionFactory {
	
	public static BSDSK1JM_XPADException createException(long errorCode, String message)
	{
		
		// The Long constant is unboxed here, so this compares numbers, not references.
		if(errorCode == BSDSK1JM_XPADException.SCARD_E_SHARING_VIOLATION)
			return new BSDSK1JM_SharingViolationException(errorCode, message);
		if (errorCode == BSDSK1JM_XPADException.SCARD_E_NO_SERVICE)
		{
			return new BSDSK1JM_NoCardServiceException(errorCode, message);
		}
		return new BSDSK1JM_XPADException(errorCode, message);
	}
	
}
