/*
 * Checked exception with no state of its own; its three constructors pass an optional message and
 * cause straight to Exception.
 */
package be.mt.corelib.remote.exception;

public class PhoneExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public PhoneExistsException() {
		super();
	}

	public PhoneExistsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PhoneExistsException(String detailMessage) {
		super(detailMessage);
	}
}
