/*
 * Declares a checked exception with no fields of its own; the message and optional cause are the
 * only details it carries to callers.
 */
package be.mt.corelib.remote.exception;

/**
 * Checked exception meaning the server knows no user matching the given login or account.
 */
public class UnknownUserException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownUserException() {
		super();
	}

	public UnknownUserException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UnknownUserException(String detailMessage) {
		super(detailMessage);
	}
}
