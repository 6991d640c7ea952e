package be.mt.corelib.call.interceptor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.activity.MainActivityCore;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.CallInterceptor;
import be.mt.corelib.call.helper.ConnectivityHelper;

import java.util.List;

/**
 * Call interceptor checking if the network is available for calling.
 */
public class NetworkTypeInterceptor implements CallInterceptor {
	private final Context mContext;
	private final ConnectivityManager mManager;
	private final boolean mAllowFallback;

	/**
	 * Standard constructor.
	 * 
	 * @param context
	 *            a valid context.
	 */
	public NetworkTypeInterceptor(Context context) {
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
	public NetworkTypeInterceptor(Context context, boolean allowFallback) {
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
	public String quickCheckOutgoing(String start, Call.Type callType)
			throws CallException {

		/* check if an IP connection is present */
		if (!ConnectivityHelper.hasIpNetwork(mContext)) {
			// The no-network case shows the "call on GSM" title and text; the
			// connection-unsuitable case uses the "could not call" texts.
			throw new CallException(getDialogIntent(start, true), "No available connection at all");
			
		/* if present, check if it is compatible with calls */ 
		} else if (!ConnectivityHelper.hasIpNetworkForCalls(mContext)) {
			// An IP network exists but ConnectivityHelper rejects it for calls.
			throw new CallException(getDialogIntent(start, false), "The available connection is not valid");
		}

		return null;
	}

	/**
	 * Returns an {@link Intent} to towards an error dialog.
	 * 
	 * @param number
	 *            the number that was dialed.
	 * @param noNetwork
	 *            true if no IP network is available at all.
	 * @return the corresponding {@link Intent}.
	 */
	protected Intent getDialogIntent(String number, boolean noNetwork) {
		int title;
		int message;
		// Title and message always come from the same branch of noNetwork, so they never mix.
		if (noNetwork) {
			title = R.string.no_connection_dialog_call_on_gsm;
		} else {
			title = R.string.no_connection_dialog_could_not_call;
		}
		if(noNetwork) {
			message = R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app;
		} else {
			message = R.string.key_90_1_6_1_no_connection_dialog_could_not_call;
		}
		
		/*
		 * Fallback is allowed, create intent containing buttons to call over
		 * the normal GSM network.
		 */
		return mAllowFallback ? getDialogIntentWithFallback(number, title,
				message) : getDialogIntentNoFallback(title, message);
	}

	/**
	 * Returns a single button intent to a Dialog showing the given title and
	 * text.
	 * 
	 * @param titleResourceId
	 *            the resource ID of the title String.
	 * @param textResourceId
	 *            the resource ID of the texr String.
	 * @return the corresponding {@link Intent}.
	 */
	protected Intent getDialogIntentNoFallback(int titleResourceId,
			int textResourceId) {
		Intent result = DialogActivity.getOkButtonIntent(mContext,
				titleResourceId, textResourceId, null, null);
		return result;
	}

	/**
	 * Returns a two button intent to a Dialog showing the given title and text.
	 * One button will dial the number through the GSM network and the other
	 * button will cancel the call.
	 * 
	 * @param titleResourceId
	 *            the resource ID of the title String.
	 * @param textResourceId
	 *            the resource ID of the text String.
	 * @return the corresponding {@link Intent}.
	 */
	protected Intent getDialogIntentWithFallback(String number,
			int titleResourceId, int textResourceId) {
		/* Create an intent for GSM calling */
		Intent negativeIntent = getNativeDialIntent(number);

		// This button reopens the main activity with the flag asking it to turn on mobile data and
		// retry the call to this number.
		Intent possitiveIntent = new Intent(mContext,
				MainActivityCore.class);
		possitiveIntent
				.putExtra("EXTRA_TURN_ON_3G_AND_MAKE_CALL", true);
		// The data is the encoded number alone, without a tel: scheme, e.g. "+32 2" becomes
		// "%2B32%202".
		possitiveIntent.setData(Uri.parse(Uri.encode(number)));

		/* Create the intent to the Dialog activity */
		Intent result = DialogActivity.getTwoButtonIntent(mContext,
				titleResourceId, textResourceId, R.string.ok,
				R.string.no_connection_dialog_button_gsm_call, null,
				possitiveIntent, negativeIntent);

		return result;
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

		// The first resolved activity is pinned as the explicit target so that no chooser is
		// shown; an empty result yields null.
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
