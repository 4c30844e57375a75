package altavo.bsd.SDKernel.in;

public class BSDSK1JM_ASN1OID {

	private BSDSK1JM_ASN1OID() {

	}

	/**
	 * Wraps encoded OID content bytes as a complete TLV; the caller supplies the content, not the
	 * dotted form.
	 */
	public static byte[] getObjectBytes(byte[] byteArray) {

		// universal OBJECT IDENTIFIER tag
		BSDSK1JM_TLV tlvObject = new BSDSK1JM_TLV(6, byteArray);
		return tlvObject.GetBuffer();
	}

}
