/*
 * Exercises the pinpad applet's commands as a page calls them, against the PinpadPort pinpad on
 * COM3, and the two console programs. The pinpad is started and the applet loaded once for the
 * class; each test opens the port before and closes it after, so a test that closes it must reopen
 * it. Most commands come as a Start call and a finishing call that each return 0 on success, and
 * their results are read afterwards from the applet's public fields. Enciphered results are
 * checked by running crypt with KEY.
 */
package altavo.bsd.EMVPINPad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AppletPage;
import stubs.PinpadPort;

/** The applet's jobs as a page calls them, and the two console programs, against the stand-in pinpad. */
public class BSDSR8JM_EMVPINPadTest {

	/**
	 * A double-length 3DES key in 32 hex digits; crypt expands it to K1 K2 K1.
	 */
	static final String KEY = "E60ED396846892402FCD29D0E59D33CC";
	static final String ISSUER_DATA = "91082CEC8CFA03880000721E9F18040000000286158424000210946CD3034C10A015E922994A455319D1";
	static BSDSR8JM_EMVPINPad pinpad;

	@BeforeClass
	public static void startPinpad() throws Exception {
		PinpadPort.start("COM3");
		pinpad = (BSDSR8JM_EMVPINPad) new AppletPage().load(BSDSR8JM_EMVPINPad.class.getName());
	}

	@Before
	public void open() {
		assertEquals(0, pinpad.Open("COM3", 19200));
	}

	@After
	public void close() {
		assertEquals(0, pinpad.Close("ATE LOGO"));
	}

	@Test
	public void openRefusesAnAbsentPortAndCommandsNeedAnOpenPort() {
		// With the port closed a command gets 10, and a port that PinpadPort does not serve gets
		// 30; COM3 is reopened so the @After close still returns 0.
		assertEquals(0, pinpad.Close("FECHADO"));
		assertEquals(10, pinpad.Display("SEM PORTA"));
		assertEquals(30, pinpad.Open("COM29", 19200));
		assertEquals(0, pinpad.Open("COM3", 19200));
	}

	@Test
	public void getInfoGivesThePinpadsAttributes() {
		assertEquals(0, pinpad.GetInfo((byte) 0));
		BSDSR8JM_Attributes attributes = pinpad.GetAttributes();
		assertEquals("STANDIN DEVICES", attributes.sManufacturerName.trim());
		assertEquals("PP-1000", attributes.sModelVersion.trim());
		assertEquals("FW 2.4.1", attributes.sFirmwareVersion.trim());
		assertEquals("SN0001234567", attributes.sSerialNumber.trim());
	}

	@Test
	public void displayShowsMessages() {
		assertEquals(0, pinpad.Display("OLA"));
		assertEquals(0, pinpad.DisplayEx("TEXTO LIVRE"));
	}

	@Test
	public void getKeyReadsTheKeyPressed() {
		assertEquals(0, pinpad.StartGetKey());
		// While a started GetKey is pending, another command gets 1.
		assertEquals(1, pinpad.Display("OCUPADO"));
		assertEquals(0, pinpad.GetKey(3000));
	}

	@Test
	public void getCardReadsTheCardAfterTheNotification() {
		assertEquals(0, pinpad.StartGetCard((byte) 4, "000000000150", "261212", "120000", "1234567890", "0401"));
		// 2 means a notification came first; GetNotify fills sNotifyMessage, and the next GetCard
		// then gives the card.
		assertEquals(2, pinpad.GetCard(3000));
		assertEquals(0, pinpad.GetNotify());
		assertEquals("VALOR 1,50", pinpad.sNotifyMessage.trim());
		assertEquals(0, pinpad.GetCard(3000));
		assertEquals("5067000000000017", pinpad.sPAN);
		assertEquals("CARDHOLDER/STAND-IN", pinpad.sCardHolderName.trim());
		assertEquals("301231", pinpad.sExpiryDate);
	}

	@Test
	public void removeCardWaitsForTheCardToLeave() {
		assertEquals(0, pinpad.StartRemoveCard("RETIRE O CARTAO"));
		assertEquals(0, pinpad.RemoveCard(3000));
	}

	@Test
	public void getPinGivesTheEncipheredPinBlock() throws Exception {
		assertEquals(0, pinpad.StartGetPIN((byte) 0, (byte) 1, KEY, "5067000000000017", (byte) 4, (byte) 8, "SENHA"));
		assertEquals(0, pinpad.GetPIN(3000));
		// ISO format 0: 04 1234 FF.. xor 0000 + the 12 PAN digits before the check digit
		assertEquals("041244FFFFFFFFFE", decipher(pinpad.sPINBlock));
		assertEquals(20, pinpad.sDUKPTInfo.length());
	}

	@Test
	public void processChipAndFinishChipOnline() {
		startProcessChip((byte) 0, (byte) 1);
		assertEquals(0, pinpad.ProcessChip(3000));
		assertEquals(2, pinpad.bDecision);
		assertEquals(0, pinpad.bOfflinePIN); // the chip did not verify the PIN
		// The list asked for in startProcessChip, 9F279F02, comes back as 9F27 with length 01 and
		// value 80, then 9F02 with length 06 and the amount 000000002000.
		assertTrue(pinpad.sTLVDataEMV, pinpad.sTLVDataEMV.startsWith("9F2701809F0206000000002000"));
		assertEquals(0, pinpad.FinishChip((byte) 0, (byte) 0, "00", ISSUER_DATA, "", "9F27"));
		// After FinishChip, sTLVDataEMV holds only the tags FinishChip asked for, 9F27, now with
		// value 40.
		assertEquals("9F270140", pinpad.sTLVDataEMV);
		assertEquals("2000000002", pinpad.sIssuerScriptResults);
	}

	@Test
	public void finishChipRunsTheIssuerScriptWhenTheChipDeclines() {
		startProcessChip((byte) 1, (byte) 0);
		assertEquals(0, pinpad.ProcessChip(3000));
		// blackList 1 and mustConnect 0 give decision 1 here, where the previous test's 0 and 1
		// give 2.
		assertEquals(1, pinpad.bDecision);
		assertEquals(0, pinpad.FinishChip((byte) 0, (byte) 0, "05", ISSUER_DATA, "", "9F27"));
		assertEquals("2000000002", pinpad.sIssuerScriptResults);
	}

	private void startProcessChip(byte blackList, byte mustConnect) {
		// The first amount, 000000002000, is the 9F02 value that ProcessChip reports back.
		assertEquals(0, pinpad.StartProcessChip("000000002000", "000000000000", blackList, mustConnect, (byte) 0,
				(byte) 1, (byte) 1, KEY, (byte) 1, 1000, (byte) 0, 0, (byte) 0, "", "9F279F02", "9F36"));
	}

	@Test
	public void tableLoadSetsTheTimeStamp() {
		assertEquals(0, pinpad.TableLoadInit((byte) 4, "2612120001"));
		assertEquals(0, pinpad.TableLoadRec("01TABELA"));
		assertEquals(0, pinpad.TableLoadEnd());
		// GetTimeStamp for table 4 reads back the stamp given to TableLoadInit once the load has
		// ended.
		assertEquals(0, pinpad.GetTimeStamp((byte) 4));
		assertEquals("2612120001", pinpad.sTimeStamp);
	}

	@Test
	public void encryptBufferAndGetDukpt() throws Exception {
		assertEquals(0, pinpad.EncryptBuffer(1, 14, KEY, "BB06D10E1CB7C57C"));
		// The input is exactly one 8-byte block, so deciphering the result under KEY with ECB and
		// no padding gives it back.
		assertEquals("BB06D10E1CB7C57C", decipher(pinpad.getEncryptedBuffer()));
		assertEquals(0, pinpad.GetDUKPT((byte) 0, (byte) 1));
		assertTrue(pinpad.sDUKPTInfo, pinpad.sDUKPTInfo.startsWith("FFFF23456701"));
	}

	@Test
	public void checkEventReportsEachKind() {
		assertEquals(0, pinpad.StartCheckEvent((byte) 0, (byte) 1, (byte) 0));
		// With only the second flag set, the event is type 1 and brings track 2 data from the
		// card's PAN; with only the third, type 2.
		assertEquals(0, pinpad.CheckEvent(100));
		assertEquals(1, pinpad.iEventType);
		assertTrue(pinpad.sTrack2, pinpad.sTrack2.startsWith("5067000000000017="));
		assertEquals(0, pinpad.StartCheckEvent((byte) 0, (byte) 0, (byte) 1));
		assertEquals(0, pinpad.CheckEvent(100));
		assertEquals(2, pinpad.iEventType);
	}

	@Test
	public void apduCallsReachTheChip() {
		assertEquals(0, pinpad.ReaderControl((byte) 0, (byte) 1));
		assertEquals("3B6800000073C84013009000", pinpad.sATR);
		assertEquals(0, pinpad.StartSendAPDU((byte) 0, "00840000", "", 8));
		assertEquals(0, pinpad.SendAPDU(3000));
		assertEquals("9000", pinpad.sAPDUStatus);
		// 00840000 with an expected length of 8 gives 8 bytes, 16 hex digits.
		assertEquals(16, pinpad.sAPDUResponseData.length());
		assertEquals(0, pinpad.ExchangeAPDU((byte) 0, "00A40400", "A0000000041010", 0));
		assertEquals("6F098407A0000000041010", pinpad.sAPDUResponseData);
		assertEquals(0, pinpad.StartCaptureAndVerifyPIN((byte) 0, "00200080", '1', (byte) 4, (byte) 12, "DIGITE A SENHA"));
		assertEquals(0, pinpad.CaptureAndVerifyPIN(3000));
		assertEquals("9000", pinpad.sAPDUStatus);
		// Both tags asked for in one string come back together as TLV, each with length 02.
		assertEquals(0, pinpad.GetEMVTags("9F1A5F2A"));
		assertEquals("9F1A0200765F2A020986", pinpad.sTLVDataEMV);
	}

	@Test
	public void abortStopsAStartedCommand() {
		assertEquals(0, pinpad.StartGetKey());
		// Abort ends the pending GetKey, so Display then gets 0 rather than the busy 1.
		assertEquals(0, pinpad.Abort());
		assertEquals(0, pinpad.Display("LIVRE"));
	}

	@Test
	public void theConsolePrograms() throws Exception {
		// The applet's port stays closed while the console programs run and is reopened at the end
		// so the @After close returns 0.
		assertEquals(0, pinpad.Close("ATE LOGO"));
		String printed = printedBy(() -> BSDSR8JM_ExemploDeUso.main(new String[0]));
		// The example prints 12 and, on the next line, the block enciphered under KEY, which
		// encipher computes here for comparison.
		assertTrue(printed, printed.contains("12\n" + encipher("BB06D10E1CB7C57C")));
		assertTrue(printed, printed.contains("pinpad: FNC -> FNC000"));
		printed = printedBy(() -> BSDSR8JM_TSDPINPadGeneric.main(new String[0]));
		assertTrue(printed, printed.contains("pinpad: GTS -> GTS000\npinpad: GCR -> GCR000\npinpad: CAN -> EOT"));
		assertEquals(0, pinpad.Open("COM3", 19200));
	}

	/**
	 * Swaps System.out for a buffer while the program runs; the 300 ms sleep lets output arriving
	 * after run returns still be caught before the real stream is restored.
	 */
	static String printedBy(Runnable program) throws InterruptedException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			program.run();
			Thread.sleep(300);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	static String decipher(String hex) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, hex);
	}

	static String encipher(String hex) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, hex);
	}

	/**
	 * Builds the 24-byte key K1 K2 K1 from KEY: i % 16 wraps index 16 back to 0, so bytes 16 to 23
	 * repeat bytes 0 to 7. NoPadding needs hex to hold whole 8-byte blocks, 16 hex digits each.
	 */
	static String crypt(int mode, String hex) throws Exception {
		byte[] key = new byte[24];
		for (int i = 0; i < 24; i++) {
			key[i] = (byte) Integer.parseInt(KEY.substring(2 * (i % 16), 2 * (i % 16) + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"));
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : cipher.doFinal(data)) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
