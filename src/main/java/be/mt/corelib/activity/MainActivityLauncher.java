/*
 * Extends the core main activity to hook Pushwoosh push notifications into the app. On creation it
 * starts the push manager, registers for notifications and subscribes an event-bus handler that
 * forwards app events as push tags. It also seeds the last-push-received date tags once per
 * install. The two broadcast receivers follow the foreground state: they are registered in
 * onResume and dropped in onPause, while the event handler lives from onCreate to onDestroy. Push
 * status extras on incoming intents are inspected and then removed from the activity's own intent,
 * so the same event is not handled twice.
 */
package be.mt.corelib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.provisioning.auth.SupportAuthManager;
import be.mt.corelib.util.CryptoUtil;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.SendPushTagsCallBack;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivityLauncher extends MainActivityCore {
   
  /**
   * Bound to this activity as its Context; registered with mEventBus in onCreate and unregistered
   * in onDestroy, so events only arrive while the activity exists.
   */
  protected PushWooshEventHandler mPushWooshEventHandler = new PushWooshEventHandler(this);

  /**
   * Receives the push library's registration broadcasts and sends them through checkMessage, the
   * same path used for the launch intent.
   */
  BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
    @Override  public void onRegisterActionReceive(Context context, Intent intent) {
      checkMessage(intent); 
    }
  };
    
  private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
    @Override  protected void onMessageReceive(Intent intent) {
      showMessage("push message is " + intent.getExtras().getString("pw_data_json_string")); 
    }
  };
   
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerReceivers();
    
    PushManager pushManager = PushManager.getInstance(this);
    // Exceptions from onStartup are swallowed so that registerForPushNotifications below still
    // runs.
    try {
      pushManager.onStartup(this);
    } catch (Exception e) {
    }
    pushManager.registerForPushNotifications();
    
    mEventBus.register(mPushWooshEventHandler);
    checkMessage(getIntent());
    
    final SharedPreferences prefs = Prefs.getPrefs(this);
    // The flag is only set in the success callback, so a failed or errored send leaves it false
    // and the seed tags are sent again on the next onCreate.
    if (!prefs.getBoolean("pushwoosh.autopush_date_sent", false)) {
      // Epoch date used for the generic tag plus five suffixed tags, from "Last Push Received Date
      // - id1" to "- id5", giving the six entries the map is sized for.
      final Date date = new Date(0);
      Map<String, Object> tags = new HashMap<String, Object>(6);
      tags.put("Last Push Received Date", date);
      for (int i = 1; i <= 5; i++) {
        tags.put("Last Push Received Date - id" + i, date);
      }
      try {
        PushManager.sendTags(this, tags, new SendPushTagsCallBack() {
          @Override
          public void taskStarted() {
            //do nothing
          }
          
          @Override
          public void onSentTagsSuccess(Map<String, String> stringStringMap) {
            prefs.edit().putBoolean("pushwoosh.autopush_date_sent", true).apply();
          }
          
          @Override
          public void onSentTagsError(Exception e) {
            //do nothing
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  protected void onDestroy() {
    // Unsubscribing here stops tag events from reaching a handler whose activity is being
    // destroyed.
    mEventBus.unregister(mPushWooshEventHandler);
    super.onDestroy();
  }
  
  @Override public void onResume() {
    super.onResume();
    registerReceivers();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    unregisterReceivers();
  }
  
  public void registerReceivers() {
    IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
    
    // Only senders holding the package's C2D_MESSAGE permission can deliver to the push message
    // receiver, while the registration receiver below has no permission requirement.
    registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
    
    registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
    
  }
  
  /**
   * Each unregister has its own try block, because unregisterReceiver throws when the receiver is
   * not registered and one failure must not skip the other.
   */
  public void unregisterReceivers() {
    try {
      unregisterReceiver(mReceiver);
    } catch (Exception e) {
    }
    try {
      unregisterReceiver(mBroadcastReceiver);
    } catch (Exception e) {
    }
  }
  
  private void showMessage(String msg) {
  }
  
  /**
   * Extras are checked in a fixed priority order and only the first match is reported.
   * resetIntentValues runs for every non-null intent, even one with no matching extra.
   */
  private void checkMessage(Intent intent) {
    if (null != intent) {
      if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
        
        showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
      } else if (intent.hasExtra("REGISTER_EVENT")) {
        showMessage("register"); 
      } else if (intent.hasExtra("UNREGISTER_EVENT")) {
        showMessage("unregister");
      } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
        showMessage("register error"); 
      } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
        showMessage("unregister error"); 
      }
      
      resetIntentValues();
    }
  }
  
  /**
   * Works on the activity's own getIntent rather than the intent checked, and removes only the
   * first present extra in the same order, so an intent carrying several event extras keeps the
   * others.
   */
  private void resetIntentValues() {
    Intent mainAppIntent = getIntent();
    
    if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
      mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
      mainAppIntent.removeExtra("REGISTER_EVENT");
    } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
      mainAppIntent.removeExtra("UNREGISTER_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
      mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
    } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
      mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
    } 
    
    // Stores the stripped intent so later getIntent calls no longer see the handled extra.
    setIntent(mainAppIntent);
  }

  public class PushWooshEventHandler {
    Context mContext;

    public PushWooshEventHandler(Context c) {
      mContext = c;
    }

    /**
     * Hashes type and value joined by a colon, so type "phone" with value "123" hashes
     * "phone:123". The sent flag is written right after the send is started, whatever the send's
     * outcome.
     */
    public void onEventMainThread(ServiceIdentity.CurrentCallWithEvent event) {
      //send the current call with info
      sendStringValue("Call-With Key", CryptoUtil.sha256Hash(event.value.type + ":" + event.value.value));
      
      //store that it is sent
      SharedPreferences.Editor editor = Prefs.getPrefs(mContext).edit();
      editor.putBoolean("pushwoosh.call_with_key_sent", true);
      editor.apply();
    }
    
    public void onEventMainThread(OspreyProvider.PlatformChangedEvent event) {
      sendStringValue("Platform", event.value);
    }
    
    public void onEventMainThread(SupportAuthManager.EnduserIDChangedEvent event) {
      sendStringValue("Enduser Id", event.value);
    }

    /**
     * Fire-and-forget: the callbacks ignore success and error, and exceptions from sendTags are
     * only printed, so a failed tag is never retried.
     */
    protected void sendStringValue(String key, String value) {
      Map<String, Object> tags = new HashMap<String, Object>(1);
      tags.put(key, value);
      try {
        PushManager.sendTags(MainActivityLauncher.this, tags, new SendPushTagsCallBack() {
          @Override
          public void taskStarted() {
            //do nothing
          }

          @Override
          public void onSentTagsSuccess(Map<String, String> stringStringMap) {
            //do nothing
          }

          @Override
          public void onSentTagsError(Exception e) {
            //do nothing
          }
        }); 
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
