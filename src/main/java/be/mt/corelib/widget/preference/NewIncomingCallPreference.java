/*
 * A switch that sets whether incoming calls are received, by sending the choice to a remote
 * service on a background task. The switch is disabled while the request runs; on an IOException
 * it is flipped back and an error dialog activity is started, a no-internet dialog when the cause
 * mentions UnknownHostException and a generic one otherwise.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.DialogActivityUtil;
import be.mt.corelib.util.PriorityAsyncTask;

import java.io.IOException;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class NewIncomingCallPreference extends SwitchPreference implements Preference.OnPreferenceChangeListener {

	public NewIncomingCallPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NewIncomingCallPreference(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOnPreferenceChangeListener(this);		
		setTitle(getContext().getResources().getString(R.string.prefs_dual_ring));
	}
	
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();

	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// The task is given the new value: the switch only takes it after this listener returns.
		new UpdateIncomingCallPreferenceTask().execute((Boolean) newValue);
		
		return true;
	}

	/**
	 * One task per toggle; it keeps the failure in mException because doInBackground cannot touch
	 * the UI.
	 */
	private class UpdateIncomingCallPreferenceTask extends PriorityAsyncTask<Boolean, Void, Boolean>{

		private Exception mException;

		@Override
		protected void onPreExecute() {
			setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

			Boolean result = null;
			try {
				boolean receive = params[0];
				BaseApplication.App.ServicePreferenceManager.setIncomingCalls(receive);
				// The result is null on failure, but onPostExecute decides by mException alone.
				result = true;
			} catch (IOException ex) {
				mException = ex;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			setEnabled(true);
			
			if(mException != null) {
				// By now the switch holds the new value, so inverting it restores the state from
				// before the toggle.
				setChecked(isChecked() ? false : true);
				
				String cause;
				if(mException.getCause() == null) {
					cause="";
				} else
					cause = mException.getCause().toString(); 
				
				// Matched on the cause's toString text; a null cause yields an empty string and
				// therefore the generic dialog.
				if (cause.contains("UnknownHostException")) {
					Intent i = DialogActivityUtil.getNoInternetErrorDialog(getContext());	
					getContext().startActivity(i);
				} else {
					Intent i = DialogActivityUtil.getGenericErrorDialog(getContext());	
					getContext().startActivity(i);
				}
			}
		}
	}
}
