/*
 * Checked exception with no fields beyond Exception's; each of its three constructors hands the
 * optional message and cause unchanged to the superclass.
 */
package be.mt.corelib.remote.exception;

public class IdentityVerificationExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public IdentityVerificationExpiredException() {
		super();
	}

	public IdentityVerificationExpiredException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IdentityVerificationExpiredException(String detailMessage) {
		super(detailMessage);
	}
}
