/*
 * Shows the preference screen built from R.xml.prefs and passes the number confirmed by the
 * change-number verification screen back to the change-number preference.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.os.Bundle;

import be.mt.cherry.R;
import be.mt.corelib.provisioning.activity.ChangeNumberVerificationActivity;
import be.mt.corelib.widget.preference.ChangeNumberPreference;

public class PreferencesActivity extends BasePreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.prefs);
  }

  /**
   * The change-number entry's verification screen returns the verified number here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK for the verify request code is forwarded; cancelled results and other
    // requests are ignored. The entry keyed "main.change_number" is cast directly, so that key
    // must be a ChangeNumberPreference in the prefs XML.
    if (requestCode == ChangeNumberPreference.REQUEST_CODE_VERIFY_NUMBER && resultCode == RESULT_OK) {
      ((ChangeNumberPreference) findPreference("main.change_number"))
          .onNumberVerified(data.getStringExtra(ChangeNumberVerificationActivity.EXTRA_IDENTITY_NUMBER));
    }
  }
}
