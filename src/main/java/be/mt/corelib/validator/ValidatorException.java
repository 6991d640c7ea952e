/*
 * Declares a checked exception with the standard three constructors; as a checked type, it must
 * appear in the signature of any isValid that throws it.
 */
package be.mt.corelib.validator;

/**
 * Checked exception a validator throws when it cannot check the value; Validate shows its message
 * as the view error.
 */
public class ValidatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidatorException() {
		super();
	}

	public ValidatorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ValidatorException(String detailMessage) {
		super(detailMessage);
	}
}
