/*
 * Runs the diagnostic test fragments one after another and reports the result. onCreate loads the
 * fragment ids, and onResume starts a DoctorTask. The task's onPreExecute resets each fragment on
 * the UI thread, and its doInBackground runs the tests in id order, stopping at the first
 * DoctorException. Fragments post view updates through the task's Handler. On failure, or after
 * the last test, a SendSummaryTask sends a support summary; onPause cancels the task.
 */
package be.mt.corelib.doctor;

import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import be.mt.cherry.R;
import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.doctor.tests.SimpleTest;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.util.PriorityAsyncTask;

public class DoctorActivity extends BaseActivity {
	
	private int[] mFragmentIds;
	private DoctorTask mDoctorTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor);
		TypedArray testArray = getResources().obtainTypedArray(R.array.doctor_test_ids);
		mFragmentIds = new int[testArray.length()];
		for (int i = 0; i < mFragmentIds.length; i++) {
			// Ids keep the array's order, which is the order the tests run; an entry that is not a
			// resource becomes 0.
			mFragmentIds[i] = testArray.getResourceId(i, 0);
		}
		testArray.recycle();
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// A task is kept while it has not FINISHED; once it has, a fresh task starts, so the tests
		// rerun on every resume after a pause.
		if (mDoctorTask == null || mDoctorTask.getStatus() == PriorityAsyncTask.Status.FINISHED) {
			mDoctorTask = new DoctorTask();
			mDoctorTask.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	protected void onPause() {
		super.onPause();
		mDoctorTask.cancel(true);
	}
	
	private void initializeTasks() {
		FragmentManager fm = getSupportFragmentManager();
		boolean first = true;
		for (int id: mFragmentIds) {
			final DoctorTestFragment task = (DoctorTestFragment)fm.findFragmentById(id);
			task.initialize();
			// Only the first fragment shows its spinner at once; the others stay hidden until
			// runTest reveals them.
			if (first) {
				((SimpleTest)task).startLoading();
			}
			first = false;
		}
	}
	
	class SendSummaryTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			SupportWizardSummary summary = new SupportWizardSummary(getApplicationContext());
			summary.failedTestName = params[0];
			summary.extraFailedInfo = params[1] == null ? "" : params[1];
			BaseApplication.App.SupportSummaryManager.sendSupportWizzardSummary(summary);
			return null;
		}
	}
	
	class DoctorTask extends PriorityAsyncTask<Void, Void, Boolean> implements DoctorTestFragment.TestDelegate {

		DoctorTestFragment mCurrentTask;
		private Handler mHandler;
		
		public Handler getHandler() {
			return mHandler;
		}
		
		@Override
		protected void onPreExecute() {
			// Created here, on the UI thread, so the Runnables the background tests post run on
			// that thread's looper.
			mHandler = new Handler();
			initializeTasks();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			FragmentManager fm = getSupportFragmentManager();
			for(int id : mFragmentIds) {
				try {
					if (isCancelled()) {
						return false;
					}
					mCurrentTask = (DoctorTestFragment)fm.findFragmentById(id);
					mCurrentTask.runTest(this);
				} catch (DoctorException e) {
					// mCurrentTask is the fragment that threw, so the summary names the failed
					// test and its reason.
					new SendSummaryTask().execute(mCurrentTask.getTitle(), mCurrentTask.getMessage());
					return false;
				}
			}
			new SendSummaryTask().execute(mCurrentTask.getTitle(), mCurrentTask.getMessage());
			return true;
		}
	}
	
}
