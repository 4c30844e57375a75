/*
 * Wraps one key node with in-memory JCA keys for raw RSA and DES-ECB operations. The RSA methods
 * pick the public or private key by the node's key type, and they require a buffer exactly as long
 * as the key length. The DES methods use a key that exists only after DESGenerateKey has run, so
 * that call must come first. ImportKey stores the public key that RSA uses on public-type nodes.
 * Neither transform adds padding, so callers must supply correctly sized blocks.
 */
package altavo.bsd.SDKernel.in;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BSDSK1JM_KeyVaultKeyNode extends BSDSK1JM_KeyNode {

	/**
	 * With no padding, RSA input must already be a full modulus-sized block, which is why both RSA
	 * methods check the buffer length against the key length first.
	 */
	private static final java.lang.String RSA_ALG_NAME		 = "RSA/ECB/NoPadding";
	/**
	 * DES in ECB mode without padding works on 8-byte blocks, so DES input lengths must be
	 * multiples of 8.
	 */
	private static final java.lang.String DES_ALG			 = "DES/ECB/NoPadding";

	/**
	 * Stays null until DESGenerateKey runs; both DES methods initialise their cipher with it.
	 */
	private SecretKey desKey 								 = null;

	private PublicKey publicKey	 							 = null;
	private PrivateKey privateKey	 						 = null;

	public BSDSK1JM_KeyVaultKeyNode(BSDSK1JM_SVCKeySet pksKeySet, BSDSK1JM_KEYID pKeyID, byte bKeyType, int wKeyLength,
			int dwKeyFlags) throws BSDSK1JM_ESDException {

		super(pksKeySet, pKeyID, bKeyType, wKeyLength, dwKeyFlags);
	}

	@Override
	public byte[] RSAEncryptBuffer(byte[] pbaBuffer) throws Exception {

		java.security.Key							 key			 		= null;

		// A 128-byte buffer on a node whose wKeyLength is 128 passes; 127 or 129 bytes raise
		// SDR_ERROR_INVALID_LENGTH before any cipher is created.
		if (pbaBuffer.length != kiKeyInfo.wKeyLength)
			throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_LENGTH, "buffer length must be equal to key length");
		
		
		// Only the RSA public key type selects publicKey; any other key type falls through to
		// privateKey.
		if (kiKeyInfo.bKeyType == BSDSK1JM_KernelConstants.SDKS_KEYTYPE_RSA_PUBLIC)
			key = publicKey;
		else 
			key = privateKey;

		Cipher cipher = Cipher.getInstance(RSA_ALG_NAME);

		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] cipherData = cipher.doFinal(pbaBuffer);

		return cipherData;
	}

	@Override
	public byte[] RSADecryptBuffer(byte[] pbaBuffer) throws Exception {

		java.security.Key							 key			 		= null;

		if (pbaBuffer.length != kiKeyInfo.wKeyLength)
			throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_LENGTH, "buffer length must be equal to key length");
		

		// Uses the same key selection as encryption, so a public-type node decrypts with the
		// public key.
		if (kiKeyInfo.bKeyType == BSDSK1JM_KernelConstants.SDKS_KEYTYPE_RSA_PUBLIC)
			key = publicKey;
		else 
			key = privateKey;

		Cipher cipher = Cipher.getInstance(RSA_ALG_NAME);

		cipher.init(Cipher.DECRYPT_MODE, key);

		byte[] cipherData = cipher.doFinal(pbaBuffer);

		return cipherData;
	}

	
	@Override
	public void ImportKey(PublicKey publicKeyInfo) {
		publicKey = publicKeyInfo;
	}
	
	
	@Override
	public byte[] DESECBEncryptBuffer(byte[] pbaBuffer)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IOException {		
		
		Cipher cipher;
			cipher = Cipher.getInstance(DES_ALG);
		
		// Without a prior DESGenerateKey call desKey is null and init rejects it.
		cipher.init(Cipher.ENCRYPT_MODE, desKey);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CipherOutputStream cos = new CipherOutputStream(out, cipher);
		cos.write(pbaBuffer, 0, pbaBuffer.length);
		// Closing the stream finishes the cipher, so the output buffer holds the complete result
		// only after this line.
		cos.close();

		byte[] crypto = out.toByteArray();
		
		return crypto;
	}

	@Override
	public byte[] DESECBDecryptBuffer(byte[] pbaBuffer) throws Exception {
			
		Cipher cipher = Cipher.getInstance(DES_ALG);
		
		cipher.init(Cipher.DECRYPT_MODE, desKey);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// update returns the blocks it can process now and doFinal returns the remainder, and both
		// are appended in order; 16 bytes of input give 16 bytes of output across the two calls.
		out.write(cipher.update(pbaBuffer, 0, pbaBuffer.length));		
		out.write(cipher.doFinal());
		
		out.flush();
		
		byte[] result = out.toByteArray();
		
		return result;	
	}

	@Override
	public void DESGenerateKey() throws NoSuchAlgorithmException {
		
		KeyGenerator keygen = KeyGenerator.getInstance("DES");
		// Each call replaces the previous DES key, so data encrypted under the old key no longer
		// decrypts afterwards.
		desKey = keygen.generateKey();
	}
}
