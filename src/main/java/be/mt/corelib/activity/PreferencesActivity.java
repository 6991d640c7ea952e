package be.mt.corelib.activity;

import android.os.Bundle;

import be.mt.cherry.R;

/**
 * Settings screen built from the prefs XML resource.
 */
public class PreferencesActivity extends BasePreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.prefs);
  }
}
