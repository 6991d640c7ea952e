/*
 * Checked exception a diagnostic test throws to signal failure; it carries nothing beyond an
 * optional message.
 */
package be.mt.corelib.doctor;

public class DoctorException extends Exception {
	
	/**
	 * Default version UID
	 */
	private static final long serialVersionUID = 1L;
	
	public DoctorException() {
		super();
	}
	
	public DoctorException(String message) {
		super(message);
	}
}
