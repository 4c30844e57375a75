/*
 * Maps each of the four card disconnect actions to an integer code from 0 to 3.
 */
package altavo.bsd.SDKernel.enums.in;

public enum BSDSK1JM_CardDisconnect {
	
	SCARD_LEAVE_CARD(0),
	SCARD_RESET_CARD(1),
	SCARD_UNPOWER_CARD(2),
	SCARD_EJECT_CARD(3);
	
	private int action;
	
	private BSDSK1JM_CardDisconnect(int act){
		this.action = act;
	}

	public int getAction() {
		return action;
	}
}
