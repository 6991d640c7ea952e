/*
 * Declares a checked exception whose three constructors pass straight to Exception, so which field
 * clashed is known only from the message text.
 */
package be.mt.corelib.remote.exception;

/**
 * Checked exception meaning another user already has this phone number, login or email; the
 * message keeps the server text that says which.
 */
public class UserAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserAlreadyExistsException() {
		super();
	}

	public UserAlreadyExistsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UserAlreadyExistsException(String detailMessage) {
		super(detailMessage);
	}
}
