package altavo.bsd.EMVPINPad;

/**
 * Numeric status codes returned by pinpad operations. Zero means success, as the usage example
 * checks with ret==0.
 */
public class BSDSR8JM_CodigosRetorno{
	// OK/system status
		// Operation executed with no error
		public static final short PP_OK = 0;
		// Processing in progress
		public static final short PP_PROCESSING = 1;
		
		// Functional status
		// Notify message from Security
		public static final short PP_NOTIFY = 2;
		// User selected F1 key
		public static final short PP_F1 = 4;
		// User selected F2 key
		public static final short PP_F2 = 5;
		// User selected F3 key
		public static final short PP_F3 = 6;
		// User selected F4 key
		public static final short PP_F4 = 7;
		// User selected backspace  key
		public static final short PP_BACKSP = 8;
		// Invalid function call.
		public static final short PP_INVCALL = 10;
		// Invalid parameters.
		public static final short PP_INVPARM = 11;
		// Function call timed out.
		public static final short PP_TIMEOUT = 12;
		// Function cancelled by user.
		public static final short PP_CANCEL = 13;
		// Port already open.
		public static final short PP_ALREADYOPEN = 14;
		// Port not open.
		public static final short PP_NOTOPEN = 15;
		// Firmware execution error.
		public static final short PP_EXECERR = 16;
		/**
		 * Codes with no comment are kept as they are. Their meaning is not stated here.
		 */
		public static final short PP_INVMODEL = 17;
		// Function not executed in this model.
		public static final short PP_NOFUNC = 18;
		public static final short PP_TABEXP = 20;
		// MK/SK table not present.
		public static final short PP_TABERR = 21;
		// No application has been selected.
		public static final short PP_NOAPPLIC = 22;
		/**
		 * The PP_RFU_ codes fill unused numbers so that each block of ten stays contiguous. They
		 * should not be reused for new meanings without care.
		 */
		public static final short PP_RFU_23 = 23;
		public static final short PP_RFU_24 = 24;
		public static final short PP_RFU_25 = 25;
		public static final short PP_RFU_26 = 26;
		public static final short PP_RFU_27 = 27;
		public static final short PP_RFU_28 = 28;
		public static final short PP_RFU_29 = 29;
		// Physical error of serial access port.
		public static final short PP_PORTERR = 30;
		// Communication error between primary and presentation layers.
		public static final short PP_COMMERR = 31;
		// Unknown status returned by function.
		public static final short PP_UNKNOWNSTAT = 32;
		// Illegal or inconsistent response received.
		public static final short PP_RSPERR = 33;
		public static final short PP_RFU_34 = 34;
		public static final short PP_RFU_35 = 35;
		public static final short PP_RFU_36 = 36;
		public static final short PP_RFU_37 = 37;
		public static final short PP_RFU_38 = 38;
		public static final short PP_RFU_39 = 39;
		// Serious error on firmware, must power off.
		public static final short PP_INTERR = 40;
		public static final short PP_MCDATAERR = 41;
		// Transport key error.
		public static final short PP_ERRPIN = 42;
		// Card not inserted.
		public static final short PP_NOCARD = 43;
		// PIN function already running.
		public static final short PP_PINBUSY = 44;
		public static final short PP_RFU_45 = 45;
		public static final short PP_RFU_46 = 46;
		public static final short PP_RFU_47 = 47;
		public static final short PP_RFU_48 = 48;
		public static final short PP_RFU_49 = 49;
		// SAM card access error.
		public static final short PP_SAMERR = 50;
		// SAM card not inserted.
		public static final short PP_NOSAM = 51;
		// Inconsistent or invalid SAM card.
		public static final short PP_SAMINV = 52;
		public static final short PP_RFU_53 = 53;
		public static final short PP_RFU_54 = 54;
		public static final short PP_RFU_55 = 55;
		public static final short PP_RFU_56 = 56;
		public static final short PP_RFU_57 = 57;
		public static final short PP_RFU_58 = 58;
		public static final short PP_RFU_59 = 59;
		// Magnetic-striped card.
		public static final short PP_DUMBCARD = 60;
		// Corrupted card structure.
		public static final short PP_ERRCARD = 61;
		// Invalid card.
		public static final short PP_CARDINV = 62;
		// Card application locked.
		public static final short PP_CARDBLOCKED = 63;
		// Card not authenticated.
		public static final short PP_CARDNAUTH = 64;
		// Card expired.
		public static final short PP_CARDEXPIRED = 65;
		public static final short PP_CARDERRSTRUCT = 66;
		// Card not valid for specified application.
		public static final short PP_CARDINVALIDAT = 67;
		// Problems with card during data reading.
		public static final short PP_CARDPROBLEMS = 68;
		public static final short PP_CARDINVDATA = 69;
		// Card has no application.
		public static final short PP_CARDAPPNAV = 70;
		// Application not authenticated on card.
		public static final short PP_CARDAPPNAUT = 71;
		// Card has no balance.
		public static final short PP_NOBALANCE = 72;
		// Prepaid card run out of credit.
		public static final short PP_LIMITEXC = 73;
		/**
		 * These two constants use the PPC_ prefix rather than PP_, so searches by prefix will miss
		 * them.
		 */
		public static final short PPC_CARDNOTEFFECT = 74;
		public static final short PPC_VCINVCURR = 75;
		public static final short PP_ERRFALLBACK = 76;
		public static final short PP_RFU_77 = 77;
		public static final short PP_RFU_78 = 78;
		public static final short PP_RFU_79 = 79;
		// Magnetic-striped card flag.
		public static final short PP_MAG_CARD = 0;
		// Smart card flag.
		public static final short PP_EMV_CARD = 3;
}
