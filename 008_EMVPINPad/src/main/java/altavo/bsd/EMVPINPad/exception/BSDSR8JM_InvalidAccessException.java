/*
 * A checked exception for port access problems. The constructor stores a type code, and getMessage
 * maps PORTA_ABERTA_ANTERIORMENTE to its own message. Every other value, including PORTA_INVALIDA,
 * maps to the invalid/null port message.
 */
package altavo.bsd.EMVPINPad.exception;

public class BSDSR8JM_InvalidAccessException extends Exception {

	private static final long serialVersionUID = 3249013542456614385L;
	
	public final static int PORTA_ABERTA_ANTERIORMENTE = 0;
	public final static int PORTA_INVALIDA = 1;
	
	private int invaliAccessType;
	
	@Override
	public String getMessage() {
		
		String message="";
		switch (invaliAccessType) {
		case PORTA_ABERTA_ANTERIORMENTE:
			message = "Porta aberta anteriormente!";
			break;
		case PORTA_INVALIDA:
			message = "Porta invalida/nula!";
			break;
			
			
		default:
			message = "Porta invalida/nula!";
			break;
		}	
		
		return message;
	}
	
	public BSDSR8JM_InvalidAccessException(int invaliAccessType){
		this.invaliAccessType=invaliAccessType; 
		
	}

}
