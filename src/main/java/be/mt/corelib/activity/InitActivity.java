/*
 * Splash screen that decides which screen follows launch. onStart runs InitTask, which runs the
 * provisioning check off the UI thread and yields either the main activity intent or the intent
 * carried by the ProvisioningException. onPostExecute keeps the splash up for at least a
 * configured minimum time, then starts that intent and finishes. onPause cancels the task, drops
 * any delayed launch and finishes, so a splash left by the user does not open the next screen
 * later.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.util.PriorityAsyncTask;

public class InitActivity extends BaseActivity {

	private Intent mProvisionIntent = null;
	private InitTask mInitTask;
	/**
	 * Created with the activity, so its posted runnables run on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_init);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		try {
			BaseApplication.App.ProvisioningManager.check();
		} catch (ProvisioningException e) {
			mProvisionIntent = e.getIntent();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mInitTask = new InitTask();
		mInitTask.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mInitTask != null) {
			mInitTask.cancel(true);
		}
		// A null token removes every pending callback and message, including a delayed launch.
		mHandler.removeCallbacksAndMessages(null);
		finish();
	}

	private class InitTask extends PriorityAsyncTask<Void, Void, Intent> {
		
		private long mStartMillis;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the splash time is measured
			// from here.
			mStartMillis = System.currentTimeMillis();
		};

		@Override
		protected Intent doInBackground(Void... params) {
			Intent intent;
			try {
				ProvisioningManager manager = BaseApplication.App.ProvisioningManager;
				manager.check();
				// A passed check leads to the app's main activity.
				intent = new Intent(manager.getMainActivity());
			} catch (ProvisioningException e) {
				intent = e.getIntent();
			}
			return intent;
		};

		@Override
		protected void onPostExecute(Intent result) {
			super.onPostExecute(result);
			// A null intent starts nothing and leaves the splash on screen.
			if (result != null) {
				long elapsedMills = System.currentTimeMillis() - mStartMillis;
				int minDisplayMillis = getResources().getInteger(R.integer.config_min_splash_screen_display_time);
				// Example: a minimum of 2000 ms and 500 ms elapsed posts the launch with a 1500 ms
				// delay; at 2500 ms elapsed it starts at once.
				if (elapsedMills < minDisplayMillis) {
					final Intent runIntent = result; 
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							startActivity(runIntent);
							InitActivity.this.finish();
						}
					}, minDisplayMillis - elapsedMills);
				}
				else {
					startActivity(result);
					InitActivity.this.finish();
				}
			}
		}
	}

}
