/*
 * Checked exception with no state of its own; its three constructors pass an optional message and
 * cause straight to Exception.
 */
package be.mt.corelib.remote.exception;

public class UserSuspendedException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserSuspendedException() {
		super();
	}

	public UserSuspendedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UserSuspendedException(String detailMessage) {
		super(detailMessage);
	}
}
