/*
 * Declares a checked exception with the no-argument, message and message-plus-cause constructors,
 * so callers must catch or declare it; it adds no fields.
 */
package be.mt.corelib.remote.exception;

/**
 * Checked exception meaning the server rejected the credentials sent with the request.
 */
public class CredentialsException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialsException() {
		super();
	}

	public CredentialsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CredentialsException(String detailMessage) {
		super(detailMessage);
	}
}
