/*
 * Parses X.509 certificates from encoded bytes or Base64 text and checks that a named subject
 * field contains an expected value, throwing CertificateException with the field, the wanted value
 * and what was found otherwise.
 */
package altavo.bje;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

public class CertificateValidator {
	/**
	 * Created on the first getInstance call and shared by later calls.
	 */
	private static CertificateValidator instance;
	
	public static CertificateValidator getInstance() {
		if (instance == null) {
			instance = new CertificateValidator();
		}
		
		return instance;
	}
	
	public X509Certificate parseCertificate(byte[] encodedCert) {
		// Any failure, including a CertificateException, is rethrown unchanged through sneakyThrow
		// although this overload declares no exception.
		try {
    		Certificate cert = CertificateFactory.getInstance("X.509")
    				.generateCertificate(
    							new ByteArrayInputStream(encodedCert));
    		return (X509Certificate)cert;    		
		} 
		catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}
	
	public X509Certificate parseCertificate(String encodedEncodedCert) throws CertificateException {
		byte[] encodedCert = Base64.decode(encodedEncodedCert);
		return parseCertificate(encodedCert);
	}
	
	public void validateSubjectField(X509Certificate x509Certificate, 
										String field, String value) throws CertificateException {
    	// Valida o campo
    	String subjectComplete = x509Certificate.getSubjectX500Principal().getName();
    	String varErro = null;
    	
    	// The subject is split on commas; a part counts when it contains field=, and its text
    	// after the first = must contain value. With subject CN=Foo,O=Bar, field O and value Ba,
    	// the part O=Bar matches and the method returns; with value Baz the error reports Bar.
    	for (String subPart : subjectComplete.split(",")) {
    		if (subPart.indexOf(field + "=") > -1) {
    			String[] fieldParts = subPart.split("=");
    			if (fieldParts[1].indexOf(value) > -1) {
    				return;
    			} else {
    				varErro = fieldParts[1];
    			}
    		}
    	}
    	
    	if (varErro == null) {
    		throw new CertificateException("O [" + field + "] do certificado deveria conter [" +
    					value + "] mas nao foi encontrado");
    	} else {
    		throw new CertificateException("O [" + field + "] do certificado deveria conter [" +
					value + "] mas contem [" + varErro + "]");
    	}
	}
	
		
	public String getSubjectField(X509Certificate x509Certificate, String value) {    	
    	return null;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable propagates; the
		// RuntimeException return type lets callers write throw sneakyThrow(th).
		throw (T) thrown;
	}
}
