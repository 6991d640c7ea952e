/*
 * Puts a SIP call on hold or resumes it and blocks until the core confirms. setHoldActive asks the
 * core, then waits on this object's monitor for up to five seconds. notifyStateChanged is fed with
 * core call states; it updates mHoldActive and wakes the waiter through notifyHoldFinished.
 */
package be.mt.corelib.call.helper;

import be.mt.corelib.call.Call;
import be.mt.corelib.call.SipCore;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.Waiter;

public class HoldHelper {
	
	public void setHoldActive(final boolean hold) throws HoldException {
		if (mHoldActive != hold) {
			DebugLog.i(DebugLog.CATEGORY_CALL, "---------------HOLD START (" + hold + ")");
			synchronized (this) {
				mHoldOperationOngoing = true;
				// The core request is also made under the Call's monitor, so other code locking
				// the same Call cannot interleave with it.
				synchronized (mCall) {
					if (hold) {
						mCore.hold0();
					} else {
						mCore.unhold0();
					}
				}
				try {
					Waiter.waitForCondition(this, HOLD_TIMEOUT,
						new Waiter.Condition() {
							@Override
							public boolean condition() {
								return mHoldActive == hold;
							}
						}
					);
				} catch (InterruptedException e) {
					// Interruption is rethrown unchecked, so callers only handle HoldException,
					// which signals the timeout.
					throw new RuntimeException(e);
				} catch (Waiter.WaitException e) {
					DebugLog.i(DebugLog.CATEGORY_CALL, "---------------HOLD TIMEOUT");
					throw new HoldException();
				}
			}
			DebugLog.i(DebugLog.CATEGORY_CALL, "---------------HOLD END");
		}
	}
	
	public boolean getHoldActive() {
		return mHoldActive;
	}
	
	public void notifyStateChanged(SipCore.ECallState state) {
		if (state == SipCore.ECallState.eCSConnecting)
			return;
		if (state == SipCore.ECallState.eCSConfirmed)
			mHoldActive = false;
		if (state == SipCore.ECallState.eCSHold)
			mHoldActive = true;
		// Transitional states neither change the flag nor wake the waiter. Any other state, such
		// as a disconnect, wakes it so the condition is checked again.
		if (state == SipCore.ECallState.eCSHolding || state == SipCore.ECallState.eCSUnholding)
			return;
		notifyHoldFinished();
	}

	private synchronized void notifyHoldFinished() {
		if (mHoldOperationOngoing) {
			notify();
			mHoldOperationOngoing = false;
		}
	}
	
	public HoldHelper(SipCore sipCore, Call call) {
		mCore = sipCore;
		mCall = call;
	}

	public static class HoldException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	private static final long HOLD_TIMEOUT = 5000;
	
	private boolean mHoldActive = false;
	private boolean mHoldOperationOngoing = false;
	private final SipCore mCore;
	private final Call mCall;
}
