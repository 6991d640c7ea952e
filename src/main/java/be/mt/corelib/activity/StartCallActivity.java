/*
 * Decides how to place a call and returns the resulting call intent to the launching activity
 * through setResult. Without an IP network, it opens a two-button dialog offering the native
 * dialer and finishes as cancelled. Otherwise it calls at once when the contact has no enduser id
 * or a call type was remembered, and shows IP-to-GSM and IP-to-IP buttons when neither applies.
 * The intent from CallManager, or the one carried by a CallException, becomes the RESULT_OK data.
 */
package be.mt.corelib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.helper.ConnectivityHelper;
import be.mt.corelib.prefs.Prefs;

import java.util.List;

public class StartCallActivity extends BaseActivity {

  private static final String EXTRA_NAME = "EXTRA_NAME";
  private static final String EXTRA_NUMBER = "EXTRA_NUMBER";
  private static final String EXTRA_ENDUSER_ID = "EXTRA_ENDUSER_ID";
  private static final String EXTRA_LOOKUP_KEY = "EXTRA_LOOKUP_KEY";
  
  private String mNumber;
  private String mEnduserId;
  private String mLookupKey;

  
  /**
   * A null enduserId makes the activity take the IP-to-GSM path straight away, without offering a
   * choice.
   */
  public static Intent getIntent(Context c, String name, String number, String enduserId, String lookupKey) {
    Intent intent = new Intent(c, StartCallActivity.class);
    intent.putExtra(EXTRA_NAME, name);
    intent.putExtra(EXTRA_NUMBER, number);
    intent.putExtra(EXTRA_ENDUSER_ID, enduserId);
    intent.putExtra(EXTRA_LOOKUP_KEY, lookupKey);
    return intent;
  }
  

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
    mEnduserId = getIntent().getStringExtra(EXTRA_ENDUSER_ID);
    mLookupKey = getIntent().getStringExtra(EXTRA_LOOKUP_KEY);

    // Offline branch: the dialog is started and the caller gets RESULT_CANCELED with no data.
    if (!ConnectivityHelper.hasIpNetwork(this)) {
      final Intent intent = getDialogIntent(mNumber, true);
      startActivity(intent);
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
    else {
      Intent directLaunchIntent = checkDirectLaunch();
      if (directLaunchIntent != null) {
        // The layout is never inflated; the activity finishes without showing any UI.
        finishWithResult(directLaunchIntent);
      }
      else {
        setContentView(R.layout.activity_start_call);
        findViewById(R.id.button_ip2gsm).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The remembered type is saved before calling, so later launches skip the chooser
            // through checkDirectLaunch.
            setAutoCallTypeIfRequired(Call.Type.IP2GSM);
            finishWithResult(callIp2Gsm(mNumber, mLookupKey));
          }
        });
        
        findViewById(R.id.button_ip2ip).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setAutoCallTypeIfRequired(Call.Type.IP2IP);
            finishWithResult(callIp2Ip(mEnduserId, mNumber, mLookupKey));
          }
        });
      }
    }
  }
  
  /**
   * Saves only when the remember checkbox is ticked.
   */
  private void setAutoCallTypeIfRequired(Call.Type callType) {
    Checkable checkbox = (Checkable) findViewById(R.id.checkbox_remember);
    if (checkbox.isChecked()) {
      Prefs.setAutoCallType(this, callType);
    }
  }
  
  private void finishWithResult(Intent intent) {
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
  
  /**
   * No enduser id always gives IP-to-GSM, ignoring any saved type. A saved IP2GSM gives IP-to-GSM,
   * any other saved type gives IP-to-IP, and no saved type returns null so the chooser is shown.
   */
  private Intent checkDirectLaunch() {
    Intent intent;
    if (mEnduserId == null) {
      //no user id specified from an external number.
      intent = callIp2Gsm(mNumber, mLookupKey);
    }
    else {
      Call.Type type = Prefs.getAutoCallType(this);
      
      if (type != null) {
        if (type == Call.Type.IP2GSM) {
          intent = callIp2Gsm(mNumber, mLookupKey);
        }
        else {
          intent = callIp2Ip(mEnduserId, mNumber, mLookupKey);
        }
      } else {
        intent = null;
      }
    }
    return intent;
  }

  private Intent callIp2Ip(String enduserId, String displayNumber, String lookupKey) {
    Intent intent;
    try {
      intent = BaseApplication.App.CallManager.makeCall(enduserId, displayNumber, Call.Type.IP2IP, lookupKey);
    } catch (CallException e) {
      // The exception's own intent becomes the result, so the caller still receives data when the
      // call cannot be made.
      intent = e.getIntent();
    }
    return intent;
  }

  private Intent callIp2Gsm(String displayNumber, String lookupKey) {
    Intent intent;
    try {
      // For IP-to-GSM the number serves as both the call target and the display number.
      intent = BaseApplication.App.CallManager.makeCall(displayNumber, displayNumber, Call.Type.IP2GSM, lookupKey);
    } catch (CallException e) {
      intent = e.getIntent();
    }
    return intent;
  }
  
  private Intent getDialogIntent(String number, boolean noInternetConnection) {
    final int text;
    if (noInternetConnection) {
      text = R.string.no_connection_dialog_call_on_gsm;
    }
    else {
      text = R.string.no_connection_dialog_could_not_call;
    }
    // Message text and text key follow the same flag, so they always describe the same situation.
    final int textKey = noInternetConnection ? R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app : R.string.key_90_1_6_1_no_connection_dialog_could_not_call;
    
    Intent negativeIntent = getNativeDialIntent(number);
    
    // The positive button returns to the main activity, and the negative button dials through the
    // native phone app.
    Intent possitiveIntent = BaseApplication.App.ProvisioningManager.getMainActivity();
    
    final Intent intent = DialogActivity.getTwoButtonIntent(this, text, textKey, R.string.ok, R.string.no_connection_dialog_button_gsm_call, null, possitiveIntent, negativeIntent);
    return intent;
  }
  
  private Intent getNativeDialIntent(String number) {
    Intent intent = new Intent(Intent.ACTION_CALL);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Uri.encode escapes the number, so "+32 2" becomes "%2B32%202" inside the tel URI.
    intent.setData(Uri.parse("tel:" + Uri.encode(number)));

    PackageManager pm = getPackageManager();
    List<ResolveInfo> allPhoneApps = pm.queryIntentActivities(intent, 0);
    // target the first app that can handle the call explicitly
    if (!allPhoneApps.isEmpty()) {
      ResolveInfo info = allPhoneApps.get(0);
      // Pins the intent to the first resolved dialer; when none resolves, the intent stays
      // implicit.
      intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
    }
    return intent;
  }
    
}
