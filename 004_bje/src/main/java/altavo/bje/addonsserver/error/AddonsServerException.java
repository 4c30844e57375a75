/*
 * Checked exception that carries only a message string.
 */
package altavo.bje.addonsserver.error;

public class AddonsServerException extends Exception {
  private static final long serialVersionUID = 7014613149061730408L;

  public AddonsServerException(String msg) {
    super(msg);
  }
}
