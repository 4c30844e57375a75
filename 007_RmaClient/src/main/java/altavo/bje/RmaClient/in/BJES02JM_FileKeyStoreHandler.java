/*
 * Keeps the client certificate, and the private key with its chain, in one JKS file at the shared
 * static keyStorePath under CCLI_ALIAS and PRIVATE_KEY_ALIAS. The two read methods catch their
 * failures, save the stack trace through the utilities and return null. Both write methods load
 * the file through a helper, add one entry and rewrite the whole file. gravarCertificado uses
 * criarOuResetarKeyStore, which discards a file it cannot open with the given password, while
 * gravarChavePrivada uses abrirOuCriarKeyStore, which throws in that case. The same store password
 * must therefore be used across all calls.
 */
package altavo.bje.RmaClient.in;

import altavo.bje.RmaClient.utils.BJES02JM_Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

public class BJES02JM_FileKeyStoreHandler 
	extends BJES02JM_KeyStoreHandler {

	@Override
	public Certificate obterCertificadoLocal(String keyStorePassword) {
		try{
			KeyStore keyStore	= KeyStore.getInstance("JKS");
        	InputStream keyStoreStream = new FileInputStream(keyStorePath);
			keyStore.load(keyStoreStream, keyStorePassword.toCharArray());
			// Null both when the file or password fails and when no certificate is stored under
			// the alias.
			Certificate cert = keyStore.getCertificate(CCLI_ALIAS);		
			return cert;
		}catch (FileNotFoundException e) {
			BJES02JM_Utils.saveStackTrace(e);
			return null;
		} catch (IOException e) {
			BJES02JM_Utils.saveStackTrace(e);
			return null;
		} catch (KeyStoreException e) {
			BJES02JM_Utils.saveStackTrace(e);
			return null;
		} catch (NoSuchAlgorithmException e) {
			BJES02JM_Utils.saveStackTrace(e);
			return null;
		} catch (CertificateException e) {
			BJES02JM_Utils.saveStackTrace(e);
			return null;
		}
	}

	@Override
	public void gravarChavePrivada(PrivateKey privateKey, Certificate[] chain, String keyStorePassword,
			char[] privateKeyPassword) 
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, WrongCertificateToPrivateKeyException{
	
		// Both casts require RSA keys. Matching modulus and public exponent show that chain[0]
		// certifies this private key, so a certificate issued for another key pair fails here and
		// leaves the file untouched.
		RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey)privateKey;
		RSAPublicKey cerKey = (RSAPublicKey)chain[0].getPublicKey();
		
		if( rsaPrivateKey.getModulus().equals(cerKey.getModulus()) &&
		    rsaPrivateKey.getPublicExponent().equals(cerKey.getPublicExponent())){
			
			// Opened without reset, so a wrong password fails instead of erasing the client
			// certificate kept in the same file.
			KeyStore keyStore = abrirOuCriarKeyStore(keyStorePassword);

			keyStore.setKeyEntry(PRIVATE_KEY_ALIAS, privateKey, privateKeyPassword, chain);
	    	// The stream truncates the file and store writes the whole in-memory store back, so
	    	// every entry must already be in keyStore.
	    	FileOutputStream fos = new FileOutputStream(keyStorePath);
	    	
	    	keyStore.store(fos, keyStorePassword.toCharArray()); 
	    	fos.close(); 
		}else{
			throw new BJES02JM_KeyStoreHandler.WrongCertificateToPrivateKeyException("Chaves nao batem");
		}

	}

	@Override
	public void gravarCertificado(Certificate clientCert, String keyStorePassword)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		
		KeyStore keyStore = criarOuResetarKeyStore(keyStorePassword);
		
		keyStore.setCertificateEntry(CCLI_ALIAS, clientCert);
		FileOutputStream fos = new FileOutputStream(keyStorePath);
    	
    	keyStore.store(fos, keyStorePassword.toCharArray());
    	fos.close();  
	}

	@Override
	public Key obterChavePrivada(String keyStorePassword, char[] privateKeyPassword) {
		try{
			KeyStore keyStore	= KeyStore.getInstance("JKS");
        	FileInputStream fis = new FileInputStream(BJES02JM_KeyStoreHandler.keyStorePath);
			  
        	keyStore.load(fis, keyStorePassword.toCharArray());
        	// A missing alias gives null, and a wrong key password also ends as null through the
        	// catch.
        	Key key = keyStore.getKey(PRIVATE_KEY_ALIAS, privateKeyPassword); 
        	
        	return key;
        	
        }catch (Exception exc){
        	BJES02JM_Utils.saveStackTrace(exc);
            return null;
        }
	}

	@Override
	KeyStore criarOuResetarKeyStore(String keyStorePassword)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		
		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(keyStorePath);
			keyStore.load(fis, keyStorePassword.toCharArray());
		} 
		catch (Exception e) 
		{
			BJES02JM_Utils.saveStackTrace(e);
			// JKS reports a wrong store password as an IOException caused by
			// UnrecoverableKeyException. The stream is closed before the file is deleted, and an
			// empty store replaces it.
			if (e.getCause() != null && e.getCause().getClass() == UnrecoverableKeyException.class){
				if(fis != null){
					fis.close();
				}
				File f = new File(keyStorePath);
				f.delete(); 
				keyStore.load(null);
			}
			else{
				// Any other failure, such as a missing file, starts from an empty store.
				keyStore.load(null);
			}
		} 
		finally
		{
			try 
			{
				if(fis != null){fis.close();}
			} 
			catch (IOException e) 
			{
				BJES02JM_Utils.saveStackTrace(e);
			}
		}
		return keyStore;
	}

	@Override
	KeyStore abrirOuCriarKeyStore(String keyStorePassword)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		
		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(keyStorePath);
			keyStore.load(fis, keyStorePassword.toCharArray());
		} 
		catch (Exception e) 
		{
			BJES02JM_Utils.saveStackTrace(e);
			if (e.getCause() != null && e.getCause().getClass() == UnrecoverableKeyException.class){
				// Unwrapped so callers see the wrong password directly.
				throw (UnrecoverableKeyException)e.getCause();
			}
			keyStore.load(null);
		} 
		finally
		{
			try 
			{
				if(fis != null){fis.close();}
			} 
			catch (IOException e) 
			{
				BJES02JM_Utils.saveStackTrace(e);
			}
		}
		return keyStore;
	}

	
}
