/*
 * Creates PC/SC slot services and lists the reader names they can be opened on. A single XPAD
 * instance for enumeration is created lazily and kept, with its system-scope context, across
 * calls. enumerateServices prepares it through checkEnumerationXPAD before asking for readers.
 * When an XPAD call fails with the no-service code, handleXPADException releases that context.
 */
package altavo.bsd.SDKernel.in;

import altavo.bje.SignerApplet.BJESS1JM_SignerUtils;
import altavo.bsd.SDKernel.enums.in.BSDSK1JM_Scope;
import altavo.bsd.SDKernel.exception.in.BSDSK1JM_XPADException;
import altavo.bsd.SDKernel.xpad.in.BSDSK1JM_XPADStandard;

public class BSDSK1JM_SmartCardSlotPCSCFactory extends BSDSK1JM_BaseServiceFactory {

	@Override
	public BSDSK1JM_BaseService getServiceInstance(String pszServiceName) {
		// Each call returns a new, unopened slot service.
		return new BSDSK1JM_SVCSmartCardSlotPCSC(pszServiceName);
	}

	/*
	 * Context used to enumerate the readers
	 */
	
	private BSDSK1JM_XPADStandard readerEnumerationXPAD = null;
	
	protected void handleXPADException(BSDSK1JM_XPADException exc){
	     try{
	        // Only the no-service error releases the context; other errors leave it in place, and
	        // any exception during release is swallowed.
	        if (exc.getErrorCode() == BSDSK1JM_XPADException.SCARD_E_NO_SERVICE.longValue())
	        {
	            if (this.readerEnumerationXPAD.getContext() != null){
	            	
	                this.readerEnumerationXPAD.cardReleaseContext ();
	            }
	        }
	    }catch(Exception exi){
	    	// failures while releasing the context are ignored
	    }
	}
	
	protected boolean checkEnumerationXPAD()
	{
	    
	    try
	    {
	        // we only want one enumeration session at a time.
	    	if(this.readerEnumerationXPAD == null)
	    		this.readerEnumerationXPAD = new BSDSK1JM_XPADStandard();

	        // A context is established only when the instance reports none, so one context serves
	        // repeated enumerations.
	        if (this.readerEnumerationXPAD.getContext() == null)
	            this.readerEnumerationXPAD.cardEstablishContext(BSDSK1JM_Scope.SCARD_SCOPE_SYSTEM);

	        return true;
	    }
	    catch (BSDSK1JM_XPADException exc)
	    {
	    	this.handleXPADException(exc);
	    	BJESS1JM_SignerUtils.printStackTrace(exc);
	        // false tells enumerateServices to skip listing and return null.
	        return false;
	    }
	}
	
	@Override
	public String [] enumerateServices() {
		
	       String [] readers = null;
	       
	       if (this.checkEnumerationXPAD())  	// enforce this before enumeration
	       {
	            try{	            	
	            	readers = this.readerEnumerationXPAD.cardListReaders ();
	            }catch(BSDSK1JM_XPADException exc){
	            	this.handleXPADException(exc);
	            	// null means no reader list could be obtained, both here and when the context
	            	// setup fails.
	            	return null;
	            }
	        }
	       return readers;
	}
}
