/*
 * Checked exception with no state of its own; its three constructors pass an optional message and
 * cause straight to Exception.
 */
package be.mt.corelib.remote.exception;

public class IdentityExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public IdentityExistsException() {
		super();
	}

	public IdentityExistsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IdentityExistsException(String detailMessage) {
		super(detailMessage);
	}
}
