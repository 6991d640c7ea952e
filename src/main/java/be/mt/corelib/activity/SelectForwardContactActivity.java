/*
 * Hosts the forward-contact selection layout and keeps a static running flag, set in onCreate and
 * cleared in onDestroy. The flag is shared by the whole class in the process rather than held per
 * instance.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.os.Bundle;

import be.mt.cherry.R;
import be.mt.corelib.util.DebugLog;

public class SelectForwardContactActivity extends BaseActivity {

  public static final String EXTRA_CLOSE_SELF = "SelectForwardContactActivity.EXTRA_CLOSE_SELF";
  public static boolean IS_RUNNING = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_select_forward_contact);
    IS_RUNNING = true;

    DebugLog.d("------------- SelectForwardContactActivity ---- onCreate");
  }
  
  @Override
  protected void onDestroy() {
    IS_RUNNING = false;
    DebugLog.d("------------- SelectForwardContactActivity ---- onDestroy");
    super.onDestroy();
  }
  
  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // Any new intent carrying the EXTRA_CLOSE_SELF key closes the running instance, whatever the
    // key's value. Other code can therefore dismiss the screen by relaunching it with that extra.
    if (intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_CLOSE_SELF)) {
      finish();
    }
  }
  
}
