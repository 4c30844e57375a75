/*
 * Drives the signer applet's public jobs as a web page would. Once per class, a card is inserted,
 * the applet is loaded through an applet page with a load handler, and its only certificate is
 * selected. Each test then checks its results against the card's certificate with JDK and Bouncy
 * Castle verifiers. All tests share one applet and one card, so each signing test verifies the PIN
 * itself, and tests that change the filter or the PIN put them back.
 */
package altavo.bje.SignerApplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import altavo.bje.SignerApplet.pkcs11.BJESS1JM_Slot;
import altavo.bje.SignerApplet.pkcs11.BJESS1JM_SlotController;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;
import stubs.AppletPage;
import stubs.SmartCard;

/** The signer applet's jobs, as a page calls them, against the stand-in card through pcscd. */
public class BJESS1JM_SignerAppletTest {

	/**
	 * Shared by all tests and set once in insertCardAndLoadPage.
	 */
	static SmartCard card;
	static BJESS1JM_SignerApplet applet;
	/**
	 * What the page printed to stdout while the applet loaded.
	 */
	static String loadCall;

	@BeforeClass
	public static void insertCardAndLoadPage() throws Exception {
		card = SmartCard.insert();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is redirected so that the page's call to the load handler can be captured. The
		// finally block restores it even if loading throws.
		System.setOut(new PrintStream(printed, true));
		try {
			applet = (BJESS1JM_SignerApplet) new AppletPage().load(BJESS1JM_SignerApplet.class.getName(),
					"OnAppletLoadHandler=onSignerLoaded");
		} finally {
			System.setOut(out);
		}
		loadCall = printed.toString();
		// Polls up to 100 times at 100 ms, about 10 seconds, for the slot controller to see the
		// card. A timeout is not failed here, but the assertions below would then fail.
		for (int i = 0; i < 100 && applet.getSlotStatusInfo(true).insertedCardCount == 0; i++) {
			Thread.sleep(100);
		}
		// With an empty filter exactly one certificate is listed, and selecting index 0 makes it
		// the one that the later jobs use.
		assertEquals(1, applet.listCertificates("").length);
		assertTrue(applet.selectCertificate(0));
	}

	static void verifyPin() {
		// "1234" is the PIN that every test leaves on the card.
		assertTrue(applet.verifyPIN("1234"));
	}

	@Test
	public void initCallsThePageAndTheCardIsSeen() {
		// The captured output is the failure message, so a missing handler call shows what was
		// printed instead.
		assertTrue(loadCall, loadCall.contains("page call: onSignerLoaded()"));
		assertTrue(applet.checkCardPresence(0));
		BJESS1JM_SlotController.SlotStatusInfo info = applet.getSlotStatusInfo(false);
		assertEquals(1, info.insertedCardCount);
		assertEquals(1, info.connectedCardCount);
	}

	@Test
	public void slotListNamesTheReaderAndTheCardholder() {
		boolean found = false;
		for (BJESS1JM_Slot slot : BJESS1JM_SlotController.getInstance().getSlotList()) {
			if (slot.getSlotName().equals("Virtual PCD 00 00")) {
				// The cardholder name is trimmed before comparing, since it may be padded.
				assertEquals(SmartCard.HOLDER, slot.getCardHolderName().trim());
				found = true;
			}
		}
		assertTrue(found);
	}

	@Test
	public void listCertificatesAppliesTheFilters() {
		// The entry is holder, expiry as dd/MM/yyyy and matrícula, separated by colons; %1$ reuses
		// the one date argument for each part.
		String entry = SmartCard.HOLDER + ":" + String.format("%1$td/%1$tm/%1$tY", card.getCertificate().getNotAfter()) + ":"
				+ SmartCard.MATRICULA;
		assertArrayEquals(new String[] { entry }, applet.listCertificates("#DIG"));
		// The "#IID" and "#ICP" filters leave nothing, so selecting index 0 then fails. Listing
		// again with "" restores the selection that the other tests rely on.
		assertEquals(0, applet.listCertificates("#IID").length);
		assertEquals(0, applet.listCertificates("#ICP").length);
		assertFalse(applet.selectCertificate(0));
		assertArrayEquals(new String[] { entry }, applet.listCertificates(""));
		assertTrue(applet.selectCertificate(0));
	}

	@Test
	public void theCertificateIsReadFromTheCard() throws Exception {
		X509Certificate certificate = card.getCertificate();
		assertEquals(BSDSR8JM_Utils.convertBytesToStringHexa(certificate.getEncoded()), applet.getHexCertificate(0));
		assertArrayEquals(certificate.getEncoded(), applet.getCertificateInfo(0).getRawCertificate());
		assertEquals(SmartCard.HOLDER, applet.getCertificateData(0).commonName);
	}

	@Test
	public void aWrongPinIsRefusedAndCounted() {
		assertFalse(applet.verifyPIN("9999"));
		assertNotEquals(0, applet.getLastError());
		assertTrue(applet.getLastErrorDetail(), applet.getLastErrorDetail().length() > 0);
		// One wrong PIN brings the counter down to 2, and a correct PIN brings it back to 3.
		assertEquals(2, applet.getPTC(0));
		verifyPin();
		assertEquals(3, applet.getPTC(0));
	}

	@Test
	public void signTransactionSignsTheChallenge() throws Exception {
		verifyPin();
		// The signature comes back as spaced hex, and the spaces are removed before the bytes are
		// converted.
		byte[] signature = BSDSR8JM_Utils.getStringToBytes(applet.signTransaction("0102030405060708", true).replace(" ", ""));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(card.getCertificate());
		// The signature is checked as SHA256withRSA over the eight raw challenge bytes, not over
		// their hex text.
		verifier.update(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		assertTrue(verifier.verify(signature));
	}

	@Test
	public void cardLogoutForgetsThePin() {
		verifyPin();
		applet.cardLogout();
		// Once logged out, signing must fail and leave 999 as the last error.
		applet.signTransaction("0102", true);
		assertEquals(999, applet.getLastError());
	}

	@Test
	public void signDataMakesAttachedAndDetachedCms() throws Exception {
		verifyPin();
		// With false the result is Base64 CMS that carries "hello". With true it is spaced hex of
		// a detached CMS, which is verified by supplying the content separately.
		CMSSignedData attached = new CMSSignedData(Base64.decode(applet.signData("hello", 0, 2, false)));
		assertArrayEquals("hello".getBytes(), (byte[]) attached.getSignedContent().getContent());
		assertVerifies(attached);
		verifyPin();
		byte[] detached = BSDSR8JM_Utils.getStringToBytes(applet.signData("hello", 0, 1, true).replace(" ", ""));
		assertVerifies(new CMSSignedData(new CMSProcessableByteArray("hello".getBytes()), detached));
	}

	static void assertVerifies(CMSSignedData signed) throws Exception {
		for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
			// Every signer must verify against the card's certificate, and there must be exactly
			// one signer.
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(card.getCertificate())));
		}
		assertEquals(1, signed.getSignerInfos().size());
	}

	@Test
	public void signXmlDataMakesAValidEnvelopedSignature() throws Exception {
		verifyPin();
		String xml = applet.signXMLData("<doc><item id=\"n1\">x</item></doc>", new String[] { "n1" }, 0, 0, false);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		((Element) doc.getElementsByTagName("item").item(0)).setIdAttribute("id", true);
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		DOMValidateContext context = new DOMValidateContext(card.getCertificate().getPublicKey(), signatures.item(0));
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the code signs with RSA-SHA1
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	@Test
	public void executeApduScriptRunsEachCommand() {
		// A one-command script under tag 71, run without breakOnError. The expected result byte
		// and the response script bytes are compared as given.
		BJESS1JM_APDUResponse response = applet.executeAPDUScript("7107860580CA9F1700", "71", false);
		assertFalse(response.execFailure);
		assertEquals(0x11, response.baIssuerScriptResults[0]);
		assertEquals("71 08 87 06 9F 17 01 03 90 00", BSDSR8JM_Utils.convertBytesToStringHexa(response.baAPDUResponseScript));
		// an unknown instruction first: breakOnError stops the script there
		response = applet.executeAPDUScript("710E86050011000000860580CA9F1700", "71", true);
		// With breakOnError the first result byte changes, and the response holds only the one
		// reply.
		assertEquals(0x21, response.baIssuerScriptResults[0]);
		assertEquals("71 04 87 02 6D 00", BSDSR8JM_Utils.convertBytesToStringHexa(response.baAPDUResponseScript));
	}

	@Test
	public void changeSecretCodeSetsTheNewPin() {
		verifyPin();
		// A return of 0 means the change succeeded. The finally block restores "1234" even when an
		// assertion fails, so the other tests keep their PIN.
		assertEquals(0, applet.changeSecretCode("1234", "4321"));
		try {
			assertFalse(applet.verifyPIN("1234"));
			assertTrue(applet.verifyPIN("4321"));
		} finally {
			assertEquals(0, applet.changeSecretCode("4321", "1234"));
		}
		verifyPin();
	}
}
