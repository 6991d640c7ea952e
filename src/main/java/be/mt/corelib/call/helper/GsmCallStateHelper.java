/*
 * Watches the cellular call state and adjusts the given SIP call. An IP2IP call, or no call, is
 * stopped as soon as the phone leaves idle. Any other call type is put on hold while the cellular
 * call lasts and resumed when the phone returns to idle. initialize registers the listener with
 * TelephonyManager and clear unregisters it, so the two must be paired.
 */
package be.mt.corelib.call.helper;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import be.mt.corelib.call.Call;
import be.mt.corelib.util.DebugLog;

@SuppressWarnings("deprecation")
public class GsmCallStateHelper {
	
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mListener;
	private final Call mCall;
	/**
	 * Set only when this helper placed the call on hold, so returning to idle resumes just that
	 * hold and leaves a hold set elsewhere alone.
	 */
	private boolean mHoldFlag;
	private boolean mStopFlag;
	
	public GsmCallStateHelper(Context c, Call call) {
		mCall = call;
		try {
			// If building the listener throws, mListener stays null and both initialize and clear
			// do nothing.
			mListener = new MyPhoneStateListener();
		} catch (NullPointerException e) {
			DebugLog.w(DebugLog.CATEGORY_CALL, "cannot initialize PhoneStateListener", e);
		}
		mTelephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public void initialize() {
		if (mListener != null) {
			mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	public void clear() {
		if (mListener != null) {
			mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			try {
				if (mCall == null || mCall.getType() == Call.Type.IP2IP) {
					// stop SIP call if GSM call starts
					if (mCall != null && state != TelephonyManager.CALL_STATE_IDLE && !mCall.isFinished() && !mCall.isHandingOver()) {
						mCall.stopAsync();
						mStopFlag = true;
					}
				} else {
					// hold the call while a GSM call is active, resume it afterwards
					if (state == TelephonyManager.CALL_STATE_IDLE) {
						if (mHoldFlag) {
							mCall.setHoldActive(false);
							mHoldFlag = false;
						}
					} else {
						if (!mCall.getHoldActive() && !mCall.isHandingOver()) {
							mCall.setHoldActive(true);
							mHoldFlag = true;
						}
					}
				}
			} catch (HoldHelper.HoldException e) {
				// ignore
			}
		}
	}
}
