/*
 * Turns a call request URI into a call: takes the scheme-specific part as the number, strips
 * separators, and starts the intent the call manager returns. On CallException it starts the
 * exception's intent if there is one, then always finishes.
 */
package be.mt.corelib.call.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.CallException;

public class CallStarterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri data = getIntent().getData();
		String number = data.getSchemeSpecificPart();
		
		// Remove any dashes and spaces from the number
		number = PhoneNumberUtils.stripSeparators(number);

		try {
			Intent intent = BaseApplication.App.CallManager.makeCall(number);
			startActivity(intent);
		}
		catch(CallException e) {
			Intent intent = e.getIntent();
			if(intent != null){
				startActivity(intent);
			}
		} 

		finish();
	}

}
