/*
 * Maps a SIP response code to the kind of error the caller should handle.
 */
package be.mt.corelib.strategy;

import android.content.Context;

public interface SipErrorStrategy {
    public enum ErrorType {
        ERROR, CLIENT, SERVER, GLOBAL, NO_ERROR, NOT_VERIFIED, USER_SUSPENDED, UNAUTHORIZED, CALLEE_HANGUP, TIMEOUT, MAX_CALL_DURATION_REACHED;
    }

    ErrorType getErrorType(Context ctx, int code);
}
