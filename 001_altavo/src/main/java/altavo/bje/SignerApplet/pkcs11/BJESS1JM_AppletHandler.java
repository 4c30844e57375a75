package altavo.bje.SignerApplet.pkcs11;

import altavo.bsd.SDKernel.in.BSDSK1JM_APDU;
import altavo.bsd.SDKernel.in.BSDSK1JM_APDUReturn;
import altavo.bsd.SDKernel.in.BSDSK1JM_ByteArray;
import altavo.bsd.SDKernel.in.BSDSK1JM_EAPSException;
import altavo.bsd.SDKernel.in.BSDSK1JM_ESDException;
import altavo.bsd.SDKernel.in.BSDSK1JM_ErrorCodes;
import altavo.bsd.SDKernel.in.BSDSK1JM_KernelConstants;
import altavo.bsd.SDKernel.in.BSDSK1JM_SCSCommand;
import altavo.bsd.SDKernel.in.BSDSK1JM_SVCSmartCardSlot;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLVStore;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

//==============================================================================================

public class BJESS1JM_AppletHandler	
{
	private int		wCardVersionRelease;
	public BJESS1JM_IIDAppletInfo appletInfo;

	//	--------------------------------------------------------------------------------------
	//	Definitions
	public static final byte	IID_CLA				= (byte)0x90;
	public static final byte	IID_INS_INTERNALAUTHENTICATE   = (byte)0x88;
	public static final byte	IID_INS_GETX509CERTIFICATE = (byte)0x0C;
	public static final byte	ISD_CLA				= (byte)0x80;     //  GP card manager
	public static final byte	ISD_INS_GET_DATA		= (byte)0xCA;
	public static final int	IID_APPLET_VER_2002	= 0x2002;
	public static final int	IID_APPLET_VER_3000	= 0x3000;
	public static final byte	IID_CLASS			= (byte)0x90;
	public static final int	IID_PACKET_READ_SIZE_MAX   =  256;
	public static final int	IID_META_HEADER_SIZE	=  4;
	public static final int	IID_PUBLIC_EXPONENT_SIZE	= 4; 
	public static final int	IID_OBJECT_METADATA_SIZE   =  6;
	public static final int	IID_SECRET_CODE_SIZE_MAX   = 15;

	// AID of the applet (the required part,  used for SELECT)
	private byte[] aidIID;

	public int lockCount;

	private enum EnumAppletSelectState
	{
		NOT_SELECTED,
		SELECTED,
		PIN_VERIFIED;
	};
	EnumAppletSelectState appletSelectState;

	public BSDSK1JM_SVCSmartCardSlot psvcslotReader;

	public SecretKey secretCodeCacheKey;
	public byte[] cachedSecretCode;

	private int modulusLength;
	public RSAPublicKey publicKey;
	
	private static final String RSA_ALG_NAME = "RSA/ECB/NoPadding";
	private static final String AES_GCM_ALG = "AES/GCM/NoPadding";
	private static final int SECRET_CODE_CACHE_TAG_BITS = 128;
	
	//  Attributes access

	public int getCardVersionRelease()
	{
		return this.wCardVersionRelease;
	}

	//==============================================================================================
	//	construction

	public BJESS1JM_AppletHandler( BSDSK1JM_SVCSmartCardSlot pSmartCardSlot ) throws Exception
	{
		this.psvcslotReader = pSmartCardSlot;

		this.lockCount = 0;
		this.wCardVersionRelease = 0;
		appletSelectState = EnumAppletSelectState.NOT_SELECTED;
		publicKey = null;

		// A fresh AES key per handler: the cached secret code can be decrypted only by this
		// instance.
		KeyGenerator keygen = KeyGenerator.getInstance("AES");
		keygen.init( 128 );
		secretCodeCacheKey = keygen.generateKey();
	}

	//==============================================================================================
	//	public identifyCard()
	//
	//	find general info about the card and this applet

	public void identifyCard( byte[] aidIID ) throws Exception
	{
		BSDSR8JM_TLVStore	tlvsStore = new BSDSR8JM_TLVStore();
		BSDSR8JM_TLV tlvFCI;
		BSDSR8JM_TLV tlvTLV;

		this.appletSelectState = EnumAppletSelectState.NOT_SELECTED;
		this.lockCount = 1;

		this.clearCacheAndStatus();
		// Stays null if SELECT throws, so unlockCard resets the slot instead of selecting a failed
		// AID.
		this.aidIID = null;

		tlvFCI = this.selectByAID( aidIID );

		this.aidIID = aidIID;

		tlvsStore.AddBuffer( tlvFCI.GetBuffer(), true );

		
		tlvTLV = tlvsStore.LocateTag( 0x9F08 );

		this.wCardVersionRelease = 0;
		if( !tlvTLV.IsNull() )
		{
			byte[] array = tlvTLV.GetValue();
			// Tag 9F08 holds the applet version in its first two bytes, for example 0x3000. It
			// stays 0 when the tag is missing.
			this.wCardVersionRelease =
				BSDSR8JM_Utils.byteArrayToInteger( array, 0, 2 );
		}
		
		appletInfo = new BJESS1JM_IIDAppletInfo( this );

		tlvTLV = tlvsStore.LocateTag( 0x00C0 );
		// Tag C0 layout: byte 0 is the private key count, bytes 2..3 the modulus length and bytes
		// 4..5 the memory size.
		if( tlvTLV != null && !tlvTLV.IsNull() && tlvTLV.GetLength() >= 6 )
		{
			byte[] baValue = tlvTLV.GetValue();

			appletInfo.setMemorySize( BSDSR8JM_Utils.byteArrayToInteger( baValue, 4, 2 ) );

			if( this.wCardVersionRelease >= IID_APPLET_VER_3000 )
			{
				// From version 3000 on, the C0 value is doubled to give the modulus length, and
				// getModulusLength() then returns 0.
				appletInfo.setModulusLength( BSDSR8JM_Utils.byteArrayToInteger( baValue, 2, 2 ) * 2 );
				this.modulusLength = 0;
			}
			else
			{
				appletInfo.setModulusLength( BSDSR8JM_Utils.byteArrayToInteger( baValue, 2, 2 ) );
				this.modulusLength = appletInfo.getModulusLength();
			}
			appletInfo.setPrivateKeyCount( baValue[0] );
		}
		else	
		{
			//	tag C0 not available --> use default values

			appletInfo.setPrivateKeyCount( (byte)1 );
			// Defaults when C0 is absent: one key, 1402 bytes of memory and a 128-byte modulus.
			appletInfo.setMemorySize( 1402 );
			appletInfo.setModulusLength( 128 );
		}

		// Must run after appletInfo holds the memory size and key count, because the metadata
		// header sits at the end of memory.
		this.IIDTokenReadAppletMetadata();
	}

	//==============================================================================================
	//	public changeSecretCode()
	//
	//	change the secret code

	public void changeSecretCode( String pszNewSecretCode ) throws Exception
	{
		BSDSK1JM_APDUReturn		apduReturn;
		byte[] baEncipheredSecretCode;
		byte[] baChallenge;

		try
		{
			// Verifies the current cached code before it is replaced.
			this.selectApplet( true );

			// The new code is cached before it is sent. On failure the catch block clears it
			// through logout().
			this.setCachedSecretCode( pszNewSecretCode );

			baChallenge = this.getChallenge();

			baEncipheredSecretCode = this.encipherSecretCode( this.getCachedSecretCode(), baChallenge );

			// A single APDU carries at most 255 data bytes. A 2048-bit key gives a 256-byte block,
			// so its first byte goes ahead in a PREFIX command (INS FE, P1 24) and the other 255
			// go in CHANGE_PIN.
			if( baEncipheredSecretCode.length > 255 )
			{
				apduReturn = this.sendAPDU( IID_CLA, (byte)0xFE, (byte)0x24, (byte)0x03,
									new byte [] { baEncipheredSecretCode[0] }, 0 );
				if( !apduReturn.isStatusOK() )
					throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
									"APDU PREFIX returned %04X", apduReturn.getIStatus() );
				baEncipheredSecretCode =
					BSDSK1JM_ByteArray.getBytesAfterOffset( baEncipheredSecretCode, 1 );
			}

			apduReturn = this.sendAPDU( ISD_CLA, (byte)0x24, (byte)0x02, (byte)0x08,
							baEncipheredSecretCode, 0 );
			if( !apduReturn.isStatusOK() )
			{
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
								"APDU CHANGE_PIN returned %04X", apduReturn.getIStatus() );
			}

			this.deselectApplet();
		}
		catch( Exception exc )
		{
			// Every failure leaves no cached secret code, so the next call needing it must supply
			// it again.
			this.deselectApplet();
			this.logout();

			throw exc;
		}
	}

	//==============================================================================================
	//	public logout()

	public void logout()
	{
		// Overwrites the cached bytes before dropping them.
		BSDSK1JM_ByteArray.ClearArray( this.cachedSecretCode );
		this.cachedSecretCode = null;
	}

	public void clearCacheAndStatus()
	{
		this.wCardVersionRelease = 0;
		this.publicKey = null;

		this.logout();
	}

	//==============================================================================================
	//	public verifySecretCode()

	public void verifySecretCode( String pszSecretCode ) throws Exception
	{
		try
		{
			this.setCachedSecretCode( pszSecretCode );

			this.appletSelectState = EnumAppletSelectState.NOT_SELECTED;
			this.selectApplet( true );

			this.deselectApplet();
		}
		catch( Exception exc )
		{
			this.deselectApplet();
			this.logout();

			throw exc;
		}
	}

	//==============================================================================================
	//	public getChallenge()
	//
	//	getChallenge
	//	Card will return a random challenge of size 8 (bytes)

	public byte[] getChallenge() throws Exception
	{
		BSDSK1JM_APDUReturn		apduReturn;
		byte[] baChallenge;

		try
		{
			baChallenge = null;
			apduReturn = this.sendAPDU( (byte)0x00, (byte)0x84, (byte)0x00, (byte)0x00,
											baChallenge, 256 );

			// GET CHALLENGE is an ISO command (CLA 00, INS 84); anything other than 9000 with
			// exactly 8 bytes is rejected.
			if( apduReturn.getIStatus() != BSDSK1JM_KernelConstants.SDAPDU_SW_SUCCESS )
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
								"APDU GET_CHALLENGE returned %04X", apduReturn.getIStatus() );
			if( apduReturn.getResultLength() != 8 )
				throw new BSDSK1JM_ESDException( SDSK_ERROR_INTERNAL,
								"the card challenge has %d bytes instead of 8",
								apduReturn.getResultLength() );

			baChallenge = apduReturn.baResult;

			return baChallenge;
		}
		catch( Exception exc )
		{
			this.deselectApplet();

			throw exc;
		}
	}
	
	public byte[] RSAEncryptBuffer( RSAPublicKey publicKey, byte[] pbaBuffer )
		throws Exception
	{
		Cipher encryptRSACipher;
		byte[] encryptRSA;
		
		// The NoPadding transform needs input of exactly the modulus length in bytes. For example
		// a 2048-bit modulus needs 256 bytes.
		if( pbaBuffer.length !=
			(publicKey.getModulus().bitLength() + 7) / 8 )
		{
			throw new BSDSK1JM_ESDException( BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_LENGTH,
					"buffer length must be equal to key length" );
		}
		
		//	encrypt the buffer using the RSA algorithm
		
		encryptRSACipher = Cipher.getInstance( RSA_ALG_NAME );
		encryptRSACipher.init( Cipher.ENCRYPT_MODE, publicKey );
		encryptRSA = encryptRSACipher.doFinal( pbaBuffer );
		
		return encryptRSA;
	}
	
	public byte[] RSADecryptBuffer( RSAPublicKey publicKey, byte[] pbaBuffer )
		throws Exception
	{
		Cipher decryptRSACipher;
		byte[] decryptRSA;
		
		if( pbaBuffer.length !=
			(publicKey.getModulus().bitLength() + 7) / 8 )
		{
			throw new BSDSK1JM_ESDException( BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_LENGTH,
					"buffer length must be equal to key length" );
		}
		
		decryptRSACipher = Cipher.getInstance( RSA_ALG_NAME );
		decryptRSACipher.init( Cipher.DECRYPT_MODE, publicKey );
		decryptRSA = decryptRSACipher.doFinal( pbaBuffer );
		
		return decryptRSA;
	}
	
	/**
	 * Builds a PKCS#1 v1.5 type 2 block, 00 02 | padding | 00 | data, and returns it run through
	 * raw RSA with the public key.
	 */
	public byte[] PKCS1Encode( RSAPublicKey publicKey, byte[] baRandData, byte[] baInputData )
			throws Exception
	{
		byte[] baOutputBuffer;
		int iKeySize;
		
		//	get the length of the key in bytes
		
		iKeySize =
			(publicKey.getModulus().bitLength() + 7) / 8;
		
		// PKCS#1 needs at least 11 bytes of overhead (00 02, eight padding bytes and the 00
		// separator), so a 128-byte key carries at most 117 data bytes.
		if( baInputData.length > iKeySize - 11 )
			throw new BSDSK1JM_ESDException( SDSK_ERROR_INTERNAL,
						"data too big to be encoded" );
		
		// The block is normally key-length bytes; it only grows past that when the random data is
		// longer than the key minus two.
		if( iKeySize > baRandData.length + 2 )
			baOutputBuffer = new byte [iKeySize];
		else
			baOutputBuffer = new byte [baRandData.length + 2];
		
		// Every padding byte starts as 0xFF, so no padding byte is ever zero, as the format
		// requires.
		for( int i = 0; i < baOutputBuffer.length; i++ )
			baOutputBuffer[i] = (byte)0xFF;
		
		baOutputBuffer[0] = 0;
		baOutputBuffer[1] = 2;
		
		// With an 8-byte challenge the random part fills bytes 2..9 and the rest of the padding
		// stays 0xFF.
		for( int i = 0; i < baRandData.length; i++ )
		{
			byte bByte;
			
			bByte = baRandData[i];
			// A zero random byte would look like the separator, so it is skipped and the 0xFF
			// already in that slot stays.
			if( bByte == 0 )
				continue;
			
			baOutputBuffer[i + 2] = bByte;
		}

		// Separator just before the data. For a 128-byte key and 16 data bytes it is byte 111, and
		// the data fills bytes 112..127.
		baOutputBuffer[baOutputBuffer.length - baInputData.length - 1] = 0;
		
		baOutputBuffer = BSDSK1JM_ByteArray.SetBytes(
							baOutputBuffer, baOutputBuffer.length - baInputData.length,
							baInputData );
		
		// Raw RSA with no padding; RSADecryptBuffer requires the block to be exactly the key
		// length.
		return RSADecryptBuffer( publicKey, baOutputBuffer );
	}

	public byte[] encipherSecretCode( byte[] baSecretCode, byte[] baChallenge )
			throws Exception
	{
		byte[] sdbaEncipheredSecretCode;

		// The challenge doubles as the random padding, so each VERIFY or CHANGE_PIN block differs
		// even for the same secret code.
		sdbaEncipheredSecretCode =
					this.PKCS1Encode(
						this.publicKey,
						baChallenge, baSecretCode );

		return sdbaEncipheredSecretCode;
	}
	
	public byte[] AESGCMEncryptBuffer( byte[] pbaBuffer )
			throws NoSuchAlgorithmException, NoSuchPaddingException,
					InvalidKeyException, IOException
	{
		Cipher encryptAESCipher;
		byte[] encryptAES;
		
		//	encrypt the buffer using the AES-GCM algorithm; the IV precedes the cipher text

		encryptAESCipher = Cipher.getInstance( AES_GCM_ALG );
		encryptAESCipher.init( Cipher.ENCRYPT_MODE, this.secretCodeCacheKey );

		byte[] iv = encryptAESCipher.getIV();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A single byte is written, so the IV length must stay below 256.
		out.write( iv.length );
		out.write( iv );
		CipherOutputStream cos = new CipherOutputStream( out, encryptAESCipher );
	
		cos.write( pbaBuffer, 0, pbaBuffer.length );
		cos.close();
		
		encryptAES = out.toByteArray();
		
		return encryptAES;
	}
	
	public byte[] AESGCMDecryptBuffer( byte[] pbaBuffer )
			throws Exception
	{
		Cipher decryptAESCipher;
		byte[] decryptAES;

		// Reads the layout written by AESGCMEncryptBuffer; decryption fails if the tag does not
		// match.
		int ivLength = pbaBuffer[0] & 0xFF;

		decryptAESCipher = Cipher.getInstance( AES_GCM_ALG );
		decryptAESCipher.init( Cipher.DECRYPT_MODE, this.secretCodeCacheKey,
				new GCMParameterSpec( SECRET_CODE_CACHE_TAG_BITS, pbaBuffer, 1, ivLength ) );

		decryptAES = decryptAESCipher.doFinal(
							pbaBuffer, 1 + ivLength, pbaBuffer.length - 1 - ivLength );
		
		return decryptAES;
	}

	public byte[] getCachedSecretCode() throws Exception
	{
		byte[] baDecryptedSecretCode;
		int iSecretCodeSize;

		// Needs a cached code; after logout() the field is null.
		baDecryptedSecretCode = this.AESGCMDecryptBuffer( this.cachedSecretCode );

		iSecretCodeSize = baDecryptedSecretCode.length;
		// Strips the zero padding, which also drops any zero bytes at the end of the code itself.
		while( iSecretCodeSize > 0 && baDecryptedSecretCode[iSecretCodeSize - 1] == 0 )
			iSecretCodeSize--;

		return BSDSK1JM_ByteArray.GetSection( baDecryptedSecretCode, 0, iSecretCodeSize );
	}

	public void setCachedSecretCode( String pszSecretCode ) throws Exception
	{
		// The code is zero-padded to 16 bytes before encryption, so every cached blob hides the
		// code's length.
		byte[] baTemp = new byte [ 16 ];
		baTemp = BSDSK1JM_ByteArray.SetBytes( baTemp, 0, pszSecretCode.getBytes() );

		this.cachedSecretCode = this.AESGCMEncryptBuffer( baTemp );
	};

	//==============================================================================================
	//	public sendAPDU()

	public BSDSK1JM_APDUReturn	sendAPDU( byte bCLA, byte bINS, byte bP1, byte bP2,
										byte[] baDataBuffer, int iLe ) throws Exception
	{
		BSDSK1JM_APDU apduCommand;
		
		apduCommand = new BSDSK1JM_APDU( bCLA, bINS, bP1, bP2, baDataBuffer, iLe );

		return this.sendAPDU( apduCommand );
	}

	public BSDSK1JM_APDUReturn	sendAPDU( BSDSK1JM_APDU apduCommand ) throws Exception
	{
		short iStatus = 0;

		this.psvcslotReader.transmitAPDU( apduCommand );
		iStatus = apduCommand.GetSW();

		// Only a 9000 result carries data; other status words return with no result bytes.
		if( iStatus != BSDSK1JM_KernelConstants.SDAPDU_SW_SUCCESS )
			return new BSDSK1JM_APDUReturn( iStatus );

		// Strips the two trailing status bytes from the response.
		byte[] baResult = BSDSK1JM_ByteArray.GetSection( apduCommand.GetBuffer(), 0,
				apduCommand.GetLength() - 2 );

		return new BSDSK1JM_APDUReturn( iStatus, baResult );
	}

	//==============================================================================================
	//	public selectByAID()
	//
	//	select applet by AID; returns the FCI as TLV

	public BSDSR8JM_TLV selectByAID( byte[] aidAID ) throws Exception
	{
		BSDSK1JM_APDUReturn	apduReturn;
		
		apduReturn = this.sendAPDU( (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00,
											aidAID, 256 );
		
		// 6283 means the selected file is invalidated; every other non-9000 status is treated as
		// not found.
		if( apduReturn.getIStatus() == 0x6283 )
			throw new BSDSK1JM_EAPSException( SDSK_ECODE_FILE_INVALIDATED );

		if( apduReturn.getIStatus() != BSDSK1JM_KernelConstants.SDAPDU_SW_SUCCESS )
			throw new BSDSK1JM_EAPSException( SDSK_ECODE_FILE_NOT_FOUND );
		
		return new BSDSR8JM_TLV( apduReturn.baResult );
	}

	//==============================================================================================
	//	public getApplicationState

	public byte getApplicationState() throws Exception
	{
		BSDSK1JM_APDUReturn apduReturn;

		try
		{
			this.selectApplet( false );

			// The response ends with the application state byte, which is returned as is.
			apduReturn = this.sendAPDU( ISD_CLA, (byte)0xF2, (byte)0x40, (byte)0x00,
									this.aidIID, 256 );
			if( !apduReturn.isStatusOK() )
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
								"APDU GET_FCI returned %04X", apduReturn.getIStatus() );

			// Assumes a non-empty result on 9000.
			return apduReturn.baResult[apduReturn.baResult.length - 1];
		}
		catch( Exception exc )
		{
			this.deselectApplet();

			throw exc;
		}
	}
	
	//==============================================================================================
	//	public signData

	public byte[] signData( int keyIndex, byte[] dataToSign ) throws Exception
	{
		BSDSK1JM_APDUReturn adpuReturn;

		try
		{	
			this.selectApplet( true );

			// P1 selects the key; keyIndex is cut to one byte.
			adpuReturn = this.sendAPDU( (byte)0x00, IID_INS_INTERNALAUTHENTICATE,
													(byte)keyIndex, (byte)0x00, dataToSign, 256 );
			
			if( !adpuReturn.isStatusOK() )
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
					"APDU INTERNALAUTHENTICATE returned %04X", adpuReturn.getIStatus() );
		
			return adpuReturn.baResult;
		}
		finally
		{
			// Runs on success and failure alike, so the applet is re-selected once the reader is
			// unlocked.
			this.deselectApplet();
		}
	}

	//==============================================================================================
	//	public selectApplet()

	private static final int  SDSK_ERROR_APPLET		= 0xC000;
	private static final int  SDSK_ERROR_INTERNAL	= 0xC500;

	private static final int SDSK_ECODE_FILE_NOT_FOUND		= 0x500;		// file not found
	private static final int SDSK_ECODE_FILE_INVALIDATED	= 0x501;		// file was invalidated

	private static final int SDSK_ECODE_SC_WRONG_SECRET_CODE	= 0x702;	// wrong secret code
	private static final int SDSK_ECODE_SC_LOCKED			= 0x703;	// secret code locked

	/**
	 * Makes sure the applet is selected and, if asked, that the cached secret code has been
	 * verified. Needs a cached secret code when needSecretCode is true.
	 */
	public void selectApplet( boolean needSecretCode ) throws Exception
	{
		byte[] baChallenge;
		byte[] baEncipheredSecretCode;
		BSDSK1JM_APDUReturn apduReturn;
		
		// SELECT is sent only from NOT_SELECTED; SELECTED and PIN_VERIFIED reuse the current
		// selection.
		if( this.appletSelectState == EnumAppletSelectState.NOT_SELECTED )
		{
			this.selectByAID( aidIID );

			this.appletSelectState = EnumAppletSelectState.SELECTED;
		}

		if( needSecretCode &&
			appletSelectState != EnumAppletSelectState.PIN_VERIFIED )
		{
			baChallenge = this.getChallenge();
			 
			baEncipheredSecretCode = this.encipherSecretCode( this.getCachedSecretCode(), baChallenge );
			
			// Same split as in changeSecretCode: a block longer than 255 bytes sends its first
			// byte in a PREFIX command (P1 20) before VERIFY.
			if( baEncipheredSecretCode.length > 255 )
			{
				apduReturn = this.sendAPDU( IID_CLA, (byte)0xFE, (byte)0x20, (byte)0x03,
									new byte [] { baEncipheredSecretCode[0] }, 0 );
				baEncipheredSecretCode =
						BSDSK1JM_ByteArray.getBytesAfterOffset( baEncipheredSecretCode, 1 );
			}
			apduReturn = this.sendAPDU( (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x08,
										baEncipheredSecretCode, 0 );
			
			// 6983 means the secret code is blocked on the card.
			if( apduReturn.getIStatus() == 0x6983 )
				throw new BSDSK1JM_EAPSException( SDSK_ECODE_SC_LOCKED );
			// 63Cx means a wrong secret code; the low nibble holds the tries left, so it is
			// shifted out before comparing.
			if( (apduReturn.getIStatus() >> 4) == 0x63C )
				throw new BSDSK1JM_EAPSException( SDSK_ECODE_SC_WRONG_SECRET_CODE );
			if( apduReturn.getIStatus() != BSDSK1JM_KernelConstants.SDAPDU_SW_SUCCESS )
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
								"APDU VERIFY returned %04X", apduReturn.getIStatus() );

			// Reached only after VERIFY returns 9000; later calls skip the challenge and VERIFY
			// until the state is lowered again.
			this.appletSelectState = EnumAppletSelectState.PIN_VERIFIED;
		}
	}

	/**
	 * Re-selects the applet only when the reader is not locked. The state drops to SELECTED, so
	 * the next call that needs the secret code verifies it again.
	 */
	public void deselectApplet() throws Exception
	{
		if( this.lockCount == 0 )
		{
			this.selectByAID( aidIID );

			this.appletSelectState = EnumAppletSelectState.SELECTED;
		}
	}

	/**
	 * Nested lock: only the first call locks the reader, and each call must be matched by
	 * unlockCard.
	 */
	public void lockCard() throws Exception
	{
		if( this.lockCount == 0 )
			this.psvcslotReader.controlSlot( BSDSK1JM_SCSCommand.SDSCS_COMMAND_LOCK_READER );

		this.lockCount++;
	}

	/**
	 * Only the call that brings the count to zero acts on the reader. An extra call at zero does
	 * nothing.
	 */
	public void unlockCard() throws Exception
	{
		if( this.lockCount != 0 )
		{
			this.lockCount--;

			if( this.lockCount == 0 )
			{
				//	reset the reader if the card was reset (status bit 0x20)

				if( (this.psvcslotReader.getStatus( null ) & 0x20) != 0 )
				{
					// aidIID is non-null only after identifyCard selected the applet. Without it
					// the slot is reset instead of re-selected.
					if( this.aidIID != null )
					{
						this.selectByAID( aidIID );
					}
					else 
						this.psvcslotReader.controlSlot(
								BSDSK1JM_SCSCommand.SDSCS_COMMAND_RESET );
				}

				// Forces a fresh SELECT, and VERIFY when needed, after the last unlock.
				this.appletSelectState = EnumAppletSelectState.NOT_SELECTED;

				// The reader lock taken by lockCard is released in every case.
				this.psvcslotReader.controlSlot(
					BSDSK1JM_SCSCommand.SDSCS_COMMAND_UNLOCK_READER );
			}
		}
	}

	
	//==============================================================================================
	//	public getData

	public byte[] getData( short wTag ) throws Exception
	{
		BSDSK1JM_APDUReturn			apduReturn;
		BSDSR8JM_TLV tlvTag = new BSDSR8JM_TLV();

		try
		{
			this.selectApplet( false );

			// The 16-bit tag is split into P1 (high byte) and P2 (low byte).
			apduReturn = this.sendAPDU( (byte)0x80, (byte)0xCA, (byte)(wTag >> 8), (byte)wTag,
											null, 256 );
			if( !apduReturn.isStatusOK() )
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
								"APDU GET_DATA returned %04X", apduReturn.getIStatus() );

			tlvTag.SetBuffer( apduReturn.baResult );

			return tlvTag.GetValue();
		} finally
		{
			this.deselectApplet();
		}
	}
	
	public int getCertificateCount() throws Exception 
	{
		// Starts at 1, so the count is one more than the number of 'C' entries.
		int certCount = 1; // There might be a certificate without an entry in metadata

		for (int i=0; i < appletInfo.objectInfoArray.size(); ++i)
		{
    		if ( appletInfo.objectInfoArray.get(i).getObjectID().charAt(0) == BJESS1JM_IIDObject.MPF_OBJECT_TYPE_CERT_VALUE)
    			certCount++;
		}
		return certCount;
	}
	
	public byte[] readCertificate(int certIndex) throws Exception 
	{
		byte[] certBytes = null;
		try 
		{
			this.selectApplet( false );
			BJESS1JM_IIDCertificateObject certObject =  null;

			for (int i=0; i < appletInfo.objectInfoArray.size(); ++i)
			{
				
				// certIndex counts only 'C' objects, skipping keys and 'c' attribute entries.
				if ( appletInfo.objectInfoArray.get(i).getObjectID().charAt(0) == BJESS1JM_IIDObject.MPF_OBJECT_TYPE_CERT_VALUE)
				{
					if (certIndex == 0)
					{
						certObject = (BJESS1JM_IIDCertificateObject) appletInfo.objectInfoArray.get(i);
						break;
					}
					certIndex--;
				}
			}

			// Error code 0xD00 when fewer 'C' objects exist than certIndex + 1.
			if(certObject == null) // We are asking for non-existing certificate
				throw new BSDSK1JM_EAPSException( 0xD00 );
			
			certBytes = certObject.getObjectData();
			 
			return certBytes;
		} 
		finally	
		{
			this.deselectApplet();
		}
	}

	//==============================================================================================
	//	applet metadata handling

	public void	IIDTokenReadAppletMetadata () throws Exception
	{
		int			dwMetadataSize;
		int			bHeaderVersion;
		int			dwFirstKeyNum;
		int			dwFirstValueObjectIndex;
		int			dwKeyIndex;
		int			dwObjectIndex;

		//	initialize local variables

		dwMetadataSize = 0;
		dwFirstKeyNum = 0;
		dwFirstValueObjectIndex = 0;

		//	case 1 --	cards that have not been initialized or are too old to support the easy
		//				partition management scheme
		//	cases 2+ --	initialized cards that can operate with the easy partition mamagement scheme

		appletInfo.metadataSize = 0;
		appletInfo.metadataBuffer = null;
		appletInfo.appletKeyInfoArray = null;

		bHeaderVersion = 0;
		// From versions after 2002 on, a 4-byte header sits in the last 4 bytes of applet memory:
		// bytes 0..1 hold the metadata size, byte 2 the sequence number and read-only flag, and
		// byte 3 the version (high nibble) with the header size (low nibble).
		if( wCardVersionRelease > IID_APPLET_VER_2002 )
		{
			//	get the 4 bytes long IID metadata header (IIDMetadataHeader)

			appletInfo.iidMetaHeader = IIDTokenCmdReadBinary( appletInfo.getMemorySize()
										- IID_META_HEADER_SIZE, IID_META_HEADER_SIZE );

			//	get the size of the metadata

			dwMetadataSize = IIDMHGetMetadataSize( appletInfo.iidMetaHeader );

			//	get the version of the metadata 

			bHeaderVersion = appletInfo.iidMetaHeader[3] >> 4;
		}

		//	process the metadata as a byte array

		switch( bHeaderVersion )
		{
			case 0:
				MessageDigest	sha;
				byte[]	sha1Hash;
				int				dwFileSize;

				//	initialize local variables

				sha = null;
				sha1Hash = null;

				//	create a metadata by examining the X.509 certificate in the card

				//	case 1 - there is a X.509 certificate in the APPLET
				//	get the X.509 certificate size
				//	initialize the object info array with the non-empty X.509 certificate

				try
				{
					sha = MessageDigest.getInstance( "SHA-1" );
				}
				catch( NoSuchAlgorithmException e )
				{
					throw e;
				}

				//	if there is no X.509 certificate in the applet, the returned size is zero

				dwFileSize = BSDSR8JM_Utils.byteArrayToInteger(
								this.IIDTokenCmdReadBinary( 0, 2 ), 0, 2 );
				if( dwFileSize > 0 )
				{
					BJESS1JM_IIDObject objectInfoCertificate = 
						new BJESS1JM_IIDCertificateObject( BJESS1JM_IIDObject.MPF_OBJECT_TYPE_CERT_VALUE, dwFirstValueObjectIndex );
					objectInfoCertificate.setOffset( 2 );
					objectInfoCertificate.setObjectSize( dwFileSize );
	
					appletInfo.addObject( (byte)1, null, objectInfoCertificate );
					// Read certificate from applet and recompute metadata buffer for it
					byte[] certX509 = readCertificate(dwFirstValueObjectIndex);
					sha.reset();
					sha.update( certX509, 0, certX509.length );
					sha1Hash = sha.digest();
	
					BJESS1JM_IIDObject objectInfoAttributes = 
						new BJESS1JM_IIDCertificateObject( BJESS1JM_IIDObject.MPF_OBJECT_TYPE_CERT, dwFirstValueObjectIndex );
	
					// Synthetic entry holding a 20-byte SHA-1 at the end; the 1 in bytes 6..9
					// marks the certificate, and the private and public keys below use 3 and 2.
					byte[] certMetaData = new byte[]
						{	0, 0, 0, 0,
							0, 4,
							0, 0, 0, 1,
							0, 0,									//  offset part of hash value
							1, 2,									//  version and algorithm fields
							0, 20,									//  length of hash value field = SHA-1 digest length
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0	};	// hash value
		
					// Without a certificate the hash fields stay zero.
					if( sha1Hash != null )
						System.arraycopy( sha1Hash, 0,
								certMetaData, certMetaData.length - 20, sha1Hash.length );
		
					appletInfo.addObject( (byte)1, certMetaData, objectInfoAttributes );
				}

				//	add all private keys and their corresponding public keys

				for( int dwIndex = 0; dwIndex < appletInfo.getPrivateKeyCount(); dwIndex++ )
				{
					//	keys can be at empty state if not regenerated after a reformat,
					//	in which case an exception will be thrown at reading the public key

					try
					{
						if( wCardVersionRelease > IID_APPLET_VER_2002 )
							ReadPublicKey( dwIndex );
					}
					catch( Exception exc )
					{
						continue;
					}

					//	add the private key of the pair to the key information array

					BJESS1JM_IIDObject objectInfoPrivateKey =
						new BJESS1JM_IIDKeyObject( 2 * dwIndex + dwFirstKeyNum );

					byte[] privateMetaData = new byte[]
						{	0, 0, 0, 0,
							0, 4,
							0, 0, 0, 3,
							0, 0,									//  offset part of hash value
							1, 2,								//  version and algorithm fields
							0, 20,									//  length of hash value field = SHA-1 digest length
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0	};	// hash value

					if( sha1Hash != null )
						System.arraycopy( sha1Hash, 0,
											privateMetaData, privateMetaData.length - 20, sha1Hash.length );

					objectInfoPrivateKey.setKeyNum(
							(byte)(objectInfoPrivateKey.getReference() + dwFirstKeyNum ) );

					appletInfo.addObject( (byte)(2 * dwIndex), privateMetaData, objectInfoPrivateKey );

					//	add the public key of the pair to the key information array

					BJESS1JM_IIDObject objectInfoPublicKey =
							new BJESS1JM_IIDKeyObject( 2 * dwIndex + 1 + dwFirstKeyNum );

					objectInfoPublicKey.setKeyNum(
							(byte)(objectInfoPublicKey.getReference() + dwFirstKeyNum) );
					
					byte[] publicMetaData = new byte[]
						{	0, 0, 0, 0,
							0, 4,
							0, 0, 0, 2,
							0, 0,									//  offset part of hash value
							1, 2,								//  version and algorithm fields
							0, 20,									//  length of hash value field = SHA-1 digest length
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0	};	// hash value

					if( sha1Hash != null )
						System.arraycopy( sha1Hash, 0,
											publicMetaData, publicMetaData.length - 20, sha1Hash.length );

					appletInfo.addObject( (byte)(2 * dwIndex + 1), publicMetaData, objectInfoPublicKey );
				}

				//	create a fake header of size zero

				dwMetadataSize = 0; //  not needed but added for consistency
				// Rewrites the header to version 1, size 0 and sequence 0, with read-only only for
				// versions up to 2002.
				IIDMHSetMetadataSize( this.appletInfo.iidMetaHeader, dwMetadataSize );

				//	create a fake header of version zero

				IIDMHSetSequenceNumber( appletInfo.iidMetaHeader, 0 );

				//	1.0 applets do not support editing; the TOKEN will be editable only if not 1.0

				if( wCardVersionRelease <= IID_APPLET_VER_2002 )
					IIDMHSetReadOnly( this.appletInfo.iidMetaHeader, true );
				else
					IIDMHSetReadOnly( this.appletInfo.iidMetaHeader, false );

				IIDMHSetHeaderSize( this.appletInfo.iidMetaHeader, 1 );
				IIDMHSetHeaderVersion( this.appletInfo.iidMetaHeader, 1 );

				break;

			case 1:
				//	case 2 -- there is metadata on the APPLET

				appletInfo.metadataSize = dwMetadataSize;
				
				try
				{	//	get the binary IID metadata (IIDMetadata)
					// The metadata sits just before the 4-byte header at the end of memory.
					appletInfo.metadataBuffer = IIDTokenCmdReadBinary(
								appletInfo.getMemorySize() - dwMetadataSize - IID_META_HEADER_SIZE,
								dwMetadataSize);
				}
				catch( Exception exc )
				{
					//	if we can't read the IID metadata correctly, reset its size before rethrowing

					appletInfo.metadataSize = 0;
					throw exc;
				}

				//	add all objects pointed to by entries in the metadata to the
				//	object information array

				IIDAppletParseMetadata( appletInfo, dwFirstKeyNum, dwFirstValueObjectIndex );

				break;

			default:
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
							"Unrecognized header version: ", bHeaderVersion );
		}

		/*	Assign key size for each key object: the modulus size is fetched either
			from C0 (applet version < 3000) or with INS GETKEYINFO
		*/
		for( dwObjectIndex = 0; dwObjectIndex < appletInfo.objectInfoArray.size(); dwObjectIndex++ )
		{
			BJESS1JM_IIDObject pObjectInfo = appletInfo.objectInfoArray.get( dwObjectIndex );
			if( !(pObjectInfo instanceof BJESS1JM_IIDKeyObject) )
				continue;

			if( wCardVersionRelease >= IID_APPLET_VER_3000 )
			{
				// Key references are 2*i (private) and 2*i+1 (public), so both halves of a pair
				// share key entry i.
				dwKeyIndex = pObjectInfo.getReference() >> 1;

				//	get the applet key info for all private keys

				if( appletInfo.appletKeyInfoArray == null )
				{
					// GETKEYINFO returns 8 bytes per private key, and is sent once and reused for
					// all key objects.
					byte[] pbaAppletKeyInfoArray = new byte[8 * appletInfo.getPrivateKeyCount()];

					BSDSK1JM_APDUReturn apduReturn = this.sendAPDU( IID_CLA, (byte)0x08, (byte)0x00, (byte)0x00,
										null, 8 * appletInfo.getPrivateKeyCount() );

					if( !apduReturn.isStatusOK() )
					{
						throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
										"APDU GETKEYINFO returned %04X", apduReturn.getIStatus() );
					}

					byte[] pbaAPDUResponse = apduReturn.baResult;

					if( pbaAppletKeyInfoArray != null )
					{
						BSDSK1JM_ByteArray.SetFirstNBytes( pbaAppletKeyInfoArray, 0, pbaAPDUResponse, 8 * appletInfo.getPrivateKeyCount() );
						appletInfo.appletKeyInfoArray = pbaAppletKeyInfoArray;
					}
				}

				if( appletInfo.appletKeyInfoArray != null )
				{
					//	modulus length is stored at offset 6 bytes past the beginning of the 8-byte key entry
					pObjectInfo.setKeySizeBits( 8 * BSDSR8JM_Utils.byteArrayToInteger(
							appletInfo.appletKeyInfoArray, 8 * dwKeyIndex + 6, 2 ) );
				}
				else	
				{
					//	we failed to fetch the card key info from the applet, so just get the
					//	public key on the smart card

					pObjectInfo.setKeySizeBits( GetPublicKeyModulusLength( dwKeyIndex ) );
				}
			}
			else	
			{
				//	modulus length is kept in C0 --
				//	it is valid only if all keys are of the same length

				pObjectInfo.setKeySizeBits( 8 * appletInfo.getModulusLength() );
			}
		}
	}

	//---------------------------------------------------------------------------------------------

	protected byte[] IIDTokenCmdReadBinary( int dwCardOffset, int dwDataLength) throws Exception 
	{
		ByteArrayOutputStream pbaData = new ByteArrayOutputStream();
		BSDSK1JM_APDUReturn		apduReturn;
		int				dwChunkLength;
		int				dwDataOffset;

		//	read dwDataLength bytes from dwCardOffset on the APPLET and return them

		//	iterate in read operations of IID_PACKET_READ_SIZE_MAX bytes (or less)
		//	until reaching dwDataLength

		for( dwDataOffset = 0; dwDataOffset < dwDataLength; dwDataOffset += dwChunkLength, dwCardOffset += dwChunkLength )
		{
			// dwChunkLength is at most IID_PACKET_READ_SIZE_MAX

			if( dwDataOffset + IID_PACKET_READ_SIZE_MAX > dwDataLength )
				dwChunkLength = dwDataLength - dwDataOffset;
			else
				dwChunkLength = IID_PACKET_READ_SIZE_MAX;

			// prepare arguments for APDU 
			
			byte[] offsetByteArray = BSDSR8JM_Utils.integerToByteArray( dwCardOffset, 2 );
			// The card offset is sent as two bytes in P1/P2, so offsets must fit in 16 bits.
			apduReturn = this.sendAPDU( IID_CLA, IID_INS_GETX509CERTIFICATE,
													offsetByteArray[0], offsetByteArray[1],
													null, dwChunkLength);
			if( !apduReturn.isStatusOK() )
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
					"APDU returned %04X", apduReturn.getIStatus() );
			// A short reply is rejected rather than leaving a gap in the output.
			if (apduReturn.baResult.length != dwChunkLength)
				throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
						"dwAPDUResponseLen != dwChunkLength" );

			pbaData.write(apduReturn.baResult);
		}

		return pbaData.toByteArray();
	}
	//---------------------------------------------------------------------------------------------
	// 
	//	iterate through the objects described in the metadata and identify them in the APPLET
	//
	//	for each entry check its size and offset against the metadata and the usable part of
	//	the memory (available memory - metadata), then add it to the information list

	protected void IIDAppletParseMetadata( BJESS1JM_IIDAppletInfo pAppletInfo,
								int dwFirstKeyNum, int dwFirstValueObjectIndex )
								throws BJESS1JM_InconsistentStatusException
	{
		BJESS1JM_IIDObject objectInfo;
		byte[]		pbaMetadata;
		char		bObjectType;
		byte		bReference;

		int metadataOffset = 0;
		int objectOffset;
		int objectSize;

		pbaMetadata = pAppletInfo.metadataBuffer;

		// Each entry is 6 bytes: type, reference, 2-byte offset and 2-byte size, optionally
		// followed by inline data.
		while( metadataOffset < pAppletInfo.metadataSize )
		{
			//	read the metadata header

			objectInfo = null;
			bObjectType = (char)pbaMetadata[metadataOffset + 0];
			bReference = pbaMetadata[metadataOffset + 1];

			//	create a key object or a value object

			if( bObjectType == BJESS1JM_IIDObject.MPF_OBJECT_TYPE_KEY )
				objectInfo = new BJESS1JM_IIDKeyObject( bReference + dwFirstKeyNum );
			else
				objectInfo = new BJESS1JM_IIDCertificateObject( bObjectType, bReference + dwFirstValueObjectIndex );

			objectOffset = BSDSR8JM_Utils.byteArrayToInteger( pbaMetadata, metadataOffset + 2, 2 );
			objectSize = BSDSR8JM_Utils.byteArrayToInteger( pbaMetadata, metadataOffset + 4, 2 );

			metadataOffset += IID_OBJECT_METADATA_SIZE;

			objectInfo.setOffset( objectOffset );
			objectInfo.setObjectSize( objectSize );

			// if "offset" is zero, the object data follows the header inside the metadata
			// and must fit in the remaining metadata bytes

			if( objectOffset == 0 )
			{
				if( objectSize > pAppletInfo.metadataSize - metadataOffset )
					throw new BJESS1JM_InconsistentStatusException();

				byte[] objectData = BSDSK1JM_ByteArray.GetSection( pbaMetadata, metadataOffset, objectSize );
				pAppletInfo.addObject( bReference, objectData, objectInfo );
				metadataOffset += objectSize;
			}
			else
			{
				//	if "offset" is non-zero, we don't want to read the blob data
				//	nor to rely on the returned "length" -- simply check the values

				if( objectOffset > pAppletInfo.getMemorySize() - pAppletInfo.metadataSize )
					throw new BJESS1JM_InconsistentStatusException();
				if( objectOffset + objectSize > pAppletInfo.getMemorySize() - pAppletInfo.metadataSize )
					throw new BJESS1JM_InconsistentStatusException();

				pAppletInfo.addObject( bReference, null, objectInfo );
			}

			// label any keys with their key number

			if( bObjectType == BJESS1JM_IIDObject.MPF_OBJECT_TYPE_KEY )
				objectInfo.setKeyNum( (byte)(bReference + dwFirstKeyNum) );
		}

		// check that parsing ended exactly at the last byte of the meta blob

		if( metadataOffset != pAppletInfo.metadataSize )
			throw new BJESS1JM_InconsistentStatusException();

		pAppletInfo.isMetadataModified = false;
	}
	
	//---------------------------------------------------------------------------------------------
	//	public ReadPublicKey()
	//
	public byte[] ReadPublicKey( int dwKeyIndex )
										throws Exception
	{
		BSDSK1JM_APDUReturn apduReturn;

		if (this.wCardVersionRelease >= IID_APPLET_VER_3000)
		{
			// From version 3000 on P2 is 80 and 8 header bytes precede the modulus; older cards
			// return a 4-byte exponent plus the modulus.
			apduReturn = this.sendAPDU( IID_CLA, (byte)0x04, (byte)dwKeyIndex, (byte)0x80,
													null, 8 + appletInfo.getModulusLength() );
		}
		else	
		{
			apduReturn = this.sendAPDU( IID_CLA, (byte)0x04, (byte)dwKeyIndex, (byte)0x00,
					null, IID_PUBLIC_EXPONENT_SIZE + appletInfo.getModulusLength() );
		}

		if( !apduReturn.isStatusOK() )
			throw new BSDSK1JM_ESDException( SDSK_ERROR_APPLET,
					"APDU ReadPublicKey returned %04X", apduReturn.getIStatus() );

		return apduReturn.baResult;
	}

	//---------------------------------------------------------------------------------------------
	//	GetPublicKeyModulusLength()
	//
	private int GetPublicKeyModulusLength( int dwKeyIndex ) throws Exception
	{
		byte[] pbaAPDUResponse =
			this.ReadPublicKey( dwKeyIndex );

		// modulus length is stored at offset 6
		return BSDSR8JM_Utils.byteArrayToInteger(
				pbaAPDUResponse, 6, 2 );
	}

	//---------------------------------------------------------------------------------------------
	//	IIDMHGetMetadataSize()
	//
	private int IIDMHGetMetadataSize( byte[] piidmh )
	{
		return BSDSR8JM_Utils.byteArrayToInteger( piidmh, 0, 2 );
	}

	//---------------------------------------------------------------------------------------------
	//	IIDMHSetMetadataSize()
	//
	private void IIDMHSetMetadataSize( byte[] piidmh, int wMetadataSize )
	{
		short wms = (short)(wMetadataSize & 0xFFFF);

		piidmh[0] = (byte)(wms >> 8);
		piidmh[1] = (byte)(wms & 0xFF);
	}

	//---------------------------------------------------------------------------------------------
	//	IIDMHSetSequenceNumber()
	//
	private void IIDMHSetSequenceNumber( byte[] piidmh, int bSequenceNumber )
	{
		byte b;

		//	sequence number is a 6-bit quantity stored in bits 2..7
		//	bit 0 is the U/R flag, bit 1 is un-used

		b = (byte)(bSequenceNumber & 0xFF);
		// Keeps bits 0..1 and puts the sequence number above them; values over 63 lose their high
		// bits.
		piidmh[2] = (byte)((b << 2) | (piidmh[2] & 3));
	}

	//---------------------------------------------------------------------------------------------
	//	IIDMHSetReadOnly()
	//
	private void IIDMHSetReadOnly( byte[] piidmh, boolean boolReadOnly )
	{
		//	readOnly flag is stored in bit 0 -- 0 for "editable", 1 for "read-only";
		//	bit 1 is un-used

		byte b;

		b = (byte)(boolReadOnly ? 1 : 0);
		// Changes only bit 0 and leaves the sequence number alone.
		piidmh[2] = (byte)((piidmh[2] & 0xFE) | b);
	}

	//---------------------------------------------------------------------------------------------
	//	IIDMHSetHeaderSize()
	//
	private void IIDMHSetHeaderSize( byte[] piidmh, int bHeaderSize )
	{
		//	header size is a 4-bit quantity stored in bits 0..3 ; ignore values > 15
		//	bits 4..7 are the version number

		byte b;

		b = (byte)(bHeaderSize & 0x0F);
		// Keeps the version nibble; header sizes above 15 are cut to 4 bits.
		piidmh[3] = (byte)((piidmh[3] & 0xF0) | b);
	}

	//---------------------------------------------------------------------------------------------
	//	IIDMHSetHeaderVersion()
	//
	private void IIDMHSetHeaderVersion( byte[] piidmh, int bVersion )
	{
		//	Version is a 4-bit quantity stored in bits 4..7 ; ignore values > 15
		//	bits 0..3 are the header size

		byte b;

		b = (byte)((bVersion & 0x0F) << 4);
		// Keeps the header-size nibble.
		piidmh[3] = (byte)((piidmh[3] & 0x0F) | b);
	}
	
	public int getModulusLength() {
		return modulusLength;
	}

}
