/*
 * Computes a retry delay that starts at the initial value, doubles after each reported failure and
 * returns to the initial value on success. Callers report each outcome and then read
 * getRetryMillis.
 */
package be.mt.corelib.messaging.reconnect;

public class ProgressiveReconnectionStrategy implements ReconnectStrategy {

    private static final long DEFAULT_INITIAL_MILLIS = 1000L * 60L;
    private static final long DEFAULT_MAXIMUM_MILLIS = 1000L * 60L * 60L;

    private final long mInitialMillis;
    private final long mMaximumMillis;
    private long mCurrentDelayMillis;

    public ProgressiveReconnectionStrategy() {
        this(DEFAULT_INITIAL_MILLIS, DEFAULT_MAXIMUM_MILLIS);
    }

    public ProgressiveReconnectionStrategy(long initialMillis, long maximumMillis) {
        mInitialMillis = initialMillis;
        mMaximumMillis = maximumMillis;
        mCurrentDelayMillis = initialMillis;
    }

    @Override
    public void notifyConnectionSucceeded() {
        mCurrentDelayMillis = mInitialMillis;
    }

    @Override
    public void notifyConnectionFailed() {
        // Doubling stops only once the delay passes the maximum, so it can overshoot once. With
        // the defaults 60000 and 3600000, six failures give 3840000, and getRetryMillis returns
        // 3600000.
        if (mCurrentDelayMillis <= mMaximumMillis) {
            mCurrentDelayMillis *= 2L;
        }
    }

    @Override
    public long getRetryMillis() {
        return mCurrentDelayMillis > mMaximumMillis ? mMaximumMillis : mCurrentDelayMillis;
    }
}
