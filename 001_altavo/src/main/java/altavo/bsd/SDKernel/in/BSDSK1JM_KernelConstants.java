package altavo.bsd.SDKernel.in;

public interface BSDSK1JM_KernelConstants {
	
	public static final int SDDESBLOCK_SIZE = 8;    // Tamanho do bloco do DES = 64 bit

	public static final byte SDKS_KEYTYPE_DES = (byte)0x80;
	public static final byte SDKS_KEYTYPE_RSA_PUBLIC = (byte)0xA1;
	public static final byte SDKS_KEYTYPE_RSA_PRIVATE = (byte)0xA2;

	// Componentes das chaves RSA
	public static final byte SDKS_KEYCOMP_RSA_PUBLIC_EXPONENT = (byte)0xA0;    // Expoente
	public static final byte SDKS_KEYCOMP_RSA_PUBLIC_MODULUS = (byte)0xA1;     // Modulos
	public static final byte SDKS_KEYCOMP_RSA_PRIVATE_MODULUS = (byte)0xA2;    // Modulos

	// Outras definicoes das chaves
	public static final int SDDESKEY_SIZE = 8;

	/**
	 * Flags live in the second byte: 0x40<<8 = 0x4000 marks temporary, 0x80<<8 = 0x8000 marks
	 * valid. Test them with &.
	 */
	public static final int SDKS_KEYFLAG_BIT_TEMPORARY = 0x40 << 8; // Chave criada temporáriamente
	public static final int SDKS_KEYFLAG_BIT_VALID = 0x80 << 8; // Chave válida

	/**
	 * Status words are shorts, so 0x9000 is negative. Mask with 0xFFFF before comparing with an
	 * int.
	 */
	public static final short SDAPDU_SW_SUCCESS = (short)0x9000;    // Comando executado com sucesso

	// APDU Errors
	public static final short SDISO7816_SW_SELECTED_FILE_INVALID = (short)0x6283;    // Ficheiro seleccionado não é válido (temporário)

	public static final short SDISO7816_SW_FILE_INVALID = (short)0x6983;    // Ficheiro seleccionado não é válido (criptograficamente apagado)

    // Erros do APS
	public static final int APS_ERR_INVALID_PARAM = 0x0101;					// Parâmetro inválido
	public static final int APS_ERR_LIBRARY_LOAD_FAILED = 0x0200;			// Esta DLL (acceso ao APS) não conseguiu carregar a biblioteca do PC/SC Winscard.DLL
	public static final int APS_ERR_LIBRARY_CORRUPT = 0x0201;				// Em principio causado por uma versão (DLL) incorrecta de Winscard.DLL no sistema
	public static final int APS_ERR_EMPTY_READER_LIST = 0x0300;				// Lista de leitores estava vazia, não há leitor instalado
	public static final int APS_ERR_READER_NOT_FOUND = 0x0301;				// O leitor pretendido não existe
	public static final int APS_ERR_APPLICATION_NOT_FOUND = 0x0500;			// Não foi encontrado a aplicação/Cartão
	public static final int APS_ERR_APPLICATION_BLOCKED = 0x0501;			// Aplicação/cartão está bloqueado para acesso a dados (SCAC está bloqueado)

	public static final int APS_ERR_INVALID_INDEX = 0x0902; 				// Indice para acesso a elemento de dados é inválido
	public static final int APS_ERR_ALREADY_OPENED = 0x0A00;				// Aplicação/cartão já fora aberto para acesso a dados
	public static final int APS_ERR_ALREADY_CLOSED = 0x0A01; 				// Aplicação/cartão já fora fechado (ou nunca chegou a ser aberto ...)
	public static final int APS_ERR_NOT_OPENED = 0x0A02;					// Aplicação/cartão não foi ainda aberto para garantir acesso a dados do mesmo
	public static final int APS_ERR_CARD_NOT_YET_PRESENT = 0x0A03;			// Cartão ainda não inserido

	public static final byte SDAPDU_LEN_APDU = 0x00;                // Define sub-campos de um APDU: comprimento apdu
	public static final byte SDAPDU_LEN_LC = 0x01;                  //                               comp modulo Lc
	public static final byte SDAPDU_LEN_LE = 0x02;                  //                               comp modulo Le
	public static final byte SDAPDU_LEN_LA = 0x03;                  //                               enquadramento

	/**
	 * Under T=0 an Lc byte holds at most 255, while Le 0x00 means 256.
	 */
	public static final int SDAPDU_MAX_LC_T0 = 255;
	public static final int SDAPDU_MAX_LE_T0 = 256;

	/**
	 * Each flag adds one bit to the previous one: 0x01, 0x03, 0x07.
	 */
	public static final byte SDTLV_EXTRACTFLAG_TAG = 0x01;       //         extrai apenas o conteudo (value)
	public static final byte SDTLV_EXTRACTFLAG_TAGLEN = 0x03;    //         extrai a informação até ao início do conteudo (value)
	public static final byte SDTLV_EXTRACTFLAG_TAGLENVAL = 0x07; //         extrai a informação completa no tlv

	// Instruction Byte
	public static final byte SDISO7816_CLA_ISO = 0x00;
	public static final byte SDISO7816_INS_VERIFY = 0x20; // Verify a file against its reference data.
	public static final byte SDISO7816_INS_SELECT_FILE = (byte)0xA4; // Select a file for subsequent operations.
	public static final byte SDISO7816_INS_GET_DATA = (byte)0xCA; // Get the value of a data object.

	public static final byte SDMULTOS_ISO7816_CASE_IN = 0x03;
	
	/**
	 * Single-bit masks, combined with | and tested with &. ENABLED is 0x80, negative as a byte.
	 */
	public static final byte SDSCS_STATUS_BIT_PRESENT = 0x01;
	public static final byte SDSCS_STATUS_BIT_SWALLOWED = 0x02;
	public static final byte SDSCS_STATUS_BIT_LATCHED = 0x04;
	public static final byte SDSCS_STATUS_BIT_TRACKS = 0x08;
	public static final byte SDSCS_STATUS_BIT_MUTE = 0x10;
	public static final byte SDSCS_STATUS_BIT_CONNECTED = 0x20;
	public static final byte SDSCS_STATUS_BIT_REMOVED = 0x40;
	public static final byte SDSCS_STATUS_BIT_ENABLED = (byte)0x80;

	/**
	 * LOCKED is 0x00, not a bit. ANDing a status with it always yields zero.
	 */
	public static final byte SDSCS_STATUS_BIT_LOCKED = 0x00;

	public static final int SDKS_KEYFLAGS_NONE = 0;

}
