/*
 * Blocks the caller while holding the owner's monitor until a condition holds or a timeout passes.
 * Code that changes the watched state can call notify on the same owner to wake it early;
 * otherwise each wait ends when the remaining time runs out. A timeout is signalled with
 * WaitException.
 */
package be.mt.corelib.util;

/**
 * Implements a waiter that waits for a condition
 */
public final class Waiter {
    final private Object mOwner;

    private Waiter(final Object owner) {
        mOwner = owner;
    }

    private void waitForCondition(final long dwTimeout, final Condition condition)
        throws InterruptedException, WaitException {
        // The condition is checked under the owner's lock, so it sees changes made by code
        // synchronized on the same object.
        synchronized (mOwner) {
            final long ms0 = System.currentTimeMillis();
            for (; ; ) {
                if (condition.condition()) {
                    return;
                }
                // Elapsed and remaining time
                long ms1 = System.currentTimeMillis() - ms0;
                long ms2 = dwTimeout - ms1;
                // Waits at most the remaining time, and at least 1 ms, because wait(0) would have
                // no time limit.
                mOwner.wait(ms2 > 0 ? ms2 : 1);
                // Fast check
                if (condition.condition()) {
                    return;
                }
                // Did we time out?
                if (ms1 > dwTimeout) {
                    throw new WaitException();
                }
            }
        }
    }

    public static void waitForCondition(final Object Owner, final long dwTimeout,
                                        final Condition condition) throws WaitException, InterruptedException {
        final Waiter w = new Waiter(Owner);
        w.waitForCondition(dwTimeout, condition);
    }

    public interface Condition {
        boolean condition();
    }

    public static class WaitException extends Exception {
    };
}
