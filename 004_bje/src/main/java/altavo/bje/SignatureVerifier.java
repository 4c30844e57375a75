/*
 * Checks that an installation and its loadable modules are intact, and throws an
 * AddonsServerException with a step-specific code at the first check that fails.
 * verifyInstallation and verifyModule each start by checking a detached CMS signature over a JSON
 * manifest, which also loads the signer certificates into the shared certStore field.
 * verifyCertificateChain then validates those certificates, plus an intermediate CA file, against
 * one embedded trust anchor, so it must run after a signature method. The signed manifest then
 * drives SHA-256 comparisons of the listed files; for modules it also fills the dependency list
 * that getDependencies exposes.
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
import java.io.InputStream;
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
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.selector.X509CertificateHolderSelector;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

public class SignatureVerifier {
    /**
     * Holds the names of a module's dependencies whose hashes matched, in manifest order. It is
     * cleared at the start of each dependency check and on any hash mismatch, so after a failure
     * it is empty.
     */
    private ArrayList<String> dependencies = new ArrayList<String>();
    private String installDir;
    private String modulesDir;

    /**
     * Set by verifyInstallSignature or verifyModuleSignature and read by verifyCertificateChain.
     * Calling the chain check before either signature check leaves this null.
     */
    private Store certStore;

    /**
     * Ends with a separator so that concat with a bare file name forms a full path.
     * checkManifestPath also compares the registered loader path against this value.
     */
    public static final String defaultInstallDir = "c:\\Program Files\\Banrisul\\Bje\\";
    public static final String defaultModulesDir = "c:\\Program Files\\Banrisul\\Bje\\Modulos\\";

    public SignatureVerifier() {
        installDir = defaultInstallDir;
        modulesDir = defaultModulesDir;

        // Every converter, factory and validator below asks for the "BC" provider by name, so it
        // is registered here once if it is absent.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Runs four checks in a fixed order and maps each failure, whether a false result or an
     * exception, to its own code: signature 999001, chain 999002, file hashes 999003, native hosts
     * 999005. certStore is reset to null only when all four pass.
     */
    public void verifyInstallation() throws AddonsServerException {

        try {
            if (!verifyInstallSignature()) {
                throw new AddonsServerException("999001");
            }
        } catch(Exception e) {
            throw new AddonsServerException("999001");
        }

        try {
            if (!verifyCertificateChain()) {
                throw new AddonsServerException("999002");
            }
        } catch(Exception e) {
            throw new AddonsServerException("999002");
        }

        try {
            if (!verifyFileHashes()) {
                throw new AddonsServerException("999003");
            }
        } catch(Exception e) {
            throw new AddonsServerException("999003");
        }

        try {
            verifyNativeHosts();
        } catch(Exception e) {
            throw new AddonsServerException("999005");
        }

        certStore = null;
    }

    /**
     * Same pattern as verifyInstallation, but for one module file in modulesDir, using codes
     * 998001 to 998004. certStore is not reset here, so the module's certificates stay loaded
     * after this returns.
     */
    public void verifyModule(String filename) throws AddonsServerException {

        try {
            if (!verifyModuleSignature(filename)) {
                throw new AddonsServerException("998001");
            }
        } catch(Exception e) {
            throw new AddonsServerException("998001");
        }

        try {
            if (!verifyCertificateChain()) {
                throw new AddonsServerException("998002");
            }
        } catch(Exception e) {
            throw new AddonsServerException("998002");
        }

        try {
            if (!verifyModuleHash(filename)) {
                throw new AddonsServerException("998003");
            }
        } catch(Exception e) {
            throw new AddonsServerException("998003");
        }

        try {
            if (!verifyModuleDependencies(filename)) {
                throw new AddonsServerException("998004");
            }
        } catch(Exception e) {
            throw new AddonsServerException("998004");
        }
    }


    /*
     * Verifica se o registro do servidor nativo está de acordo com a instalação
     */
    public void verifyNativeHosts() throws AddonsServerException {

        String browsers[] = { "chrome", "firefox" };

        Boolean isWindows = System.getProperties().get("os.name").toString().toLowerCase().startsWith("win");
        // The ProgramFiles(x86) variable is present only on 64-bit Windows. It decides whether a
        // second registry view is also checked.
        Boolean isWow64 = (System.getenv("ProgramFiles(x86)") != null);
        // Reflects the JVM's architecture, not the OS: for example, "amd64" gives true and "x86"
        // gives false.
        Boolean isX64 = System.getProperty("os.arch").indexOf("64") != -1;

        // Fora do Windows, verifica-se apenas o Chrome
        if (!isWindows) {
            browsers = new String[] { "chrome" };
        }

        for (String browser : browsers) {
            List<Integer> regMaskList = new ArrayList<Integer>();

            // Access 0 opens the registry view that matches the JVM's own bitness.
            regMaskList.add(0);

            // Se o Windows for X64 ...
            if (isWindows && isWow64) {

                //... então, verifica também uma segunda visão do registro (definida abaixo conforme a arquitetura).
                regMaskList.add(keyWow64_64);
            }

            // Example: on 64-bit Windows with a 64-bit JVM, each of the two browsers is checked
            // with access 0 and then keyWow64_32, giving four lookups. Without ProgramFiles(x86),
            // each browser gets only the single access-0 lookup.
            for (int index = 0; index < regMaskList.size(); index++) {
                Boolean isValid = false;
                Integer access = regMaskList.get(index);

                // para o Windows deve-se identificar por meio do Registro
                if (index > 0 && isWindows)
                {
                    // The second entry swaps in the view opposite to the JVM's own: a 64-bit JVM
                    // also reads the 32-bit view and a 32-bit JVM also reads the 64-bit view. The
                    // value stored in the list is only a placeholder.
                    if ( isX64 )
                        access = keyWow64_32;
                    else
                        access = keyWow64_64;
                }

                // The lookup depends only on the access value; the browser name does not reach
                // NativeHostLocator.
                String manifestLocation = findNativeHostPath(browser, access);

                if (manifestLocation != null) {
                    isValid = checkManifestPath(manifestLocation);
                }

                // Every browser and view combination must yield a manifest whose path matches, and
                // the first one that does not aborts the whole check.
                if (!isValid) {
                    throw new AddonsServerException("999005");
                }
            }

        }

    }

    public ArrayList<String> getDependencies() {
        // Returns the field itself rather than a copy, so the caller sees later clears and
        // additions.
        return dependencies;
    }

    private boolean verifyInstallSignature() throws AddonsServerException, IOException {
        boolean isValid = false;
        CMSSignedData signedData = null;

        // Detached signature: the .p7b file holds only the signature and certificates, and the
        // .json file next to it is the signed content.
        File signature = new File(this.installDir.concat("BJEPS9JM_SignatureFiles.p7b"));
        InputStream is = new FileInputStream(signature);
        File data = new File(this.installDir.concat("BJEPS9JM_SignatureFiles.json"));
        try {
            CMSProcessable cmsFile = new CMSProcessableFile(data);
            signedData = new CMSSignedData(cmsFile, is);
        } catch (CMSException e1) {
            throw new AddonsServerException("");
        }

        try {
            // Replaces any certificates loaded by an earlier call; verifyCertificateChain
            // validates whatever this leaves here.
            this.certStore = signedData.getCertificates();
        } catch (Exception e2) {
            throw new AddonsServerException("");
        }

        SignerInformationStore signers = signedData.getSignerInfos();
        Collection<SignerInformation> c = signers.getSigners();

        for (SignerInformation signer : c) {
            Collection<X509CertificateHolder> certCollection = null;

            X509CertificateHolderSelector selector = new X509CertificateHolderSelector(signer.getSID().getIssuer(), signer.getSID().getSerialNumber());

            certCollection = this.certStore.getMatches(selector);

            // Signers whose certificate is not in the store are skipped instead of failing. A
            // verify call that throws, however, aborts the method.
            if (!certCollection.isEmpty()) {
                X509CertificateHolder cert = certCollection.iterator().next();
                try {
                    X509Certificate x509 = new JcaX509CertificateConverter().setProvider("BC").getCertificate(cert);
                    SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(x509);

                    // One signer that verifies is enough to accept the file, even if other signers
                    // fail.
                    if (signer.verify(verifier))
                        isValid = true;

                } catch (Exception ex) {
                    throw new AddonsServerException("");
                }
            }
        }

        if (!isValid)
            throw new AddonsServerException("");

        // Failures always throw, so this method only ever returns true.
        return true;
    }

    private boolean verifyFileHashes() throws IOException, NoSuchAlgorithmException {
        String filename;
        String hash;
        String fileLocation;

        JsonParser parser = new JsonParser();

        // Reads the manifest whose signature verifyInstallSignature checked, so the hashes
        // compared below are the signed ones.
        JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(this.installDir.concat("BJEPS9JM_SignatureFiles.json"))));
        JsonObject obj = parser.parse(reader).getAsJsonObject();
        JsonArray files = obj.get("files").getAsJsonArray();

        for (JsonElement file : files) {
            JsonObject elem = file.getAsJsonObject();
            filename = elem.get("name").getAsString();
            hash = elem.get("hash").getAsString();
            fileLocation = installDir.concat(filename);

            // The first file whose hash differs makes the check fail. A listed file that is
            // missing makes FileInputStream throw, which the caller also reports as 999003. An
            // empty "files" array passes.
            if (!hash.equalsIgnoreCase(computeSha256(new File(fileLocation)))) {
                return false;
            }
        }

        return true;
    }

    private boolean verifyModuleSignature(String filename) throws AddonsServerException, IOException {
        boolean isValid = false;
        CMSSignedData signedData = null;

        // String.replace changes every ".jar" in the name: "mod.jar" gives "mod.p7b" and
        // "mod.json". A name without ".jar" is used unchanged for all three files.
        String fileSignature = filename.replace(".jar", ".p7b");
        String fileHash = filename.replace(".jar", ".json");

        File signature = new File(this.modulesDir.concat(fileSignature));
        InputStream is = new FileInputStream(signature);
        File data = new File(this.modulesDir.concat(fileHash));
        try {
            CMSProcessable cmsFile = new CMSProcessableFile(data);
            signedData = new CMSSignedData(cmsFile, is);
        } catch (CMSException e1) {
            throw new AddonsServerException("");
        }

        try {
            this.certStore = signedData.getCertificates();
        } catch (Exception e2) {
            throw new AddonsServerException("");
        }

        SignerInformationStore signers = signedData.getSignerInfos();
        Collection<SignerInformation> c = signers.getSigners();

        for (SignerInformation signer : c) {
            Collection<X509CertificateHolder> certCollection = null;

            X509CertificateHolderSelector selector = new X509CertificateHolderSelector(signer.getSID().getIssuer(), signer.getSID().getSerialNumber());

            certCollection = this.certStore.getMatches(selector);

            if (!certCollection.isEmpty()) {
                X509CertificateHolder cert = certCollection.iterator().next();
                try {
                    X509Certificate x509 = new JcaX509CertificateConverter().setProvider("BC").getCertificate(cert);
                    SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(x509);

                    if (signer.verify(verifier))
                        isValid = true;

                } catch (Exception ex) {
                    throw new AddonsServerException("");
                }
            }
        }

        if (!isValid)
            throw new AddonsServerException("");

        return true;
    }

    private boolean verifyCertificateChain() throws AddonsServerException, IOException, CertificateException {
        List<X509Certificate> x509List = new ArrayList<X509Certificate>();
        // A null selector matches every certificate in the store, so all certificates carried by
        // the signature go into the path.
        Collection<X509CertificateHolder> certCollection = this.certStore.getMatches(null);

        for (X509CertificateHolder holder : certCollection) {
            X509Certificate cert = null;
            try {
                cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
            } catch (CertificateException e1) {
                throw new AddonsServerException("");
            }
            x509List.add(cert);
        }

        CertificateFactory cf = null;
        CertPath certPath;
        try {
            cf = CertificateFactory.getInstance("X.509", "BC");
        } catch (Exception e) {
            throw new AddonsServerException("");
        }

        File ac = new File(this.installDir.concat("BJEPS9JM_IntermediateCA.cer"));
        // The intermediate CA file is appended last, so the path runs from the store's
        // certificates toward the CA that the anchor must have issued. For one signer certificate
        // the path is [signer, intermediate].
        x509List.add((X509Certificate) cf.generateCertificate(new FileInputStream(ac)));

        try {
            certPath = cf.generateCertPath(x509List);
        } catch (CertificateException e) {
            throw new AddonsServerException("");
        }

        CertificateValidator certValidator = CertificateValidator.getInstance();

        X509Certificate caCert;
        try {
            // The only trust anchor is parsed by CertificateValidator from this embedded encoded
            // certificate; a parse failure is reported as a chain failure.
            caCert = certValidator.parseCertificate("MIIF9DCCA9ygAwIBAgIBATANBgkqhkiG9w0BAQ0FADBnMQswCQYDVQQGEwJCUjELMAkGA1UECBMCUlMxFTATBgNVBAcTDFBvcnRvIEFsZWdyZTEWMBQGA1UEChMNQmFucmlzdWwgUy5BLjEcMBoGA1UEAxMTQUMgQmFucmlzdWwgUmFpeiB2MjAeFw0xNDExMDcwMzAwMDBaFw0zNDExMDgwMTU5NTlaMGcxCzAJBgNVBAYTAkJSMQswCQYDVQQIEwJSUzEVMBMGA1UEBxMMUG9ydG8gQWxlZ3JlMRYwFAYDVQQKEw1CYW5yaXN1bCBTLkEuMRwwGgYDVQQDExNBQyBCYW5yaXN1bCBSYWl6IHYyMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAvjDbURbKOv9Ob9cyx863DAoariLwaZmQCntFtCrT99XKuzAGv4mm8rkMFJjSKCT+/gKfRJrvhfTJfaI/dlg7OZCHqkKJAN7yzl2qwQaR3nMs4ElRjaEZoqVn7sBziMtgB5Oivz7oLtMWDlxYlBxRXlcF1elc24ddNk5LlMGWuvMz3/BSOKh+KxTlwhhJtnjlnMvoOXpb86y7EK6qTDL2gpjZ8hLquUz0CdnGRQ7tS7AD/yrSuIT6PIyxE+Dldp8gBtuQBj1GkcbI/NruHgcTP+aDTlGREWNCBsfdtYdvo07K63frvgLh81s8+AdMQ9s15rovj4yyy9dCCeXL0MWXp5MUA/t6IPZgwPlsNeMGNnuijTI8Btg4SxUSQlPuh4ACigbcvjHMDG3I1CJOBJrFCMzkFaTOVtOMIlTSTz/F5EOVoh/qg3Q/hCqNZ/uKXMoTkBt4XnJ8v51yQrWy5WkSViOQTzAR08WOP65bF1NcJ/BgOEv/vTCl0lUlo5GgUfP9JyMh0pb2fVWSC13G3chNLPskUJAysXrRR57Fk4nbuLjE7QYaoCA5pxTAb2gJE66hXZjtasdfD5E/4y37NLP86cISCE6iMqSGbxZRYIdtwMFt+qWDtBm8me62hQI71ZFeoPSpKuadqbaw3a/MFMochuejdup8fucXzTLHVUzvP2ECAwEAAaOBqjCBpzAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjAdBgNVHQ4EFgQUpBPXcg9RPeBISojsOvcLfcsjAnMwZQYDVR0gBF4wXDBaBgwrBgEEAYGDZgIBgUkwSjBIBggrBgEFBQcCARY8aHR0cDovL2FjLmJhbnJpc3VsLmNvbS5ici9iamUvZGF0YS9iamV4ZDJkbV9kcGNfYWNyYWl6djIucGRmMA0GCSqGSIb3DQEBDQUAA4ICAQCBFf8EbEBUnHmM1FoEEa5aqJYIzdWk9420i6J+iZYAmZBrWi64rs0JEV0g8VVAfatS6UPxhXu4Nb0MlHsreiWVeG3wM6BqBGQ+jbneDVVlYlvqgWQ+EwjiR2t5sHiYLxx3FoUeHrjda/o1bPv+evjd/KOlNL0oKvxK+7RsXAxe7Iv+IG4ttMXe8RHHrhrLcp+JGYtWolGTP3RgFWtFxwgO4JEH9N6cmiowI/hEPZ/aS9Os4PYPMxLCJlJGseUOinyk+WouqcPyG1WWCsfd1AawaWsi6CEWMmXNz7kxkyw35VaJzp+wF58MnBvSDYBZlYJA9T0E7riuR5gtlkK1c10xYrBuhf+NE797+lQFqszSI68f9zK4UC+ndoPxbkzjC3fgLVtOromzPK2224UA+ZCSFwDk0+x26Vhg+X58p8a5zT0ezICjAxD/Fof2NlSUZH+9fg0TcDeqRpvPN6ovjiwN6KPUDfoezrsbencY3c7ktjHPSIdaGLa5PCQsow8tDbUZ/sfyBu5J8+W7MjK3E6+HcwjOcLv5uD6tVAt6ChMScoO92weZCMRlYc89PcpYbbpOq94xWFWuwqYH/eCGGJJzQKz0iXOAhr1ucAX1qGWeMy8s2CIsJX7LFkYVPCx1Ww3vbSjMB91RYrOFKGOtZZibGfKrvFnWTwzBTvbmrWT9Ow==");
        } catch (CertificateException e1) {
            throw new AddonsServerException("");
        }

        // Create a trust anchor based on certificate
        TrustAnchor anchor = new TrustAnchor(caCert, null);

        // Now, we perform the validation of CertPath
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        anchors.add(anchor);

        CertPathValidator pathValidator;
        try {
            pathValidator = CertPathValidator.getInstance("PKIX", "BC");
        } catch (Exception e) {
            throw new AddonsServerException("");
        }

        PKIXParameters params = null;
        try {
            params = new PKIXParameters(anchors);
            // No CRL or OCSP lookup is made, so the path is accepted on signatures, validity dates
            // and constraints alone.
            params.setRevocationEnabled(false);
        } catch (InvalidAlgorithmParameterException e) {
        }

        try {
            pathValidator.validate(certPath, params);
        } catch (Exception e) {
            throw new AddonsServerException("");
        }

        Certificate[] certs = certPath.getCertificates().toArray(new Certificate[0]);
        // Index 0 is the first certificate in the path, which is the signing certificate and not
        // the anchor.
        Certificate signerCert = certs[0];

        try {
            // After PKIX validation, the first certificate in the path must also carry the
            // expected CN in its subject. CertificateValidator reports a mismatch as a
            // CertificateException.
            certValidator.validateSubjectField((X509Certificate) signerCert, "CN", "Assinador Componentes Contoso");
        } catch (CertificateException e) {
            throw new AddonsServerException("");
        }

        return true;
    }

    private boolean verifyModuleHash(String filename) throws IOException, NoSuchAlgorithmException {
        String hash;
        String fileHash = filename.replace(".jar", ".json");

        JsonParser parser = new JsonParser();

        JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(this.modulesDir.concat(fileHash))));
        JsonObject obj = parser.parse(reader).getAsJsonObject();
        // Only a top-level "hash" field is read here; dependencies are checked separately by
        // verifyModuleDependencies.
        hash = obj.get("hash").getAsString();
        String fileLocation = this.modulesDir.concat(filename);

        if (!hash.equalsIgnoreCase(computeSha256(new File(fileLocation)))) {
            // Clears any dependency list left from an earlier module, so a failed module never
            // exposes stale names.
            this.dependencies.clear();
            return false;
        }

        return true;
    }

    private boolean verifyModuleDependencies(String filename) throws IOException, NoSuchAlgorithmException {
        String fileHash = filename.replace(".jar", ".json");

        // Cleared first so that the list reflects only this module's manifest.
        this.dependencies.clear();

        JsonParser parser = new JsonParser();

        JsonReader reader;
        reader = new JsonReader(new InputStreamReader(new FileInputStream(this.modulesDir.concat(fileHash))));
        JsonObject jsonObj = parser.parse(reader).getAsJsonObject();

        // The key is read under this exact spelling; a manifest without it means no dependencies,
        // which passes with an empty list.
        JsonElement depends = jsonObj.get("dependences");
        if (depends == null) {
            return true;
        }

        JsonArray files = depends.getAsJsonArray();

        for (JsonElement file : files) {
            JsonObject obj = file.getAsJsonObject();
            String filename2 = obj.get("name").getAsString();
            String hash2 = obj.get("hash").getAsString();
            String fileLocation = this.modulesDir.concat(filename2);
            if (!hash2.equalsIgnoreCase(computeSha256(new File(fileLocation)))) {
                this.dependencies.clear();
                return false;
            }
            // A name is added only after its hash matches, so on success the list holds every
            // dependency in manifest order.
            this.dependencies.add(filename2);
        }

        return true;
    }

    /**
     * Streams the file in 1024-byte chunks, so memory use does not grow with file size. Returns 64
     * uppercase hex chars, which callers compare case-insensitively.
     */
    private String computeSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = null;
        StringBuffer hexString = new StringBuffer();

        md = MessageDigest.getInstance("SHA-256");

        FileInputStream fis = new FileInputStream(file);

        byte[] dataBytes = new byte[1024];
        int nread = 0;
        while ((nread = fis.read(dataBytes)) != -1) {
            md.update(dataBytes, 0, nread);
        }

        byte[] mdbBytes = md.digest();

        for (int i = 0; i < mdbBytes.length; i++) {
            // The mask turns the signed byte into 0 to 255 before formatting. For example, byte -1
            // becomes 255 and prints "FF"; without the mask, %02X would print "FFFFFFFF".
            hexString.append(String.format("%02X", 0xFF & mdbBytes[i]));
        }

        return hexString.toString();
    }

    /**
     * JNA (windows) uso apenas interno
     */

    public static final int keyWow64_64 = WinNT.KEY_WOW64_64KEY;
    /**
     * These are the registry view flags passed with the access mask.
     */
    public static final int keyWow64_32 = WinNT.KEY_WOW64_32KEY;
    /**
     * Read rights plus value query, subkey enumeration and change notification, combined into one
     * access mask.
     */
    public static final int keyReadAccess = WinNT.STANDARD_RIGHTS_READ
            | WinNT.KEY_QUERY_VALUE | WinNT.KEY_ENUMERATE_SUB_KEYS | WinNT.KEY_NOTIFY;

    private byte[] toNullTerminatedBytes(String str) {
        // Each char is cut to its low 8 bits and a 0 byte is appended: "abc" gives {97, 98, 99,
        // 0}.
        byte[] result = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++) {
            result[i] = (byte) str.charAt(i);
        }
        result[str.length()] = 0;
        return result;
    }

    private String findNativeHostPath(String subkey, int moreAccess) {
        // Runs the locator under doPrivileged so that file and native access use this code's
        // permissions; the result is null when no manifest was found.
        return AccessController.doPrivileged(new NativeHostLocator(this, moreAccess));
    }

    private boolean checkManifestPath(String location) {
        boolean isValid = false;

        try {
            JsonParser parser = new JsonParser();
            JsonReader reader;

            reader = new JsonReader(new InputStreamReader(new FileInputStream(location)));
            JsonObject obj = parser.parse(reader).getAsJsonObject();

            // The manifest's "path" field names the host executable that the browser launches.
            String hostpath = obj.get("path").getAsString();

            if (System.getProperties().get("os.name").toString().toLowerCase().startsWith("win")) {
                // Accepted only when the registered executable is the loader in the default
                // install directory, compared case-insensitively. On any other OS the result is
                // false.
                if (hostpath.equalsIgnoreCase(defaultInstallDir + "Bjeps9xm_Loader.exe"))
                    isValid = true;
            } else {
                isValid = false;
            }

        } catch (Exception e2) {

        }

        // An unreadable or malformed manifest, or one with no "path" field, ends in the empty
        // catch and leaves the result false.
        return isValid;
    }
}
