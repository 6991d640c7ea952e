/*
 * Holds the live state of one call. Number and direction are set together, and the user toggles
 * for mute, speaker, hold and rejection are kept as flags. startCall records a start time, from
 * which getDuration measures elapsed seconds each time it is called.
 */
package be.mt.corelib.model;

import java.util.Date;

public class CallData {
    public static final int CALL_STATE_CALLING = 0;
    public static final int CALL_STATE_CONNECTING = 1;
    public static final int CALL_STATE_EARLY = 2;
    public static final int CALL_STATE_CONFIRMED = 3;
    public static final int CALL_STATE_HANGUP = 4;
    public static final int CALL_STATE_INCOMING = 5;
    public static final int CALL_STATE_DISCONNECTED = 6;

    private boolean isMuted = false;
    private boolean isSpeakerMuted = false;
    private boolean isOnHold = false;
    private boolean isRejectedIncomingCall = false;
    private boolean isCallStarted = false;
    private String mNumber = null;
    /**
     * Stays -1 until setData runs; isMissed compares it with CALL_STATE_INCOMING.
     */
    private int mDirection = -1;
    private String mCallerName = "";
    /**
     * 0 means the call was never started; startCall is the only method that writes it.
     */
    private long mCreated = 0;
    private long mDuration = 0;


    /**
     * Number and direction are set only together here, and the direction value is stored as given.
     */
    public void setData(String number, int direction) {
        mNumber = number;
        mDirection = direction;
    }

    public void setMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setSpeakerMuted(boolean isSpeakerMuted) {
        this.isSpeakerMuted = isSpeakerMuted;
    }

    public boolean isSpeakerMuted() {
        return isSpeakerMuted;
    }

    public void setOnHold(boolean isOnHold) {
        this.isOnHold = isOnHold;
    }

    public boolean isOnHold() {
        return isOnHold;
    }

    public boolean isCallStarted() {
        return isCallStarted;
    }

    public String getNumber() {
        return mNumber;
    }

    public int getDirection() {
        return mDirection;
    }

    public void setCallerName(String callerName) {
        mCallerName = callerName;
    }

    public String getCallerName() {
        return mCallerName;
    }

    public boolean isRejectedIncomingCall() {
        return isRejectedIncomingCall;
    }

    public void setRejectedIncomingCall(boolean isRejectedIncomingCall) {
        this.isRejectedIncomingCall = isRejectedIncomingCall;
    }


    public boolean isMissed() {
        // Compares direction against a call state constant; a call counts as missed only when it
        // never started.
        return mCreated == 0 && mDirection == CALL_STATE_INCOMING;
    }

    public void startCall() {
        // A second startCall restarts the clock from the current time.
        mCreated = System.currentTimeMillis();
        isCallStarted = true;
    }

    public void endCall() {
        // Clears only the started flag; mCreated stays, so getDuration keeps counting from the
        // original start.
        isCallStarted = false;
    }

    public long getDuration() {
        if (mCreated != 0) {
            Date now = new Date();

            // Gives whole seconds, truncated: a call started 2500 ms ago gives 2. The result is
            // also kept in mDuration, which nothing else reads.
            mDuration = (now.getTime() - mCreated) / 1000;
        } else {
            mDuration = 0;
        }
        return mDuration;
    }
}
