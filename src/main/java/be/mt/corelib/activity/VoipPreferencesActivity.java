/*
 * Shows a preference screen built from the voipprefs XML resource on top of
 * BasePreferenceActivity's setup.
 */
package be.mt.corelib.activity;

import android.os.Bundle;

import be.mt.cherry.R;

public class VoipPreferencesActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.voipprefs);


    }
}
