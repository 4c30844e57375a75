package altavo.bje.diagnostics.checks;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import altavo.bje.SignerApplet.pkcs11.BJESS1JM_SlotController;
import stubs.PinpadPort;
import stubs.SmartCard;

/**
 * The five checks of a diagnostics main (003 and 005), run on one instance of it and each read from
 * what it wrote to the console and to its log file in TEMP, against the stand-in card (pcscd), pinpad
 * (COM3) and printer (CUPS).
 */
public abstract class DiagnosticsChecks {

	/** The main's methods for checks 11 to 15, the same in both versions. */
	static final String[] CHECKS = { "listReadersCertificates", "verifyReaderProperties", "verifyPinpadProperties",
			"checkRma", "verifyPrinter" };

	static SmartCard card;
	static Object main;

	/** The log file's name; the main joins it to TEMP with a backslash. */
	protected abstract String logName();

	@BeforeClass
	public static void startStandIns() throws Exception {
		card = SmartCard.insert();
		PinpadPort.start("COM3");
		BJESS1JM_SlotController slots = BJESS1JM_SlotController.getInstance();
		for (int i = 0; i < 100 && slots.getSlotStatusInfo().insertedCardCount == 0; i++) {
			while (slots.processSlotChanges()) {
			}
			Thread.sleep(100);
		}
	}

	String run(int number) throws Exception {
		File log = new File(System.getenv("TEMP") + "\\" + logName());
		long before = log.length();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			if (main == null) {
				main = Class.forName("altavo.bje.diagnostics.Bjepsajm_Main").getConstructor().newInstance();
			}
			main.getClass().getMethod(CHECKS[number - 11]).invoke(main);
		} finally {
			System.setOut(out);
		}
		String logged = new String(Files.readAllBytes(log.toPath())).substring((int) before);
		assertTrue(logged, logged.contains(number + ") "));
		return printed + logged;
	}

	static void assertHas(String text, String... lines) {
		for (String line : lines) {
			assertTrue(text, text.contains(line));
		}
	}

	@Test
	public void listsTheCardsCertificates() throws Exception {
		assertHas(run(11), "Numero de certificados encontrados: 1", "Common Name: " + SmartCard.HOLDER + ":"
				+ String.format("%1$td/%1$tm/%1$tY", card.getCertificate().getNotAfter()));
	}

	@Test
	public void listsTheReadersAndTheCardholder() throws Exception {
		assertHas(run(12), "Nome Impresso Cartao: " + SmartCard.HOLDER, "Modelo Leitora: Virtual PCD 00 00");
	}

	@Test
	public void findsThePinpadAndItsAttributes() throws Exception {
		assertHas(run(13), "Fabricante: STANDIN DEVICES", "Modelo: PP-1000", "Versao do Firmware: FW 2.4.1",
				"Numero de Serie: SN0001234567");
	}

	@Test
	public void theRegistrationAppletRefusesThisOs() throws Exception {
		assertHas(run(14), "SO Invalido: [linux]");
	}

	@Test
	public void listsThePrinters() throws Exception {
		assertHas(run(15), "Impressora: StandInPrinter");
	}
}
