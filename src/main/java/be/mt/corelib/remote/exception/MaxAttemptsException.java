/*
 * Plain checked exception with no extra state; its constructors forward an optional detail message
 * and cause to Exception unchanged.
 */
package be.mt.corelib.remote.exception;

public class MaxAttemptsException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaxAttemptsException() {
		super();
	}

	public MaxAttemptsException(String detailMessage) {
		super(detailMessage);
	}

	public MaxAttemptsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	

}
