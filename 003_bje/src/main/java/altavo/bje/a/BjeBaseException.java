/*
 * Defines a checked exception whose string form is only its message; the two-argument constructor
 * attaches the cause through initCause.
 */
package altavo.bje.a;

public abstract class BjeBaseException extends Exception {
	private static final long serialVersionUID = 3231104802385013072L;

	protected BjeBaseException (String msg) {
		super(msg);
	}

	protected BjeBaseException (String msg, Throwable cause) {
		super (msg);
		super.initCause(cause);
	}
	
	public String toString() {
		return this.getMessage();
	}
}
