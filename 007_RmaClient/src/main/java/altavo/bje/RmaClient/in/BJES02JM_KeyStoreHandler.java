package altavo.bje.RmaClient.in;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Stores two entries under fixed aliases: the client certificate, and the private key with its
 * chain.
 */
public abstract class BJES02JM_KeyStoreHandler {
	
	/**
	 * Both load the keystore at keyStorePath. The reset variant may drop existing content on a
	 * wrong password; the open variant rethrows instead.
	 */
	abstract KeyStore criarOuResetarKeyStore(
		String keyStorePassword) 
	throws 
		UnrecoverableKeyException, 
		NoSuchAlgorithmException, 
		CertificateException, 
		IOException, 
		KeyStoreException;

	abstract KeyStore abrirOuCriarKeyStore(
		String keyStorePassword) 
	throws 
		UnrecoverableKeyException, 
		NoSuchAlgorithmException, 
		CertificateException, 
		IOException, 
		KeyStoreException;
	/**
	 * Obtem o certificado local
	 * @param keyStorePassword a senha do keystore
	 * @return o certificado local
	 */
	public abstract Certificate obterCertificadoLocal(String keyStorePassword);

	/**
	 * Grava a chave privada
	 * @param privateKey
	 * @param chain uma cadeia de certificados, o primeiro será o certificado principal
	 * @param keyStorePassword
	 * @param privateKeyPassword
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws WrongCertificateToPrivateKeyException
	 */
	public abstract void gravarChavePrivada(
		PrivateKey privateKey,
		Certificate[] chain,
		String keyStorePassword,
		char[] privateKeyPassword) 
	throws
		UnrecoverableKeyException,
		KeyStoreException, 
		NoSuchAlgorithmException, 
		CertificateException, 
		IOException, 
		WrongCertificateToPrivateKeyException;

	/**
	 * Grava o certificado do cliente
	 * @param clientCert
	 * @param keyStorePassword
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	public abstract void gravarCertificado(
		Certificate clientCert, 
		String keyStorePassword) 
	throws 
		UnrecoverableKeyException, 
		NoSuchAlgorithmException, 
		CertificateException, 
		KeyStoreException, 
		IOException;

	/**
	 * Obtem a chave privada 
	 * @param keyStorePassword senha do KeyStore
	 * @param privateKeyPassword senha da chave privada
	 * @return a chave privada
	 */
	public abstract Key obterChavePrivada(
		String keyStorePassword, 
		char[] privateKeyPassword);
	
	public static final String PRIVATE_KEY_ALIAS = "privatekey";
	public static final String CCLI_ALIAS = "clientcert";
	
	public static String keyStorePath = null;
	
	static{
		// Resolved once at class load. If ALLUSERSPROFILE is unset, getenv returns null and the
		// path becomes "null/keystore.dat". The field is public and non-final.
		keyStorePath = System.getenv("ALLUSERSPROFILE") + "/keystore.dat";
	}
	
	/**
	 * A non-static inner class, so it can only be created through an enclosing handler instance.
	 */
	public class WrongCertificateToPrivateKeyException extends Exception{
		public WrongCertificateToPrivateKeyException(String reason){
			super(reason);
		}
	}
}
