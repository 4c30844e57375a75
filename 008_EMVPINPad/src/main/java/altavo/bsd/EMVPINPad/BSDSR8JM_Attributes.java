/*
 * Holds a snapshot of a BSDSR8JM_EMVPINPad's reader, card, security, event, track, chip-result,
 * APDU and debug values, taken once in the constructor by copying each same-named field across.
 * After construction the object keeps no link to the pinpad, so later reassignments there are not
 * seen here. Fields here are public and can be changed by callers without touching the pinpad. The
 * single constructor needs a pinpad, so the declared initial values are always replaced before any
 * caller can read them.
 */
package altavo.bsd.EMVPINPad;

public class BSDSR8JM_Attributes {
	// Copia os atributos
	public BSDSR8JM_Attributes( BSDSR8JM_EMVPINPad pinpad ){
		// Field initializers run before this body, so each assignment here replaces its "" or 0
		// default. A null String on the pinpad therefore arrives here as null, not "". A null
		// pinpad throws NullPointerException at this first copy.
		sNotifyMessage = pinpad.sNotifyMessage;
		sInputParameters = pinpad.sInputParameters;
		sOutputParameters = pinpad.sOutputParameters;
		
		// Reader Parameters
		wReaderCount = pinpad.wReaderCount;
		// The String copies share the pinpad's references, but Strings are immutable, so neither
		// object can change the other's text. Only reassigning a field changes a value, and that
		// stays local to one object.
		sReaderName = pinpad.sReaderName;
		sActiveReader = pinpad.sActiveReader;
		boolActive = pinpad.boolActive;
		boolCardPresent = pinpad.boolCardPresent;
		lCardStatus = pinpad.lCardStatus;
		sCardATR = pinpad.sCardATR;

		// Common Parameters
		wVersionRelease = pinpad.wVersionRelease;
		// Each int field here accepts any narrower integer type the pinpad declares, widened on
		// copy, so values keep their sign and magnitude.
		wAppStatus = pinpad.wAppStatus;
		wRetries = pinpad.wRetries;
		sPAN = pinpad.sPAN;
		sPANSEQ = pinpad.sPANSEQ;
		sInitializationData = pinpad.sInitializationData;
		wErrorCode = pinpad.wErrorCode;
		sHashOutput = pinpad.sHashOutput;
		sOutputData = pinpad.sOutputData;
		sEncipheredPIN = pinpad.sEncipheredPIN;
		sMagneticStripe = pinpad.sMagneticStripe;
		
		// Security 
		sManufacturerName = pinpad.sManufacturerName;
		sModelVersion = pinpad.sModelVersion;
		sFirmwareVersion = pinpad.sFirmwareVersion;
		sSpecificationVersion = pinpad.sSpecificationVersion;
		sApplicationVersion = pinpad.sApplicationVersion;
		sSerialNumber = pinpad.sSerialNumber;
		sAcquirerName = pinpad.sAcquirerName;
		sExtendedData = pinpad.sExtendedData;
		sPINBlock = pinpad.sPINBlock;
		sDUKPTInfo = pinpad.sDUKPTInfo;
		sTimeStamp = pinpad.sTimeStamp;
		
		// Others
		iEventType = pinpad.iEventType;
		iKeyCode = pinpad.iKeyCode;
		sTrack1 = pinpad.sTrack1;
		sTrack2 = pinpad.sTrack2;
		sTrack3 = pinpad.sTrack3;	
		
		// Chip results
		bChipStatus = pinpad.bChipStatus;
		bCardType = pinpad.bCardType;
		bLastChipStatus = pinpad.bLastChipStatus;
		bAppType = pinpad.bAppType;
		bAcquirerID = pinpad.bAcquirerID;
		bRegisterIndex = pinpad.bRegisterIndex;
		sApplicationLabel = pinpad.sApplicationLabel;
		sServiceCode = pinpad.sServiceCode;
		sCardHolderName = pinpad.sCardHolderName;
		sExpiryDate = pinpad.sExpiryDate;
		sIssuerCountryCode = pinpad.sIssuerCountryCode;
		bDecision = pinpad.bDecision;
		bSignature = pinpad.bSignature;
		bOfflinePIN = pinpad.bOfflinePIN;
		bOnlinePIN = pinpad.bOnlinePIN;
		sTLVDataEMV = pinpad.sTLVDataEMV;
		
		// This copy sits apart from the chip-result block above but follows the same rule: the
		// value is whatever the pinpad holds at construction time.
		sIssuerScriptResults = pinpad.sIssuerScriptResults;
		// variavel publica para retornar o card reader status
		iReaderStatus = pinpad.iReaderStatus;
		// dados de resposta APDU
		sAPDUResponseData = pinpad.sAPDUResponseData;
		sAPDUStatus = pinpad.sAPDUStatus;
		sATR = pinpad.sATR;
		// resultados de depuracao da autenticacao
		sDBGAuthValidateACResults = pinpad.sDBGAuthValidateACResults;
		sDBGAuthGenerateIADResults = pinpad.sDBGAuthGenerateIADResults;
		sDBGAuthGenerateScriptResults = pinpad.sDBGAuthGenerateScriptResults;
	}	
		
	
		// Notify attributes
		public String sNotifyMessage = "";

		// Input Parameters
		public String sInputParameters = "";
		
		// Output Parameters
		public String sOutputParameters = "";
		
		// Reader Parameters
		public int wReaderCount = 0;
		public String sReaderName = "";
		public String sActiveReader = "";
		public boolean boolActive = false;
		public boolean boolCardPresent = false;
		public int lCardStatus = 0;
		public String sCardATR = "";

		// Common Parameters
		public int wVersionRelease = 0;
		public int wAppStatus = 0;
		public int wRetries = 0;
		public String sPAN = "";
		public String sPANSEQ = "";
		public String sInitializationData = "";
		public int wErrorCode = 0;
		public String sHashOutput = "";
		public String sOutputData = "";
		public String sEncipheredPIN = "";
		public String sMagneticStripe = "";

		// Security 
		public String sManufacturerName = "";
		public String sModelVersion = "";
		public String sFirmwareVersion = "";
		public String sSpecificationVersion = "";
		public String sApplicationVersion = "";
		public String sSerialNumber = "";
		public String sAcquirerName = "";
		public String sExtendedData = "";
		public String sPINBlock = "";
		public String sDUKPTInfo = "";
		public String sTimeStamp = "";
		
		// Others
		// Event attributes
		public int iEventType = 0;
		public int iKeyCode = 0;
		
		// Track data
		public String sTrack1 = "";
		public String sTrack2 = "";
		public String sTrack3 = "";
		
		// Notify chip results attributes
		// GetCard Response
		public int bChipStatus = 0;
		/**
		 * Unlike their neighbours these fields have no initializer, so they start at Java's
		 * default 0. The constructor overwrites them anyway, so no caller sees that default.
		 */
		public int bCardType;
		public int bLastChipStatus;
		public int bAppType;
		public int bAcquirerID;
		public int bRegisterIndex;
		public String sApplicationLabel = "";
		public String sServiceCode = "";
		public String sCardHolderName = "";
		public String sExpiryDate = "";
		public String sIssuerCountryCode = "";
		// Chip Response
		public int bDecision = 0;
		public int bSignature = 0;
		public int bOfflinePIN = 0;
		public int bOnlinePIN = 0;
		public String sTLVDataEMV = "";
		public String sIssuerScriptResults = "";
		// variavel publica para retornar o card reader status
		public int iReaderStatus = 0;
		// dados de resposta APDU
		public String sAPDUResponseData = "";
		public String sAPDUStatus = "";
		/**
		 * This is a separate field from sCardATR. Each is filled from its own pinpad field, so
		 * they can differ.
		 */
		public String sATR = "";
		// resultados de depuracao da autenticacao
		public String sDBGAuthValidateACResults = "";
		public String sDBGAuthGenerateIADResults = "";
		public String sDBGAuthGenerateScriptResults = "";
	


}
