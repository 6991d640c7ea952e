package be.mt.corelib.call.interceptor;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.CallInterceptor;

/**
 * {@link CallInterceptor} rejecting numbers that contain special characters.
 */
public class SpecialCharactersInterceptor implements CallInterceptor {
	
	/** Constants */
	private final static String[] INVALID_VALUES = new String[] { "#", "*", "&" };
	/** Final fields */
	private final Context mContext;

	/**
	 * Standard constructor.
	 * 
	 * @param context
	 *            a valid context.
	 */
	public SpecialCharactersInterceptor(Context context) {
		mContext = context;
	}

	@Override
	public void checkOutgoing(Call call) throws CallException {
		// No interception of normal calls
	}

	@Override
	public void checkIncoming(Call call) throws CallException {
		// No interception of incoming calls
	}

	@Override
	public String quickCheckOutgoing(String start, Call.Type callType)
			throws CallException {
		/* If this is an IP2IP call then an identifier may be entered */
		if(callType != Call.Type.IP2IP) {
			for (String s : INVALID_VALUES) {
				// Any occurrence blocks the call, e.g. "*31#0470" is rejected on its '*'.
				if (start.contains(s)) {
					Intent intent = DialogActivity.getOkButtonIntent(mContext, R.string.dialog_title_error,
							R.string.dialog_message_no_scpecial_characters, null, null);
					throw new CallException(intent);
				}
			}
		}
		return null;
	}

}
