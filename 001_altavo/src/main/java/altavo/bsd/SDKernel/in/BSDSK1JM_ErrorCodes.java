package altavo.bsd.SDKernel.in;

/**
 * SDR_ codes occupy 0xC000 and above, IIDX_ codes the low range. IIDX_ERR_INVALID_PARAM and
 * IIDX_ERR_CARD_NOT_YET_PRESENT share their values with APS_ERR_INVALID_PARAM and
 * APS_ERR_CARD_NOT_YET_PRESENT in BSDSK1JM_KernelConstants, so such a code alone does not tell the
 * two sets apart.
 */
public interface BSDSK1JM_ErrorCodes {

	// Error codes
	public static final int SDR_ERROR_GENERIC = 0xC000; // Erro genérico
	public static final int SDR_ERROR_INVALID_PARAM = 0xC100; // Parâmetro inválido
	public static final int SDR_ERROR_INVALID_LENGTH = 0xC400; // Comprimento inválido
	public static final int SDR_ERROR_INVALID_DATA = 0xC500; // Dados inválidos
	public static final int SDR_ERROR_ACCESS_CONDITIONS = 0xC600; // Não se verificam as condições de acesso à funcionalidade
	public static final int SDR_FATAL_WINSCARD_LOAD_FAILED = 0xF001; // Não foi possivel carregar a biblioteca WinSCard.dll na memória
	public static final int SDR_FATAL_WINSCARD_CORRUPT = 0xF002; // Biblioteca WinSCard interna possivelmente corrompida

	// APS Error codes/exceptions
	public static final int IIDX_ERR_INVALID_PARAM = 0x0101; 					// Invalid parameters
	public static final int IIDX_ERR_INVALID_CERTIFICATE = 0x0110; 				// Invalid certificate
	public static final int IIDX_ERR_APPLICATION_EXPIRED = 0x0502;				// Application expired
	public static final int IIDX_ERR_APPLICATION_NOT_EFFECTIVE = 0x0503; 		// Application not yet effective (not valid)
	public static final int IIDX_ERR_SECRETCODE_INCORRECT = 0x0702;	 			// (PIN) Secret code incorrect
	public static final int IIDX_ERR_SECRETCODE_BLOCKED = 0x0703;	 			// (PIN) Secret code is blocked (SCAC is locked)
	public static final int IIDX_ERR_CARD_NOT_YET_PRESENT = 0x0A03;	 			// Card not yet present
	public static final int IIDX_ERR_CARD_NOT_YET_AUTHENTICATED = 0x0A04;	 	// Card not yet autenticated
	public static final int IIDX_ERR_SECRETCODE_NOT_YET_VERIFIED = 0x0A05;	 	// (PIN) Secret code not yet verified
	public static final int IIDX_ERR_ACCESS_PERMISSION_UNKNOWN = 0x0A06;	 	// Access permission unknown
	public static final int IIDX_ERR_CERTIFICATE_NOT_FOUND = 0x0D00;	 		// Certificate not found
}
