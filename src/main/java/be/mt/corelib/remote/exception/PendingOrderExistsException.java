/*
 * Plain checked exception with no extra fields; each constructor forwards the optional detail
 * message and cause to Exception unchanged.
 */
package be.mt.corelib.remote.exception;

public class PendingOrderExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public PendingOrderExistsException() {
		super();
	}

	public PendingOrderExistsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PendingOrderExistsException(String detailMessage) {
		super(detailMessage);
	}
}
