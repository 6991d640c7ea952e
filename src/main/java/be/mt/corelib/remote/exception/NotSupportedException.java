/*
 * Declares a checked exception with the standard message and cause constructors; it carries no
 * data other than what Exception already holds.
 */
package be.mt.corelib.remote.exception;

/**
 * Checked exception meaning the server does not support the requested operation or value.
 */
public class NotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotSupportedException() {
		super();
	}

	public NotSupportedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NotSupportedException(String detailMessage) {
		super(detailMessage);
	}
}
