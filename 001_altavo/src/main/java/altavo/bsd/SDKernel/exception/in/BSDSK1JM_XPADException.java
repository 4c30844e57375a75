/*
 * Carries a smart-card or system error code together with a readable message. A static table maps
 * numeric codes to symbolic names. The constructor puts the name found for the code in front of
 * the caller's text, and getErrorString repeats that lookup later. Four codes are public constants
 * so the factory can select subclasses by them.
 */
package altavo.bsd.SDKernel.exception.in;

import java.util.Hashtable;

public class BSDSK1JM_XPADException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The hex literals are int values, so they are sign-extended: 0x8010000B becomes the long
	 * -2146435061. A code passed as the positive long 0x8010000BL matches neither these constants
	 * nor the table keys.
	 */
	public static final Long SCARD_E_SHARING_VIOLATION =       new Long(0x8010000B);
	public static final Long SCARD_W_REMOVED_CARD = 		   new Long(0x80100069);
	public static final Long SCARD_E_NO_SERVICE =              new Long(0x8010001D);
	public static final Long SCARD_E_NO_READERS_AVAILABLE =    new Long(0x8010002E);
	
	/**
	 * Keyed by boxed long codes; any code missing from the table looks up as null.
	 */
	private static final Hashtable<Long, String> tabelaErros;
	static {
		tabelaErros = new Hashtable<Long, String>();
		tabelaErros.put(new Long(0x00000000), "SCARD_S_SUCCESS");
		tabelaErros.put(new Long(0x80100002), "SCARD_E_CANCELLED");
		tabelaErros.put(new Long(0x8010000E), "SCARD_E_CANT_DISPOSE");
		tabelaErros.put(new Long(0x80100008), "SCARD_E_INSUFFICIENT_BUFFER");
	    tabelaErros.put(new Long(0x80100015), "SCARD_E_INVALID_ATR");
	    tabelaErros.put(new Long(0x80100003), "SCARD_E_INVALID_HANDLE");
	    tabelaErros.put(new Long(0x80100004), "SCARD_E_INVALID_PARAMETER");
	    tabelaErros.put(new Long(0x80100005), "SCARD_E_INVALID_TARGET");
	    tabelaErros.put(new Long(0x80100011), "SCARD_E_INVALID_VALUE");
	    tabelaErros.put(new Long(0x80100006), "SCARD_E_NO_MEMORY");
	    tabelaErros.put(new Long(0x80100013), "SCARD_F_COMM_ERROR");
	    tabelaErros.put(new Long(0x80100001), "SCARD_F_INTERNAL_ERROR");
	    tabelaErros.put(new Long(0x80100014), "SCARD_F_UNKNOWN_ERROR");
	    tabelaErros.put(new Long(0x80100007), "SCARD_F_WAITED_TOO_LONG");
	    tabelaErros.put(new Long(0x80100009), "SCARD_E_UNKNOWN_READER");
	    tabelaErros.put(new Long(0x8010000A), "SCARD_E_TIMEOUT");
	    tabelaErros.put(new Long(0x8010000C), "SCARD_E_NO_SMARTCARD");
	    tabelaErros.put(new Long(0x8010000D), "SCARD_E_UNKNOWN_CARD");
	    tabelaErros.put(new Long(0x8010000F), "SCARD_E_PROTO_MISMATCH");
	    tabelaErros.put(new Long(0x80100010), "SCARD_E_NOT_READY");
	    tabelaErros.put(new Long(0x80100012), "SCARD_E_SYSTEM_CANCELLED");
	    tabelaErros.put(new Long(0x80100016), "SCARD_E_NOT_TRANSACTED");
	    tabelaErros.put(new Long(0x80100017), "SCARD_E_READER_UNAVAILABLE");
	    tabelaErros.put(new Long(0x80100065), "SCARD_W_UNSUPPORTED_CARD");
	    tabelaErros.put(new Long(0x80100066), "SCARD_W_UNRESPONSIVE_CARD");
	    tabelaErros.put(new Long(0x80100067), "SCARD_W_UNPOWERED_CARD");
	    tabelaErros.put(new Long(0x80100068), "SCARD_W_RESET_CARD");
	    tabelaErros.put(new Long(0x80100019), "SCARD_E_PCI_TOO_SMALL");
	    tabelaErros.put(new Long(0x8010001A), "SCARD_E_READER_UNSUPPORTED");
	    tabelaErros.put(new Long(0x8010001B), "SCARD_E_DUPLICATE_READER");
	    tabelaErros.put(new Long(0x8010001C), "SCARD_E_CARD_UNSUPPORTED");
	    tabelaErros.put(new Long(0x8010001E), "SCARD_E_SERVICE_STOPPED");
	    tabelaErros.put(BSDSK1JM_XPADException.SCARD_E_NO_SERVICE, "SCARD_E_NO_SERVICE");
	    tabelaErros.put(BSDSK1JM_XPADException.SCARD_E_SHARING_VIOLATION, "SCARD_E_SHARING_VIOLATION");
	    tabelaErros.put(BSDSK1JM_XPADException.SCARD_W_REMOVED_CARD, "SCARD_W_REMOVED_CARD");
	    tabelaErros.put(BSDSK1JM_XPADException.SCARD_E_NO_READERS_AVAILABLE, "SCARD_E_NO_READERS_AVAILABLE ");
		
	    // Small positive codes share this table with the smart-card codes; they have no separate
	    // namespace.
	    tabelaErros.put(new Long(0x000006C6), "RPC_S_INVALID_BOUND");
		
	    tabelaErros.put(new Long(0x00000005), "ERROR_ACCESS_DENIED");
	    tabelaErros.put(new Long(0x00000057), "ERROR_INVALID_PARAMETER");
	    tabelaErros.put(new Long(0x00000006), "ERROR_INVALID_HANDLE");
	    tabelaErros.put(new Long(0x0000007A), "ERROR_INSUFFICIENT_BUFFER");		
	}
	
	private static final Long ERROR_INVALID_HANDLE = new Long(6);

	private long errorCode;
	
	public BSDSK1JM_XPADException(long errCode, String errType){
		// For an unknown code the lookup gives null, which string concatenation prints as "null".
		// For example, 0x80100002 with the text "x" gives "SCARD_E_CANCELLED: x".
		super(tabelaErros.get(errCode) + ": " + errType);
		
		this.errorCode = errCode;
	}

	public long getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns null when the stored code has no entry in the table.
	 */
	public String getErrorString(){
		return tabelaErros.get(errorCode);
	}
}
