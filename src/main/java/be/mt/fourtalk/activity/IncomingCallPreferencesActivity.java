/*
 * Screen for incoming-call settings that pushes the call-forwarding and voicemail switches to the
 * remote preference service. onCreate inflates the preference XML and looks up four entries by
 * key. onResume attaches change listeners, and each toggle starts one AsyncTask. Each task greys
 * out its switch and companion entry while it runs, then re-enables them. On failure it flips the
 * switch back, because the listener already accepted the change, and reports the error. On success
 * the companion entry is editable only while its switch is on.
 */
package be.mt.fourtalk.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.Toast;

import be.mt.corelib.activity.BasePreferenceActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.AsyncTaskUtils;
import be.mt.corelib.util.DialogActivityUtil;
import be.mt.corelib.widget.preference.ForwardCallPreference;
import be.mt.corelib.widget.preference.VoiceMailPreference;
import be.mt.fourtalk.R;

import java.io.IOException;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class IncomingCallPreferencesActivity extends BasePreferenceActivity {
	ForwardCallPreference forwardCallPreference;
	SwitchPreference forwardSwitchPreference;
	VoiceMailPreference voicemailPreference;
	SwitchPreference voicemailSwitchPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.incoming_prefs);

		forwardSwitchPreference = (SwitchPreference) getPreferenceScreen().findPreference("incoming.forward.switch");
		forwardCallPreference = (ForwardCallPreference) getPreferenceScreen().findPreference("incoming.forward.allowed");

        voicemailSwitchPreference = (SwitchPreference) getPreferenceScreen().findPreference("incoming.voicemail.switch");
        voicemailPreference = (VoiceMailPreference) getPreferenceScreen().findPreference("incoming.voicemail.allowed");
        // The voicemail address entry is editable only while its switch is on; this matches the
        // stored switch state at startup.
        voicemailPreference.setEnabled(voicemailSwitchPreference.isChecked());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A forward contact may have been picked meanwhile.
		forwardCallPreference.refresh();
		// Listeners are set here rather than in onCreate; setting them again on each resume
		// replaces the previous ones.
		forwardSwitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enableForwarding = (Boolean) newValue;
				String forwardNumber = forwardCallPreference.getForwardNumber();
				// The number is read on the UI thread and handed to the task. It may be null,
				// which the task reports as a missing number.
				AsyncTaskUtils.executeInParrallel(new CallForwardingTask(enableForwarding), new String[]{forwardNumber});

				// Accepting the change at once shows the new state immediately; the task reverts
				// it if the remote update fails.
				return true;
			}
		});

        voicemailSwitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enabled = (Boolean) newValue;
                // The address entry follows the new value right away, before the remote call
                // finishes.
                voicemailPreference.setEnabled(enabled);

                AsyncTaskUtils.executeInParrallel(new UpdateVoiceMailPreferenceTask(), new Boolean[]{enabled});

                return true;
            }
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation goes to the parent activity declared for this screen.
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sends the voicemail on/off flag to the service. A null result means the call threw
	 * IOException; a non-null result echoes the flag sent.
	 */
	class UpdateVoiceMailPreferenceTask extends AsyncTask<Boolean, Void, Boolean> {

        protected void onPreExecute() {
            voicemailPreference.setEnabled(false);
            voicemailSwitchPreference.setEnabled(false);
        }

        protected Boolean doInBackground(Boolean... params) {
            Boolean result = null;
            try {
                // The new state from the change listener: the switch only takes it after the
                // listener returns.
                boolean voiceMailEnabled = params[0];
                BaseApplication.App.ServicePreferenceManager.setVoiceMail(voiceMailEnabled);

                result = voiceMailEnabled;
            } catch (IOException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            voicemailPreference.setEnabled(true);
            voicemailSwitchPreference.setEnabled(true);
            // On failure, the switch the listener already let change is flipped back to its prior
            // value, and a generic error screen is started.
            if (result == null) {
                voicemailSwitchPreference.setChecked(!voicemailSwitchPreference.isChecked());
                Intent i = DialogActivityUtil.getGenericErrorDialog(getApplicationContext());
                startActivity(i);
            } else {
                voicemailPreference.setEnabled(voicemailSwitchPreference.isChecked());
            }
        }
    }


	/**
	 * Enables forwarding to the given number, or disables it. Returns true on success, and null
	 * when the number is missing or the service call fails; forwardNumberEmpty tells those two
	 * cases apart.
	 */
	class CallForwardingTask extends AsyncTask<String, Void, Boolean> {

		boolean enableForwarding = false;
		boolean forwardNumberEmpty = false;

		public CallForwardingTask(boolean enableForwarding) {
			this.enableForwarding = enableForwarding;
		}

		protected void onPreExecute() {
			forwardCallPreference.setEnabled(false);
			forwardSwitchPreference.setEnabled(false);
		}

		protected Boolean doInBackground(String... params) {
			Boolean result = null;
			try {
				if (enableForwarding) {
					String forwardNumber = params[0];

					// Only null counts as missing here, and the service is not called in that
					// case.
					if (forwardNumber == null) {
						// This flag is set on the worker thread and read in onPostExecute, which
						// AsyncTask guarantees sees writes made in doInBackground.
						forwardNumberEmpty = true;
						return result;
					}

					BaseApplication.App.ServicePreferenceManager.enableCallForwarding(forwardNumber);
				}else {
					BaseApplication.App.ServicePreferenceManager.disableCallForwarding();
				}

				result = true;
			} catch (IOException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			forwardCallPreference.setEnabled(true);
			forwardSwitchPreference.setEnabled(true);
			if (result == null) {
				forwardSwitchPreference.setChecked(!forwardSwitchPreference.isChecked());
                // A missing number gets a short toast; any other failure opens the generic error
                // screen.
                if (forwardNumberEmpty){
                    Toast.makeText(IncomingCallPreferencesActivity.this, R.string.toast_empty_forward_number, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent i = DialogActivityUtil.getGenericErrorDialog(getApplicationContext());
                    startActivity(i);
                }
			}
			else {
				// On success, the forward-number entry is editable only while forwarding is on.
				forwardCallPreference.setEnabled(forwardSwitchPreference.isChecked());
			}
		}
	}
}
