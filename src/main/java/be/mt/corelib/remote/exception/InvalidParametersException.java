/*
 * Declares a checked exception that adds nothing to Exception beyond its three constructors;
 * methods that throw it must list it in their signatures.
 */
package be.mt.corelib.remote.exception;

/**
 * Checked exception meaning the server refused the request because its parameters are invalid.
 */
public class InvalidParametersException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidParametersException() {
		super();
	}

	public InvalidParametersException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidParametersException(String detailMessage) {
		super(detailMessage);
	}
}
