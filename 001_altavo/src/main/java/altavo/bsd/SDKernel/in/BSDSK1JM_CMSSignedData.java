package altavo.bsd.SDKernel.in;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;

public class BSDSK1JM_CMSSignedData {

    // PKCS7 OID's
    public final static byte[] oidPKCS7_Data = {(byte) 42, (byte) 134, (byte) 72, (byte) 134,
        (byte) 247, (byte) 13, (byte) 1, (byte) 7, (byte) 1};
    public final static byte[] oidPKCS7_SignedData = {(byte) 42, (byte) 134, (byte) 72, (byte) 134,
        (byte) 247, (byte) 13, (byte) 1, (byte) 7, (byte) 2};
    public final static byte[] oidCMSContentType = {(byte) 42, (byte) 134, (byte) 72, (byte) 134,
        (byte) 247, (byte) 13, (byte) 1, (byte) 9, (byte) 3};
    public final static byte[] oidCMSSigningTime = {(byte) 42, (byte) 134, (byte) 72, (byte) 134,
        (byte) 247, (byte) 13, (byte) 1, (byte) 9, (byte) 5};
    public final static byte[] oidCMSMessageDigest = {(byte) 42, (byte) 134, (byte) 72, (byte) 134,
        (byte) 247, (byte) 13, (byte) 1, (byte) 9, (byte) 4};

    public static final int SDX509_TAG_SEQ = 48;
    public static final int SDX509_TAG_SET = 49;
    public static final int SDX509_TAG_INT = 2;
    public static final int SDX509_TAG_OCTETSTRING = 4;
    public static final int SDX509_TAG_NULL = 5;
    public static final int SDX509_TAG_OID = 6;
    public static final int SDX509_TAG_UTCTIME = 23;

    // Digest Algorithm Identifiers
    public static final byte[] SDX509_OID_DIGESTSHA1 = {0x2B, 0x0E, 0x03, 0x02, 0x1A};
    public static final byte[] SDX509_OID_DIGESTSHA256 = {0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01};
    public static final byte[] SDX509_OID_DIGESTSHA512 = {0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03};

    public static final byte[] SDX509_OID_RSA_RSA = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01};

    protected int iSignedDataVersion = 1;

    protected byte[] contentType;
    protected byte[] contentBytes;
    protected boolean createDetached;

    private BSDSK1JM_CMSSignerInfo signerInfo;

    /**
     * Builds the PKCS1 Digest Info block in order to inject it to the Signer. |
     * Sequence 0x30 | Sequence 0x30| OID - digest algorithm | NULL 0x05 0x00 |
     * Octet String 0x04 | HASH OF DATA |
     *
     * @param digestAlgorithm digest algorithm to use
     * @param baDataToDigest to digest
     * @return PKCS1 digest block
     * @throws Exception
     */
    public static byte[] buildPKCS1DigestBlock(byte[] digestAlgorithm, byte[] baDataToDigest) throws Exception {
        // Generate the Octet String 0x04 | HASH OF DATA
        BSDSR8JM_TLV tlvHash = new BSDSR8JM_TLV(SDX509_TAG_OCTETSTRING, calculateDigest(digestAlgorithm, baDataToDigest));
        // Generate the Sequenece 0x30| OID - digest algorithm | NULL 0x05 0x00
        BSDSR8JM_TLV tlvAlgID = new BSDSR8JM_TLV(SDX509_TAG_SEQ, BSDSK1JM_ByteArray.somar(BSDSK1JM_ASN1OID.getObjectBytes(digestAlgorithm), new BSDSR8JM_TLV(SDX509_TAG_NULL, new byte[0]).GetBuffer()));
        // DigestInfo is SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING hash }. With SHA-256 this
        // is the 19-byte header plus 32 hash bytes, 51 bytes in total.
        BSDSR8JM_TLV tlvDigestInfo = new BSDSR8JM_TLV(SDX509_TAG_SEQ, BSDSK1JM_ByteArray.somar(tlvAlgID.GetBuffer(), tlvHash.GetBuffer()));
        return tlvDigestInfo.GetBuffer();
    }

    /**
     * Generates the Digest of the data based on the specified Algorithm
     * Identifier
     *
     * @param digestAlgorithm Algorithm to use
     * @param baDataToDigest Data to be digested
     * @return The digest of the data
     * @throws NoSuchAlgorithmException Unsupported digest algorithm
     */
    public static byte[] calculateDigest(byte[] digestAlgorithm, byte[] baDataToDigest) throws NoSuchAlgorithmException {
        MessageDigest md = null;
        if (Arrays.equals(digestAlgorithm, SDX509_OID_DIGESTSHA1)) {
            md = MessageDigest.getInstance("SHA-1");
        } else if (Arrays.equals(digestAlgorithm, SDX509_OID_DIGESTSHA256)) {
            md = MessageDigest.getInstance("SHA-256");
        } else if (Arrays.equals(digestAlgorithm, SDX509_OID_DIGESTSHA512)) {
            md = MessageDigest.getInstance("SHA-512");
        } else {
            throw new NoSuchAlgorithmException(BSDSR8JM_Utils.convertBytesToStringHexa(digestAlgorithm));
        }
        md.update(baDataToDigest);
        return md.digest();
    }

    public BSDSK1JM_CMSSignedData(byte[] contentBytes, byte[] contentType, boolean createDetached) {
        this.contentType = contentType;
        this.contentBytes = contentBytes;
        this.createDetached = createDetached;
    }

    public void createSignerInfo(boolean createDefaultAttributes, Date date) {
        this.signerInfo = new BSDSK1JM_CMSSignerInfo(this, createDefaultAttributes, date);
    }

    public void createSignerInfo(boolean createDefaultAttributes) {
        this.signerInfo = new BSDSK1JM_CMSSignerInfo(this, createDefaultAttributes);
    }

    public BSDSK1JM_CMSSignerInfo getSignerInfo() {
        return signerInfo;
    }

    /**
     * Creates the Signed data in order to be used in the Signed Data operation.
     * @return the signed data assembled
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     *
     */
    public byte[] getSignedDataBytes() throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        // The version is encoded from a single byte, so values above 127 would not round-trip as
        // the intended integer.
        BSDSR8JM_TLV tlvSignedDataVersion = BSDSR8JM_TLV.ToSDX509Integer(new byte[]{(byte) this.iSignedDataVersion});
        // Build DigestAlgorithmIdentifiers
        BSDSR8JM_TLV tlvDigestMethod = new BSDSR8JM_TLV(SDX509_TAG_SEQ, BSDSK1JM_ByteArray.somar(BSDSK1JM_ByteArray.getObjectBytes(signerInfo.digestAlgorithm), new BSDSR8JM_TLV(SDX509_TAG_NULL, new byte[0]).GetBuffer()));
        BSDSR8JM_TLV tlvDigestMethodList = new BSDSR8JM_TLV(SDX509_TAG_SET, tlvDigestMethod.GetBuffer());
        // Build EncapsulatedContentInfo
        BSDSR8JM_TLV tlvContentInfo;
        // A detached signature carries only the content type, and the content bytes are left out
        // of eContentInfo.
        if (this.createDetached) {
            tlvContentInfo = new BSDSR8JM_TLV(SDX509_TAG_SEQ, BSDSK1JM_ByteArray.getObjectBytes(this.contentType));
        } else {
            tlvContentInfo = new BSDSR8JM_TLV(SDX509_TAG_SEQ,
                    BSDSK1JM_ByteArray.somar(BSDSK1JM_ByteArray.getObjectBytes(this.contentType),
                            new BSDSR8JM_TLV(160, // constructed [0]
                                    new BSDSR8JM_TLV(SDX509_TAG_OCTETSTRING,
                                            this.contentBytes).GetBuffer()).GetBuffer()));

        }
        //
        // Build Certificate List
        //
        BSDSR8JM_TLV tlvCerts = new BSDSR8JM_TLV(160, signerInfo.signerCertificate);
        //
        // Build CRLS
        //
        BSDSR8JM_TLV tlvCRLS = new BSDSR8JM_TLV();
        //
        // Build Signer Infos
        //
        BSDSR8JM_TLV tlvSignerInfos = new BSDSR8JM_TLV(49, signerInfo.getSignerInfoBytes());
        //
        // Build Encapsulated Object
        //
        BSDSR8JM_TLV tlvEncapsulatedObject = new BSDSR8JM_TLV(SDX509_TAG_SEQ,
                BSDSK1JM_ByteArray.somarVarios(tlvSignedDataVersion.GetBuffer(), tlvDigestMethodList.GetBuffer(),
                        tlvContentInfo.GetBuffer(),
                        tlvCerts.GetBuffer(),
                        tlvCRLS.GetBuffer(),
                        tlvSignerInfos.GetBuffer()));
        //
        // Build Content Info
        //
        BSDSR8JM_TLV tlvContentInfo2
                = new BSDSR8JM_TLV(SDX509_TAG_SEQ,
                        BSDSK1JM_ByteArray.somar(
                                BSDSK1JM_ByteArray.getObjectBytes(oidPKCS7_SignedData),
                                (new BSDSR8JM_TLV(160, // 0xA0 Constructor and Tag 0
                                        tlvEncapsulatedObject.GetBuffer()).GetBuffer())));
        return tlvContentInfo2.GetBuffer();

    }
}
