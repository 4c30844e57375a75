/*
 * Declares what a signer offers. It covers card presence and slot status, listing and selecting
 * certificates by index, PIN check and change, signing plain, XML or transaction data, and running
 * APDU scripts. Its constants give the ids for data formats, certificate kinds and internal
 * results.
 */
package altavo.bje.SignerApplet;

import altavo.bje.SignerApplet.pkcs11.BJESS1JM_SlotController;

/**
* Signer Public Interface
 */
public interface BJESS1JM_ISigner 
{	
		
	/** Data formats **/
	int TEXT = 0;
	/**
	 * HEX and BASE64 are the only format values that CertificateInfo.getCertificate accepts.
	 */
	int HEX = 1;
	int BASE64 = 2;
	
	/** Certificate formats id **/
	int UNKNOWN = 0;                        // unknown format
	/**
	 * Certificate kind ids reuse the values 0 to 3, which overlap the data format ids, so a
	 * value's meaning depends on the parameter it is passed to.
	 */
	int INTERNET_ID = 1;                    // certificado internet
	int IDENTIDADE_DIGITAL = 2;             // identidade digital
	int ICP_BRASIL = 3;                     // ICP Brasil
        
        /** Internal error definitions **/
        int IIDX_SUCCESS                       = 0;
        /**
         * 0x102 is 258, the generic failure code, while 0 means success.
         */
        int IIDX_ERR_UNKNOWN                   = 0x102;

        // card api

	boolean checkCardPresence(int timeout);
	BJESS1JM_SlotController.SlotStatusInfo getSlotStatusInfo(boolean bUpdate);

        

	String[] listCertificates(String filter);
    boolean selectCertificate(int certificadoIndex);
    BJESS1JM_CertificateInfo getCertificateInfo(int certificadoIndex);
    String getHexCertificate(int certificadoIndex);
    int getPTC(int certificadoIndex);
    BJESS1JM_Signer.CertificateData getCertificateData(int certificadoIndex);


    boolean verifyPIN(String secretCode);
    void cardLogout();

	String signData(String dataToBeSigned, int inputDataFormat, int outputDataFormat, boolean bAppendInput);
	String signXMLData(String dataToBeSigned, String nodes[], int inputDataFormat, int outputDataFormat, boolean enveloped);
		
	String signTransaction(String stringChallenge, boolean hexChallengeInput);

        BJESS1JM_APDUResponse executeAPDUScript(String APDUScript, String pinValue, boolean doInstallment );
        int changeSecretCode(String secretCode, String newSecretCode);
}
