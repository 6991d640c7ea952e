/*
 * A switch for the remote privacy bit of the user's service preferences. On attaching to an
 * activity it fetches the bit in the background, and each toggle sends a new bit in another
 * background task; during both it is disabled and its title carries a loading or sending suffix.
 * Nothing is persisted locally.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.EnduserPreference;
import be.mt.corelib.util.PriorityAsyncTask;

import java.io.IOException;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class PrivacyBitPreference extends SwitchPreference implements Preference.OnPreferenceChangeListener {

	/**
	 * Holds the negation of the last known privacy bit, which is the value the next update sends,
	 * so each update is a toggle.
	 */
	private boolean mValue;
	
	public PrivacyBitPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PrivacyBitPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PrivacyBitPreference(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setPersistent(false);
		// Stays disabled until the first fetch succeeds.
		setEnabled(false);
		setOnPreferenceChangeListener(this);
	}
	
	@Override
	public void setChecked(boolean b) {
		// Inverted: callers pass mValue, so the switch displays the privacy bit itself. Example:
		// bit true gives mValue false, and setChecked(false) shows the switch on.
		super.setChecked(!b);
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		new GetEnduserPreferencesTask().execute();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		new UpdateEnduserPreferencesTask().execute();
		
		return true;
	}

	private class UpdateEnduserPreferencesTask extends PriorityAsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			setEnabled(false);
			setTitle(getContext().getString(R.string.cf_hide_number) + getContext().getString(R.string.cf_hide_number_sending));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean result = null;
			try {
				BaseApplication.App.ServicePreferenceManager.updateEnduserPreferences(mValue);
				result = mValue;
			} catch (IOException ex) {
				// On failure the result equals the old bit, so mValue and the display come back
				// unchanged. Trace: mValue false (bit true), error gives result true,
				// onPostExecute sets mValue to false again.
				result = !mValue;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			setEnabled(true);
			setTitle(getContext().getString(R.string.cf_hide_number));
			
			mValue = !result;
			setChecked(mValue);
		}
	}
	
	private class GetEnduserPreferencesTask extends PriorityAsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			setEnabled(false);
			setTitle(getContext().getString(R.string.cf_hide_number) + getContext().getString(R.string.cf_hide_number_loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean result = null;
			try {
				EnduserPreference enduserPreference = BaseApplication.App.ServicePreferenceManager.getEnduserPreferences();
				// Left null on IOException.
				result = enduserPreference.privacybit;
			} catch (IOException ex) {
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// On a failed fetch nothing changes, so the switch stays disabled with the loading
			// title.
			if(result != null) {
				mValue = !result;
				setChecked(mValue);
				setEnabled(true);
				setTitle(getContext().getString(R.string.cf_hide_number));
			}
		}
	}

}
