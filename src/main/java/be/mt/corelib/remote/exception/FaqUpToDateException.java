/*
 * Checked exception with no state of its own; its three constructors pass an optional message and
 * cause straight to Exception.
 */
package be.mt.corelib.remote.exception;

public class FaqUpToDateException extends Exception {

	private static final long serialVersionUID = 1L;

	public FaqUpToDateException() {
		super();
	}

	public FaqUpToDateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FaqUpToDateException(String detailMessage) {
		super(detailMessage);
	}
}
