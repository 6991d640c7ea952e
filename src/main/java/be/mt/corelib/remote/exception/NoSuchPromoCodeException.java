/*
 * Checked exception with no state of its own; its three constructors pass an optional message and
 * cause straight to Exception.
 */
package be.mt.corelib.remote.exception;

public class NoSuchPromoCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchPromoCodeException() {
		super();
	}

	public NoSuchPromoCodeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoSuchPromoCodeException(String detailMessage) {
		super(detailMessage);
	}
}
