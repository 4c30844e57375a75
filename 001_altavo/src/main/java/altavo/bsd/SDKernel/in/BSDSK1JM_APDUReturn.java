/*
 * Pairs a status word with optional response bytes; a null result counts as length 0.
 */
package altavo.bsd.SDKernel.in;

public class BSDSK1JM_APDUReturn {
	private short iStatus;
	public byte[] baResult;
	
	public BSDSK1JM_APDUReturn(short iStatus, byte[] result){
		this.iStatus = iStatus;
		baResult = result;
	}

	public BSDSK1JM_APDUReturn(short iStatus){
		this(iStatus, null);
	}
	
	public int getResultLength() {
		if(baResult == null)
			return 0;
		return baResult.length;
	}
	
	/**
	 * Succeeds only on 0x9000.
	 */
	public boolean isStatusOK(){
		return iStatus == BSDSK1JM_KernelConstants.SDAPDU_SW_SUCCESS;
	}

	public int getIStatus() {
		// The short is widened with its sign kept, so 0x9000 reads as -28672.
		return iStatus;
	}
}
