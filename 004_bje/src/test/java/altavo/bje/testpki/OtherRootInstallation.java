/*
 * Writes into an installation folder a signature-file set that verifies on its own terms but
 * chains to a root created on the spot. write generates one RSA key pair and one self-signed
 * certificate, signs an empty file list with them as a detached CMS signature, and writes the
 * list, the signature and that certificate under three fixed names. Each call makes a new key, so
 * no two calls write the same certificate.
 */
package altavo.bje.testpki;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * An installation folder whose signature files are well formed and correctly signed, by a
 * certificate of a root made here, not the root that the host trusts.
 */
public class OtherRootInstallation {

	/** installDir is the host's folder constant: on Linux, a prefix of file names in the working folder. */
	public static void write(String installDir) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Assinador Componentes Contoso, O=Other Root");
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
		// Subject and issuer are the same name and the same key signs it, so the certificate is
		// self-signed; serial 1, valid from now for 86400000 ms, that is one day.
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic()).build(signer);

		byte[] json = "{\"files\":[]}".getBytes("UTF-8");
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		// The CMS is signed with the same key and certificate, so the signature verifies against
		// the certificate written beside it.
		cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
		cms.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		write(new File(installDir + "BJEPS9JM_SignatureFiles.json"), json);
		// false makes the signature detached: the .p7b holds no copy of the JSON, so a verifier
		// has to read the .json file and supply its bytes.
		write(new File(installDir + "BJEPS9JM_SignatureFiles.p7b"),
				cms.generate(new CMSProcessableByteArray(json), false).getEncoded());
		write(new File(installDir + "BJEPS9JM_IntermediateCA.cer"), cert.getEncoded());
	}

	private static void write(File file, byte[] data) throws Exception {
		// Overwrites any existing file; try-with-resources closes the stream even when the write
		// throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
