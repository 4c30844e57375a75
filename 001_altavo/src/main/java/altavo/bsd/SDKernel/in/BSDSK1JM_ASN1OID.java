/*
 * Wraps raw bytes in a TLV with tag 6 and returns the encoded buffer; the class cannot be
 * instantiated.
 */
package altavo.bsd.SDKernel.in;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;

public class BSDSK1JM_ASN1OID {

	private BSDSK1JM_ASN1OID() {

	}

	public static byte[] getObjectBytes(byte[] byteArray) {

		// universal OBJECT IDENTIFIER tag
		BSDSR8JM_TLV tlvObject = new BSDSR8JM_TLV(6, byteArray);
		return tlvObject.GetBuffer();
	}

}
