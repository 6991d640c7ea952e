/*
 * Checked exception with no state of its own; its constructors pass the optional message and cause
 * to Exception.
 */
package be.mt.corelib.remote.exception;

public class MaxDevicesException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaxDevicesException() {
		super();
	}

	public MaxDevicesException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MaxDevicesException(String detailMessage) {
		super(detailMessage);
	}
}
