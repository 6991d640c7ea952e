/*
 * Contract for reconnect delays: report each connection outcome, then read the wait.
 */
package be.mt.corelib.messaging.reconnect;

public interface ReconnectStrategy {
    public void notifyConnectionSucceeded();
    public void notifyConnectionFailed();
    public long getRetryMillis();
}
