/*
 * Collects byte, short and int constants for key storage, APDU status words and lengths, ISO 7816
 * instructions and card status bits. Values above a type's signed range are cast, so several byte
 * and short constants are negative in Java. The TLV extract flags are cumulative bits: TAGLEN
 * (0x03) contains TAG (0x01), and TAGLENVAL (0x07) contains both, so they are tested with a
 * bitwise AND.
 */
package altavo.bsd.EMVPINPad.sdkernel;

public interface BSDSR8JM_KernelConstants {
	/**
	 * The DES block size and SDDESKEY_SIZE are both eight bytes but stay separate constants.
	 */
	public final static int SDDESBLOCK_SIZE = 8;
	
	/**
	 * The byte casts make these values negative: (byte)0xA1 is -95. A byte read from a buffer
	 * compares equal directly, but an int widened from it must be masked with 0xFF before it
	 * matches 0xA1.
	 */
	public static final byte SDKS_KEYTYPE_DES = (byte)0x80;
	public static final byte SDKS_KEYTYPE_RSA_PUBLIC = (byte)0xA1;
	public static final byte SDKS_KEYTYPE_RSA_PRIVATE = (byte)0xA2;
	/**
	 * The component tags reuse 0xA1 and 0xA2 from the key types, so the same byte means different
	 * things depending on where it is read.
	 */
	public static final byte SDKS_KEYCOMP_RSA_PUBLIC_EXPONENT = (byte)0xA0;
	public static final byte SDKS_KEYCOMP_RSA_PUBLIC_MODULUS = (byte)0xA1;
	public static final byte SDKS_KEYCOMP_RSA_PRIVATE_MODULUS = (byte)0xA2;
	public final static int SDDESKEY_SIZE = 8;


	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// Key Storage Flags

	public static final int SDKS_KEYFLAG_BIT_TEMPORARY                  = (1 << 14);
	/**
	 * 1 << 15 is 0x8000 and TEMPORARY is 0x4000, so a key flagged both valid and temporary holds
	 * 0xC000.
	 */
	public static final int SDKS_KEYFLAG_BIT_VALID                      = (1 << 15);

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// APDU Flags
	public static final short SDAPDU_SW_SUCCESS                         = (short)0x9000;
	/**
	 * Status words above 0x7FFF become negative shorts; (short)0x9000 is -28672. An int status of
	 * 0x9000 (36864) only equals SDAPDU_SW_SUCCESS after a cast to short or after masking the
	 * constant with 0xFFFF.
	 */
	public static final short SDISO7816_SW_SELECTED_FILE_INVALID        = (short)0x6283;
	public static final short SDISO7816_SW_FILE_INVALID                 = (short)0x6983;

	/**
	 * APS codes share the 0x0A00 to 0x0A03 range with the IIDX codes in BSDSR8JM_ErrorCodes, and
	 * 0x0101 appears in both.
	 */
	public static final int APS_ERR_INVALID_PARAM                       = 0x0101;
	public static final int APS_ERR_LIBRARY_LOAD_FAILED                 = 0x0200;
	public static final int APS_ERR_LIBRARY_CORRUPT                     = 0x0201;
	public static final int APS_ERR_EMPTY_READER_LIST                   = 0x0300;
	public static final int APS_ERR_READER_NOT_FOUND                    = 0x0301;
	public static final int APS_ERR_APPLICATION_NOT_FOUND               = 0x0500;
	public static final int APS_ERR_APPLICATION_BLOCKED                 = 0x0501;
	public static final int APS_ERR_INVALID_INDEX                       = 0x0902;
	public static final int APS_ERR_ALREADY_OPENED                      = 0x0A00;
	public static final int APS_ERR_ALREADY_CLOSED                      = 0x0A01;
	public static final int APS_ERR_NOT_OPENED                          = 0x0A02;
	public static final int APS_ERR_CARD_NOT_YET_PRESENT 				= 0x0A03; // not yet present

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// APDU Length Info Field Offsets
	public static final byte SDAPDU_LEN_APDU                            = 0;
	/**
	 * Index positions 0 to 3 into a length-info array, not byte lengths.
	 */
	public static final byte SDAPDU_LEN_LC                              = 1;
	public static final byte SDAPDU_LEN_LE                              = 2;
	public static final byte SDAPDU_LEN_LA                              = 3;

	/**
	 * Under ISO 7816 short APDUs, Lc tops out at 255, while an Le byte of 0 stands for 256, which
	 * is why the two limits differ by one.
	 */
	public static final int SDAPDU_MAX_LC_T0                            = 255;
	public static final int SDAPDU_MAX_LE_T0                            = 256;

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// Possible Values for dwExtractFlags:
	// TLV Object tag is included in the extracted data.
	public static final byte SDTLV_EXTRACTFLAG_TAG                      = 0x01;
	// TLV Object tag and length are included in the extracted data.
	public static final byte SDTLV_EXTRACTFLAG_TAGLEN					= 0x03;
	// TLV Object tag, length, and value are included in the extracted data.
	public static final byte SDTLV_EXTRACTFLAG_TAGLENVAL				= 0x07;

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// ISO 7816 Commands
	public static final byte SDISO7816_CLA_ISO                          = 0x00;
	public static final byte SDISO7816_INS_VERIFY                       = 0x20;
	/**
	 * The instruction bytes SELECT FILE and GET DATA exceed 127 and are cast to byte, the same as
	 * the key types above.
	 */
	public static final byte SDISO7816_INS_SELECT_FILE                  = (byte)0xA4;
	public static final byte SDISO7816_INS_GET_DATA                     = (byte)0xCA;

	// MULTOS specifics
	public static final byte SDMULTOS_ISO7816_CASE_IN                   = 0x03;

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// SC Status Bit Definitions
	public static final byte SDSCS_STATUS_BIT_PRESENT                   = 0x01;
	public static final byte SDSCS_STATUS_BIT_SWALLOWED                 = 0x02;
	public static final byte SDSCS_STATUS_BIT_LATCHED                   = 0x04;
	public static final byte SDSCS_STATUS_BIT_TRACKS                    = 0x08;
	public static final byte SDSCS_STATUS_BIT_MUTE                      = 0x10;
	public static final byte SDSCS_STATUS_BIT_CONNECTED                 = 0x20;
	public static final byte SDSCS_STATUS_BIT_REMOVED                   = 0x40;
	public static final byte SDSCS_STATUS_BIT_ENABLED                   = (byte)0x80;
	/**
	 * LOCKED is zero, unlike the single-bit masks above, so ANDing a status byte with it always
	 * gives zero; it can only be matched by equality.
	 */
	public static final byte SDSCS_STATUS_BIT_LOCKED                    = 0x00;

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// Key Storage Flags
	public static final int SDKS_KEYFLAGS_NONE                          = 0;
}
