/*
 * Checked exception with no fields beyond Exception's; each of the three constructors forwards the
 * optional message and cause unchanged to the superclass.
 */
package be.mt.corelib.remote.exception;

public class IdentityAreadyVerifiedException extends Exception {

	private static final long serialVersionUID = 1L;

	public IdentityAreadyVerifiedException() {
		super();
	}

	public IdentityAreadyVerifiedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IdentityAreadyVerifiedException(String detailMessage) {
		super(detailMessage);
	}
}
