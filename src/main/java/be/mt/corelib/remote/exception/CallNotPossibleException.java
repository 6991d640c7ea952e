/*
 * Checked exception that carries a Reason saying why a call was refused. CallAuthorizationRPC
 * chooses the Reason by finding a constant's name inside an RPC error message. Every constructor
 * stores the given Reason as is, and getReason returns it unchanged.
 */
package be.mt.corelib.remote.exception;

public class CallNotPossibleException extends Exception {

	/**
	 * Constant names are matched as substrings of server messages in this declaration order, so
	 * renaming or reordering a constant changes which message maps to which reason.
	 */
	public static enum Reason {
		
		DESTINATION_NOT_ALLOWED,
		ENDUSER_STATUS_ARCHIVED,
		ENDUSER_STATUS_DELETED,
		ENDUSER_STATUS_PENDING,
		ENDUSER_STATUS_SUSPENDED,
		NO_ACTIVE_PLAN,
		NO_MORE_CALLS,
		NO_MORE_MINUTES,
		OUT_OF_TIMEFRAME,
		SUBSCRIBER_STATUS_DELETED,
		SUBSCRIBER_STATUS_DISABLED,
		SUBSCRIBER_STATUS_PENDING
		;
	}

	private static final long serialVersionUID = 1L;
	private final Reason mReason;

	public CallNotPossibleException(Reason reason) {
		super();
		mReason = reason;
	}

	public CallNotPossibleException(Reason reason, Throwable throwable) {
		super(throwable);
		mReason = reason;
	}

	public CallNotPossibleException(Reason reason, String message) {
		super(message);
		mReason = reason;
	}
	
	public CallNotPossibleException(Reason reason, String message, Throwable cause) {
		super(message, cause);
		mReason = reason;
	}

	public Reason getReason() {
		return mReason;
	}
}
