/*
 * Creates, once per instance and at construction, a fresh 2048-bit RSA key pair and a PKCS#10
 * request for its public key. The request is signed with the new private key and puts "ID " plus
 * the client id as CN under fixed country, organization and unit entries. It is DER-encoded,
 * Base64-encoded and wrapped in BEGIN/END NEW CERTIFICATE REQUEST lines, and the getters only
 * return what the constructor stored.
 */
package altavo.bje.RmaClient.in;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

public class BJES02JM_CSRGenerator {

	protected static final String CSR_SELF_SIGN_ALG = "md5WithRSA";
	protected static final int KEY_SIZE_BITS = 2048;
	protected static final String KEY_ALGORITHM = "RSA";

	// chave publica da requisicao
	private PublicKey publicKey = null;

	// chave privada da requisicao
	private PrivateKey privateKey = null;

	// requisicao de certificado
	private String csr = null;

	public BJES02JM_CSRGenerator(String clientId)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException{

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
	        keyGen.initialize(KEY_SIZE_BITS);
	        KeyPair keyPair = keyGen.genKeyPair();
	        publicKey = keyPair.getPublic();
	        privateKey = keyPair.getPrivate();

	        // clientId is concatenated unescaped, so it must not contain a comma, or X509Name will
	        // split it into extra entries.
	        String subject = "C=BR, O=Exemplo S.A., OU=Computadores externos, OU=AC Exemplo Intermediaria 3, OU=Teste, CN=ID "+clientId;
	        // Empty attribute set: the request carries no attributes or extensions.
	        DERSet dummyatr = new DERSet();
	        PKCS10CertificationRequest request = new PKCS10CertificationRequest(CSR_SELF_SIGN_ALG, new X509Name(subject), publicKey, dummyatr, privateKey);

	        StringBuffer sb = new StringBuffer();
	        byte[] buf = request.getEncoded();

	        sb.append("-----BEGIN NEW CERTIFICATE REQUEST-----");
	        sb.append(System.getProperty("line.separator"));
	        // The Base64 text is written as one unwrapped line, with the platform line separator
	        // before and after it.
	        sb.append(new String(Base64.encode(buf)));
	        sb.append(System.getProperty("line.separator"));
	        sb.append("-----END NEW CERTIFICATE REQUEST-----");
	        sb.append(System.getProperty("line.separator"));

	        this.csr = sb.toString();
	}

	/**
	 * Retorna a chave publica da requisicao
	 * @return PublicKey
	 */
	public PublicKey getPublicKey(){
		return publicKey;
	}

	/**
	 * Retorna a chave privada da requisicao
	 * @return PrivateKey
	 */
	public PrivateKey getPrivateKey(){
		return privateKey;
	}

	/**
	 * Retorna a requisicao
	 * @return String
	 */
	public String getCSR(){
		return csr;
	}

}
