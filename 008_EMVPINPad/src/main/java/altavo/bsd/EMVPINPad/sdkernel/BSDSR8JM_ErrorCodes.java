/*
 * Groups int error codes by their high byte: 0xC0xx for general SDR errors, 0xF0xx for fatal load
 * failures and other values for IIDX errors. The values fit the int error code that
 * BSDSR8JM_ESDException stores and prints in its message.
 */
package altavo.bsd.EMVPINPad.sdkernel;

public interface BSDSR8JM_ErrorCodes {
	public final static int SDR_ERROR_GENERIC                           = 0xC000;
	public final static int SDR_ERROR_INVALID_PARAM                     = 0xC100;
	public final static int SDR_ERROR_INVALID_LENGTH                    = 0xC400;
	public final static int SDR_ERROR_INVALID_DATA                      = 0xC500;
	public final static int SDR_ERROR_ACCESS_CONDITIONS                 = 0xC600;
	/**
	 * The fatal codes use 0xF0 in the high byte, so a code with a high byte of 0xF0 falls in this
	 * group.
	 */
	public final static int SDR_FATAL_WINSCARD_LOAD_FAILED              = 0xF001;
	public final static int SDR_FATAL_WINSCARD_CORRUPT                  = 0xF002;
	
	/**
	 * Some IIDX values equal APS constants in BSDSR8JM_KernelConstants, such as 0x0101 and 0x0A03,
	 * so a bare number does not show which group it came from.
	 */
	public final static int IIDX_ERR_INVALID_PARAM                      = 0x0101;
	public final static int IIDX_ERR_INVALID_CERTIFICATE                = 0x0110;
	public final static int IIDX_ERR_APPLICATION_EXPIRED                = 0x0502;
	public final static int IIDX_ERR_APPLICATION_NOT_EFFECTIVE          = 0x0503;
	public final static int IIDX_ERR_SECRETCODE_INCORRECT               = 0x0702;
	public final static int IIDX_ERR_SECRETCODE_BLOCKED                 = 0x0703; // Secret code blocked
	public final static int IIDX_ERR_CARD_NOT_YET_PRESENT               = 0x0A03;
	public final static int IIDX_ERR_CARD_NOT_YET_AUTHENTICATED         = 0x0A04;
	public final static int IIDX_ERR_SECRETCODE_NOT_YET_VERIFIED        = 0x0A05;
	public final static int IIDX_ERR_ACCESS_PERMISSION_UNKNOWN          = 0x0A06; // Access permission unknown for resource/command
	public final static int IIDX_ERR_CERTIFICATE_NOT_FOUND              = 0x0D00;

}
