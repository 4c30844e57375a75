/*
 * A checked exception passing its caller-supplied message to the standard Exception message.
 */
package altavo.bsd.EMVPINPad.exception;

public class BSDSR8JM_SendReceiveException extends Exception {

	private static final long serialVersionUID = 7346673025673925241L;

	public BSDSR8JM_SendReceiveException(String msg){
		super(msg);
	}
	
}
