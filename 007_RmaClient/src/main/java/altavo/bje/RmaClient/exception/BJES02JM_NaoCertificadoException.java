/*
 * Unchecked exception carrying no message, fields or extra constructors.
 */
package altavo.bje.RmaClient.exception;

public class BJES02JM_NaoCertificadoException extends RuntimeException{
}
