/*
 * Parses X.509 certificates from DER bytes or Base64 text, and checks that a named subject
 * attribute contains a given substring, reporting a mismatch as CertificateException. A single
 * lazily created instance is shared through getInstance.
 */
package altavo.bje;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

public class CertificateHelper {

    private static CertificateHelper instance;

    /**
     * The instance is created on the first call and returned by every later call.
     */
    public static CertificateHelper getInstance() {
        if (instance == null) {
            instance = new CertificateHelper();
        }

        return instance;
    }

    /**
     * Parse failures are rethrown unchecked through sneakyThrow, so callers receive a
     * CertificateException even though this overload does not declare it.
     */
    public X509Certificate parseCertificate(byte[] certificateDer) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificateDer));
        } catch (CertificateException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Decodes Base64 to DER and delegates, so parse errors also arrive through sneakyThrow.
     */
    public X509Certificate parseCertificate(String certificateB64) throws CertificateException {
        byte[] certificateDer = Base64.decode(certificateB64);
        return parseCertificate(certificateDer);
    }

    /**
     * Works on the RFC 2253 subject string, such as CN=Build Signer,O=Example Org: for field O and
     * mustContain Example, the O entry matches and the method returns. Entries are matched by
     * substring, so any entry containing "O=" counts. If nothing matches, the last value seen for
     * the field is reported, or "not found" if the field never appeared.
     */
    public void checkSubjectField(X509Certificate certificate, String field, String mustContain) throws CertificateException {
        String subjectText = certificate.getSubjectX500Principal().getName();
        String[] fields = subjectText.split(",");
        String found = null;
        for (String s : fields) {
            if (s.indexOf(field + "=") > -1) {
                // Only the text between the first and second '=' is compared.
                String[] fieldData = s.split("=");
                if (fieldData[1].indexOf(mustContain) > -1) {
                    return;
                }
                found = fieldData[1];
            }
        }
        if (found == null) {
            throw new CertificateException("O [" + field + "] do certificado deveria conter [" + mustContain + "] mas nao foi encontrado");
        }
        throw new CertificateException("O [" + field + "] do certificado deveria conter [" + mustContain + "] mas contem [" + found + "]");
    }

    public String getSubjectField(X509Certificate certificate, String field) {
        return null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
