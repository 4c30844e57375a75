/*
 * Pairs two card states with integer values: unaware as 0 and mute as 0x0200.
 */
package altavo.bsd.SDKernel.enums.in;

public enum BSDSK1JM_CardState {
	
	
	SCARD_STATE_UNAWARE(0x0000),
	SCARD_STATE_MUTE (0x0200);
	
	private int state;

	private BSDSK1JM_CardState(int state){
		this.state = state;	
	}
	
	public int getState(){
		return state;
	}
	

}
