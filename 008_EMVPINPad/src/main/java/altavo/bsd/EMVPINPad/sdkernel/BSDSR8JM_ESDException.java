package altavo.bsd.EMVPINPad.sdkernel;

/**
 * Carries the numeric code separately from the message so callers can branch on it without parsing
 * text.
 */
public class BSDSR8JM_ESDException extends Exception {
	private static final long serialVersionUID = 1L;

	private int sdrErrorCode;

    /**Envolve sdError em uma mensagem formatada.
     * @param sdError Erro
     * @param errorFormat Formato da mensagem, recebe iSW
     * @param iSW Sw */
    public BSDSR8JM_ESDException(int sdError, String errorFormat, int iSW) {
        // errorFormat must contain one integer conversion for iSW, such as %04X, or String.format
        // throws.
        this(sdError, String.format(errorFormat, iSW));
    }

    /**Envolve sdError em uma mensagem formatada.
     * @param sdError Erro
     * @param sMessage Mensagem*/
    public BSDSR8JM_ESDException(int sdError, String sMessage) {
        super("Error [" + sdError + "] : " + sMessage);
        this.sdrErrorCode = sdError;
    }
    
    /**Envolve sdError em uma mensagem formatada.
     * @param sdError Erro*/
    public BSDSR8JM_ESDException(int sdError) {
        super("Error [" + sdError + "].");
        this.sdrErrorCode = sdError;
    }
    
    public int getSdrErrorCode() {
    	return this.sdrErrorCode;
    	
    }
}
