/*
 * Extends the shared settings screen in two ways. It hides the incoming-calls entry unless Kazoo
 * support is enabled, and it opens the presence dialog when launched with a flag extra.
 */
package be.mt.fourtalk.activity;

import android.os.Bundle;
import android.preference.Preference;

import be.mt.corelib.provisioning.auth.SupportAuthManager;
import be.mt.corelib.widget.preference.PresencePreference;
import be.mt.fourtalk.R;

public class PreferencesActivity extends be.mt.corelib.activity.PreferencesActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!SupportAuthManager.isKazooEnabled(this)) {
			Preference p = this.getPreferenceScreen().findPreference("main.incoming_calls");
			this.getPreferenceScreen().removePreference(p);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle b = this.getIntent().getExtras();
		// The intent is not cleared, so the dialog reopens on each resume while the key stays in
		// the extras.
		if (b != null && b.containsKey(this.getResources().getString(R.string.extra_key_show_presence_dialog))) {
			PresencePreference p = (PresencePreference) this.getPreferenceScreen().findPreference("main.presence");
			p.show();
		}
	}
}
