/*
 * Abstract base for a key that belongs to a key set. The constructor checks the key type, copies
 * the identifier and turns flag bits into the temporary and valid markers. Subclasses supply the
 * DES and RSA primitives. PKCS1Encode builds a padded block of key length and passes it to the RSA
 * encrypt or decrypt primitive, chosen by key type.
 */
package altavo.bsd.SDKernel.in;

import java.security.PublicKey;

public abstract class BSDSK1JM_KeyNode {

	public BSDSK1JM_KeyNode(BSDSK1JM_SVCKeySet ksPool,BSDSK1JM_KEYID kidKeyID,byte bKeyType,int wKeyLength,int dwKeyFlags) throws BSDSK1JM_ESDException {
		pksKeySet = ksPool;
		// Only the DES, RSA public and RSA private types pass this check; any other type throws
		// before the key info is built.
		if((bKeyType != BSDSK1JM_KernelConstants.SDKS_KEYTYPE_DES) &&
				(bKeyType != BSDSK1JM_KernelConstants.SDKS_KEYTYPE_RSA_PUBLIC) &&
				(bKeyType != BSDSK1JM_KernelConstants.SDKS_KEYTYPE_RSA_PRIVATE)
				) {
			// Tipo de chave não suportado
			throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_PARAM,"Incorrect type");
		}
		kiKeyInfo = new BSDSK1JM_KEYINFO();
		// The ID is copied so that later setter calls on the caller's object leave the stored ID
		// unchanged.
		kiKeyInfo.kidKeyID = new BSDSK1JM_KEYID(kidKeyID);
		kiKeyInfo.bKeyType = bKeyType;
		kiKeyInfo.wKeyLength = wKeyLength;
		// Both flags sit in the second byte: temporary is 0x4000 and valid is 0x8000. For example,
		// 0xC000 sets both markers, and 0 sets neither.
		if((dwKeyFlags & BSDSK1JM_KernelConstants.SDKS_KEYFLAG_BIT_TEMPORARY)!= 0) {
			kiKeyInfo.bIsTemporary = true; 
		} else { 
			kiKeyInfo.bIsTemporary = false;
		}
		if((dwKeyFlags & BSDSK1JM_KernelConstants.SDKS_KEYFLAG_BIT_VALID) != 0) { 
			kiKeyInfo.bIsValid = true;
		} else {
			kiKeyInfo.bIsValid = false; 
		}
	}

	public void ReleaseKey() {
	}

	public BSDSK1JM_KEYINFO GetKeyInfo() {
		return kiKeyInfo;
	}

	protected BSDSK1JM_KEYINFO kiKeyInfo;

	public BSDSK1JM_SVCKeySet pksKeySet;

	public abstract void DESGenerateKey() throws Exception;

	public abstract void ImportKey(PublicKey pCryptHProv);

	public abstract byte[] RSAEncryptBuffer(byte[] dataBuffer) throws Exception;

	public abstract byte[] RSADecryptBuffer(byte[] dataBuffer) throws Exception;

	public abstract byte[] DESECBEncryptBuffer(byte[] dataBuffer) throws Exception;

	public abstract byte[] DESECBDecryptBuffer(byte[] dataBuffer) throws Exception;

	public byte[] PKCS1Encode(int bKeyType,byte[] baRandData,byte[] baInputData) throws Exception {
		byte[] baOutputBuffer;
		int iKeySize=GetKeyInfo().wKeyLength;
		// wKeyLength is used as a byte count, and 11 bytes are kept back for padding; a 128-byte
		// key accepts at most 117 input bytes.
		if(baInputData.length > (GetKeyInfo().wKeyLength - 11))   {
			throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_DATA,"data too big to be encoded");
		}

		// The block length is the larger of the key length and the random length plus 2.
		if(iKeySize > baRandData.length+2) {
			baOutputBuffer = new byte[iKeySize];
		} else {
			baOutputBuffer = new byte[baRandData.length+2];
		}
		// The block is filled with 0xFF first, so with type 01 the padding is all 0xFF, and any
		// byte that the random data does not set stays 0xFF.
		for (int i=0;i<baOutputBuffer.length;i++) baOutputBuffer[i]=(byte)0xFF;
		baOutputBuffer[0]=(byte)0x00;
		if (bKeyType==BSDSK1JM_KernelConstants.SDKS_KEYTYPE_RSA_PRIVATE) {
			baOutputBuffer[1]=(byte)0x01;
		} else {
			baOutputBuffer[1]=(byte)0x02;
		}
		// Random bytes start at offset 2, and zero bytes are skipped, so the padding holds no zero
		// before the separator.
		for (int i=0;i<baRandData.length;i++) {
			byte bByte=baRandData[i];
			if (bByte != (byte)0x00) {
				baOutputBuffer[i+2]=bByte;
			} 
		}
		// The separator zero goes just before the right-aligned input. For example, with a block
		// of 128 and 20 input bytes, the zero is at 107 and the input fills 108 to 127, writing
		// over any random bytes there.
		baOutputBuffer[baOutputBuffer.length-baInputData.length-1]=(byte)0x00;
		baOutputBuffer=BSDSK1JM_ByteArray.SetBytes(baOutputBuffer,baOutputBuffer.length-baInputData.length,baInputData);
		if (bKeyType==BSDSK1JM_KernelConstants.SDKS_KEYTYPE_RSA_PRIVATE) {
			// Encrypt from private key
			return RSAEncryptBuffer(baOutputBuffer);
		} else {
			// Decrypt from public key
			return RSADecryptBuffer(baOutputBuffer);
		}
	}

}
