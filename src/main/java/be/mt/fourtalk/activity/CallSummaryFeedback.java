/*
 * Shows the received rating on a read-only bar and closes itself two seconds after being resumed.
 */
package be.mt.fourtalk.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.RatingBar;

import be.mt.corelib.activity.BaseActivity;
import be.mt.fourtalk.R;

public class CallSummaryFeedback extends BaseActivity {
	int mRating = 0;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callsummary_feedback_activity);
		// This extra key matches the one both call-summary screens write; a missing extra shows
		// zero stars.
		mRating = getIntent().getIntExtra("CallSummaryCommentActivity.EXTRA_RATING", 0);
		RatingBar mRatingBar = (RatingBar) findViewById(R.id.cs_ratingbar);
		if (mRatingBar != null) {
			mRatingBar.setRating(mRating);
		}
		mRatingBar.setClickable(false);
		mRatingBar.setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new 2000 ms countdown to finish() is queued on every resume.
		mHandler.postDelayed(mRunnable, 2000);
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

}
