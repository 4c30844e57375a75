package altavo.bsd.SDKernel.in;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Builds one CMS SignerInfo as DER bytes from hand-assembled TLVs. The signed-attribute block is
 * built once and then reused.
 */
public class BSDSK1JM_CMSSignerInfo {

	protected BSDSK1JM_CMSSignedData pSignedData;
	protected byte[] signerCertificate;
	protected int signerInfoVersion;
	protected byte[] digestAlgorithm;
	protected String signingTime;
	protected byte[] encryptionAlgorithm;
	protected byte[] signatureBytes;
	protected byte[] signedAttributes;
	protected Date date;
	
	public BSDSK1JM_CMSSignerInfo(BSDSK1JM_CMSSignedData cmsSignedData, boolean createDefaultAttributes) {
		construtor(cmsSignedData, createDefaultAttributes, null);
	}
	
	public BSDSK1JM_CMSSignerInfo(BSDSK1JM_CMSSignedData cmsSignedData, boolean createDefaultAttributes, Date date) {
		construtor(cmsSignedData, createDefaultAttributes, date);
	}
	
	/**
	 * Shared by both constructors. A null date means the current GMT time. If
	 * createDefaultAttributes is false, signingTime stays null and no signing-time attribute is
	 * produced.
	 */
	private void construtor(BSDSK1JM_CMSSignedData cmsSignedData, boolean createDefaultAttributes, Date date) {
		this.date = date;
		
		pSignedData = cmsSignedData;

		// Defaults are version 1, SHA-1 digest and RSA signature. getSignedAttributeBytes and
		// setSignature replace the algorithms.
		signerInfoVersion = 1;
		digestAlgorithm = BSDSK1JM_CMSSignedData.SDX509_OID_DIGESTSHA1;
		encryptionAlgorithm = BSDSK1JM_CMSSignedData.SDX509_OID_RSA_RSA;

		if(createDefaultAttributes) {
			if(date == null) {
				Calendar now = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
				// UTCTime text YYMMDDhhmmssZ with a two-digit year. Calendar months are 0-based,
				// so January (0) is written as 01.
				signingTime = String.format("%02d%02d%02d%02d%02d%02dZ",
						now.get(Calendar.YEAR) % 100,
						now.get(Calendar.MONTH) + 1,
						now.get(Calendar.DAY_OF_MONTH),
						now.get(Calendar.HOUR_OF_DAY),
						now.get(Calendar.MINUTE),
						now.get(Calendar.SECOND));
			} else {
				// Same UTCTime layout as the branch above. The formatter must be set to GMT,
				// otherwise the local zone would shift the hours.
				SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
				formatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
				signingTime = formatter.format(date) + "Z";
			}
		}		
	}
	
	/**
	 * Always overwrites the stored digest algorithm, even when cached attributes are returned.
	 * Pass formatForSigning=true for the bytes the signature is computed over. getSignerInfoBytes
	 * passes false and applies the 0xA0 tag itself.
	 */
	public byte[] getSignedAttributeBytes(byte[] digestAlgorithm, boolean formatForSigning) throws NoSuchAlgorithmException, IOException {
		this.digestAlgorithm = digestAlgorithm;

		// Built only on the first call. Later calls return the cached bytes even if
		// digestAlgorithm differs, so the message-digest attribute keeps the first hash.
		if((signedAttributes == null) || (signedAttributes.length == 0)) {
			BSDSR8JM_TLV tempTlv = new BSDSR8JM_TLV(0x31, BSDSK1JM_ByteArray.getObjectBytes(pSignedData.contentType));
			// Encapsulamos primeiro a SDX509_OID_CMS_CONTENTTYPE num SET (tag 0x31) e depois de novo num Attribute SEQUENCE (tag 0x30)
			BSDSR8JM_TLV tlvContentType = new BSDSR8JM_TLV(0x30, BSDSK1JM_ByteArray.somar(BSDSK1JM_ByteArray.getObjectBytes(BSDSK1JM_CMSSignedData.oidCMSContentType), tempTlv.GetBuffer()));

			// Encapsulamos o signing time num SET (tag 0x31) e depois de novo num Attribute SEQUENCE (tag 0x30)
			BSDSR8JM_TLV tlvSigningTime;
			// Without a signing time, a default-constructed TLV is concatenated in this slot.
			if(signingTime != null) {
				// 0x17 is the UTCTime tag.
				tlvSigningTime = new BSDSR8JM_TLV(0x30, BSDSK1JM_ByteArray.somar(BSDSK1JM_ByteArray.getObjectBytes(BSDSK1JM_CMSSignedData.oidCMSSigningTime), new BSDSR8JM_TLV(0x31, new BSDSR8JM_TLV(0x17, signingTime.getBytes()).GetBuffer()).GetBuffer()));
			} else {
				tlvSigningTime = new BSDSR8JM_TLV();
			}

			// Calculamos o digest do conteudo
			byte[] baMessageDigest = BSDSK1JM_CMSSignedData.calculateDigest(digestAlgorithm, pSignedData.contentBytes);
			// Encapsulamos o message digst numb OCTET STRING (tag 0x04), depois numa SET (tag 0x31) e depois de novo num Attribute SEQUENCE (tag 0x30)
			BSDSR8JM_TLV tlvMessageDigest = new BSDSR8JM_TLV(0x30, BSDSK1JM_ByteArray.somar(BSDSK1JM_ByteArray.getObjectBytes(BSDSK1JM_CMSSignedData.oidCMSMessageDigest), new BSDSR8JM_TLV(0x31, new BSDSR8JM_TLV(0x04,baMessageDigest).GetBuffer()).GetBuffer()));

			// Consolidamos todos os atributos (e ficam concatenados no signedAttrs)
			signedAttributes = BSDSK1JM_ByteArray.somarVarios(tlvContentType.GetBuffer(), tlvSigningTime.GetBuffer(), tlvMessageDigest.GetBuffer());
		}
		
		if(formatForSigning) {
			// Ao assinar ao atributo signed attribute é alterado a tag para 0x31 ao ser assinado:
			// +-------------------------------------------------------+
			// |                      [0] SignedAttributes             |
			// |-------------------------------------------------------|
			// | CLASS       | Tag Number (decimal)  |  Tag (hex)      |
			// +-------------+-----------------------+-----------------+
			// | context-    | 0                     |  0xA0           |
			// | specific    |                       |                 |
			// | (constructed)|                      |                 |
			// +-------------------------------------------------------+
			//                           |
			//                           V
			// +-------------------------------------------------------+
			// |                      [0] SignedAttributes             |
			// |-------------------------------------------------------|
			// | CLASS       | Tag Number (decimal)  |  Tag (hex)      |
			// +-------------+-----------------------+-----------------+
			// | Universal   | 17                    |  0x31           |
			// +-------------------------------------------------------+
			BSDSR8JM_TLV tlvSignedData = new BSDSR8JM_TLV(0x31, signedAttributes);
			return tlvSignedData.GetBuffer();
		}

		// Returns the cached array itself, so a caller that modifies it changes every later
		// result.
		return signedAttributes;
	}

	/**
	 * Expects an encoded X.509 certificate. It must be set before getSignerInfoBytes, which parses
	 * it for the issuer and serial number.
	 */
	public void setCertificate(byte[] signerCertificate) {
		this.signerCertificate = signerCertificate;
	}

	/**
	 * Call with the signature over getSignedAttributeBytes(..., true). encryptionAlgorithm
	 * replaces the RSA default.
	 */
	public void setSignature(byte[] signatureBytes, byte[] encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.signatureBytes = signatureBytes;
	}

	/**
	 * Needs the certificate and signature set first. The "BC" provider must be registered, or
	 * CertificateFactory.getInstance throws NoSuchProviderException.
	 */
	public byte[] getSignerInfoBytes() throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {

		// +------------------------------------------------------------------------------+
		// |                                  [1] SignerInfo                              |
		// |-------------------------------------------------------|----------------------+
		// | SEQUENCE                                              | SEQUENCE             |
		// |  SignerInfoVersion                                    |  version             |
		// |  SignerIdentifier                                     |  issuerAndSN         |
		// |   SEQUENCE                                            |   SEQUENCE           |
		// |  DigestAlgorithmIdentifier                            |  digestAlg           |
		// |   SEQUENCE                                            |   SEQUENCE           |
		// |   SHA1 OID                                            |    OID               |
		// |   NULL                                                |    NULL              |
		// |  AuthenticatedAttributes                              |  signedAttrs         |
		// |   PKCS9_ContentType                                   |    ContentType       |
		// |   PKCS9_MessageDigest                                 |    MessageDigest     |
		// |  DigitalSignatureAlgorithmIdentifier                  |  digestEncryption    |
		// |   SEQUENCE                                            |                      |
		// |   RSA OID                                             |    OID               |
		// |   NULL                                                |    NULL              |
		// |  EncryptedDigest                                      |  signature           |
		// +-------------------------------------------------------+----------------------+

		BSDSR8JM_TLV tlvSignerInfoVersion, tlvDigestMethod, tlvEncryptionMethod, tlvSignature, tlvSID, tlvAuthenticatedAttributes;

		// ------ signerInfoVersion ------
		// signerInfoVersion -- tem que ser o primeiro
		// Converte a signerInfoVersion (INTEGER) para formato TLV
		tlvSignerInfoVersion = BSDSR8JM_TLV.ToSDX509Integer(new byte[]{(byte) signerInfoVersion});

		// ------ signerCertificateID -- tem que ser o segundo
		// Carregamos o certificado do signer
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		InputStream bytesForCertificate = new ByteArrayInputStream(signerCertificate);
		// generateCertificate reads only the first certificate in the stream.
		X509Certificate certSignerCert = (X509Certificate) cf.generateCertificate(bytesForCertificate);
		// serialnumber
		byte[] baSerialNumber = certSignerCert.getSerialNumber().toByteArray();
		// BigInteger.toByteArray is minimal two's complement, so a serial with the top bit set
		// already carries a leading 0x00 and stays positive.
		BSDSR8JM_TLV tlvSerialNumber = BSDSR8JM_TLV.ToSDX509Integer(baSerialNumber);
		// envolver em SEQUENCE
		tlvSID = new BSDSR8JM_TLV(0x30, BSDSK1JM_ByteArray.somar(certSignerCert.getIssuerX500Principal().getEncoded(), tlvSerialNumber.GetBuffer()));

		// ------ digestAlgorithm -- tem que ser o terceiro
		tlvDigestMethod = new BSDSR8JM_TLV(0x30, BSDSK1JM_ByteArray.somar(BSDSK1JM_ByteArray.getObjectBytes(digestAlgorithm),new BSDSR8JM_TLV(0x05,new byte[0]).GetBuffer()));

		// ------ signedAttributes -- tem que ser o quarto, tag [0]
		tlvAuthenticatedAttributes = new BSDSR8JM_TLV(0xA0, getSignedAttributeBytes(digestAlgorithm, false));

		// ------ digestEncryptionAlgorithm -- tem que ser o quinto
		tlvEncryptionMethod = new BSDSR8JM_TLV(0x30, BSDSK1JM_ByteArray.somar(BSDSK1JM_ByteArray.getObjectBytes(encryptionAlgorithm),new BSDSR8JM_TLV(0x05,new byte[0]).GetBuffer()));

		// ------ encryptedDigest -- tem que ser o sexto
		tlvSignature = new BSDSR8JM_TLV(0x04,signatureBytes);

		// ------ SignerInfo ------

		byte[] baSignerInfo;
		// Concatenation order is fixed by SignerInfo: version, issuer/serial, digest algorithm,
		// [0] attributes, signature algorithm, signature.
		baSignerInfo = BSDSK1JM_ByteArray.somarVarios(tlvSignerInfoVersion.GetBuffer(), tlvSID.GetBuffer(), tlvDigestMethod.GetBuffer(), tlvAuthenticatedAttributes.GetBuffer(), tlvEncryptionMethod.GetBuffer(), tlvSignature.GetBuffer());
		BSDSR8JM_TLV tlvSignerInfo = new BSDSR8JM_TLV(0x30, baSignerInfo);

		return tlvSignerInfo.GetBuffer();
	}
}
