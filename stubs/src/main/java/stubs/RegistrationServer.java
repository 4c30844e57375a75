/*
 * Stand-in for the machine-registration server that the registration applet's page talks to. It makes its
 * own root and a server certificate issued by it, sends S00 (with its certificate as a certs-only CMS),
 * answers R01 with S99 (a client certificate that it issues for the CSR's key, and the key-entry password
 * under the transport key), answers C01 with S02 (that password, and a challenge encrypted to the
 * registered certificate's key) and checks the challenge that comes back. RSA is PKCS#1 v1.5, 3DES is
 * DESede/ECB/PKCS5Padding with the two-key transport key (K1 K2 K1).
 *
 * Usage: RegistrationServer ROOTS-DIR   writes its root as ROOTS-DIR/altavo/bje/RmaClient/in/rootv1.dat
 * (a class-path folder), then plays the page: it loads the applet and relays the packets of a login
 * before registration, a registration and a login, printing each result.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class RegistrationServer {

	public static final String SERVER_SUBJECT = "CN=Autenticador Computadores Externos, OU=Servidor, O=Stand-in";

	private final SecureRandom random = new SecureRandom();
	/**
	 * Both key pairs are new for each instance, so a root written by one run matches only the
	 * server of that run.
	 */
	private final KeyPair rootKeys = rsa(), serverKeys = rsa();
	private final X509Certificate root, server;
	private final Map<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();
	private final Map<String, byte[]> passwords = new HashMap<String, byte[]>();
	private final Map<String, String> challenges = new HashMap<String, String>();

	public RegistrationServer() throws Exception {
		this(SERVER_SUBJECT);
	}

	/** A server whose certificate has the given subject, issued by its own root. */
	public RegistrationServer(String serverSubject) throws Exception {
		root = issue("CN=Stand-in Registration Root, O=Stand-in", rootKeys.getPublic(), true);
		server = issue(serverSubject, serverKeys.getPublic(), false);
	}

	public static void main(String[] args) throws Exception {
		RegistrationServer server = new RegistrationServer();
		server.writeRoot(new File(args[0]), "rootv1.dat");
		AppletPage page = new AppletPage();
		page.load("altavo.bje.RmaClient.applet.BJES02JM_RMAApplet");
		String id = (String) page.call("identify", "V1");
		page.call("iniciarAcesso", server.s00());
		String r01 = (String) page.call("iniciarCadastro", server.s00());
		page.call("processarCadastro", server.answer(r01));
		String c01 = (String) page.call("iniciarAcesso", server.s00());
		String challenge = (String) page.call("processarAccesso", server.answer(c01));
		System.out.println("server: the challenge of " + id + (server.checkChallenge(id, challenge) ? " matches" : " does not match"));
		System.exit(0);
	}

	/** The root, in PEM, as the client's resource (rootv1.dat or rootv2.dat) under the given class-path folder. */
	public void writeRoot(File classPathFolder, String name) throws Exception {
		File file = new File(classPathFolder, "altavo/bje/RmaClient/in/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(root.getEncoded())
					+ "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
		}
	}

	public X509Certificate getRegisteredCertificate(String id) {
		return certificates.get(id);
	}

	/** S00: the accepted protocol versions and the server certificate. */
	public String s00() throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(new JcaCertStore(Collections.singletonList(server)));
		Map<String, byte[]> fields = new LinkedHashMap<String, byte[]>();
		fields.put("VMIN", "V1".getBytes());
		fields.put("VMAX", "V1".getBytes());
		fields.put("CSVR", generator.generate(new CMSProcessableByteArray(new byte[0])).getEncoded());
		return build("S00", fields);
	}

	/** The answer to R01 (S99) or to C01 (S02). */
	public String answer(String packet) throws Exception {
		Map<String, byte[]> in = parse(packet);
		String id = new String(in.get("ID00"), StandardCharsets.US_ASCII);
		byte[] kTrans = cipher("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, serverKeys.getPrivate(), in.get("EKTR"));
		kTrans = Arrays.copyOf(kTrans, 24);
		System.arraycopy(kTrans, 0, kTrans, 16, 8);
		SecretKeySpec transportKey = new SecretKeySpec(kTrans, "DESede");
		Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
		if (packet.startsWith("R01")) {
			PKCS10CertificationRequest csr;
			try (PEMParser parser = new PEMParser(new StringReader(new String(in.get("CSR0"), StandardCharsets.US_ASCII)))) {
				csr = (PKCS10CertificationRequest) parser.readObject();
			}
			X509Certificate client = issue("CN=ID " + id + ", OU=Computadores, O=Stand-in",
					new JcaPKCS10CertificationRequest(csr).getPublicKey(), false);
			certificates.put(id, client);
			passwords.put(id, printable(16).getBytes(StandardCharsets.US_ASCII));
			out.put("CCLI", client.getEncoded());
			out.put("EKPA", cipher("DESede/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, transportKey, passwords.get(id)));
			return build("S99", out);
		}
		X509Certificate client = certificates.get(id);
		if (client == null || !Arrays.equals(client.getEncoded(), in.get("CCLI"))) {
			throw new IOException("machine " + id + " is not registered with that certificate");
		}
		String challenge = printable(32);
		challenges.put(id, challenge);
		out.put("EKPA", cipher("DESede/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, transportKey, passwords.get(id)));
		out.put("ECHA", cipher("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, client.getPublicKey(),
				challenge.getBytes(StandardCharsets.US_ASCII)));
		return build("S02", out);
	}

	public boolean checkChallenge(String id, String challenge) {
		return challenge != null && challenge.equals(challenges.get(id));
	}

	/** A packet: 3-character type, then Base64 of records (4-byte name, 2-byte big-endian length, value). */
	static String build(String type, Map<String, byte[]> fields) throws IOException {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> field : fields.entrySet()) {
			records.write(field.getKey().getBytes(StandardCharsets.US_ASCII));
			records.write(field.getValue().length >> 8);
			records.write(field.getValue().length);
			records.write(field.getValue());
		}
		return type + Base64.getEncoder().encodeToString(records.toByteArray());
	}

	static Map<String, byte[]> parse(String packet) {
		byte[] records = Base64.getDecoder().decode(packet.substring(3));
		Map<String, byte[]> fields = new HashMap<String, byte[]>();
		for (int i = 0; i < records.length;) {
			String name = new String(records, i, 4, StandardCharsets.US_ASCII);
			int length = ((records[i + 4] & 0xFF) << 8) | (records[i + 5] & 0xFF);
			fields.put(name, Arrays.copyOfRange(records, i + 6, i + 6 + length));
			i += 6 + length;
		}
		return fields;
	}

	private X509Certificate issue(String subject, PublicKey key, boolean ca) throws Exception {
		X500Name issuer = ca ? new X500Name(subject) : X500Name.getInstance(root.getSubjectX500Principal().getEncoded());
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random),
				new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 365L * 86400000L),
				new X500Name(subject), key);
		if (ca) {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate()));
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	private String printable(int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append((char) ('A' + random.nextInt(26)));
		}
		return text.toString();
	}

	private static byte[] cipher(String transformation, int mode, java.security.Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	private static KeyPair rsa() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
