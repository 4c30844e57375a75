package altavo.bje.SignerApplet;

import altavo.bje.SignerApplet.pkcs11.BJESS1JM_KeyContainer;
import altavo.bje.SignerApplet.pkcs11.BJESS1JM_Slot;
import altavo.bje.SignerApplet.pkcs11.BJESS1JM_SlotController;
import altavo.bsd.SDKernel.in.BSDSK1JM_CMSSignedData;
import altavo.bsd.SDKernel.in.BSDSK1JM_CMSSignerInfo;
import altavo.bsd.SDKernel.in.BSDSK1JM_EAPSException;
import altavo.bsd.SDKernel.in.BSDSK1JM_ESDException;
import altavo.bsd.SDKernel.in.BSDSK1JM_SmartCardSlotPCSCFactory;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BJESS1JM_Signer  implements  BJESS1JM_ISigner, BJESS1JM_IError {
	public String sCriptogramData = null;

	private BJESS1JM_SlotController slotController;
	
	private BJESS1JM_KeyContainer selectedKeyContainer;
	private ArrayList<BJESS1JM_KeyContainer> certificateList;
	
	private int lastError;
	private String lastErrorDetail;


	public BJESS1JM_Signer() {
		// Set before any BouncyCastle parsing so the relaxed ASN.1 INTEGER decoding applies to the
		// certificates read from the card.
		System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");
		// addProvider() does nothing if BC is already installed, so several instances do not
		// register it twice. The "BC" lookup in getCertificateData() depends on it.
		Security.addProvider(new BouncyCastleProvider());
		
		slotController = BJESS1JM_SlotController.getInstance(new BSDSK1JM_SmartCardSlotPCSCFactory());
		slotController.getSlotList(); // force Slot initialization
	}

	/**
	 * Returns true if there is a smart card present
	 * @return
	 */
	@Override
	public boolean checkCardPresence(int options) {
		BJESS1JM_SlotController.SlotStatusInfo slotInfo = slotController.getSlotStatusInfo();
		return(slotInfo.insertedCardCount > 0);
	}	

	/**
	 * Returns information about available slots, for UI purpose only
	 * @param autoUpdate forces a read to look for changes in the slots available
	 * @return SlotStatusInfo object, or null on error
	 */

	@Override
	public BJESS1JM_SlotController.SlotStatusInfo getSlotStatusInfo(final boolean autoUpdate) {
		BJESS1JM_SlotController.SlotStatusInfo slotStatusInfo = AccessController.doPrivileged(new PrivilegedAction<BJESS1JM_SlotController.SlotStatusInfo>() {
			
		    public BJESS1JM_SlotController.SlotStatusInfo run() {
				try {
					// Loops until processSlotChanges() reports no further change, so all pending
					// slot events are applied before the status is read. Any Throwable yields
					// null.
					while(slotController.processSlotChanges(autoUpdate)){}
					return(slotController.getSlotStatusInfo());
				} catch (Throwable ex) {
			    	return(null);
				}
				
	        }
		});
		
		return(slotStatusInfo);
	}	
	

	/**
	 * List embedded certificates on smart card, if there is one currently in place<br/>
	 * If the filter string is one of the following predefined values, then only the 
	 * corresponding certificates of this type are listed:<br/>
	 *   #IID for certificates whose subject OU contains "INTERNET ID"<br/>
	 *   #DIG for certificates whose subject OU contains "IDENTIDADE DIGITAL"<br/>
	 *   #ICP for certificates whose subject O contains "ICP-Brasil"
	 * 
	 * @return array of certificate name strings
	 */
	@Override
	public String[] listCertificates(final String certificateFilter) {	
		ArrayList<String> certificateInfoList = new ArrayList<String>();
		// Selection and list are reset first, so an earlier selection never survives a new
		// listing; on exception the list becomes null and selectCertificate() fails until the next
		// call.
		selectedKeyContainer = null;
		certificateList = new ArrayList<BJESS1JM_KeyContainer>();
		try {
			
			ArrayList<BJESS1JM_KeyContainer> newCertificateList = 
					AccessController.doPrivileged(new PrivilegedAction<ArrayList<BJESS1JM_KeyContainer>>() {
				
				public  ArrayList<BJESS1JM_KeyContainer> run() {
					// This local shadows the field; the field is filled only by the loop below. If
					// processing fails, null is returned and the loop below throws, ending in
					// error 999 and an empty array.
					ArrayList<BJESS1JM_KeyContainer> certificateList = null;
					try {
						// try updating current slot status
						while(slotController.processSlotChanges(true)){};
						certificateList = slotController.getCertificateList(true, true);
						
						// just resolve the certificate reference to make sure we have it
						for (BJESS1JM_KeyContainer keyContainer : certificateList) {
							if(keyContainer.hasCertificate()) {
								keyContainer.getCertificate();
							}
						}
			        } catch (Exception e) {
			        }
					return (certificateList);
		        }
			});
			
			for (BJESS1JM_KeyContainer keyContainer : newCertificateList) {
				if(keyContainer.hasCertificate()) {
					X509Certificate cert = keyContainer.getCertificate();

					boolean isOK = true;
					if(certificateFilter != null && !certificateFilter.isEmpty()) {
						// here we will filter out certificates if needed
						int certType = 0; // unknown type
						try {
							// Getting 'Subject' information 
							X509Principal principal = PrincipalUtil.getSubjectX509Principal(cert);
							// Getting OU - Organization Unit
							Vector<String> values = principal.getValues(X509Name.OU);
							for (String ouCert : values) {
								if(ouCert.toUpperCase().contains("INTERNET ID")) {
									certType = 1;  // "Internet ID"
									break;
								} else if(ouCert.toUpperCase().contains("IDENTIDADE DIGITAL")) {
									certType = 2;  // "Identidade digital"
									break;
								}
							}
							// The O check runs after the OU check and overrides it. Example: OU
							// "INTERNET ID" with O "ICP-Brasil" ends as type 3, listed under #ICP
							// but not #IID.
							values = principal.getValues(X509Name.O);
							for (String ouCert : values) {
								if(ouCert.toUpperCase().contains("ICP-BRASIL")) {
									certType = 3;  // "ICP-Brasil"
									break;
								}
							}
							
						} catch (CertificateEncodingException e) {
							isOK = false;
						}						

						// If the filter string is one of the predefined values, then only the 
						// corresponding certificates of this type are listed:
						//   #IID for OU containing "INTERNET ID"
						//   #DIG for OU containing "IDENTIDADE DIGITAL"
						//   #ICP for O containing "ICP-Brasil"
						if(certificateFilter.equalsIgnoreCase("#IID") && certType != 1) {
							isOK = false;
						} else if(certificateFilter.equalsIgnoreCase("#DIG") && certType != 2) {
							isOK = false;
						} else if(certificateFilter.equalsIgnoreCase("#ICP") && certType != 3) {
							isOK = false;
						} 
					}
					
					if(isOK) {
						String certInfo = BJESS1JM_SignerUtils.buildCertificateNameString(cert);
						// Entries with no name string are skipped in both lists together, so index
						// i of the returned array always equals index i of certificateList used by
						// selectCertificate().
						if(certInfo != null) {
							certificateInfoList.add(certInfo);
							certificateList.add(keyContainer);
						}
					}
				}
			}
			// The first listed certificate is selected automatically.
			if(certificateInfoList.size()>0) {
				selectedKeyContainer =  certificateList.get(0);
			}

		} catch (Exception e) {
	    	setError(999, "listCertificates() - exception: " + e);	
			selectedKeyContainer = null;
			certificateList = null;
		}		
		return(certificateInfoList.toArray(new String[0]));
	}

	/**
	 * select one of the embedded certificates from the list declared by a previous access 
	 * to the method listCertificates(). certIndex selects the certificate and sets the current key 
	 * container to be used by certains methods that follows  (like verifyPIN(), and signData() ) 
	 * 
	 * @param certIndex
	 * @return 
	 */
	@Override
	public boolean selectCertificate(int certIndex) {
		clearError();
		// A null list (after a failed listing) rejects every index.
		if(certificateList != null && certIndex >= 0 && certIndex < certificateList.size() ) {
			selectedKeyContainer = certificateList.get(certIndex);
			return(true);
		} else {
	    	setError(100, "selectCertificate() - Invalid Parameter: certIndex");
			return(false);
		}
	}
	
	
	/**
	 * Builds a CertificateInfo object for a certificate.<br/>
	 *  If certIndex is a valid index, then the certificate is obtained directly from the 
	 *  certificate array previously built by listCertificates(); otherwise the currently
	 *  selected certificate is used
	 * 
	 * @return  CertificateInfo object, or null if there is no certificate
	 */
	@Override
	public BJESS1JM_CertificateInfo getCertificateInfo(int certIndex) {
		BJESS1JM_KeyContainer keyContainer = selectedKeyContainer;
		// An out-of-range index such as -1 means "use the selected container"; null only when
		// nothing is selected.
		if(certificateList != null && certIndex >= 0 && certIndex < certificateList.size()) {
			keyContainer = certificateList.get(certIndex);
		}

		return (keyContainer != null) ? (new BJESS1JM_CertificateInfo(keyContainer)) : null; 
	}
	
	
	/**
	 * Verifies the card's PIN. secretCode is the sequence of digits associated with the card.
	 * The access/security rules associated with the card may limit the 
	 * number of invalid tentatives allowed
	 * 
	 * @param secretCode
	 * @return true if PIN is correct and accepted<br/>
	 *         false otherwise (PIN invalid or blocked, card timeout,card removed, card unreadable)
	 */	  
	@Override
	public boolean verifyPIN(final String secretCode) {
		try {
			clearError();
			if (selectedKeyContainer == null) {
				return(false);
			}
			
			boolean ok = 
					AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
						
						public  Boolean run() {
							// Runs inside the privileged block so the card login has the needed
							// permissions.
							return(selectedKeyContainer.getSlot().loginUser(secretCode));
				        }
					});
			

			if (!ok) {
		    	setError(999, "verifyPIN() - CardVerifySecretCode failed");				
			}
			return ok;
		}
		catch (Exception e) {
	    	setError(999, "verifyPIN() - exception: " + e);
			return false;
		}
	}
	
	
	/**
	 * After login with card PIN one can logout from card explicitly. 
	 */
	@Override
	public void cardLogout() {
		try {
			if (selectedKeyContainer != null) {
				selectedKeyContainer.getSlot().logout();
			}	
		} catch(Throwable e) {
			// do nothing in case of exceptions here
		}
	}

		
	private byte[] internalSign(byte[] inputData) {
		return(internalSign(inputData, BJESS1JM_KeyContainer.HashType.sha256Hash));
	}
	
	/**
	 * Returns null and records an error when nothing is selected or the card signing throws;
	 * callers get no exception.
	 */
	private byte[] internalSign(byte[] inputData, final BJESS1JM_KeyContainer.HashType hashType) {
		final byte[] inputBytesValue = inputData;
		final BJESS1JM_KeyContainer.HashType hashTypeValue = hashType;
				
		if (selectedKeyContainer == null) {
	    	setError(110, "signData(): No certificate selected");
			return null;
		}
				
		return(AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
			
			public  byte[] run() {
				byte[] signedBytes = null;
				try {
					signedBytes = selectedKeyContainer.signData(hashTypeValue, inputBytesValue);
				} catch (Exception e1) {
					setError(999, "signData() threw exception: " + e1);
				}
				return(signedBytes);
	        }
		}));
	}
	
	
	/**
	 * Sign the data contained in inputData parameter, using the currently selected certificate (no file access is made):<br/>
	 * @param inputData - String (plain or hexa), or base64, according to parameter inputDataFormat
	 * @param inputDataFormat - 0 (plain string bytes), 1 (hexa string) or 2 (base64 string)
	 * @param outputDataFormat - 1 (hexa string) or 2 (base64 string)<br/>
	 * @param createDetached - if true, then the signed data does not include the original data, otherwise, the signature
	 *        include the original data  
	 * @return       base64 or hexa encoded .p7s data<br/>
	 *               on error returns empty string  
	 */
	@Override
	public String signData(final String inputData, final int inputDataFormat,
			                       final int outputDataFormat, final boolean createDetached) {
		try {
			byte[] 							inputBytes = null;

			clearError();
	
				
			try {
				switch(inputDataFormat) {
				
				case 0:
					// Format 0 uses the platform default charset here, while signXMLData() uses
					// UTF-8.
					inputBytes = inputData.getBytes();
					break;
				case 1:
					inputBytes = BSDSR8JM_Utils.getStringToBytes(inputData);
					break;
				case 2:
					inputBytes = Base64.decode(inputData.getBytes());
					break;
				default:
			    	setError(100, "signData(): Invalid Parameter: inputDataFormat");
					return("");
				}
			} catch (Exception e) {
		    	setError(101, "signData(): Invalid Parameter: inputData");
				return("");
			}

			BSDSK1JM_CMSSignedData signedData = new BSDSK1JM_CMSSignedData(inputBytes, BSDSK1JM_CMSSignedData.oidPKCS7_Data, createDetached);

			// set the signer info
			signedData.createSignerInfo(true);
			BSDSK1JM_CMSSignerInfo signerInfo = signedData.getSignerInfo();
			// The SHA-256 OID here matches the sha256Hash default used by
			// internalSign(bytesToSign).
			byte[] bytesToSign = signerInfo.getSignedAttributeBytes(BSDSK1JM_CMSSignedData.SDX509_OID_DIGESTSHA256, true);
			byte[] signatureBytes = internalSign(bytesToSign);
			byte[] cardCertificate = selectedKeyContainer.getRawCertificate(); 
			signerInfo.setCertificate(cardCertificate);
			signerInfo.setSignature(signatureBytes, BSDSK1JM_CMSSignedData.SDX509_OID_RSA_RSA);
						
			byte[]cmsSignatureBytes = signedData.getSignedDataBytes();

			// The format is checked only after the card has signed, so an invalid value still uses
			// a card signature and returns "".
			switch(outputDataFormat) {
			case 1:
				return(BSDSR8JM_Utils.convertBytesToStringHexa(cmsSignatureBytes));
			case 2:
				return(new String(Base64.encode(cmsSignatureBytes)));
			default:
		    	setError(100, "signData(): Invalid Parameter: outputDataFormat");
				return("");
			}

		} catch (Exception e) {
	    	setError(999, "signData() threw exception: " + e);
			return("");
		}	
	}
	
	
	public String signXMLData(String inputData, String nodes, int inputDataFormat,
			int outputDataFormat, boolean createDetached) {
		try {
			String[] nodesArray = null;
			if(nodes != null) {
				// break list of node from mono String to an array os String separated by ';'
				nodesArray = nodes.split("[;]");
			} 
						
			return(signXMLData(inputData, nodesArray, inputDataFormat,outputDataFormat,createDetached));	
	
		} catch (Exception e) {
	    	setError(999, "signData() threw exception: " + e);
			return("");
		}	
	}
		 
	@Override
	public String signXMLData(String inputData, String[] nodes, int inputDataFormat,
			int outputDataFormat, boolean createDetached) {
		try {
			byte[] 							inputBytes = null;
			clearError();
			String xmlEncoding = "UTF-8"; 	
	
				
			try {
				switch(inputDataFormat) {
				
				case 0:
					inputBytes = inputData.getBytes(xmlEncoding);
					break;
				case 1:
					inputBytes = BSDSR8JM_Utils.getStringToBytes(inputData);
					break;
				case 2:
					inputBytes = Base64.decode(inputData.getBytes());
					break;
				default:
					setError(100, "signData(): Invalid Parameter: inputDataFormat");
					return("");
				}
			} catch (Exception e) {
				setError(101, "signData(): Invalid Parameter: inputData");
				return("");
			}

			// Checked after decoding, so a bad input format or input is reported before this.
			if(createDetached){
				setError(101, "signData(): Invalid Parameter: method only supports attached signature");
				return("");
			}
			
			
			// get the certificate of the selected key container
			String sCertificate = getCertificateInfo(-1).getCertificate(2, selectedKeyContainer);
			
			byte[] certificate = Base64.decode(sCertificate);
			
			//converting the byte[] to the Certificate, in memory 
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream isCertificate = new ByteArrayInputStream( certificate );
			Certificate x509 = certificateFactory.generateCertificate(isCertificate);
			
			// dummy private key for the XML signature library; the real signature value is computed on the card below
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			BigInteger bn_one = new BigInteger("1");
			// The library needs a PrivateKey to run sign(), so it gets a placeholder RSA key:
			// modulus 2^1024 − 1 (1 shifted left 1024 places, minus 1, i.e. 1024 one-bits) and
			// exponent 1. The SignatureValue it produces is replaced at the SignatureValue step
			// below with the card's signature.
			BigInteger bn_mod = bn_one.shiftLeft(1024).subtract(bn_one);
			PrivateKey onePrivateKey = keyFactory.generatePrivate(new RSAPrivateKeySpec(bn_mod, bn_one ));
			PublicKey onePublicKey = x509.getPublicKey();

			//create the xml in memory (external entities and DTDs are not loaded)
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(inputBytes);
			Document doc = null;			
			try{
				doc = documentBuilder.parse(inputStream);
				// For a plain string whose prolog declares an encoding, the text is encoded in
				// that charset and parsed again so bytes match the declaration; with no
				// declaration UTF-8 is kept for the later byte conversions.
				xmlEncoding = doc.getXmlEncoding();
			    doc.getTextContent();
				if(inputDataFormat == 0 && xmlEncoding != null && xmlEncoding != "UTF-8") {
					inputStream = new ByteArrayInputStream(inputData.getBytes(xmlEncoding));
					doc = documentBuilder.parse(inputStream);
				} else if (xmlEncoding == null)
					xmlEncoding = "UTF-8";
			}
			catch (Exception e) {
				setError(999, "signData(): exception parse XML");
				return("");
			}
						
			//begin create the xml sig properly
			//create a xml sign factory
			XMLSignatureFactory xmlFac = XMLSignatureFactory.getInstance("DOM");
						
			//create the KeyInfo
			KeyInfoFactory keyInfoFactory = xmlFac.getKeyInfoFactory();
			keyInfoFactory.newKeyValue(onePublicKey);
			X509Data x509d = keyInfoFactory.newX509Data(Collections.singletonList(x509));
			ArrayList keyInfoItems = new ArrayList();
			keyInfoItems.add(x509d);
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(keyInfoItems);
	
			//create the canonicalization method (inclusive c14n)
			CanonicalizationMethod canonicalizarionMethods = xmlFac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null); 
	
			//create the list of transform (enveloped + inclusive c14n)
			ArrayList transformList = new ArrayList();
			// Order matters: the enveloped transform first removes the Signature element, then
			// inclusive c14n runs, so each digest covers the content without the signature.
			Transform tm1 = xmlFac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
			Transform tm2 = xmlFac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null); 
			transformList.add(tm1);
			transformList.add(tm2);
	
			//creating the signature elements
			//creating the signature method
			SignatureMethod signatureMethods = xmlFac.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
	
			//creating the digest method and the array list to contain the reference
			ArrayList arrayList = new ArrayList();
			try {
				for (String node: nodes) {
					// Same-document reference to the element whose id attribute equals node.
					String ancora = "#" + node;
					//XPath para navegar por um XML
					XPathFactory xPathfactory = XPathFactory.newInstance();
					XPath xpath = xPathfactory.newXPath();
					// the node id is bound as an XPath variable, not concatenated into the expression
					final String nodeId = node;
					xpath.setXPathVariableResolver(new XPathVariableResolver() {
						public Object resolveVariable(QName variableName) {
							return nodeId;
						}
					});
					// The resolver returns the id for any variable name; only $nodeId is used in
					// the expression.
					XPathExpression expr = xpath.compile("//*[@id=$nodeId]");
					//Instruindo o Parser a aceitar o atributo ID como id
					NodeList nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);
						// Without a DTD no attribute is typed as ID, so getElementById() and the
						// "#id" reference URI find nothing until the matching elements are flagged
						// here.
						e.setIdAttribute("id", true);
					}
		
					//create the references
					Reference ref = xmlFac.newReference(ancora, xmlFac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null), transformList, null, null);
					// If no element carries this id, el is null and the next line throws; the
					// catch reports error 101, as it also does when nodes is null.
					Element el = doc.getElementById(node);
					el.setAttribute("id", node);
					arrayList.add(ref);
				}
			} catch (Exception e) {
				setError(101, "signData(): Invalid Parameter: nodes");
				return("");
			}
			
			// Siginature Info
			SignedInfo signedInfo = xmlFac.newSignedInfo(canonicalizarionMethods,signatureMethods, arrayList);
			// The Signature element is appended as the last child of the document element, which
			// is what the enveloped transform expects.
			DOMSignContext dsc = new DOMSignContext(onePrivateKey,doc.getDocumentElement());
			XMLSignature signature = xmlFac.newXMLSignature(signedInfo, keyInfo);				
			try {
				signature.sign(dsc);
			} catch (Exception e) {
				setError(999, "signData(): exception generate signature");
				return("");
			} 
	
			//create an identity transformer
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer trans = tf.newTransformer();
			StringWriter writer = new StringWriter();
			
			//créate the buffer to create the message
			BufferedReader reader = new BufferedReader(new InputStreamReader(signedInfo.getCanonicalizedData(), xmlEncoding));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
			  sb.append(line);
			}
			signedInfo.getCanonicalizedData().close();
			String contentToSign = sb.toString();
			
	
			// SHA-1 here has to match SignatureMethod.RSA_SHA1 chosen for SignedInfo; changing one
			// without the other gives a SignatureValue that does not match its declared algorithm.
			byte[] criptogram = internalSign(contentToSign.getBytes(), BJESS1JM_KeyContainer.HashType.sha1Hash);
			byte[] base64Criptogram = Base64.encode(criptogram);
			String result = new String(base64Criptogram,"UTF-8");
			
			// add the SignValue
			doc.getElementsByTagName("SignatureValue").item(0).setTextContent(result);
			trans.transform(new DOMSource(doc), new StreamResult(writer));
	
			String conteudoRetornado ="";
			switch(outputDataFormat) {
			// Unlike signData(), format 0 here returns the XML text itself.
			case 0:
				conteudoRetornado = writer.toString();
				break;
			case 1:
				// The output bytes use the encoding found in the document, not always UTF-8.
				conteudoRetornado = BSDSR8JM_Utils.convertBytesToStringHexa(writer.toString().getBytes(xmlEncoding));
				break;
			case 2:
				byte[] temp = Base64.encode(writer.toString().getBytes(xmlEncoding));
				conteudoRetornado = new String(temp,"UTF-8");
				break;
			default:
				setError(101, "signData(): Invalid Parameter: ouputDataFormat");
				return("");
			}
			return (conteudoRetornado);				
		} catch (Exception e) {
			setError(999, "signData() threw exception: " + e);
			return("");
		}	
	}
	
	/**
	 * Returns the criptogram code, generated by embedded certificate using private key over the host challenge data
	 * 
	 * @param hostChallenge        hexadecimal (or Java String) string with the host challenge data
	 * @param isHexInputString     if true the hostChallenge is hexadecimal string, otherwise it 
	 *                             is a Java String
	 * @return hexadecimal string containing the criptogram code
	 */
	@Override
	public String signTransaction(String hostChallenge, boolean isHexInputString) {
		clearError();
		sCriptogramData = null;
		byte[] hostChallengeBytes = null;
		
		try {
			if(isHexInputString) {
				hostChallengeBytes = BSDSR8JM_Utils.getStringToBytes(hostChallenge);
			} else {
				hostChallengeBytes = hostChallenge.getBytes();
			}
		} catch (Exception e) {
			setError(101, "signTransaction(): Invalid Parameter: hostChallenge  ");
			return(null);
		}
			
		byte[] signedCriptogramData = internalSign(hostChallengeBytes);
		return BSDSR8JM_Utils.convertBytesToStringHexa(signedCriptogramData);
	}
	
	
	/**
	 * Executes a sequence of APDUs on the smart card<br/>
	 * 
	 * @param  scriptBuffer - hexadecimal string with the concatenated APDU sequence<br/>
	 * @param  scriptTag - hexadecimal string with script identification tag of 1 byte<br/>
	 * <br/>
	 * @return Returns a BJESS1JM_APDUResponse object with the following fields:<br/>
	 *   baIssuerScriptResults - the command execution responses; the first byte is the script status<br/>
	 *   execFailure - false if the status is 1X (success), true if the status is 2X (failure) or an 
	 *                 exception occurred; other status values leave it unchanged<br/>
	 *   baAPDUResponseScript - APDU response script
	 *
	 */
	@Override
	public BJESS1JM_APDUResponse executeAPDUScript(String scriptBuffer, String scriptTag, boolean breakOnError) {
		
		BJESS1JM_APDUResponse response = new BJESS1JM_APDUResponse();
		
		try {
			byte[] baScriptBuffer = BSDSR8JM_Utils.getStringToBytes(scriptBuffer);
			byte[] baScriptTag = BSDSR8JM_Utils.getStringToBytes(scriptTag);
			
			BJESS1JM_Slot slot = selectedKeyContainer.getSlot();
			
			// Only the first byte of the decoded tag is passed. With no selected container the
			// getSlot() call above throws and execFailure is set true.
			response.baIssuerScriptResults = slot.executeAPDUScript(baScriptBuffer, baScriptTag[0], breakOnError);
			response.baAPDUResponseScript = slot.getAPDUResponseScript();
			
			byte scriptStatus = response.baIssuerScriptResults[0];
			// Only the high nibble decides: 0x13 & 0xF0 = 0x10 sets execFailure false, 0x25 gives
			// 0x20 and sets it true; 0x00 and other values leave the field as the response was
			// built.
			switch(scriptStatus & 0xF0) {
			case 0x10:
				response.execFailure =false;
				break;
			case 0x20:
				response.execFailure =true;
				break;
			case 0x00:
			default:
				
			}
			
		} catch (BSDSK1JM_ESDException e) {
			response.execFailure = true;
		} catch (BSDSK1JM_EAPSException e) {
			response.execFailure = true;
		} catch (Exception e) {
			response.execFailure = true;
		}		
		return(response);
	}
		
	
	/**
	 * Change the card's PIN (secret code)
	 * 
	 * @param secretCode      - the current PIN<br/>
	 * @param newSecretCode   - the new PIN<br/>
	 * @return  error code, or zero if successfull<br/>
	 */	  
	@Override
	public int changeSecretCode(String secretCode, String newSecretCode) {

		// Logs in as user first, since the PIN change needs that session. A failed login, a
		// missing selection or any other non-card exception all return 258.
		try {
			// log on at user level before changing the PIN
            if (!selectedKeyContainer.getSlot().loginUser(secretCode)) {
            	return(258);
            }
            
			selectedKeyContainer.getSlot().setUserPIN(newSecretCode);
            return(0);
		}	catch (BSDSK1JM_ESDException e) {
			return(e.getSdrErrorCode());
		}	catch (BSDSK1JM_EAPSException e) {
			return(e.getErrorCode());
		}	catch (Exception e) {
			return(258);
		}
	}


	/**
	 * Get the embedded certificate raw data in hexadecimal string form
	 * @return hexadecimal string with the raw certificate contents
	 */
	@Override
	public String getHexCertificate(int certIndex) {
		try {
			// A null info (nothing selected) throws here and ends with error 999 and "".
			byte[] certificate = getCertificateInfo(certIndex).getRawCertificate(); 
			String hexCertificate = BSDSR8JM_Utils.convertBytesToStringHexa(certificate);
			return (hexCertificate);
		} catch (Exception e) {
	    	setError(999, "getHexCertificate() - exception: " + e);			
		}
		
		return ("");	
	}

	/**
	 *  Returns the PTC code of the certificate
	 *
	 * @param certIndex
	 * @return PTC code, or -1 on error
	 */
    @Override
	public int getPTC(int certIndex) {
		try {
			return(getCertificateInfo(certIndex).getPTC());
		} catch (Exception e) {
	    	setError(999, "getPTC() - exception: " + e);			
		}
		return(-1);	
	}
    	

    /**
     * Non-static inner class with a package-private constructor, so instances come from
     * getCertificateData() or this package.
     */
    public class CertificateData {
        CertificateData() {
        }
    	public  String commonName = "";
    	public  String pan = "";
    	public  String panSeq = "";
        public  String serialNumber = "";
        public  String notBefore = "";
        public  String notAfter = "";
    }
    
    
	/**
	 * Get detailed (and specific) information about a certificate directly from the certificate contents
	 * (like Common Name, PAN, PAN sequence, Serial Number, NotBefore, NotAfter)
	 * @return CertificateData object, or null on error
     */ 
    @Override
    public CertificateData getCertificateData(int certIndex) {
        try {
            CertificateData certData = new CertificateData();

            byte[] sdbaCardCertificate = getCertificateInfo(certIndex).getRawCertificate();

            // create X.509 factory
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");

            // create a stream for certificate data
            InputStream bytesForCertificate = new ByteArrayInputStream(sdbaCardCertificate);

            // generate the certificate
            X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(bytesForCertificate);

            // extract serial number
            BigInteger sdbaSerialNumber = x509Cert.getSerialNumber();

            // extract CN from Subject DN
            String dn = x509Cert.getSubjectX500Principal().getName();
            javax.naming.ldap.LdapName ldapDN = new javax.naming.ldap.LdapName(dn);
            // getRdns() indexes from the rightmost RDN of the RFC 2253 string, so with several CN
            // values the last one written is taken.
            for(javax.naming.ldap.Rdn rdn: ldapDN.getRdns()) {
                if("CN".equals(rdn.getType())) {
                	certData.commonName = (String)rdn.getValue();
                    break;
                }
            }

            // encode PAN + sequence number information
            certData.serialNumber = sdbaSerialNumber.toString( 16);
            
            // extract validity data
            certData.notBefore = x509Cert.getNotBefore().toLocaleString();
    		certData.notAfter = x509Cert.getNotAfter().toLocaleString();
    		
    		// Serials of 17 or more hex digits are split into PAN and a two-digit sequence.
    		// Example: "12345678901234567801" gives pan "123456789012345678" and panSeq "01";
    		// shorter serials leave both "".
    		if(certData.serialNumber.length() >= 17) {
    			certData.pan = certData.serialNumber.substring(0, certData.serialNumber.length() - 2);
    			certData.panSeq = certData.serialNumber.substring(certData.serialNumber.length() - 2);    			
    		}

            
        	return(certData);
        } catch (Exception e) {
        	// return exception message
         	setError(999, "getCertificateData() - exception: " + e);    
        	return(null);
        }
    }
    
    
    /**
     * Reset error state
     */
    @Override
	public void clearError() {
		lastError = 0;
		lastErrorDetail = null;
	}

    /**
     * Sets a new Error State
     */
    @Override
	public void setError(int errorCode, String errorDetail) {
		lastError = errorCode;
		lastErrorDetail = errorDetail;
	}
    
    /**
     * Gets the last Error Code
     */
    @Override
	public int getLastError() {
		return(lastError);
	}

    /**
     * Gets a detailed string information about the last error
     */
    @Override
	public String getLastErrorDetail() {
		// After clearError() the detail is null, giving "null (code=0)".
		return(lastErrorDetail + " (code=" + lastError + ")");
	}

}
