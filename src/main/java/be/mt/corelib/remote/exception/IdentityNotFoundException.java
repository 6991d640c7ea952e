/*
 * Plain checked exception with no extra fields; its constructors forward an optional detail
 * message and cause to Exception unchanged.
 */
package be.mt.corelib.remote.exception;

public class IdentityNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public IdentityNotFoundException() {
		super();
	}

	public IdentityNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IdentityNotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
