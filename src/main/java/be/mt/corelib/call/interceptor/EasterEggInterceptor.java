/*
 * Turns certain dialed codes into hidden actions instead of calls: opening diagnostic screens,
 * restarting messaging, syncing tags, resetting provisioning or toggling codec display. Only the
 * quick outgoing check acts. Each helper compares the whole dialed string exactly and, on a match,
 * throws a CallException to stop the call, with an intent when a screen must open. IP2IP calls
 * skip every code.
 */
package be.mt.corelib.call.interceptor;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import be.mt.corelib.activity.CpuActivity;
import be.mt.corelib.activity.SuperuserActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.CallInterceptor;
import be.mt.corelib.prefs.Prefs;

/**
 * Checks for easter eggs keywords.
 */
public class EasterEggInterceptor implements CallInterceptor {
	private final Context mContext;
	
	public EasterEggInterceptor(Context context) {
		mContext = context;
	}

	@Override
	public void checkOutgoing(Call call) throws CallException {
		// Not implemented.
	}

	@Override
	public void checkIncoming(Call call) throws CallException {
		// Not implemented.
	}

	@Override
	public String quickCheckOutgoing(String start,Call.Type callType) throws CallException {
		/* If this is an IP2IP call, we do not need to check for easter eggs */
		if(callType != Call.Type.IP2IP) {
			// The codes are distinct and matched exactly, so at most one helper throws and the
			// helpers after it never run.
			checkSyncTags(start);
			checkSuperUser(start);
			checkResetXMPP(start);
			checkLogout(start);
			checkToggleCodecDisplay(start);
		}
		return null;
	}

	private void checkSuperUser(String start) throws CallException {
		if (start.equals("##4242##") || start.equals("***787378737###")) {
			Intent intent = new Intent(mContext, SuperuserActivity.class);
			// NEW_TASK lets the screen start from a non-activity context, and NO_HISTORY keeps it
			// off the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_NO_HISTORY);
			throw new CallException(intent);
		} else 
			if(start.equals("##2785623##")){
				Intent intent = new Intent(mContext, CpuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
				throw new CallException(intent);
		}
	}

	private void checkResetXMPP(String start) throws CallException {
		if (start.equals("##4343##")) {
			if (BaseApplication.App.MessageManager != null) {
				// The disable/enable restart runs on its own thread so dialing does not wait, and
				// the exception below is thrown even when the manager is null.
				new Thread(new Runnable() {
					public void run() {
						BaseApplication.App.MessageManager.setEnabled(false);
						BaseApplication.App.MessageManager.setEnabled(true);
					}
				}).start();
			}
			throw new CallException();
		}
	}

	private void checkToggleCodecDisplay(String start) throws CallException {
		if (start.equals("##26332##")) {
			// Flips the stored preference and toasts the new state, for example OFF becomes ON.
			if (!Prefs.isDisplayCodecEnabled(mContext)) {
				Prefs.setDisplayCodec(mContext, true);
				Toast.makeText(mContext, "Display codec: ON", Toast.LENGTH_LONG)
						.show();
			} else {
				Prefs.setDisplayCodec(mContext, false);
				Toast.makeText(mContext, "Display codec: OFF", Toast.LENGTH_LONG)
						.show();
			}
			throw new CallException();
		}
	}

	private void checkLogout(String start) throws CallException {
		if (start.equals("###7446688###")) {
			Intent i = BaseApplication.App.ProvisioningManager.reset();
			// Only NEW_TASK is set here, so unlike the diagnostic screens this one keeps history.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			throw new CallException(i);
		}
	}

	private void checkSyncTags(String start) throws CallException {
		if(start.equals("##426##")){
			// Like the other codes, an exception without an intent just stops the call.
			BaseApplication.App.TaggingManager.syncTags();
			throw new CallException();
		}
	}

}
