/*
 * Plain checked exception with no extra fields; each constructor forwards the optional detail
 * message and cause to Exception unchanged.
 */
package be.mt.corelib.remote.exception;

public class PromoCodeAlreadyUsedException extends Exception {

	private static final long serialVersionUID = 1L;

	public PromoCodeAlreadyUsedException() {
		super();
	}

	public PromoCodeAlreadyUsedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PromoCodeAlreadyUsedException(String detailMessage) {
		super(detailMessage);
	}
}
