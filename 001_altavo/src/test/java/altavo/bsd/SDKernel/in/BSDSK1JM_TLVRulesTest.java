/*
 * Checks minimal INTEGER encoding, long-form lengths and lookup of nested tags.
 */
package altavo.bsd.SDKernel.in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLVStore;

/** The TLV rules that the CMS encoder and the certificate parsing of 001 rest on. */
public class BSDSK1JM_TLVRulesTest {

	@Test
	public void integersAreMinimalTwosComplement() {
		assertArrayEquals(new byte[] { 2, 1, 1 }, BSDSR8JM_TLV.ToSDX509Integer(new byte[] { 1 }).GetBuffer());
		assertArrayEquals(new byte[] { 2, 2, 0, (byte) 0x80 }, BSDSR8JM_TLV.ToSDX509Integer(new byte[] { 0, 0, (byte) 0x80 }).GetBuffer());
		// Leading 00 bytes are dropped unless the next byte has its top bit set, so 80 keeps one
		// 00. Redundant leading FF bytes collapse, so FF FF becomes FF.
		assertArrayEquals(new byte[] { 2, 1, (byte) 0xFF }, BSDSR8JM_TLV.ToSDX509Integer(new byte[] { (byte) 0xFF, (byte) 0xFF }).GetBuffer());
	}

	@Test
	public void longLengthsAndNestedTagsAreFound() throws Exception {
		byte[] value = new byte[200];
		value[0] = 0x0C;
		value[1] = 3;
		value[2] = 'a';
		value[3] = 'b';
		value[4] = 'c';
		value[5] = 0x04;
		// 81 C0 is the one-byte long form for the 192 bytes that fill the rest of the value: 8 +
		// 192 = 200.
		value[6] = (byte) 0x81;
		value[7] = (byte) 192;
		BSDSR8JM_TLV sequence = new BSDSR8JM_TLV(0x30, value);
		assertArrayEquals(new byte[] { 0x30, (byte) 0x81, (byte) 200 }, java.util.Arrays.copyOf(sequence.GetBuffer(), 3));
		assertEquals(200, sequence.GetLength());
		assertEquals(2, sequence.GetNestedCount());
		BSDSR8JM_TLVStore store = new BSDSR8JM_TLVStore();
		store.AddBuffer(sequence.GetBuffer(), true);
		assertEquals("abc", new String(store.LocateTag(0x0C).GetValue()));
		// An absent tag gives a TLV whose IsNull is true, not Java null.
		assertTrue(store.LocateTag(0x02).IsNull());
	}
}
