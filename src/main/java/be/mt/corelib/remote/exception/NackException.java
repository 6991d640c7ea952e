/*
 * Checked exception that carries one of four Reason values, chosen by whoever throws it and
 * returned unchanged by getReason. The constructors differ only in which message and cause reach
 * Exception.
 */
package be.mt.corelib.remote.exception;

public class NackException extends Exception {

	public static enum Reason {
		
		PENDING_ORDER, DEVICE_NOT_PRESENT, DEVICE_ALREADY_ADDED, UNKNOWN
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Final and set by every constructor, so an instance's reason never changes after
	 * construction.
	 */
	private final Reason mReason;

	public NackException(Reason reason) {
		super();
		mReason = reason;
	}

	public NackException(Reason reason, Throwable throwable) {
		super(throwable);
		mReason = reason;
	}

	public NackException(Reason reason, String message) {
		super(message);
		mReason = reason;
	}

	public NackException(Reason reason, String message, Throwable cause) {
		super(message, cause);
		mReason = reason;
	}

	public Reason getReason() {
		return mReason;
	}
	
}
