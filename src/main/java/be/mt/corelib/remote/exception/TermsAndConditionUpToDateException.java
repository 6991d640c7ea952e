/*
 * Checked exception with no fields beyond Exception's; each of its three constructors hands the
 * optional message and cause unchanged to the superclass.
 */
package be.mt.corelib.remote.exception;

public class TermsAndConditionUpToDateException extends Exception {

	private static final long serialVersionUID = 1L;

	public TermsAndConditionUpToDateException() {
		super();
	}

	public TermsAndConditionUpToDateException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TermsAndConditionUpToDateException(String detailMessage) {
		super(detailMessage);
	}
}
