/*
 * A checked exception whose getMessage returns the constructor's text exactly, overriding the
 * superclass message.
 */
package altavo.bsd.EMVPINPad.exception;

public class BSDSR8JM_Kernel32Exception extends Exception {

	private static final long serialVersionUID = 7000163567504125702L;
	
	private String msg;

	public BSDSR8JM_Kernel32Exception(String msg){
		this.msg = msg;
	}
	
	@Override
	public String getMessage(){
		return msg;
	}
	
}
