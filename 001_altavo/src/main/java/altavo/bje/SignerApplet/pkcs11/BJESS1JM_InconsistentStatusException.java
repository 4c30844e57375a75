/*
 * Checked exception that adds nothing to Exception beyond a fixed serialVersionUID.
 */
package altavo.bje.SignerApplet.pkcs11;

public class BJESS1JM_InconsistentStatusException extends Exception
{

    private static final long serialVersionUID = 1L;
}
