/*
 * A concrete checked exception on the abstract base, carrying a message and, optionally, a cause
 * set through initCause.
 */
package altavo.bje.a;

public class BjeException extends BjeBaseException {
	private static final long serialVersionUID = -3769334760204182629L;

	public BjeException (String msg) {
		super(msg);
	}

	public BjeException (String msg, Throwable cause) {
		super(msg);
		super.initCause(cause);
	}

}
