/*
 * A TimeoutException subtype with a fixed Portuguese message saying the time limit for receiving a
 * signal has run out.
 */
package altavo.bsd.EMVPINPad.exception;

import java.util.concurrent.TimeoutException;

public class BSDSR8JM_SignalTimeoutException extends TimeoutException {

	private static final long serialVersionUID = 4738026490275335502L;

	public BSDSR8JM_SignalTimeoutException(){
		super("Tempo limite esgotado para recebimento de sinal.");
	}
	
}
