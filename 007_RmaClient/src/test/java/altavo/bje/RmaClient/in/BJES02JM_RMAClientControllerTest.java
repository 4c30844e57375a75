/*
 * Drives the registration client's controller against RegistrationServer instances: identify, a
 * registration that stores a key pair and certificate, and a login that answers the server's
 * challenge. installTheServersRoots runs once before the tests, writing two servers' roots into
 * the test classes folder and deleting the key store file so the tests start unregistered. All
 * tests share that key store file, which is why the registration test deletes it again itself.
 */
package altavo.bje.RmaClient.in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

import altavo.bje.RmaClient.exception.BJES02JM_NaoCertificadoException;
import altavo.bje.RmaClient.packet.BJES02JM_Packet;
import stubs.RegistrationServer;

/**
 * The registration applet's jobs behind its OS guard, at the controller that it hands each call to,
 * against the stand-in registration server; and the server-certificate checks.
 */
public class BJES02JM_RMAClientControllerTest {

	/**
	 * server's root is written as rootv1.dat; wrongSubject's root as rootv2.dat, though its
	 * certificate carries another subject; otherRoot's root is never written.
	 */
	static RegistrationServer server, wrongSubject, otherRoot;

	@BeforeClass
	public static void installTheServersRoots() throws Exception {
		File classes = new File(BJES02JM_RMAClientControllerTest.class.getResource("/").toURI());
		server = new RegistrationServer();
		server.writeRoot(classes, "rootv1.dat");
		wrongSubject = new RegistrationServer("CN=Outro Servidor, OU=Servidor, O=Stand-in");
		wrongSubject.writeRoot(classes, "rootv2.dat");
		otherRoot = new RegistrationServer();
		// Runs only after both root files exist in the classes folder.
		BJES02JM_PKCS7Processor.initialize();
		new File(BJES02JM_KeyStoreHandler.keyStorePath).delete();
	}

	/**
	 * Rebuilds the machine id apart from the controller: the local host's MAC as upper-case hex
	 * pairs joined by dashes, e.g. 00-1A-2B-3C-4D-5E, hashed with SHA-256, then 01 followed by the
	 * 64 hex digits of that hash, 66 characters in all.
	 */
	static String expectedId() throws Exception {
		byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
		StringBuilder text = new StringBuilder(), id = new StringBuilder("01");
		for (byte b : mac) {
			text.append(text.length() > 0 ? "-" : "").append(String.format("%02X", b));
		}
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes())) {
			id.append(String.format("%02X", b));
		}
		return id.toString();
	}

	@Test
	public void identifyGivesTheMachineId() throws Exception {
		BJES02JM_RMAClientController controller = new BJES02JM_RMAClientController();
		assertEquals(expectedId(), controller.identify("V1"));
		// Version V2 gets no id.
		assertNull(controller.identify("V2"));
	}

	@Test
	public void registrationThenLoginAnswersTheServersChallenge() throws Exception {
		BJES02JM_RMAClientController controller = new BJES02JM_RMAClientController();
		String id = controller.identify("V1");
		// Deleted here so the login below meets no stored certificate, whatever order the tests
		// run in.
		new File(BJES02JM_KeyStoreHandler.keyStorePath).delete();
		try {
			controller.iniciarAcesso(server.s00());
			fail("a login before registration passed");
		} catch (BJES02JM_NaoCertificadoException e) {
			// no certificate yet
		}

		String r01 = controller.iniciarCadastro(server.s00());
		BJES02JM_Packet request = new BJES02JM_Packet(r01);
		assertEquals(id, new String(request.getAttribute("ID00")));
		assertEquals("V1", new String(request.getAttribute("VERS")));
		assertTrue(new String(request.getAttribute("CSR0")).startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"));
		assertTrue(controller.processarCadastro(server.answer(r01)));
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(BJES02JM_KeyStoreHandler.keyStorePath)) {
			// The key store's password is the machine id.
			store.load(in, id.toCharArray());
		}
		Certificate registered = server.getRegisteredCertificate(id);
		// The stored client certificate is the one the server issued for this id, and the private
		// key's chain holds that certificate alone.
		assertEquals(registered, store.getCertificate("clientcert"));
		assertArrayEquals(new Certificate[] { registered }, store.getCertificateChain("privatekey"));

		try {
			// otherRoot's chain leads to a root that was never written, and the
			// CertPathValidatorException itself, not a wrapper, must reach the caller.
			controller.iniciarAcesso(otherRoot.s00());
			fail("a login to a server of another root passed");
		} catch (CertPathValidatorException e) {
			// the server's chain is refused, and the refusal reaches the caller
		}
		String c01 = controller.iniciarAcesso(server.s00());
		assertArrayEquals(registered.getEncoded(), new BJES02JM_Packet(c01).getAttribute("CCLI"));
		// processarAccesso gives the answer bytes, which the server then checks against the
		// challenge it issued for this id.
		String challenge = new String(controller.processarAccesso(server.answer(c01)));
		assertTrue(challenge, server.checkChallenge(id, challenge));
	}

	@Test
	public void aServerCertificateOfAnotherRootOrWithoutTheNamesIsRefused() throws Exception {
		BJES02JM_RMAClientController controller = new BJES02JM_RMAClientController();
		controller.identify("V1");
		// Each is refused for its own reason: otherRoot's chain leads to no installed root, and
		// wrongSubject's certificate bears another subject name.
		for (RegistrationServer refused : new RegistrationServer[] { otherRoot, wrongSubject }) {
			try {
				controller.iniciarCadastro(refused.s00());
				fail("a server certificate was accepted that should not be");
			} catch (Exception e) {
				// refused
			}
		}
		// The real server still succeeds after both refusals, so a refusal leaves the controller
		// usable.
		assertTrue(controller.iniciarCadastro(server.s00()).startsWith("R01"));
	}
}
