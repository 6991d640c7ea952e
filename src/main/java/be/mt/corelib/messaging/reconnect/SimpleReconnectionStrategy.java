package be.mt.corelib.messaging.reconnect;

/**
 * Always returns the same delay, whatever the outcome reports.
 */
public class SimpleReconnectionStrategy implements ReconnectStrategy {

    private final long mDelayMillis;

    public SimpleReconnectionStrategy(long delayMillis) {
        mDelayMillis = delayMillis;
    }

    @Override
    public void notifyConnectionSucceeded() {
        // this is simple, we don't care
    }

    @Override
    public void notifyConnectionFailed() {
        // this is simple, we don't care
    }

    @Override
    public long getRetryMillis() {
        return mDelayMillis;
    }
}
