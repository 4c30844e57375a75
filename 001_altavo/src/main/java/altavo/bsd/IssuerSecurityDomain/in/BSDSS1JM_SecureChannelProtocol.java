/*
 * Builds the INITIALIZE UPDATE command that opens a secure channel with a card. The command uses
 * CLA 0x80, INS 0x50, the key version as P1 and 0 as P2. Its data field is the host challenge,
 * kept in a field across calls, and the shown code leaves the session-key fields null from
 * construction.
 */
package altavo.bsd.IssuerSecurityDomain.in;

import altavo.bsd.SDKernel.in.BSDSK1JM_APDU;
import altavo.bsd.SDKernel.in.BSDSK1JM_KeyNode;
import altavo.bsd.SDKernel.in.BSDSK1JM_SVCKeySet;

public class BSDSS1JM_SecureChannelProtocol {
	public static final byte ISDSCP_CLA_EXT80         = (byte) 0x80;	
	public static final byte ISDSCP_INS_INITIALIZE_UPDATE  = (byte) 0x50;			
	public static final byte ISDSCP_PROTOCOL_SCP01         = (byte) 0x01;	
	public static final byte ISDSCP_IMPL_OPT_15            = (byte) 0x15;
	
	private byte[]                dbHostChallenge;
	
	private BSDSK1JM_KeyNode      pMACSessionKey;
	private BSDSK1JM_KeyNode      pMACSessionKeyL;
	private BSDSK1JM_KeyNode      pMACSessionKeyR;
	private BSDSK1JM_KeyNode      pENCSessionKey;
	private BSDSK1JM_KeyNode      pDEKSessionKey;
	private BSDSK1JM_SVCKeySet    pKeySet;

	public BSDSS1JM_SecureChannelProtocol(byte[] pAID, BSDSK1JM_SVCKeySet pKeySet){
		this.pKeySet = pKeySet;

		pMACSessionKey = null;
		pMACSessionKeyL = null;
		pMACSessionKeyR = null;
		pENCSessionKey = null;
		pDEKSessionKey = null;
	}
	
	public BSDSK1JM_APDU PrepareInitUpdate(byte bKeyVersion, byte[] pdbHostChallenge){
		BSDSK1JM_APDU pAPDUInitUpdate;
		
	    if(pdbHostChallenge != null)
	    	dbHostChallenge = pdbHostChallenge;
	    else {
	    	// With no caller challenge, the key set supplies 8 random bytes.
	    	dbHostChallenge = pKeySet.GenRandom(8);
	    }
	    
	    // Le 256 stays in the short form, since extended starts above 256, so it is encoded as the
	    // single byte (byte) 256 = 0x00.
	    pAPDUInitUpdate = new BSDSK1JM_APDU(ISDSCP_CLA_EXT80,
	    		                            ISDSCP_INS_INITIALIZE_UPDATE,
	    		                            bKeyVersion,
	                                        (byte) 0,
	                                        dbHostChallenge,
	                                        256);
	    return pAPDUInitUpdate;
	}

}
