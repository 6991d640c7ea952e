/*
 * Checked exception with no state of its own; its constructors pass the optional message and cause
 * to Exception.
 */
package be.mt.corelib.remote.exception;

public class TechErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public TechErrorException() {
		super();
	}

	public TechErrorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TechErrorException(String detailMessage) {
		super(detailMessage);
	}
}
