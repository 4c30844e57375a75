/*
 * Represents one key/certificate pair on a token slot and signs with it. Attribute tables feed
 * processKeyAttributes and processCertificateAttributes, which record the private key index and
 * the certificate descriptor. Signing locks the slot's token, builds a PKCS#1 digest block and
 * sends it to the slot's applet handler under keyIndex. CMS signing wraps this: it signs the
 * signed-attribute bytes, then attaches the certificate read from the card. Token access always
 * happens between lockToken and unlockToken.
 */
package altavo.bje.SignerApplet.pkcs11;

import altavo.bsd.SDKernel.in.BSDSK1JM_CMSSignedData;
import altavo.bsd.SDKernel.in.BSDSK1JM_CMSSignerInfo;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Hashtable;

public class BJESS1JM_KeyContainer
{
    public enum HashType {sha1Hash, sha256Hash, sha512Hash};

    // SHA256 OID 2.16.840.1.101.3.4.2.1 DER encoded 
    protected static final byte[] OID_DIGESTSHA256 = new byte[] {(byte)0x60, (byte)0x86, (byte)0x48, (byte)0x01, (byte)0x65, (byte)0x03, (byte)0x04, (byte)0x02,
	(byte)0x01 };
    // SHA512 OID 2.16.840.1.101.3.4.2.3 DER encoded 
    protected static final byte[] OID_DIGESTSHA512 = new byte[] {(byte)0x60, (byte)0x86, (byte)0x48, (byte)0x01, (byte)0x65, (byte)0x03, (byte)0x04, (byte)0x02,
	(byte)0x03 };
    
    // 1.3.14.3.2.26 Digest.sha1
    protected static final byte[] OID_DIGESTSHA1 = new byte[] {(byte)0x2B, (byte)0x0E, (byte)0x03, (byte)0x02,
	(byte)0x1A };

    /**
     * Maps the hash choice to the DER-encoded OID content bytes defined above; any other value
     * throws InvalidParameterException.
     */
    protected byte[] getHashTypeOIDBytes(HashType hashType)
    {
	switch (hashType)
	{
	    case sha1Hash:
		return OID_DIGESTSHA1;
	    case sha256Hash:
		return OID_DIGESTSHA256;
		
	    case sha512Hash:
		return OID_DIGESTSHA512;

	    default:
		throw new InvalidParameterException("hashType");
	}
    }
    
    private BJESS1JM_Slot slot;
    private byte[] containerID;
    private boolean hasCertificate;
    private boolean hasPrivateKey;
    private int keyIndex;
    private String slotName;
    private String cardHolderName;

    /**
     * The slot must be non-null here; its name and card holder name are copied now, so they stay
     * available after makeOrphan.
     */
    public BJESS1JM_KeyContainer(BJESS1JM_Slot slot, byte[] containerID)
    {
	this.slot = slot;
	this.containerID = containerID;
	this.slotName = slot.getSlotName();
	this.cardHolderName = slot.getCardHolderName();
    }

    /**
     * True unless the slot reports mute, invalid or malfunction; it reads the slot directly, so
     * the container must not be orphaned.
     */
    public boolean isTokenOK()
    {
	return (this.slot.getSlotStatus() != BJESS1JM_Slot.SlotStatus.tokenMute
		&& this.slot.getSlotStatus() != BJESS1JM_Slot.SlotStatus.tokenInvalid
		&& this.slot.getSlotStatus() != BJESS1JM_Slot.SlotStatus.tokenMalfunction);
    }
    
    public boolean isTokenInvalid()
    {
        return (this.slot.getSlotStatus() == BJESS1JM_Slot.SlotStatus.tokenInvalid);
    }
    
    public boolean isTokenMalfunction()
    {
        return (this.slot.getSlotStatus() == BJESS1JM_Slot.SlotStatus.tokenMalfunction);
    }

    /**
     * Returns null once makeOrphan has cleared the slot.
     */
    public BJESS1JM_Slot.SlotStatus getSlotStatus()
    {
	if (this.slot == null)
	    return null;
	return this.slot.getSlotStatus();
    }

    public String getSlotName()
    {
	return this.slotName;
    }

    public String getCardHolderName()
    {
	return this.cardHolderName;
    }
    
    public BJESS1JM_Slot getSlot()
    {
	return this.slot;
    }

    public void makeOrphan()
    {
        this.slot = null;
    }
    
    public int getKeyIndex()
    {
	return this.keyIndex;
    }
    
    public byte[] getContainerID()
    {
	return this.containerID;
    }

    public void processKeyAttributes(int keyNumber, Hashtable<Integer, byte[]> attributeTable)
    {
	byte[] attrClass = attributeTable.get(CKA_CLASS);
	// An explicit CKA_CLASS is read from the first four bytes of the attribute. Without it the
	// class follows from parity: an even key number means a private key and an odd one means a
	// public key.
	int ckaClass = (attrClass != null) ? (int)BSDSR8JM_Utils.byteArrayToInteger(attrClass,0,4) : ((keyNumber & 0x01) == 0) ? CKO_PRIVATE_KEY : CKO_PUBLIC_KEY;

	if (ckaClass == CKO_PRIVATE_KEY)
	{
	    this.hasPrivateKey = true;
	    // Key numbers come in pairs, so halving gives the index; key number 4 (private) gives
	    // index 2, while 5 is treated as public and ignored.
	    this.keyIndex = keyNumber >> 1;
	}
    }

    public void processCertificateAttributes(BJESS1JM_IIDObject certValue, Hashtable<Integer, byte[]> attributeTable)
    {
	byte[] attrClass = attributeTable.get(CKA_CLASS);
	// A missing CKA_CLASS defaults to certificate, so the descriptor is recorded unless the class
	// names something else.
	int ckaClass = (attrClass != null) ? (int)BSDSR8JM_Utils.byteArrayToInteger(attrClass,0,4) : CKO_CERTIFICATE;

	if (ckaClass == CKO_CERTIFICATE)
	{
	    this.hasCertificate = true;
	    this.certValue = certValue;
	}
    }

    public boolean hasPrivateKey()
    {
	return this.hasPrivateKey;
    }
    public boolean hasCertificate()
    {
	// Also needs certValue, which is set only when processCertificateAttributes sees a certificate
	// class.
	return this.hasCertificate && this.certValue != null;
    } 

    public byte[] signData(HashType hashType, byte[] dataToSign)  throws Exception
    {
        this.slot.lockToken();
    	try {
    	    // The digest block combines the hash OID with the given bytes, and only this block
    	    // goes to the handler under keyIndex. The finally block unlocks the token even if
    	    // signing throws.
    	    byte[] digestBlock = BSDSK1JM_CMSSignedData.buildPKCS1DigestBlock(getHashTypeOIDBytes(hashType), dataToSign);
            return this.slot.appletHandler.signData(this.keyIndex, digestBlock);
    	} finally {
    	    this.slot.unlockToken();
    	}
    }

    public byte[] cmsSignData(HashType hashType, byte[] baContentBytes, boolean createDetached) throws Exception
    {
	// A null server time is passed on to createSignerInfo.
	return cmsSignData(hashType, baContentBytes, createDetached, null);
    }
    /**
     * 
     * @return the CMS signed data array
     */
    public byte[] cmsSignData(HashType hashType, byte[] baContentBytes, boolean createDetached, Date serverDateTime) throws Exception
    {
   	// The content type is PKCS#7 data, and createDetached decides whether the content is embedded.
   	BSDSK1JM_CMSSignedData signedData = new BSDSK1JM_CMSSignedData(baContentBytes, BSDSK1JM_CMSSignedData.oidPKCS7_Data, createDetached);
   	signedData.createSignerInfo(true,serverDateTime);

   	BSDSK1JM_CMSSignerInfo signerInfo = signedData.getSignerInfo();

   	// get the bytes to be signed
   	byte[] baBytesToSign = signerInfo.getSignedAttributeBytes(getHashTypeOIDBytes(hashType), true);
   	// The signed-attribute bytes for the chosen hash are what get signed, through the same PKCS#1
   	// path as signData. The certificate is attached afterwards, with its own token lock.
   	byte[] baSignature = signData(hashType, baBytesToSign);

   	signerInfo.setCertificate(this.getRawCertificate());
   	signerInfo.setSignature(baSignature, BSDSK1JM_CMSSignedData.SDX509_OID_RSA_RSA);
   	
   	return signedData.getSignedDataBytes();
    }

    public byte[] encryptData(byte[] dataToEncrypt) throws Exception
    {
        this.slot.lockToken();
    	try {
            // Sends the bytes unchanged, with no digest block, to the handler's signData under the
            // same key index.
            return this.slot.appletHandler.signData(this.keyIndex, dataToEncrypt);
    	} finally {
    	    this.slot.unlockToken();
    	}
    }

    private static int getPublicKeyLengthInBytes(X509Certificate cert)
    {
        PublicKey publicKeyInfo =  cert.getPublicKey();
        RSAPublicKey rsaKeyInfo = (RSAPublicKey)publicKeyInfo;
        BigInteger modulus = rsaKeyInfo.getModulus();
        // Integer division, so a 2048-bit modulus gives 256 and a 2047-bit one gives 255; a
        // non-RSA key fails the cast.
        return modulus.bitLength()/8;
    }
    public X509Certificate getCertificate() throws Exception
    {
	// Needs the "BC" security provider to be registered; otherwise getInstance throws.
	CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
	InputStream bytesForCertificate = new ByteArrayInputStream(getRawCertificate());
	X509Certificate x509Cert =  (X509Certificate) cf.generateCertificate(bytesForCertificate);

	int modulusLen = this.slot.appletHandler.getModulusLength();
	if (modulusLen == 0)
	{
	    // fall back to the key length from the certificate
	    modulusLen = getPublicKeyLengthInBytes(x509Cert);
	}

	return x509Cert;
    }

    public byte[] getRawCertificate() throws Exception
    {
	byte[] objectData = null;

	// Cached data is returned without touching the token. Otherwise the token is locked and the
	// applet selected before the read. The nested finally blocks deselect before unlocking, even
	// on failure. certValue must be set, or this throws.
	if (this.certValue.isDataCached())
	{
		objectData = this.certValue.getObjectData();
	}
	else
	{
	    this.slot.lockToken();
	    try
	    {
	    	this.slot.appletHandler.selectApplet(false);
	    	try
		{
	    	    objectData = this.certValue.getObjectData();
		}
	    	finally
		{
	    	    this.slot.appletHandler.deselectApplet();
		}
	    }
	    finally
	    {
	    	this.slot.unlockToken();
	    }
	}
	return objectData;
    }

    // CKA_CLASS
    public static final int CKA_CLASS = 0x00000000;
    // CKA_KEY_TYPE
    public static final int CKA_KEY_TYPE = 0x00000100;
    // CKA_ID
    public static final int CKA_ID  = 0x00000102;
    // CKO_CERTIFICATE
    public static final int CKO_CERTIFICATE = 0x00000001;
    // CKO_PUBLIC_KEY
    public static final int CKO_PUBLIC_KEY = 0x00000002;
    // CKO_PRIVATE_KEY
    public static final int CKO_PRIVATE_KEY = 0x00000003;

    /**
     * Set by processCertificateAttributes. Its content is loaded lazily from the card by
     * getRawCertificate.
     */
    private BJESS1JM_IIDObject certValue;
}
