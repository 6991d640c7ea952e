/*
 * Rejects outgoing calls while the app's connectivity state reports a captive portal; the
 * inherited quick check still requires a connected Wi-Fi network, and this full check adds the
 * portal test.
 */
package be.mt.corelib.call.interceptor;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.manager.NetworkManager;

/**
 * Call interceptor blocking calls while the device is behind a captive portal.
 */
public class CaptivePortalInterceptor extends WifiOnlyInterceptor {
	private Context mContext;
	
	public CaptivePortalInterceptor(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	public void checkOutgoing(Call call) throws CallException {
		NetworkManager.ConnectionState state = BaseApplication.App.ConnectivityManager.getSyncCurrentState();
		if(state == NetworkManager.ConnectionState.BEHIND_CAPTIVE_PORTAL){
			final String dest = call.getNumber();
			// The one-argument parent constructor enables fallback, so the dialog offers native
			// dialing of this number.
			throw new CallException(getDialogIntent(dest));
		}
	}
}
