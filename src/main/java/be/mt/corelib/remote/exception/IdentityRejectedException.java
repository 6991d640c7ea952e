/*
 * Plain checked exception with no extra fields; its constructors forward an optional detail
 * message and cause to Exception unchanged.
 */
package be.mt.corelib.remote.exception;

public class IdentityRejectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public IdentityRejectedException() {
		super();
	}

	public IdentityRejectedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IdentityRejectedException(String detailMessage) {
		super(detailMessage);
	}
}
