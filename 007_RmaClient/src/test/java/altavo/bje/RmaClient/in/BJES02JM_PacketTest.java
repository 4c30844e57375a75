/*
 * Tests the packet text that each exchange is built from: a three-letter type, then Base64 of
 * records, each a four-letter name, a two-byte big-endian length and the value. Parsing must
 * round-trip values of any length and refuse a wrong type, a name that is absent and a length that
 * runs past the data.
 */
package altavo.bje.RmaClient.in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;

import altavo.bje.RmaClient.packet.BJES02JM_Packet;
import altavo.bje.RmaClient.packet.BJES02JM_PacketType;

/** The packet format that every exchange rests on. */
public class BJES02JM_PacketTest {

	@Test
	public void aBuiltPacketIsItsTypeThenBase64Records() throws Exception {
		BJES02JM_Packet packet = new BJES02JM_Packet(BJES02JM_PacketType.C01);
		packet.setAttribute("VERS", "V1".getBytes());
		String text = packet.build();
		assertEquals("C01", text.substring(0, 3));
		// VERS, then 0 2 as the length of the two-byte value, then V1 itself.
		assertArrayEquals(new byte[] { 'V', 'E', 'R', 'S', 0, 2, 'V', '1' }, Base64.getDecoder().decode(text.substring(3)));
		BJES02JM_Packet parsed = new BJES02JM_Packet(text);
		parsed.assertType(BJES02JM_PacketType.C01);
		assertArrayEquals("V1".getBytes(), parsed.getAttribute("VERS"));
	}

	@Test
	public void longValuesUseBothLengthBytes() throws Exception {
		byte[] value = new byte[300];
		// 300 needs both length bytes, 0x01 0x2C; the 7 in the last byte shows the whole value
		// survived.
		value[299] = 7;
		BJES02JM_Packet packet = new BJES02JM_Packet(BJES02JM_PacketType.S02);
		packet.setAttribute("ECHA", value);
		assertArrayEquals(value, new BJES02JM_Packet(packet.build()).getAttribute("ECHA"));
	}

	@Test
	public void wrongTypesAbsentFieldsAndTruncatedRecordsAreRefused() throws Exception {
		// A VMIN record whose one byte matches its length 1, so this packet parses; its refusals
		// come from the type and the name asked for.
		BJES02JM_Packet packet = new BJES02JM_Packet("S00" + Base64.getEncoder().encodeToString(new byte[] { 'V', 'M', 'I', 'N', 0, 1, 'x' }));
		expectFailure(() -> packet.assertType(BJES02JM_PacketType.S99));
		expectFailure(() -> packet.getAttribute("VMAX"));
		// Length 9 claims more bytes than the single x that follows, so the constructor itself
		// refuses it.
		expectFailure(() -> new BJES02JM_Packet("S00" + Base64.getEncoder().encodeToString(new byte[] { 'V', 'M', 'I', 'N', 0, 9, 'x' })));
	}

	interface Step {
		void run() throws Exception;
	}

	/**
	 * fail throws an AssertionError, an Error that the catch does not take, so a step that returns
	 * fails the test while any Exception passes it.
	 */
	static void expectFailure(Step step) {
		try {
			step.run();
			fail("accepted");
		} catch (Exception e) {
			// refused
		}
	}
}
