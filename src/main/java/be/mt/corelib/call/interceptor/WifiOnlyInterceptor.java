package be.mt.corelib.call.interceptor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.CallInterceptor;

import java.util.List;

/**
 * Call interceptor checking if the available connection supports WiFi calling.
 */
public class WifiOnlyInterceptor implements CallInterceptor {
	private final Context mContext;
	private final ConnectivityManager mManager;
	private final boolean mAllowFallback;

	/**
	 * Standard constructor.
	 * 
	 * @param context
	 *            a valid context.
	 */
	public WifiOnlyInterceptor(Context context) {
		mContext = context;
		mManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mAllowFallback = true;
	}

	/**
	 * Constructor allowing to choose whether a fallback to native UI dialog
	 * must be proposed to user or not.
	 * 
	 * @param context
	 *            a valid context.
	 * @param allowFallback
	 *            true to offer fallback to native dialog to user, false to
	 *            disable it.
	 */
	public WifiOnlyInterceptor(Context context, boolean allowFallback) {
		mContext = context;
		mManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mAllowFallback = allowFallback;
	}

	@Override
	public void checkOutgoing(Call call) throws CallException {
		// This check is already done in the quick check function
	}

	@Override
	public void checkIncoming(Call call) throws CallException {
		// No interception of incoming calls
	}

	@Override
	public String quickCheckOutgoing(String start,Call.Type callType)
			throws CallException {
		
		// A null active network means no connection at all.
		NetworkInfo info = mManager.getActiveNetworkInfo();

		/* check if any IP connection is present */
		if (info == null) {
			throw new CallException(getDialogIntent(start),"No internet connection available");
		}

		/* if present, check if it is of WiFi type */
		boolean validType = (info.getType() == ConnectivityManager.TYPE_WIFI);
		// A Wi-Fi network that is present but not yet connected is refused as well.
		if (!validType || !info.isConnected()) {
			throw new CallException(getDialogIntent(start),"The available connection is not valid: " + info.getTypeName());
		}

		return null;
	}


	/**
	 * Returns an {@link Intent} to towards an error dialog.
	 * 
	 * @param number
	 *            the number that was dialed.
	 * @return the corresponding {@link Intent}.
	 */
	protected Intent getDialogIntent(String number) {
		/*
		 * Fallback is allowed, create intent containing buttons to call over
		 * the normal GSM network.
		 */
		return mAllowFallback ? getDialogIntentWithFallback(number)
				: getDialogIntentNoFallback();
	}

	/**
	 * Returns a single button intent to a Dialog telling the user that the
	 * call could not be made.
	 * 
	 * @return the corresponding {@link Intent}.
	 */
	protected Intent getDialogIntentNoFallback() {
		Intent result = DialogActivity.getOkButtonIntent(mContext,
				R.string.no_connection_dialog_could_not_call,
				R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app, null, null);
		return result;
	}

	/**
	 * Returns a two button intent to a Dialog showing the given title and text.
	 * One button will dial the number through the GSM network and the other
	 * button will cancel the call.
	 * 
	 * @param number
	 *            the number to dial through the GSM network.
	 * @return the corresponding {@link Intent}.
	 */
	protected Intent getDialogIntentWithFallback(String number) {
		/* Create an intent for GSM calling */
		Intent positiveIntent = getNativeDialIntent(number);
		int textId;
		int titleId;
		// On tablets the tablet-specific title and text are used.
		if (BaseApplication.getInstance(mContext).isRunningOnTablet()) {
			titleId = R.string.no_connection_dialog_could_not_call_tablet;
			textId = R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app_tablet;
		} else {
			titleId = R.string.no_connection_dialog_could_not_call;
			textId = R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app;
		}
		// The positive button starts the native dial intent, which may be null when no dialer
		// exists; cancel has no intent.
		return DialogActivity.getTwoButtonIntent(mContext, titleId, textId,
				R.string.ok,
				R.string.cancel,
				null, positiveIntent, null);
	}

	/**
	 * Gets synchronously a native intent calling the specified number. If more
	 * than one call application is available this returns the default one.
	 * 
	 * @param number
	 *            the number to dial.
	 * @return the native {@link Intent}, or null in case no call application
	 *         was found.
	 */
	private Intent getNativeDialIntent(String number) {
		Intent result = new Intent(Intent.ACTION_CALL);
		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		result.setData(Uri.parse("tel:" + Uri.encode(number)));

		// The first resolved activity is pinned as the explicit target; an empty result yields
		// null.
		List<ResolveInfo> callAppsList = mContext.getPackageManager()
				.queryIntentActivities(result, 0);
		if (callAppsList == null || callAppsList.isEmpty()) {
			return null;
		}
		// Taking the default app for calls, it can be the system dialer
		ResolveInfo info = callAppsList.get(0);
		result.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

		return result;
	}
}
