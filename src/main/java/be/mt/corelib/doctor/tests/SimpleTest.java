/*
 * Base fragment for the diagnostic steps, with a title, spinner, result icon and message row.
 * initialize hides the row. runTest, called from the background task, posts a Runnable that shows
 * the spinner, runs the subclass's doRunTest, then posts mResultRunnable to show the icon and any
 * message. Subclasses report failure by throwing DoctorException after setting the state that
 * getMessage reads.
 */
package be.mt.corelib.doctor.tests;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.doctor.DoctorException;
import be.mt.corelib.doctor.DoctorTestFragment;

public abstract class SimpleTest extends DoctorTestFragment {
	
	protected abstract void doRunTest() throws DoctorException;
	
	private TextView mTitleTextView;
	private ImageView mResultImage;
	private ProgressBar mProgressBar;
	private TextView mResultTextView;
	
	public String getMessage() {
		return null;
	}
	
	/**
	 * A null message means success, so subclasses that set a message only on failure get the right
	 * icon without overriding this.
	 */
	protected int getIconResource() {
		return getMessage() == null ? R.drawable.doctor_indicators_good : R.drawable.doctor_indicators_bad;
	}
	
	/**
	 * Runs on the UI thread through the delegate's Handler and reads getMessage after doRunTest
	 * has stored its result.
	 */
	private Runnable mResultRunnable = new Runnable() {

		@Override
		public void run() {
			mProgressBar.setVisibility(View.INVISIBLE);
			mResultImage.setImageResource(getIconResource());
			mResultImage.setVisibility(View.VISIBLE);
			String message = getMessage();
			if (message != null) {
				mResultTextView.setText(message);
				mResultTextView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passes the container for layout params only; the fragment manager attaches the view.
		View result = inflater.inflate(R.layout.supportwizard_item, container, false);
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up once here; initialize and the runnables use them, so they must not
		// run before onActivityCreated.
		mTitleTextView = (TextView) getView().findViewById(R.id.result_title);
		mResultImage = (ImageView) getView().findViewById(R.id.result_image);
		mProgressBar = (ProgressBar) getView().findViewById(R.id.result_progress);
		mResultTextView = (TextView) getView().findViewById(R.id.result_subtitle); 
	}
	
	@Override
	public void initialize() {
		mTitleTextView.setText(getTitle());
		mResultTextView.setVisibility(View.GONE);
		// The whole item stays hidden until its test starts.
		getView().setVisibility(View.GONE);
	}
	
	@Override
	public void runTest(TestDelegate delegate) throws DoctorException {
		final Handler handler = delegate.getHandler();
		
		handler.post(new Runnable() {
		
			@Override
			public void run() {
				mProgressBar.setVisibility(View.VISIBLE);
				mResultImage.setVisibility(View.INVISIBLE);
				getView().setVisibility(View.VISIBLE);
			}
		});

		try {
			doRunTest();
			// If the task was cancelled, nothing is posted and a failure is swallowed, so runTest
			// returns normally; the caller's own isCancelled check then ends the loop.
			if (!delegate.isCancelled()) {
				handler.post(mResultRunnable);
			}
		} catch (DoctorException e) {
			if (!delegate.isCancelled()) {
				handler.post(mResultRunnable);
				throw e;
			} 
		}
	}
	
	public void startLoading() {
		mProgressBar.setVisibility(View.VISIBLE);
		mResultImage.setVisibility(View.INVISIBLE);
		getView().setVisibility(View.VISIBLE);
	}
}
