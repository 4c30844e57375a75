/*
 * Validates a server certificate chain delivered as PKCS#7/CMS bytes and extracts the RSA public
 * key of its first certificate. The static initialize method reads root certificates from
 * class-path resources into a shared static list of base64 strings, and the constructor refuses to
 * run if that list was never filled. The constructor parses the CMS structure, converts each
 * embedded certificate through the BC provider and builds a PKIX path. It validates that path
 * against trust anchors made from the roots, checks the target's subject, then keeps the chain and
 * key for the getters. An instance exists only if every one of these steps succeeds.
 */
package altavo.bje.RmaClient.in;

import altavo.bje.RmaClient.utils.BJES02JM_Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.Store;

public class BJES02JM_PKCS7Processor {

	private static final String [] AC_ROOT_FILENAME = {"rootv1.dat",
														"rootv2.dat"};

	private static final String [] AC_ROOT_FILENAME_DESENV = {"rootv1_desenv.dat",
														"rootv2_desenv.dat"};

	/**
	 * Base64 bodies of the root certificates, one entry per resource that was read successfully;
	 * null until initialize runs, and replaced by a new list on every call to it.
	 */
	private static ArrayList <String> certRaizBanrisulBase64 = null;

	private RSAPublicKey csvrPublicKey = null;

	private Certificate[] chain = null;



	public BJES02JM_PKCS7Processor(byte[] pkcs7CertificateChain) throws FileNotFoundException, CMSException, CertStoreException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertPathValidatorException {

		// initialize must have run at least once. An empty list gets past this check, but it then
		// makes the PKIXParameters constructor below throw InvalidAlgorithmParameterException,
		// because that constructor rejects an empty anchor set.
		if (certRaizBanrisulBase64==null) {
			throw new FileNotFoundException("Os arquivos de certificados ra\ufffdzes n\ufffdo foram lidos.");
		}

		BJES02JM_CertHelper certHelper = BJES02JM_CertHelper.getInstance();


		CMSSignedData cmsSignedData = new CMSSignedData(pkcs7CertificateChain);

		Store certs;
		try {
			certs = cmsSignedData.getCertificates();
		} catch (Exception e) {
			throw new CertStoreException(e.getMessage());
		}

		// A null selector matches every certificate in the store, so all embedded certificates go
		// into the path, in the order the store yields them.
		Collection<? extends X509CertificateHolder> colecao =  certs.getMatches(null);

		ArrayList <Certificate> lista = new ArrayList <Certificate> ();

		Certificate cert = null;

		for (X509CertificateHolder certificate: colecao) {
			try {
				cert = new JcaX509CertificateConverter().setProvider( "BC" ).getCertificate( certificate );
			} catch (CertificateException e) {
				throw new CertificateException();
			}
			lista.add(cert);
		}

		// Building the certpath
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
		// generateCertPath keeps the list order, and PKIX treats the first element as the target
		// certificate; taking chain[0] as the server certificate below relies on that.
		CertPath path = certFactory.generateCertPath(lista) ;

		// critic: PKIXParameters defines the trusted certificates, and also
	    //         implicitly the root certificate is given here
	    Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
	    for (String root : certRaizBanrisulBase64) {
	    	X509Certificate rootCert = certHelper.buildCertificateFromBase64(root);
	    	TrustAnchor rootAnchor = new TrustAnchor(rootCert, null);
	    	trustAnchors.add(rootAnchor);
	    }

	    // configure the validator and its params
	    CertPathValidator pathValidator = CertPathValidator.getInstance("PKIX", "BC");
	    PKIXParameters params = new PKIXParameters(trustAnchors);
	    // No CRL or OCSP lookup is made; the path is checked only against the anchors, its
	    // signatures and the standard PKIX rules.
	    params.setRevocationEnabled(false);

	    // if the validation does not throw an exception, the certificate has
	    // been successfully validated

	    pathValidator.validate(path, params);

	    // Carregando vetor privado de chain

		chain = path.getCertificates().toArray(new Certificate[0]);

		// Obtendo a chave pública do CSVR

		Certificate csvr = chain[0];

		// Chaining to a root is not enough: the target's subject is also checked for these exact
		// CN and OU values before its key is kept.
		certHelper.certificateMustContainDNObjectIdentifier((X509Certificate)csvr, "CN", "Autenticador Computadores Externos");
		certHelper.certificateMustContainDNObjectIdentifier((X509Certificate)csvr, "OU", "Servidor");


		// The cast assumes an RSA key; a target certificate carrying any other key type ends in
		// ClassCastException.
		csvrPublicKey = (RSAPublicKey) csvr.getPublicKey();

	}


	/**
	 * Must be called before any instance is built. Each resource name is resolved relative to this
	 * class's package. Armour lines starting with five dashes are dropped and the remaining lines
	 * are joined without line breaks. For example, a file with a BEGIN line, two base64 lines and
	 * an END line yields one string made of the two base64 lines back to back.
	 */
	public static void initialize(){

		InputStream is = null;
		BufferedReader in = null;


		String [] acRootFilename = AC_ROOT_FILENAME;

		certRaizBanrisulBase64 = new ArrayList <String> ();

		// A failure on one root file is logged and the next file is still read
		for (int i=0; i<acRootFilename.length; i++) {
			// Any failure, including a missing resource whose null stream reaches the reader, is
			// logged and only that root is skipped, so the list can end up shorter than the file
			// array.
			try {
				is = BJES02JM_PKCS7Processor.class.getResourceAsStream(acRootFilename[i]);
				in = new BufferedReader ( new InputStreamReader(is));

				String tmpRaiz = "";
				while (in.ready()) {
					String ln = in.readLine();
					if (!ln.startsWith("-----")) {
						tmpRaiz+=ln;
					}
				}

				certRaizBanrisulBase64.add(tmpRaiz);
			} catch (FileNotFoundException e) {
				BJES02JM_Utils.saveStackTrace(e);
			} catch (IOException e) {
				BJES02JM_Utils.saveStackTrace(e);
			} catch (Exception e) {
				BJES02JM_Utils.saveStackTrace(e);
			} finally {
				try {
					if(in != null) in.close();
					if(is != null) is.close();
				} catch (IOException e) {
					BJES02JM_Utils.saveStackTrace(e);
	            }

			}

		}

	}

	/**
	 * Returns the key of the validated target certificate, chain[0].
	 */
	public RSAPublicKey getCsvrPublicKey() {
		if (csvrPublicKey != null) {
			return(csvrPublicKey);
		} else {
			throw new NullPointerException("N\ufffdo h\ufffd chave p\ufffdblica pois o PKCS7Processor n\ufffdo foi instanciado corretamente. Verificar o processamento do PKCS#7 recebido do servidor");
		}
	}

	/**
	 * Returns the internal array itself, in path order with the target first, so changes made by a
	 * caller affect this instance.
	 */
	public Certificate[] getChain() {
		if (chain != null) {
			return(chain);
		} else {
			throw new NullPointerException("N\ufffdo h\ufffd cadeia de certificado pois o PKCS7Processor n\ufffdo foi instanciado corretamente. Verificar o processamento do PKCS#7 recebido do servidor");
		}
	}

}
