package altavo.bsd.SDKernel.in;

/**
 * Commands accepted by controlSlot, each carrying a one-byte code.
 */
public enum BSDSK1JM_SCSCommand {
		
	       SDSCS_COMMAND_NULL           (0x00),		// no associated action, just a status check
	       SDSCS_COMMAND_DISABLE        (0x01),		// make the smart card slot inoperable
	       SDSCS_COMMAND_ENABLE         (0x02),		// make the smart card slot operable
	       SDSCS_COMMAND_CONNECT        (0x03),		// connect the inserted smart card
	       SDSCS_COMMAND_RESET          (0x04),		// reset the smart card
	       SDSCS_COMMAND_DISCONNECT     (0x05), 		// disconnect to allow other applications access to the card
	       SDSCS_COMMAND_EJECT          (0x06),		// eject the smart card
	       SDSCS_COMMAND_CONFISCATE     (0x07), 		// retain the smart card
	       SDSCS_COMMAND_LATCH          (0x08), 		// latch the smart card
	       SDSCS_COMMAND_LOCK_READER    (0x09),		// lock the reader
	       SDSCS_COMMAND_UNLOCK_READER  (0x0A);		// unlock the reader


	    /*
	     * Constructor for enum.
	     */
	    BSDSK1JM_SCSCommand(int valor){
	        // All codes lie between 0x00 and 0x0A, so the cast to byte never changes their value
	        // or sign.
	        this.valor = (byte)valor;
	    }

	    private byte valor;

	    /**
	     * Get the enumeration value.
	     * @return The enumeration value.
	     */
	    public byte getValue(){
	        return valor;
	    }
}
