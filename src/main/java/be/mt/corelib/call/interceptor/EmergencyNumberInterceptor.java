package be.mt.corelib.call.interceptor;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.CallInterceptor;
import be.mt.corelib.util.SimUtils;

/**
 * Class intercepting calls to emergency numbers.
 */
public class EmergencyNumberInterceptor implements CallInterceptor {
	private final Context mContext;
	private final String[] mNumbers;

	/**
	 * Standard constructor.
	 * 
	 * @param context
	 *            a valid context.
	 */
	public EmergencyNumberInterceptor(Context context) {
		mContext = context;
		mNumbers = mContext.getResources().getStringArray(R.array.emergency_numbers);
	}

	@Override
	public void checkOutgoing(Call call) throws CallException {
		/* This check is already done by the quick check. */
	}

	@Override
	public void checkIncoming(Call call) throws CallException {
		/* No interception of incoming calls. */
	}

	@Override
	public String quickCheckOutgoing(String start, Call.Type callType)
			throws CallException {
		if(callType == Call.Type.IP2IP){
			return null;
		}
		for (String numbers : mNumbers) {
			// This is a prefix match, so for example "112" also catches "1125"; the first matching
			// entry decides.
			if (start.startsWith(numbers)) {
				/*
				 * Check if the SIM card is accessible. If not, throw an intent so
				 * that a dialog is shown to the user.
				 */
				if (SimUtils.isSimCardValid(mContext)) {
					// With a usable SIM the call is handed to the GSM dialer, and callGsm returns
					// null for "112" when it has dialed it through the native dialer itself.
					Intent i = SpecialNumberInterceptor.callGsm(start, mContext);
					throw new CallException(i);
				} else {
					// Without a SIM only an informative dialog is shown and no call is placed.
					Intent i = DialogActivity.getOkButtonIntent(mContext,
							R.string.newoutgoingcallactivityPrivileged__dialog__emergency_no_sim_title, 
							R.string.newoutgoingcallactivityPrivileged__dialog__emergency_no_sim_message, 
							null,
							null);
					throw new CallException(i);
				}
			}
		}
		return null;
	}

}
