/*
 * Maps three share modes to the integer codes 1 to 3, read through getShareMode.
 */
package altavo.bsd.SDKernel.enums.in;

public enum BSDSK1JM_ShareMode {
	
	SCARD_SHARE_EXCLUSIVE(1),
	SCARD_SHARE_SHARED(2),
	SCARD_SHARE_DIRECT(3);
	
	private int shareMode;

	private BSDSK1JM_ShareMode(int shareMode){
		this.shareMode = shareMode;
	}
	
	public int getShareMode(){
		return shareMode;
	}

}
