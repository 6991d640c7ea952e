/*
 * Plain checked exception with no extra fields; its constructors forward an optional detail
 * message and cause to Exception unchanged.
 */
package be.mt.corelib.remote.exception;

public class WrongFixedCliException extends Exception {

	private static final long serialVersionUID = 1L;

	public WrongFixedCliException() {
		super();
	}

	public WrongFixedCliException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WrongFixedCliException(String detailMessage) {
		super(detailMessage);
	}

}
