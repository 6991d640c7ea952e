/*
 * Entry screen that runs the provisioning check and routes on its outcome. On success it just
 * finishes, and on a ProvisioningException it starts the intent that the exception carries. On a
 * FirstCodeRequestException it shows a loading layout and starts a background task that requests
 * the first code and then re-runs the check. The task's result is the next screen's intent, or
 * null after another first-code failure, in which case a retry dialog appears.
 */
package be.mt.corelib.provisioning.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import be.mt.cherry.R;
import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.check.VerificationCheck;
import be.mt.corelib.util.DialogUtil;

public class FirstCodeRequestActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Runs synchronously on the UI thread, and the returned intent is not used on this
			// path.
			BaseApplication.App.ProvisioningManager.check();

		} catch (VerificationCheck.FirstCodeRequestException e) {
			setContentView(R.layout.base_init);
			new FirstCodeRequestTask().execute();
			return;
		} catch (ProvisioningException e) {
			startActivity(e.getIntent());
			finish();
			return;
		}

		finish();
	}

	public void showFailDialog() {
		AlertDialog.Builder b = DialogUtil.getBuilder(this);
		b.setTitle(getString(R.string.dialog_unexpected_error_title));
		b.setMessage(getString(R.string.dialog_unexpected_error_message));

		b.setPositiveButton(getString(R.string.action_retry),
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Retry starts a fresh task because an AsyncTask instance can run only
						// once; cancelling the dialog instead finishes the activity.
						new FirstCodeRequestTask().execute();
						dialog.dismiss();
					}
				});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();

			}
		});

		b.show();
	}

	private class FirstCodeRequestTask extends AsyncTask<Void, Void, Intent> {

		@Override
		protected Intent doInBackground(Void... args) {
			Intent intent = null;
			try {
				// The code is requested first and the check then runs again; either the check's
				// returned intent or a ProvisioningException's intent becomes the result.
				VerificationCheck check = BaseApplication.App.ProvisioningManager.getCheck(VerificationCheck.class);
				// Check if the number has to be verified
				check.requestFirstCodeIfRequired();

				intent = BaseApplication.App.ProvisioningManager.check();

			} catch (VerificationCheck.FirstCodeRequestException e) {
				// intent stays null, the fail dialog is shown
			} catch (ProvisioningException e) {
				intent = e.getIntent();
			}

			return intent;
		}

		@Override
		protected void onPostExecute(Intent result) {
			if (result != null) {
				startActivity(result);
				finish();
			} else {
				showFailDialog();
			}
		}
	}
}
