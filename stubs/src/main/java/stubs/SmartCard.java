/*
 * Stand-in smart card behind real PC/SC: a client of vsmartcard's vpcd reader driver (pcscd's
 * "Virtual PCD 00 00", 127.0.0.1:35963). It holds its own RSA key pair and an X.509 certificate made
 * when it starts, a cardholder name and a PIN with its try counter, and answers the APDUs of its two
 * applets: SELECT, GET DATA 5F20/9F17, READ MEMORY (the certificate), GET CHALLENGE, VERIFY with the
 * RSA-enciphered PIN block, INTERNAL AUTHENTICATE (PKCS#1 v1.5 signature of a DigestInfo) and CHANGE PIN.
 *
 * Usage: SmartCard [CERTIFICATE-FILE [PORT]]   writes its certificate (DER) to the file, then serves.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SmartCard implements Runnable {

	public static final String HOLDER = "STAND-IN CARDHOLDER", MATRICULA = "20261212";
	public static final String SUBJECT = "CN=" + HOLDER + ", OU=Identidade Digital, O=Stand-in Cards, C=BR";
	static final byte[] ATR = { 0x3B, 0x00 }; // T=0
	static final byte[] ISD = { (byte) 0xA0, 0, 0, 1, 0x54, 0x53, 0x44 }, IID = { (byte) 0xA0, 0, 0, 1, 0x54, 0x49, 0x44 };
	static final int MAX_TRIES = 3;

	private final KeyPair keys;
	private final X509Certificate certificate;
	private final byte[] memory;
	private final int port;
	private final SecureRandom random = new SecureRandom();
	private byte[] pin = "1234".getBytes(StandardCharsets.US_ASCII);
	private int tries = MAX_TRIES;
	private byte[] challenge;
	private boolean verified;

	public SmartCard(int port) throws Exception {
		this.port = port;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		X500Name subject = new X500Name(SUBJECT);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, random).abs(),
				new Date(), new Date(System.currentTimeMillis() + 365L * 86400000L), subject, keys.getPublic());
		// the registration number, as an otherName holding a UTF8String
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.otherName,
				new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { new ASN1ObjectIdentifier("2.16.76.1.3.5"),
						new DERTaggedObject(true, 0, new DERUTF8String(MATRICULA)) }))));
		// Self-signed and made anew at each start, so its key and serial change on every run.
		certificate = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		byte[] der = certificate.getEncoded();
		memory = new byte[1402];
		memory[0] = (byte) (der.length >> 8);
		memory[1] = (byte) der.length;
		System.arraycopy(der, 0, memory, 2, der.length);
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public static void main(String[] args) throws Exception {
		SmartCard card = new SmartCard(args.length > 1 ? Integer.parseInt(args[1]) : 35963);
		if (args.length > 0) {
			try (FileOutputStream out = new FileOutputStream(args[0])) {
				out.write(card.certificate.getEncoded());
			}
		}
		card.run();
	}

	/** Inserts the card into the virtual reader in a background thread. */
	public static SmartCard insert() throws Exception {
		SmartCard card = new SmartCard(35963);
		Thread thread = new Thread(card, "smartcard");
		thread.setDaemon(true);
		thread.start();
		return card;
	}

	/** Stays in the reader: connects to vpcd, and again whenever the link drops. */
	public void run() {
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					byte[] message = new byte[in.readUnsignedShort()];
					in.readFully(message);
					byte[] reply = message.length == 1 ? control(message[0]) : process(message);
					if (reply != null) {
						out.writeShort(reply.length);
						out.write(reply);
						out.flush();
					}
				}
			} catch (IOException e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
	}

	private byte[] control(byte code) {
		if (code == 4) {
			return ATR;
		}
		verified = false; // power off, on or reset
		return null;
	}

	static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] withSw(byte[] data, int sw) {
		byte[] reply = Arrays.copyOf(data, data.length + 2);
		reply[data.length] = (byte) (sw >> 8);
		reply[data.length + 1] = (byte) sw;
		return reply;
	}

	/** The answer to a command APDU: data, then SW1 SW2. */
	byte[] process(byte[] apdu) {
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		byte[] data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
		if (cla == 0x00 && ins == 0xA4) {
			verified = false;
			return sw(Arrays.equals(data, ISD) || Arrays.equals(data, IID) ? 0x9000 : 0x6A82);
		}
		if (cla == 0x80 && ins == 0xCA && p1 == 0x5F && p2 == 0x20) {
			byte[] name = HOLDER.getBytes(StandardCharsets.US_ASCII);
			byte[] tlv = new byte[name.length + 3];
			tlv[0] = 0x5F;
			tlv[1] = 0x20;
			tlv[2] = (byte) name.length;
			System.arraycopy(name, 0, tlv, 3, name.length);
			return withSw(tlv, 0x9000);
		}
		if (cla == 0x80 && ins == 0xCA && p1 == 0x9F && p2 == 0x17) {
			return withSw(new byte[] { (byte) 0x9F, 0x17, 1, (byte) tries }, 0x9000);
		}
		if (cla == 0x90 && ins == 0x0C) {
			int offset = (p1 << 8) | p2, le = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
			return withSw(Arrays.copyOfRange(memory, offset, offset + le), 0x9000);
		}
		if (cla == 0x00 && ins == 0x84) {
			challenge = new byte[8];
			random.nextBytes(challenge);
			return withSw(challenge, 0x9000);
		}
		if (cla == 0x00 && ins == 0x20) {
			return verify(data);
		}
		if (cla == 0x00 && ins == 0x88) {
			if (!verified) {
				return sw(0x6982);
			}
			verified = false;
			return withSw(rsa(padType1(data)), 0x9000);
		}
		if (cla == 0x80 && ins == 0x24) {
			byte[] newPin = verified ? pinOf(rsa(block(data))) : null;
			if (newPin == null) {
				return sw(0x6982);
			}
			pin = newPin;
			verified = false;
			return sw(0x9000);
		}
		return sw(0x6D00);
	}

	private byte[] verify(byte[] data) {
		if (tries == 0) {
			return sw(0x6983);
		}
		byte[] candidate = pinOf(rsa(block(data)));
		if (candidate != null && Arrays.equals(candidate, pin)) {
			tries = MAX_TRIES;
			verified = true;
			return sw(0x9000);
		}
		verified = false;
		tries--;
		return sw(tries == 0 ? 0x6983 : 0x63C0 | tries);
	}

	/** The enciphered block: the whole modulus length, or its last bytes when the first (00) was left out. */
	private byte[] block(byte[] data) {
		int k = ((RSAPrivateKey) keys.getPrivate()).getModulus().bitLength() / 8;
		byte[] block = new byte[k];
		System.arraycopy(data, 0, block, k - data.length, data.length);
		return block;
	}

	/** The PIN of a deciphered block 00 02 c1..c8 FF..FF 00 PIN, or null when it is malformed or stale. */
	private byte[] pinOf(byte[] block) {
		if (block[0] != 0 || block[1] != 2 || challenge == null) {
			return null;
		}
		for (int i = 0; i < 8; i++) {
			if (block[2 + i] != (challenge[i] == 0 ? (byte) 0xFF : challenge[i])) {
				return null;
			}
		}
		for (int i = 10; i < block.length; i++) {
			if (block[i] == 0) {
				return Arrays.copyOfRange(block, i + 1, block.length);
			}
		}
		return null;
	}

	private byte[] padType1(byte[] digestInfo) {
		int k = ((RSAPrivateKey) keys.getPrivate()).getModulus().bitLength() / 8;
		byte[] block = new byte[k];
		Arrays.fill(block, (byte) 0xFF);
		block[0] = 0;
		block[1] = 1;
		block[k - digestInfo.length - 1] = 0;
		System.arraycopy(digestInfo, 0, block, k - digestInfo.length, digestInfo.length);
		return block;
	}

	/** The raw private-key operation, as k bytes. */
	private byte[] rsa(byte[] block) {
		RSAPrivateKey key = (RSAPrivateKey) keys.getPrivate();
		int k = key.getModulus().bitLength() / 8;
		byte[] result = new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
		byte[] fixed = new byte[k];
		int length = Math.min(result.length, k);
		System.arraycopy(result, result.length - length, fixed, k - length, length);
		return fixed;
	}
}
