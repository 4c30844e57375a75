package altavo.bje.SignerApplet;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

/**
* Class to hold APDU execution result set
* 
*/
public class BJESS1JM_APDUResponse 
{
	/** (byte array) Card's response to APDU command */
	public byte[] baAPDUResponseScript = null;

	/** (byte array) Issuer script results */
	public byte[] baIssuerScriptResults = null;

	/** (boolean) true if execution failed */
	public boolean execFailure = false;
	/**
	 * Returns APDU Response
	 * @return APDU Response string (hex format)
	 */
	public String getAPDUResponseScript()
	{
		// Returning hex string
		return BSDSR8JM_Utils.convertBytesToStringHexa(baAPDUResponseScript);
	}
	/**
	 * Returns issuer scripts results
	 * @return Issuer Script Results (hex format)
	 */
	public String getIssuerScriptResults()
	{
		// Returning hex string
		return BSDSR8JM_Utils.convertBytesToStringHexa(baIssuerScriptResults);
    }
}
