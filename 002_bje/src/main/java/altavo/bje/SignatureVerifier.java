/*
 * Checks that installed application files and add-on modules match CMS-signed JSON manifests and
 * chain up to a single embedded root certificate. verify runs four steps in order: main signature,
 * certificate chain, file hashes, then native-host registration. Each step maps a false result or
 * any exception to its own error code. The signature step stores the signature's certificates in
 * certificateStore, and verifyCertificateChain reads them from there, so a signature check must
 * always come before a chain check. verifyModule follows the same pattern for one module jar and
 * records the names of the module's verified dependencies, which getDependencies exposes. All file
 * hashes are SHA-256 hex strings, compared case-insensitively.
 */
package altavo.bje;

import altavo.bje.addonsserver.error.AddonsServerException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.selector.X509CertificateHolderSelector;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

public class SignatureVerifier {
	public static final String BJE_DIR = "c:\\Program Files\\Banrisul\\Bje\\";
	public static final String MODULES_DIR = "c:\\Program Files\\Banrisul\\Bje\\Modulos\\";
	
	/** Queries or opens existing value for read access */
	public static final int KEY_READ = WinNT.KEY_READ;
	/** Access a 64-bit key from either a 32-bit or 64-bit application. */
	public static final int KEY_WOW64_64KEY = WinNT.KEY_WOW64_64KEY;
	/** Access a 32-bit key from either a 32-bit or 64-bit application. */
	public static final int KEY_WOW64_32KEY = WinNT.KEY_WOW64_32KEY;
	
	private String appDir;
	private String modulesDir;
	/**
	 * Certificates taken from the most recently parsed signature. Set by verifyMainSignature or
	 * verifyModuleSignature and read by verifyCertificateChain.
	 */
	private Store certificateStore;
	/**
	 * Names of the dependencies verified for the last module. It is emptied whenever a module hash
	 * or dependency hash fails, so it is either complete or empty.
	 */
	private ArrayList<String> dependencies = new ArrayList<String>();
	
	public SignatureVerifier() {
		appDir = BJE_DIR;
		modulesDir = MODULES_DIR;

		// Registers BouncyCastle only when it is absent, because later calls request the "BC"
		// provider by name and would fail without it.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
	
	public void verify() throws AddonsServerException {
		// Called for its side effect of resolving and caching the version; the returned value is
		// not used here.
		VersionInfo.getVersion();

		// An AddonsServerException thrown inside the try is caught by the catch below and rethrown
		// with the same code, so a false result and any other error look the same to the caller.
		try {
			if (!verifyMainSignature())
			{
				throw new AddonsServerException("999001");
			}
		} catch (Exception e) {
			throw new AddonsServerException("999001");
		}
		
		try {
			if (!verifyCertificateChain()) {
				throw new AddonsServerException("999002");
			}
		} catch (Exception e) {
			throw new AddonsServerException("999002");
		}
		
		try {
			if (!verifyFileHashes()) {
				throw new AddonsServerException("999003");
			}
		} catch (Exception e) {
			throw new AddonsServerException("999003");
		}
		
		// verifyNativeHosts already throws 999005 itself; this catch also maps any unexpected
		// exception to that code.
		try{
			verifyNativeHosts();
		}catch(Exception e){
			throw new AddonsServerException("999005");
		}
		
		// Drops the certificates once all checks have passed; verifyModule leaves them in place.
		certificateStore = null;
	}
	
	
	/**
	 * The steps must run in this order: the chain check uses the store that verifyModuleSignature
	 * fills, and the dependency list is only built after the module's own hash has matched.
	 */
	public void verifyModule(String module) throws AddonsServerException{
		
		try {
			if (!verifyModuleSignature(module)) {
				throw new AddonsServerException("998001");
			}
		} catch (Exception e) {
			throw new AddonsServerException("998001");
		}
		
		try {
			if (!verifyCertificateChain()) {
				throw new AddonsServerException("998002");
			}
		} catch (Exception e) {
			throw new AddonsServerException("998002");
		}
		
		try {
			if (!verifyModuleHash(module)) {
				throw new AddonsServerException("998003");
			}
		} catch (Exception e) {
			throw new AddonsServerException("998003");
		}
		
		try {
			if (!verifyModuleDependencies(module)) {
				throw new AddonsServerException("998004");
			}
		} catch (Exception e) {
			throw new AddonsServerException("998004");
		}
	}
	
	/**
	 * Checks the registered host for each browser name in the list. On 64-bit Windows it checks
	 * twice: first in the JVM's default registry view with flag 0, then in the other view. For
	 * example, a 64-bit JVM first reads the 64-bit view and then uses KEY_WOW64_32KEY. Any pass
	 * without a valid loader path throws 999005.
	 */
	public void verifyNativeHosts() throws AddonsServerException{
		int flag = 0;
		String[] vNativeHosts = new String[] {"chrome", "firefox"};
		int qtRegisterWin32 = 1;
		
		boolean isWindows = System.getProperties().get("os.name").toString().toLowerCase().startsWith("win");
		
		// This environment variable is present only on 64-bit Windows, so its presence is used as
		// the test for a 64-bit OS.
		boolean is64bitOperationalSystem = System.getenv("ProgramFiles(x86)") != null;
		// An os.arch such as "amd64" contains "64" and marks a 64-bit JVM.
		boolean is64bitRTE = System.getProperty("os.arch").indexOf("64") != -1;
		
		if (isWindows) {
			if (is64bitOperationalSystem) {
				qtRegisterWin32 = 2;
			}
		}
		else {				
			vNativeHosts = new String[] {"chrome"};
		}
		
		for (String nativeHost : vNativeHosts) {
			// The flag is reset for each browser so that its first pass always uses the default
			// view.
			flag = 0;
			for (int ii = 0; ii < qtRegisterWin32; ii++) {
				boolean loaderPathValid = false;
				
				if (ii > 0 && isWindows) {
					if (is64bitRTE) {
						flag = KEY_WOW64_32KEY;
					}
					else {
						flag = KEY_WOW64_64KEY;
					}
				}	
				
				String registeredLoaderPath = findNativeHostPath(nativeHost, flag);
				if (registeredLoaderPath != null) {
					loaderPathValid = verifyLoaderPath(registeredLoaderPath);
				}

				if (!loaderPathValid) {
					throw new AddonsServerException("999005");
				}	
			}
		}
	}
	
	public ArrayList<String> getDependencies() {
		return dependencies;
	}
	
	
	@SneakyThrows
	private boolean verifyMainSignature() {
		int verifications = 0;
		CMSSignedData verifyData = null;

		File signatureFile = new File(appDir + "BJEPS9JM_SignatureFiles.p7b");
		FileInputStream fis = new FileInputStream(signatureFile);
		File targetFile = new File(appDir + "BJEPS9JM_SignatureFiles.json");
		
		try {
			CMSProcessableFile signedContent = new CMSProcessableFile(targetFile);
			verifyData = new CMSSignedData(signedContent, fis);
		} catch (CMSException cmse) {
			throw new AddonsServerException("");
		}
		
		try {
			certificateStore = verifyData.getCertificates();	
		} catch (Exception e) {
			throw new AddonsServerException("");
		}
		
		SignerInformationStore signers = verifyData.getSignerInfos();
		Collection<?> c = signers.getSigners();

		for (Iterator<?> it = c.iterator(); it.hasNext();) {
			SignerInformation signer = (SignerInformation) it.next();
			SignerId signerID = signer.getSID();

			X509CertificateHolderSelector selector = new X509CertificateHolderSelector(signerID.getIssuer(), signerID.getSerialNumber()); 

			// A signer with no matching certificate in the store is skipped and not counted.
			Collection<?> certCollection = certificateStore.getMatches(selector);

			if (!certCollection.isEmpty()) {
				Iterator<?> certIt = certCollection.iterator();
				X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
				
				try {
					X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);

					if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
							verifications++;	
					}
				}  catch (Exception ex) {
					throw new AddonsServerException("");
				}
			}
		}

		// At least one signer must verify. For example, two signers of which one verifies gives a
		// count of 1 and passes.
		if (verifications == 0) {
			throw new AddonsServerException("");
		}
		
		return true;
	}
	
	@SneakyThrows
	private boolean verifyFileHashes() {
		JsonReader reader = new JsonReader(new InputStreamReader( new FileInputStream(appDir + "BJEPS9JM_SignatureFiles.json")));
		JsonParser parser = new JsonParser();
		JsonElement object = parser.parse(reader).getAsJsonObject().get("files");
		JsonArray arrayList = object.getAsJsonArray();
		Iterator<JsonElement> i = arrayList.iterator();
		
		while (i.hasNext()) {
			JsonElement jsonElement = i.next();
			JsonObject jsonObj1 = jsonElement.getAsJsonObject();
			String name = jsonObj1.get("name").getAsString();
			String hash = jsonObj1.get("hash").getAsString();
			String fileName = appDir + name;
			
			if (!hash.equalsIgnoreCase(computeSha256(new File(fileName)))) {
				return false;
			}
		}
		
		return true;
	}
	
	@SneakyThrows
	private boolean verifyModuleSignature(String moduleName) {
		
		int verifications = 0;
		CMSSignedData verifyData = null;
		String p7bModuleName = moduleName.replace(".jar", ".p7b");
		String jsonModuleName = moduleName.replace(".jar", ".json");
		
		File signatureFile = new File(modulesDir + p7bModuleName);
		FileInputStream fis = new FileInputStream(signatureFile);
		File targetFile = new File(modulesDir + jsonModuleName);
		
		try{
			
			CMSProcessableFile signedContent = new CMSProcessableFile(targetFile);
			verifyData = new CMSSignedData(signedContent, fis);
			
		}catch (CMSException cmse) {			
			throw new AddonsServerException("");
		}
		
		
		try {
			certificateStore = verifyData.getCertificates();
		} catch (Exception e) {
			throw new AddonsServerException("");
		}
		
		SignerInformationStore signers = verifyData.getSignerInfos();
		Collection<?> c = signers.getSigners();

		for (Iterator<?> it = c.iterator(); it.hasNext();) {
			SignerInformation signer = (SignerInformation) it.next();
			SignerId signerID = signer.getSID();

			X509CertificateHolderSelector selector = new X509CertificateHolderSelector(signerID.getIssuer(), signerID.getSerialNumber()); 
			Collection<?> certCollection = certificateStore.getMatches(selector);

			if (!certCollection.isEmpty()) {
				Iterator<?> certIt = certCollection.iterator();
				X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
				
				try {
				    X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);

					if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
							verifications++;
						
					}
				} catch (Exception ex) {
					throw new AddonsServerException("");
				} 
			}
		}

		if (verifications == 0) {	
			throw new AddonsServerException("");
		}
		return true;
	}
	

	@SneakyThrows
	private boolean verifyCertificateChain() {
		X509Certificate cert = null;		

		// A null selector matches every certificate in the store.
		Collection<?> certCollection = certificateStore.getMatches(null);
		
		ArrayList<X509Certificate> certVector = new ArrayList<X509Certificate>();
		
		Iterator<?> it = certCollection.iterator();
		while (it.hasNext()) {
			X509CertificateHolder certHolder = (X509CertificateHolder) it.next();
			JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
			X509Certificate altavoCert = null;
			
			try {
				certificateConverter = new  JcaX509CertificateConverter().setProvider("BC");
				altavoCert = certificateConverter.getCertificate(certHolder);
			} catch (CertificateException e) {
				throw new AddonsServerException("");
			}						
			
			certVector.add(altavoCert);
		}
		
		CertPath certPath;			
		
		CertificateFactory certFactory;
		try {
			certFactory = CertificateFactory.getInstance("X.509", "BC"); 
		} catch (Exception e) {
			throw new AddonsServerException("");
		}
		
		File certificateFile = new File(appDir + "BJEPS9JM_IntermediateCA.cer");
		FileInputStream fis = new FileInputStream(certificateFile);

		cert = (X509Certificate) certFactory.generateCertificate(fis);
		certVector.add(cert); 

		try {
			certPath = certFactory.generateCertPath(certVector);			
		} catch (CertificateException e) {
			throw new AddonsServerException("");
		}
		
		CertificateHelper certHelper = CertificateHelper.getInstance();			
		
		try{
			// The root certificate is parsed from the embedded base64 text and becomes the only
			// trust anchor for validation.
			cert = certHelper.parseCertificate("MIIF9DCCA9ygAwIBAgIBATANBgkqhkiG9w0BAQ0FADBnMQswCQYDVQQGEwJCUjELMAkGA1UECBMCUlMxFTATBgNVBAcTDFBvcnRvIEFsZWdyZTEWMBQGA1UEChMNQmFucmlzdWwgUy5BLjEcMBoGA1UEAxMTQUMgQmFucmlzdWwgUmFpeiB2MjAeFw0xNDExMDcwMzAwMDBaFw0zNDExMDgwMTU5NTlaMGcxCzAJBgNVBAYTAkJSMQswCQYDVQQIEwJSUzEVMBMGA1UEBxMMUG9ydG8gQWxlZ3JlMRYwFAYDVQQKEw1CYW5yaXN1bCBTLkEuMRwwGgYDVQQDExNBQyBCYW5yaXN1bCBSYWl6IHYyMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAvjDbURbKOv9Ob9cyx863DAoariLwaZmQCntFtCrT99XKuzAGv4mm8rkMFJjSKCT+/gKfRJrvhfTJfaI/dlg7OZCHqkKJAN7yzl2qwQaR3nMs4ElRjaEZoqVn7sBziMtgB5Oivz7oLtMWDlxYlBxRXlcF1elc24ddNk5LlMGWuvMz3/BSOKh+KxTlwhhJtnjlnMvoOXpb86y7EK6qTDL2gpjZ8hLquUz0CdnGRQ7tS7AD/yrSuIT6PIyxE+Dldp8gBtuQBj1GkcbI/NruHgcTP+aDTlGREWNCBsfdtYdvo07K63frvgLh81s8+AdMQ9s15rovj4yyy9dCCeXL0MWXp5MUA/t6IPZgwPlsNeMGNnuijTI8Btg4SxUSQlPuh4ACigbcvjHMDG3I1CJOBJrFCMzkFaTOVtOMIlTSTz/F5EOVoh/qg3Q/hCqNZ/uKXMoTkBt4XnJ8v51yQrWy5WkSViOQTzAR08WOP65bF1NcJ/BgOEv/vTCl0lUlo5GgUfP9JyMh0pb2fVWSC13G3chNLPskUJAysXrRR57Fk4nbuLjE7QYaoCA5pxTAb2gJE66hXZjtasdfD5E/4y37NLP86cISCE6iMqSGbxZRYIdtwMFt+qWDtBm8me62hQI71ZFeoPSpKuadqbaw3a/MFMochuejdup8fucXzTLHVUzvP2ECAwEAAaOBqjCBpzAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjAdBgNVHQ4EFgQUpBPXcg9RPeBISojsOvcLfcsjAnMwZQYDVR0gBF4wXDBaBgwrBgEEAYGDZgIBgUkwSjBIBggrBgEFBQcCARY8aHR0cDovL2FjLmJhbnJpc3VsLmNvbS5ici9iamUvZGF0YS9iamV4ZDJkbV9kcGNfYWNyYWl6djIucGRmMA0GCSqGSIb3DQEBDQUAA4ICAQCBFf8EbEBUnHmM1FoEEa5aqJYIzdWk9420i6J+iZYAmZBrWi64rs0JEV0g8VVAfatS6UPxhXu4Nb0MlHsreiWVeG3wM6BqBGQ+jbneDVVlYlvqgWQ+EwjiR2t5sHiYLxx3FoUeHrjda/o1bPv+evjd/KOlNL0oKvxK+7RsXAxe7Iv+IG4ttMXe8RHHrhrLcp+JGYtWolGTP3RgFWtFxwgO4JEH9N6cmiowI/hEPZ/aS9Os4PYPMxLCJlJGseUOinyk+WouqcPyG1WWCsfd1AawaWsi6CEWMmXNz7kxkyw35VaJzp+wF58MnBvSDYBZlYJA9T0E7riuR5gtlkK1c10xYrBuhf+NE797+lQFqszSI68f9zK4UC+ndoPxbkzjC3fgLVtOromzPK2224UA+ZCSFwDk0+x26Vhg+X58p8a5zT0ezICjAxD/Fof2NlSUZH+9fg0TcDeqRpvPN6ovjiwN6KPUDfoezrsbencY3c7ktjHPSIdaGLa5PCQsow8tDbUZ/sfyBu5J8+W7MjK3E6+HcwjOcLv5uD6tVAt6ChMScoO92weZCMRlYc89PcpYbbpOq94xWFWuwqYH/eCGGJJzQKz0iXOAhr1ucAX1qGWeMy8s2CIsJX7LFkYVPCx1Ww3vbSjMB91RYrOFKGOtZZibGfKrvFnWTwzBTvbmrWT9Ow==");
		} catch (CertificateException e) {
			throw new AddonsServerException("");
		}
			
		TrustAnchor trustAnchor = new TrustAnchor(cert, null);
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();  
		trustAnchors.add(trustAnchor);
		

		CertPathValidator certPathValidator;
		PKIXParameters params = null;

		try {
			certPathValidator = CertPathValidator.getInstance("PKIX", "BC");
		} catch (Exception e) {
			throw new AddonsServerException("");
		}
		
		try {
			
			params = new PKIXParameters(trustAnchors);
			// Revocation checking is turned off, so validation needs no CRL or OCSP lookups.
			params.setRevocationEnabled(false);
		} catch (InvalidAlgorithmParameterException e) {
		}
		
		try {
			certPathValidator.validate(certPath, params);
		} catch (Exception e) {
			throw new AddonsServerException("");
		}

		Collection<?> c = certPath.getCertificates();
		Certificate[] certs = c.toArray(new Certificate[0]);
		// The first element of the path is the end-entity certificate, and only that certificate
		// is checked for the required common name.
		Certificate certificate = certs[0];
		
		try {
			certHelper.checkSubjectField((X509Certificate) certificate, "CN", "Assinador Componentes Banrisul");
		} catch (CertificateException e) {
			throw new AddonsServerException("");
		}
		
		return true;
	}
	
	@SneakyThrows
	private boolean verifyModuleHash(String moduleName) {
		
		String jsonModuleName = moduleName.replace(".jar", ".json");
		
		JsonReader reader = new JsonReader(new InputStreamReader( new FileInputStream(modulesDir + jsonModuleName)));
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse(reader).getAsJsonObject().get("hash");
		String hash = element.getAsString();
		String fileName = modulesDir + moduleName;
		if(!hash.equalsIgnoreCase(computeSha256(new File(fileName)))) {
			dependencies.clear();
			return false;
		}
		return true;
	}
	
	@SneakyThrows
	private boolean verifyModuleDependencies(String moduleName) {
		
		String jsonModuleName = moduleName.replace(".jar", ".json");
		
		dependencies.clear();
		
		JsonReader reader = new JsonReader(new InputStreamReader( new FileInputStream(modulesDir + jsonModuleName)));
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse(reader).getAsJsonObject().get("dependences");
		if (element == null) { // There aren't dependences
			return true;
		}
		JsonArray arrayList = element.getAsJsonArray();
		
		Iterator<JsonElement> i = arrayList.iterator();
		
		while (i.hasNext()) {
			JsonElement jsonElement = i.next();
			JsonObject jsonObj1 = jsonElement.getAsJsonObject();
			String name = jsonObj1.get("name").getAsString();
			String hash = jsonObj1.get("hash").getAsString();
			String fileName = modulesDir + name;
			if(!hash.equalsIgnoreCase(computeSha256(new File(fileName)))) {
				dependencies.clear();
				return false;
			}
			dependencies.add(name);
		}
		return true;
	}

	
	/**
	 * Streams the file in chunks of up to 1024 bytes into SHA-256 and formats each of the 32
	 * digest bytes as two uppercase hex digits, giving 64 characters. An empty file gives the
	 * digest of empty input.
	 */
	private String computeSha256(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		FileInputStream fis = new FileInputStream(file);
        byte[] dataBytes = new byte[1024];
		
		int bytesCount = 0;
        		 
        while ((bytesCount = fis.read(dataBytes)) != -1) {
        	md.update(dataBytes, 0, bytesCount);
        }
        byte[] mdBytes = md.digest();
        
        StringBuffer sb = new StringBuffer();
		
        for (int i = 0; i < mdBytes.length; i++) {
        	// Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "FF".
        	sb.append(String.format("%02X", mdBytes[i] & 0xFF));
        }
        
        return sb.toString();
	}
	
	private byte[] toNullTerminatedBytes(String str) {
		int index = 0;
		byte[] bytes = new byte[str.length() + 1];
		
		for (index = 0; index < str.length(); index++) {
			bytes[index] = (byte) str.charAt(index);
		}
 
		bytes[str.length()] = 0;

		return bytes;
	}
	
	/**
	 * The registry and file lookups run inside a privileged block using the given registry view
	 * flag.
	 */
	private String findNativeHostPath(String nativeHost, int  flag){
		return AccessController.doPrivileged(new NativeHostLocator(this, flag));
	}

	
	/**
	 * Reads the JSON manifest at the registered path and takes its "path" field. The result is
	 * true only on Windows and only when that field equals the fixed loader executable path,
	 * ignoring case. Any read or parse error gives false.
	 */
	private boolean verifyLoaderPath(String registeredLoaderPath) {
		
		try{
			JsonReader reader = new JsonReader(new InputStreamReader( new FileInputStream(registeredLoaderPath)));
			JsonParser parser = new JsonParser();
			JsonElement element = parser.parse(reader).getAsJsonObject().get("path");
			String loaderPath = element.getAsString();
			
			boolean isWindows = System.getProperties().get("os.name").toString().toLowerCase().startsWith("win");
			
			if(!isWindows || !loaderPath.equalsIgnoreCase("C:\\Program Files\\Banrisul\\Bje\\Bjeps9xm_Loader.exe")){
				return false;
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}

}
