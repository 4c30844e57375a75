package altavo.bje.diagnostics.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import altavo.bje.SignerApplet.pkcs11.BJESS1JM_SlotController;
import stubs.PinpadPort;
import stubs.SmartCard;

/**
 * The five checks of a diagnostics main (003 and 005), run once by its main, in its order on one
 * instance, against the stand-in card (pcscd), pinpad (COM3) and printer (CUPS); each check is read
 * from what it wrote to the console and to the one file that the main writes in TEMP, its log.
 */
public abstract class DiagnosticsChecks {

	static SmartCard card;
	static String printed;
	static String logged;

	@BeforeClass
	public static void runMain() throws Exception {
		card = SmartCard.insert();
		PinpadPort.start("COM3");
		BJESS1JM_SlotController slots = BJESS1JM_SlotController.getInstance();
		// Drains every pending slot change, then waits 100 ms, for up to 100 rounds until a card
		// is seen.
		for (int i = 0; i < 100 && slots.getSlotStatusInfo().insertedCardCount == 0; i++) {
			while (slots.processSlotChanges()) {
			}
			Thread.sleep(100);
		}
		File temp = new File(System.getenv("TEMP"));
		// Sizes before the run let the log be found as the one file that is new or changed in
		// length.
		Map<File, Long> before = new HashMap<File, Long>();
		for (File file : temp.listFiles()) {
			before.put(file, file.length());
		}
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			// The cast to Object passes the empty array as main's single argument rather than
			// spreading it as varargs.
			Class.forName("altavo.bje.diagnostics.Bjepsajm_Main").getMethod("main", String[].class).invoke(null,
					(Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		printed = console.toString();
		List<File> written = new ArrayList<File>();
		for (File file : temp.listFiles()) {
			if (file.isFile() && !Long.valueOf(file.length()).equals(before.get(file))) {
				written.add(file);
			}
		}
		// Exactly one file in TEMP may change; the message lists them all.
		assertEquals(written.toString(), 1, written.size());
		// Only the part appended by this run is read. For example, a log of 500 bytes that grows
		// to 800 yields its last 300.
		Long start = before.get(written.get(0));
		logged = new String(Files.readAllBytes(written.get(0).toPath())).substring(start == null ? 0 : start.intValue());
	}

	/** What check number wrote, from its heading to the next check's, to the console and to the log. */
	static String check(int number) {
		// The check must appear in the log; its console part may be empty.
		assertTrue(logged, logged.contains("\n" + number + ") "));
		return section(printed, number) + section(logged, number);
	}

	static String section(String text, int number) {
		int start = text.indexOf("\n" + number + ") ");
		// The end is searched from the start, and the last check runs to the end of the text.
		int end = text.indexOf("\n" + (number + 1) + ") ", start);
		return start < 0 ? "" : text.substring(start, end < 0 ? text.length() : end);
	}

	static void assertHas(String text, String... lines) {
		for (String line : lines) {
			assertTrue(text, text.contains(line));
		}
	}

	@Test
	public void listsTheCardsCertificates() throws Exception {
		assertHas(check(11), "Numero de certificados encontrados: 1", "Common Name: " + SmartCard.HOLDER + ":"
				+ String.format("%1$td/%1$tm/%1$tY", card.getCertificate().getNotAfter()));
	}

	@Test
	public void listsTheReadersAndTheCardholder() throws Exception {
		assertHas(check(12), "Nome Impresso Cartao: " + SmartCard.HOLDER, "Modelo Leitora: Virtual PCD 00 00");
	}

	@Test
	public void findsThePinpadAndItsAttributes() throws Exception {
		assertHas(check(13), "Fabricante: STANDIN DEVICES", "Modelo: PP-1000", "Versao do Firmware: FW 2.4.1",
				"Numero de Serie: SN0001234567");
	}

	@Test
	public void theRegistrationAppletRefusesThisOs() throws Exception {
		assertHas(check(14), "SO Invalido: [linux]");
	}

	@Test
	public void listsThePrinters() throws Exception {
		assertHas(check(15), "Impressora: StandInPrinter");
	}
}
