/*
 * Checks the serial frame format apart from the pinpad: SYN 0x16, text ending in ETB 0x17, then a
 * CRC-16 of the bytes after SYN, high byte first. crc16 and text build and unwrap frames
 * independently of the code under test, so command encoders and the reply decoder are compared
 * with hand-built strings. A last test covers the growable byte array that frames are held in.
 */
package altavo.bsd.EMVPINPad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_AbstractEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartGetPIN;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartGoOnChip;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_StartCaptureAndVerifyPIN;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetTimeStampSaida;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_MemoryByteArray;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SimpleLogger;

/** The frame encoding and the reply decoding that the pinpad jobs rest on. */
public class BSDSR8JM_FrameTest {

	/** CRC-16/XMODEM, computed apart from the code under test. */
	static int crc16(byte[] data, int from, int to) {
		// Starts at 0 with polynomial 0x1021, no reflection and no final XOR; each byte enters the
		// high eight bits and is shifted out bit by bit.
		int crc = 0;
		for (int i = from; i < to; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		// crc << 1 keeps carrying bits above 16 in the int, and only the low 16 are the CRC.
		return crc & 0xFFFF;
	}

	static BSDSR8JM_SerialByteBuffer frame(String text) {
		BSDSR8JM_SerialByteBuffer buffer = new BSDSR8JM_SerialByteBuffer();
		buffer.add(0x16);
		buffer.addString(text);
		buffer.appendCRC16();
		return buffer;
	}

	static String text(BSDSR8JM_AbstractEntrada command) throws Throwable {
		BSDSR8JM_SerialByteBuffer buffer = new BSDSR8JM_SerialByteBuffer();
		command.encode(buffer);
		byte[] bytes = buffer.getBytes();
		assertEquals(0x16, bytes[0]);
		assertEquals(0x17, bytes[bytes.length - 3]);
		// The last two bytes, high then low, must equal the CRC over everything after SYN, ETB
		// included.
		assertEquals(crc16(bytes, 1, bytes.length - 2), ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF));
		// bytes.length - 4 drops SYN, ETB and both CRC bytes, leaving the text between them.
		return new String(bytes, 1, bytes.length - 4, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void theCrcIsXmodemOverEveryByteAfterSyn() {
		// 123456789 is the usual CRC check input, whose XMODEM CRC is 0x31C3, found at indexes 10
		// and 11 after SYN and the nine digits.
		byte[] check = frame("123456789").getBytes();
		assertEquals(0x31, check[10] & 0xFF);
		assertEquals(0xC3, check[11] & 0xFF);
		// frames that end near the growth boundary of the buffer
		for (int length = 196; length <= 200; length++) {
			// A text of length - 3 digits makes a frame of exactly length bytes, SYN plus text
			// plus two CRC bytes; for 196 the text has 193 digits.
			BSDSR8JM_SerialByteBuffer buffer = frame(String.format("%0" + (length - 3) + "d", length));
			byte[] bytes = buffer.getBytes();
			assertEquals(length, bytes.length);
			assertEquals(crc16(bytes, 1, length - 2), ((bytes[length - 2] & 0xFF) << 8) | (bytes[length - 1] & 0xFF));
			assertTrue(buffer.checkCRC16());
		}
	}

	@Test
	public void goOnChipCountsItsPayloadAndZeroFillsHexNumbersOnTheLeft() throws Throwable {
		String text = text(new BSDSR8JM_PP_StartGoOnChip("000000001000", "000000000000", false, true, false,
				BSDSR8JM_PP_StartGetPIN.TipoCriptografia.MASTER_KEY_WORKING_3DES, (byte) 1, "K", true, 1000, (byte) 5, 26,
				(byte) 9, "EXT", "9F27", "9F36"));
		// 089 counts the 89 characters up to and including 003EXT, and the two tag lists after it
		// are each 007 and seven characters; 1000 is 000003E8 and 26 is 0000001A, and false, true,
		// false give 010.
		assertEquals("GOC089" + "000000001000" + "000000000000" + "010" + "1" + "01" + String.format("%-32s", "K") + "1" + "000003E8" + "05"
				+ "0000001A" + "09" + "003EXT" + "0070029F27" + "0070029F36", text);
	}

	@Test
	public void captureAndVerifyPinPadsItsMessageToTheCountedLength() throws Throwable {
		String text = text(new BSDSR8JM_StartCaptureAndVerifyPIN((byte) 0, "00200080", '1', (byte) 4, (byte) 12, "SENHA"));
		// 053 counts the 53 characters after it and 048 the 48 after itself; padding SENHA to 32
		// keeps both counts true.
		assertEquals("GEN05304" + "048" + "03" + "0" + "00200080" + "1" + "04" + "12" + String.format("%-32s", "SENHA"), text);
	}

	@Test
	public void repliesDecodeTheirDataNotificationsAndErrors() throws Throwable {
		BSDSR8JM_PP_GetTimeStampSaida reply = new BSDSR8JM_PP_GetTimeStampSaida();
		// GTS, return code 000, length 010, then the ten-character stamp; decode returns the code,
		// 0.
		assertEquals(0, reply.decode(frame("GTS0000102612120001\u0017")));
		assertEquals("2612120001", reply.getTimeStamp());
		reply = new BSDSR8JM_PP_GetTimeStampSaida();
		// An NTM frame decodes to 2 and keeps its message, even in a reply object meant for GTS.
		assertEquals(2, reply.decode(frame("NTM000010INSIRA CAR\u0017")));
		assertEquals("INSIRA CAR", reply.getMensagem());
		// A reply named GCR gives 16, a frame with no code gives 31, and code 012 is returned as
		// 12.
		assertEquals(16, new BSDSR8JM_PP_GetTimeStampSaida().decode(frame("GCR0000102612120001\u0017")));
		assertEquals(31, new BSDSR8JM_PP_GetTimeStampSaida().decode(frame("GTS\u0017")));
		assertEquals(12, new BSDSR8JM_PP_GetTimeStampSaida().decode(frame("GTS012\u0017")));
	}

	@Test
	public void theBufferKeepsEveryByteThroughInsertsAndDivides() {
		BSDSR8JM_MemoryByteArray buffer = new BSDSR8JM_MemoryByteArray(4);
		buffer.add(new byte[] { 1, 2, 3, 4 });
		// Capacity 4 is already full here, so this insert has to grow the array.
		buffer.add(1, new byte[] { 7, 8 }); // into a full buffer
		buffer.add(0, (byte) 9);
		assertEquals("{9,1,7,8,2,3,4}", buffer.toString());
		// Of {9,1,7,8,2,3,4}, the only four contiguous bytes with 2 at index 1 are 8 2 3 4.
		BSDSR8JM_MemoryByteArray half = buffer.divide(false, null);
		assertEquals(4, half.getSize());
		assertEquals(2, half.getByte(1));
		BSDSR8JM_MemoryByteArray frame = new BSDSR8JM_MemoryByteArray(64);
		for (int i = 0; i < 64; i++) {
			frame.add(i);
		}
		// Bytes 0 to 63 split into two 32-byte slices, the second starting with byte 32; the cast
		// picks the logger overload.
		List<BSDSR8JM_MemoryByteArray> slices = frame.divide((BSDSR8JM_SimpleLogger) null);
		assertEquals(2, slices.size());
		assertEquals(32, slices.get(1).getSize());
		assertEquals(32, slices.get(1).getByte(0));
	}
}
