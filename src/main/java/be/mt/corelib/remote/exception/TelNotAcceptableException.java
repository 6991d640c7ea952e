/*
 * Plain checked exception with no extra fields; its constructors forward an optional detail
 * message and cause to Exception unchanged.
 */
package be.mt.corelib.remote.exception;

public class TelNotAcceptableException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelNotAcceptableException() {
		super();
	}

	public TelNotAcceptableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TelNotAcceptableException(String detailMessage) {
		super(detailMessage);
	}
}
