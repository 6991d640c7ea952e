/*
 * Immutable status made only through the three static factories, since the constructor is private.
 * ACTIVE carries a null reason and code; INACTIVE and PENDING carry the ones the caller passes.
 */
package be.mt.corelib.model;

public class Status{

    public enum INACTIVE_CODE{
    	DELETED, SUSPENDED, DEVICE_PENDING, DEVICE_DISABLED, DEVICE_DELETED;
    }
	
	private final State mState;
	private final String mReason;
	/**
	 * A plain string; nothing here checks it against INACTIVE_CODE.
	 */
	private final String mCode;
	
	private Status(State state, String reason, String code) { 
		mState = state;
		mReason = reason;
		mCode = code;
	}
	
	public static Status getActiveStatus() {
		return new Status(State.ACTIVE, null, null);
	}
	
	public static Status getInactiveStatus(String reason, String code) {
		return new Status(State.INACTIVE, reason, code);
	}
	
	public static Status getPendingStatus(String reason, String code){
		return new Status(State.PENDING, reason, code);
	}
	
	public State getState() {
		return mState;
	}
	
	public String getReason() {
		return mReason;
	}
		
	public String getCode() {
		return mCode;
	}

	public enum State {
		ACTIVE,
		INACTIVE,
		PENDING
	}
}
