package altavo.bje.RmaClient.in;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class BJES02JM_CryptoHelper {

	private static BJES02JM_CryptoHelper instance;

	/**
	 * retorna uma instancia do singleton
	 * @return uma instancia do singleton
	 */
	public static BJES02JM_CryptoHelper getInstance(){
		if (instance == null){
			instance = new BJES02JM_CryptoHelper();
		}
		return instance;
	}

	/**
	 * Calcula o hash SHA-256 dos dados
	 */
	public byte[] calcSHA256(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/**
	 * Gera uma chave 3DES de duas chaves (K1 K2 K1), cujos 16 primeiros bytes a identificam
	 */
	public SecretKey genDESKey() throws NoSuchAlgorithmException {
		// Bytes 0-7 are K1 and 8-15 are K2. Bytes 16-23 become a copy of 0-7, so K3 equals K1 and
		// the first 16 bytes determine the whole key.
		byte[] key = new byte[24];
		new SecureRandom().nextBytes(key);
		System.arraycopy(key, 0, key, 16, 8);
		return new SecretKeySpec(key, "DESede");
	}

	/**
	 * Os 16 bytes (K1 K2) de uma chave 3DES de duas chaves
	 */
	public byte[] get2DESFrom3DES(byte[] key) {
		// A longer key is cut to 16 bytes; a shorter one is zero-padded up to 16.
		return Arrays.copyOf(key, 16);
	}

	/**
	 * Cifra com RSA, PKCS#1 v1.5
	 */
	public byte[] RSAEncrypt(RSAPublicKey key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// PKCS#1 v1.5 adds at least 11 bytes, so data may be at most the modulus length minus 11:
		// 245 bytes for a 2048-bit key. Longer data throws.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/**
	 * Decifra com RSA, PKCS#1 v1.5
	 */
	public byte[] RSADecrypt(Key key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Any key the cipher accepts, not only an RSAPublicKey.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	/**
	 * Decifra com 3DES (DESede/ECB, PKCS#5)
	 */
	public byte[] tripleDESDecrypt(SecretKey key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// ECB with PKCS#5 padding: data must be a whole number of 8-byte blocks, and a bad final
		// padding throws BadPaddingException.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
