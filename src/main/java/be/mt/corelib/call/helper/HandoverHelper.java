/*
 * Moves an ongoing SIP call to the cellular network. handoverToGSM checks for a ready SIM and
 * allowed roaming, dials the handover number through the first activity that handles a call
 * intent, asks the SIP core to hand over, then blocks on this object's monitor.
 * notifyStateChanged, called from another thread, wakes it on handover done or on disconnect; only
 * the done state lets handoverToGSM return normally.
 */
package be.mt.corelib.call.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import be.mt.cherry.CherryLocationManager;
import be.mt.corelib.call.SipCore;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DebugLog;

import java.util.List;

public class HandoverHelper {
	
	private static final String PHONE_DATA_PREFIX = "tel:";
	/**
	 * Default wait of 20 seconds for the core to report the handover as done.
	 */
	private static final long DEFAULT_TIMEOUT_MILLIS = 20000;
	
	private boolean mHandoverDone = false;
	private final SipCore mCore;
	private final Context mContext;
	private final long mTimeout;
	
	public HandoverHelper(SipCore core, Context context) {
		mCore = core;
		mContext = context;
		mTimeout = DEFAULT_TIMEOUT_MILLIS;
	}
	
	public HandoverHelper(SipCore core, Context context, long timoutMillis) {
		mCore = core;
		mContext = context;
		mTimeout = timoutMillis;
	}

	/**
	 * True only when checkTelephony passes; the handover number is not checked here.
	 */
	public boolean getHandoverAvailable() {
		boolean available = false;
		try {
			checkTelephony();
			available = true;
		} catch (HandoverException e) {}
		return available;
	}

	public boolean getHandoverDone() {
		return mHandoverDone;
	}

	public synchronized void handoverToGSM() throws HandoverException {
		
		checkTelephony();
		
		CherryLocationManager mgr = new CherryLocationManager(mContext);
		String handoverNumber = mgr.getHandoverNumberToGSM();
		
		if(TextUtils.isEmpty(handoverNumber))
			throw new HandoverException(HandoverException.Reason.UNKNOWN);
		
		callOnGSM();
		
		mCore.handover0();
		
		try {
			// Waits at most mTimeout ms; a disconnect wakes it early with mHandoverDone still
			// false, which ends in an UNKNOWN exception.
			wait(mTimeout);
		} catch (InterruptedException e) {
			// An interrupt is only logged; the outcome still rests on mHandoverDone.
			DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- HANDOVER_TIMEOUT");
		}
		if(!mHandoverDone)
			throw new HandoverException(HandoverException.Reason.UNKNOWN);
	}
	
	public synchronized void notifyStateChanged(SipCore.ECallState state) {
		if(state == SipCore.ECallState.eCSHandoverDone) {
			mHandoverDone = true;
			notify();
		}
		if(state == SipCore.ECallState.eCSDisconnected) {
			notify();
		}
	}
	
	private void callOnGSM() {
		
		String handoverNumber = new CherryLocationManager(mContext).getHandoverNumberToGSM();
		
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Uri.encode escapes characters such as '+' and spaces, so "+32 2" becomes tel:%2B32%202.
		intent.setData(Uri.parse(PHONE_DATA_PREFIX + Uri.encode(handoverNumber)));
		
		// Get a list of all apps that can handle a call intent
		List<ResolveInfo> callAppsList = mContext.getPackageManager().queryIntentActivities(intent, 0);
		if(callAppsList.isEmpty()) {
			DebugLog.e("No activity resolves the call intent for handover");
			return;
		}
		// The first matching activity becomes the explicit target, so no chooser is shown.
		ResolveInfo info = callAppsList.get(0);
		intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
		try {
			mContext.startActivity(intent);
		} catch (SecurityException e) {
			DebugLog.e("SecurityException while trying to handover");
		}
	}
	
	private void checkTelephony() throws HandoverException {
		TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(manager == null)
			throw new HandoverException(HandoverException.Reason.NO_TELEPHONY);
		if(manager.getSimState() != TelephonyManager.SIM_STATE_READY)
			throw new HandoverException(HandoverException.Reason.NO_TELEPHONY);
		// Roaming blocks handover unless the user preference allows it; this check runs only after
		// the SIM is known to be ready.
		if(manager.isNetworkRoaming() && !Prefs.isHandoverRoamingAllowed(mContext))
			throw new HandoverException(HandoverException.Reason.ROAMING);
	}

	public static class HandoverException extends Exception {

		private static final long serialVersionUID = 1L;
		private final Reason mReason;
		
		public HandoverException(Reason reason) {
			mReason = reason;
		}
		
		public Reason getReason() {
			return mReason;
		}
		
		public static enum Reason {
			NO_TELEPHONY, ROAMING, UNKNOWN
		}
	}
}
