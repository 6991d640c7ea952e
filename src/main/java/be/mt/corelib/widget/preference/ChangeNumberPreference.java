/*
 * Runs a number change from an EditTextPreference. Closing the dialog with OK passes the trimmed
 * text to onNumberVerified, which starts a background task calling ChangeNumberCheck.changeNumber.
 * The task disables the preference while it runs. It then shows the number as summary with a
 * success dialog, starts verification for result when the check's exception carries an intent, or
 * shows a no-internet or generic error dialog.
 */
package be.mt.corelib.widget.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.check.ChangeNumberCheck;
import be.mt.corelib.util.DialogActivityUtil;
import be.mt.corelib.util.PriorityAsyncTask;

import java.io.IOException;

/**
 * Text entry for a new calling number. The number is added and verified by SMS code on
 * ChangeNumberVerificationActivity; once its result comes back, the same change switches the
 * calling identity to the now verified number. Nothing is persisted.
 */
public class ChangeNumberPreference extends EditTextPreference {

	/**
	 * The verification result goes to the hosting activity's onActivityResult under this code, not
	 * to this preference.
	 */
	public static final int REQUEST_CODE_VERIFY_NUMBER = 20;

	public ChangeNumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not persistent, so the entered text is never written to shared preferences.
		setPersistent(false);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			onNumberVerified(getEditText().getText().toString().trim());
		}
	}

	/**
	 * Called with the number from the verification screen's result; the number is then known as
	 * verified, so the change goes straight to the calling identity.
	 */
	public void onNumberVerified(String number) {
		new ChangeNumberTask().execute(number);
	}

	private class ChangeNumberTask extends PriorityAsyncTask<String, Void, Exception> {

		private String mNumber;

		@Override
		protected void onPreExecute() {
			setEnabled(false);
		}

		@Override
		protected Exception doInBackground(String... params) {
			// Kept in a field so onPostExecute can show the number that was sent.
			mNumber = params[0];
			try {
				BaseApplication.App.ProvisioningManager.getCheck(ChangeNumberCheck.class)
						.changeNumber(mNumber, BaseApplication.App.ProvisioningManager);
				return null;
			} catch (Exception e) {
				// Every exception is returned, not thrown, so onPostExecute on the main thread can
				// pick the dialog by its type.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception result) {
			// Re-enabled before any branch, so failures leave the preference usable; getContext()
			// must be an Activity for the verification branch's cast.
			setEnabled(true);
			Context context = getContext();

			if (result == null) {
				setSummary(mNumber);
				context.startActivity(DialogActivity.getOkButtonIntent(context, R.string.dialog_title_change_number_success,
						R.string.dialog_message_change_number_success, null, null));
			} else if (result instanceof ChangeNumberCheck.ChangeNumberException
					&& ((ChangeNumberCheck.ChangeNumberException) result).getIntent() != null) {
				// A new number: its verification screen returns the number to the hosting screen.
				((Activity) context).startActivityForResult(((ChangeNumberCheck.ChangeNumberException) result).getIntent(),
						REQUEST_CODE_VERIFY_NUMBER);
			} else if (result instanceof IOException) {
				context.startActivity(DialogActivityUtil.getNoInternetErrorDialog(context));
			} else {
				context.startActivity(DialogActivityUtil.getGenericErrorDialog(context));
			}
		}
	}
}
