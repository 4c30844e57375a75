/*
 * Static helpers for certificates and logging. getCertificateMatricula pulls a text value out of
 * the subject alternative names, and buildCertificateNameString joins it with the common name and
 * the expiry date. hexStringToBytes turns a hex string, with optional spaces between pairs, into
 * bytes. printStackTrace writes an exception's message and stack trace as two records through the
 * shared static logger.
 */
package altavo.bje.SignerApplet;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLVStore;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BJESS1JM_SignerUtils {

    private static Logger 	logger = Logger.getLogger("");
    /**
     * 10 * 1024 * 1024 = 10485760 bytes, the size limit passed to the FileHandler for its single
     * log file.
     */
    public static final int FILE_SIZE = 10 * 1024 * 1024;
	/*
	 * Retorna a Matricula do certificado Uso: Certificados emitidos pela Receita Federal
	 */
    static String getCertificateMatricula(X509Certificate cert) throws CertificateParsingException 
    {
        /* AJUSTES PARA O CERTIFICADO DA RECEITA - INICIO *
         *                                                */        
        Collection<List<?>> collectionDeList = cert.getSubjectAlternativeNames();
        // getSubjectAlternativeNames returns null when the certificate has no such extension, so
        // the method then falls through to the empty result.
        if (collectionDeList != null) {
            for (List<?> list : collectionDeList) {                
                for (Object object : list) {
                    // Only entries that the certificate API delivers as raw byte arrays are
                    // parsed, and string-valued names are skipped.
                    if ((object instanceof byte[])) {
                        try {
                            byte [] byteArray = (byte[])object;
                            BSDSR8JM_TLVStore tlvsStore = new BSDSR8JM_TLVStore();
                            tlvsStore.AddBuffer(byteArray, true);

                            BSDSR8JM_TLV tlv0C = tlvsStore.LocateTag(0x0C);
                            // An entry without tag 0x0C moves on to the next item. The first entry
                            // that has the tag is returned, so any later names are ignored.
                            if (tlv0C.IsNull() == true) {
                                continue;
                            }
                            
                            // Decodes the tag value with the platform default charset.
                            String retVal = new String(tlv0C.GetValue());

                            return retVal;
                        }
                        catch (Exception exc) {
                        	// A parse failure is logged and the search continues with the next
                        	// item.
                        	logger.log(Level.SEVERE, "", exc);
                        }
                    }
                }
            }
        }
        // Returned when no alternative name holds the tag or the certificate has none.
        return "";
        /*                                              *
         * AJUSTES PARA O CERTIFICADO DA RECEITA - FIM  */
    }


	/*
	 * Build certificate name string
	 */
	
    static String buildCertificateNameString(X509Certificate cert)
    {
    	String certInfo = null;
        try 
        {
            String subjectDN = cert.getSubjectDN().toString();
            String matricula = getCertificateMatricula(cert);
            
            // The subject is split on commas and each part on "=". For example, "CN=NAME, O=ORG"
            // gives "NAME:dd/mm/yyyy:" followed by the matricula, so an empty matricula leaves a
            // trailing colon.
            String[] subjectDNs = subjectDN.split(",");
            for(int i=0; i<subjectDNs.length; i++)
            {
                String[] dne = subjectDNs[i].trim().split("=");
                // Only an exact "CN" key matches and the first one wins. A subject with no CN
                // leaves certInfo null.
                if(dne[0].equals("CN"))
                {
                   certInfo = dne[1] + ":" + String.format("%1$td/%1$tm/%1$tY", cert.getNotAfter()) + ":" + matricula;
                   return certInfo;
                }
            }
        } 
        catch (CertificateParsingException e) 
        {
            // A failure while reading the alternative names gives null, the same as a subject with
            // no CN.
            return null;
        }
        return certInfo;
    }

    // 
    // Converte string hexadecimal para array de bytes
    //
    static byte[] hexStringToBytes(String hex)
    {
    	// The first pass counts output bytes. Each non-space character starts a pair and inPos
    	// skips its partner, while spaces are skipped one at a time. For "0A 1B", positions 0 and
    	// 3 start pairs, so two bytes are produced. Pairs must be contiguous, and a lone trailing
    	// digit makes the substring call fail.
    	int     inPos = 0, outPos = 0;
    	byte[]  buffer;

		for (inPos = 0; inPos < hex.length(); inPos++)
		{
			if ( hex.charAt(inPos) != ' ' )
			{
				outPos++;
				inPos++;
			}
		}
		  
		buffer = new byte[outPos];
		  
		for (inPos = outPos = 0; inPos < hex.length(); inPos++)
		{
			if ( hex.charAt(inPos) != ' ' )
			{
				// Each pair is parsed in base 16, e.g. "1B" gives 27, and masked to fit a byte.
				buffer[outPos++] = (byte) (Integer.parseInt( hex.substring(inPos, inPos+2), 16 ) & 0xFF);
				inPos++;
			}
		}

    	return buffer;
    }
	
	public static void printStackTrace(Exception e) 
	{
		FileHandler handler;
		try 
		{
			SimpleDateFormat formatter = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm:ss");
			String file = null;
			// An os.name that starts with "win" after lowercasing picks the temp directory, and
			// any other name uses the fixed /tmp path.
			if (System.getProperty("os.name").toLowerCase().indexOf("win") == 0) 
			{
				file = System.getProperty("java.io.tmpdir").concat("BJESS1JM_SignerApplet.txt");
			} 
			else 
			{
				file = "/tmp/BJESS1JM_SignerApplet.txt";
			}

			StringBuffer buff = new StringBuffer();
			StackTraceElement[] trace = e.getStackTrace();
			// A null message becomes an empty string, so the first record still has a timestamp
			// prefix.
			String message = e.getMessage() != null ? e.getMessage() : "";

			if (trace != null) 
			{
				for (StackTraceElement t : trace) 
				{
					buff.append(t.toString().concat("\r\n"));
				}
			}
			// The file handler is attached only when the logger is null. Otherwise the records go
			// to whatever handlers the static logger already has.
			if (logger == null) 
			{
				logger = Logger.getLogger(BSDSR8JM_Utils.class.getName());
				handler = new FileHandler(file, FILE_SIZE, 1, true);
				logger.setUseParentHandlers(false);
				logger.addHandler(handler);
			}
			// Two severe records are written: the message, then the stack frames joined with CRLF,
			// each prefixed with the same date pattern.
			logger.severe(formatter.format(new Date()) + " - " + message
					+ "\r\n");
			logger.severe(formatter.format(new Date()) + " - " + buff + "\r\n");
		} 
		catch (Exception ex) 
		{
		}
	}
}
