package be.mt.corelib.call.interceptor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.CallInterceptor;
import be.mt.corelib.call.activity.SpecialNumberDialogActivity;
import be.mt.corelib.dao.provider.SpecialNumberProvider;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.util.NumberFormater;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Special number interceptor.
 * 
 */
public class SpecialNumberInterceptor implements CallInterceptor{
	private final Context mContext;
	private final SpecialNumberProvider mProvider;
	/**
	 * Holds one pending confirmation for all instances; it is consumed by the next matching popup
	 * call.
	 */
	private static String sConfirmedNumber = null; 

	/**
	 * Marks the given number as confirmed. It is necessary to call this method before calling a popup number for the first confirmation.
	 * @param num The number.
	 */
	public static void confirmNumber(String num){
		sConfirmedNumber = num;
	}
	
	public SpecialNumberInterceptor(Context context, SpecialNumberProvider provider) {
		mContext = context;
		mProvider = provider;
	}

	@Override
	public void checkOutgoing(Call call) throws CallException {
	}

	@Override
	public void checkIncoming(Call call) throws CallException {
		/* No interception of incoming calls. */
	}

	@Override
	public String quickCheckOutgoing(String start, Call.Type callType) throws CallException {
		if(callType == Call.Type.IP2IP){
			return null;
		}
		String result = null;
		// Matching uses the formatted number without '+', while every action receives the raw
		// string as dialed.
		String dest_number = NumberFormater.formatForCalling(start, mContext).replace("+", ""); // format the number before matching it
		List<SpecialNumber> list = mProvider.getData();			
		for(SpecialNumber number : list){
			// The whole formatted number has to match the regex; only the first matching entry in
			// provider order is applied.
			if(dest_number.matches(number.number_regex)){
				result = handleSpecialNumber(start, number);
				break;
			}
		}
		return result;	
	}

	private String handleSpecialNumber(String start, SpecialNumber number) throws CallException{
		String result = null;
		// Actions not listed here leave the result null, so the call goes on normally.
		switch(number.getAction()){
			case CALL_POPUP:
				result = callPopup(start);
				break;
			case CALL:
				result = call(start);
				break;
			case REDIRECT_POPUP:
				result = redirectPopup(start);
				break;
			case REDIRECT:
				result = redirect(start);
				break;
			case CANCEL_POPUP:
				result = cancelPopup(start);
				break;
			default:
				break;
		}
		return result;
	}
	
	private String call(String start){
		return start;		
	}
	
	private String callPopup(String start) throws CallException{
		// The first attempt throws the confirmation dialog; a repeat after confirmNumber with the
		// identical string passes once and clears the confirmation.
		if(sConfirmedNumber == null || !sConfirmedNumber.equals(start)){
			Intent intent = SpecialNumberDialogActivity.getCallIntent(mContext, start);
			throw new CallException(intent);
		} else {
			sConfirmedNumber = null;
			return start;
		}
	}	
	
	private String redirect(String start) throws CallException{
		Intent intent = callGsm(start, mContext);
		throw new CallException(intent);
	}
	
	private String redirectPopup(String start) throws CallException{
		Intent intent = SpecialNumberDialogActivity.getRedirectIntent(mContext, start);
		throw new CallException(intent);
	}
	
	private String cancelPopup(String start) throws CallException{
		Intent intent = DialogActivity.getOneButtonIntent(mContext, 
				R.string.cancel_dialog_title,
				R.string.cancel_dialog_message,
				R.string.cancel_dialog_button_positive,
				null,
				null);
		throw new CallException(intent);
	}
		public static Intent callGsm(String start, Context mContext) {
			Intent intent = null;
			
			// For "112" the number is dialed directly and null is returned, so callers receive a
			// CallException with a null intent; when that dial fails, the call intent is returned.
			if(start.equals("112") && useNativeDialer(start, mContext)){ // native dial mode for emergency
				return null;
			} else {
				intent = new Intent(Intent.ACTION_CALL);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("tel:" + Uri.encode(start)));
		
				// When no dialer resolves, the intent is left without an explicit component.
				List<ResolveInfo> callAppsList = mContext.getPackageManager().queryIntentActivities(intent, 0);
		
				// Taking the default app for calls, it can be the system dialer
				if(!callAppsList.isEmpty()){
					ResolveInfo info = callAppsList.get(0);
					intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
				}
			}
			return intent;
		}

		private static boolean useNativeDialer(String start, Context mContext) {
			try
			{
				// "phone" is the literal value of Context.TELEPHONY_SERVICE.
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService("phone");
				// The hidden getITelephony is reached by reflection; any failure is printed and
				// reported as false, so the caller falls back to the call intent.
				Method m = tm.getClass().getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				ITelephony tmControl = (ITelephony)m.invoke(tm);
 	        
				tmControl.dial(start); 
				return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
		}
		
}
