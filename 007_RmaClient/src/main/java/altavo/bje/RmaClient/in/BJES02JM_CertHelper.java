package altavo.bje.RmaClient.in;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.encoders.Base64;

/**
 * Stateless helper. The single instance is created on first use.
 */
public class BJES02JM_CertHelper {

	private static BJES02JM_CertHelper instance;
	
	/**
	 * retorna uma instancia do singleton
	 * @return uma instancia do singleton
	 */
	public static BJES02JM_CertHelper getInstance(){
		if (instance == null){
			instance = new BJES02JM_CertHelper();
		}
		return instance;
	}
	
	/**
	 * Constroi um certificado a partir Dos bytes de um certificado 
	 * @param cert um array de bytes
	 * @return um certificado
	 * @throws CertificateException quando ocorrer um erro ao processar o certificado
	 */
	public X509Certificate buildCertificateFromBinary(byte[] cert) 
	throws CertificateException{
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert));
	}

	/**
	 * Constroi um certificado a partir de um conteudo base64 que o representa
	 * @param certBase64 conteudo base64
	 * @return um certificado
	 * @throws CertificateException quando ocorrer um erro ao processar o certificado
	 */
	public X509Certificate buildCertificateFromBase64(String certBase64) 
	throws CertificateException{
		// The whole string is base64-decoded and the resulting bytes are parsed as an X.509
		// certificate.
		return buildCertificateFromBinary(Base64.decode(certBase64));
	}
	
	/**
	 * Verifica se o certificado contem o textToContain no objectIdentifier
	 * @param certificate o certificado a ser analisado
	 * @param objectIdentifier ex: CN, UID
	 * @param textToContain texto que deve estar no objectIdentifier
	 * @throws CertificateException quando alguma coisa der errado
	 */
	public void certificateMustContainDNObjectIdentifier(X509Certificate certificate, String objectIdentifier, String textToContain)
	throws CertificateException{
		// getName returns RFC 2253 form, for example "CN=ID 01ab,OU=Teste,C=BR".
		X500Principal principal = certificate.getSubjectX500Principal();
		String name = principal.getName();
		String ultimoTextoErrado = null;
		// Splitting on every comma ignores escaping, so a value containing an escaped comma is
		// split into two entries.
		String[] entradas = name.split(",");
		for (String entrada : entradas) {
			// This is a substring test, so objectIdentifier followed by "=" may appear anywhere in
			// the entry.
			if (entrada.indexOf(objectIdentifier+"=") > -1){
				// Only index 1 is read, so a value is cut at its first '='.
				String[] conteudoIgualdade = entrada.split("=");
				// Returns on the first matching entry. Otherwise it keeps the last value that did
				// not match, for use in the error message.
				if (conteudoIgualdade[1].indexOf(textToContain) > -1){
					return;
				} else {
					ultimoTextoErrado = conteudoIgualdade[1];
				}
			}
		}
		// Still null here means no entry with that identifier exists.
		if (ultimoTextoErrado == null){
			throw new CertificateException("O ["+objectIdentifier+"] do certificado deveria conter ["+textToContain+"] mas nao foi encontrado");
		}
		throw new CertificateException("O ["+objectIdentifier+"] do certificado deveria conter ["+textToContain+"] mas contem ["+ultimoTextoErrado+"]");
	}
}
