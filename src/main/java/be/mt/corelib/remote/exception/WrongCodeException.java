/*
 * Checked exception carrying an int count named remaining, which getRemaining returns. Every
 * constructor requires that count, so each throw site must supply one.
 */
package be.mt.corelib.remote.exception;

public class WrongCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored exactly as given, with no range check, so zero or negative values pass through
	 * unchanged.
	 */
	private final int mRemaining;

	public WrongCodeException(int remaining) {
		super();
		mRemaining = remaining;
	}

	public WrongCodeException(String message, int remaining) {
		super(message);
		mRemaining = remaining;
	}

	public WrongCodeException(String detailMessage, Throwable throwable, int remaining) {
		super(detailMessage, throwable);
		mRemaining = remaining;
	}

	public int getRemaining() {
		return mRemaining;
	}

}
