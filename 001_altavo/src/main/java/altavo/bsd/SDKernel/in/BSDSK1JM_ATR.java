/*
 * Holds the answer-to-reset bytes by reference, without copying them.
 */
package altavo.bsd.SDKernel.in;

public class BSDSK1JM_ATR {
	private byte[] baATR;

	public void setBytes(byte[] byts) {
		baATR = byts;
	}

	public byte[] getBytes() {
		return baATR;
	}
	

}
