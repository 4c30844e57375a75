/*
 * Checks the extended layout that BSDSK1JM_APDU uses when Le exceeds 255.
 */
package altavo.bsd.SDKernel.in;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The command layout that every APDU of 001 is sent in. */
public class BSDSK1JM_APDUTest {

	@Test
	public void anExtendedLeMovesTheDataBehindAThreeByteLc() throws Exception {
		BSDSK1JM_APDU apdu = new BSDSK1JM_APDU((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, new byte[] { 1, 2 }, 300);
		// Lc becomes 00 00 02 before the data, and Le 300 (0x012C) follows it as 01 2C.
		assertArrayEquals(new byte[] { 0x00, (byte) 0xB0, 0, 0, 0, 0, 2, 1, 2, 1, 0x2C }, apdu.GetBuffer());
		apdu.SetLength((byte) 1, 1);
		assertArrayEquals(new byte[] { 0x00, (byte) 0xB0, 0, 0, 0, 0, 1, 1, 1, 0x2C }, apdu.GetBuffer());
	}
}
