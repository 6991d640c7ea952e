/*
 * Routes the end of a call rating. Once a rating is submitted, it goes straight to the feedback
 * screen, or first to the comment screen when the rating level has reasons to choose from.
 */
package be.mt.fourtalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import be.mt.corelib.model.RatingReason;

public class CallSummaryActivity extends be.mt.corelib.activity.CallSummaryActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is replaced only when the inherited button exists and is visible. Disabling
		// the button after the first press keeps the rating from being processed twice.
		if (super.button != null && super.button.getVisibility() == View.VISIBLE){
			super.button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					processSelectedRating();
					button.setEnabled(false);
				}
			});
		}
	}

	@Override
	protected void processSelectedRating(){
		if (ratingReasons == null) {
			updateCallSummaryAsync();
			startActivity(getFeedbackIntent());
			finish();
		} else {
			// Reasons are looked up for the chosen rating level; an empty array takes the same
			// path as having no reasons at all.
			RatingReason[] reasonArray = ratingReasons.getCommentsForLevel(getRating());
			if (reasonArray.length > 0) {
				startCommentActivityForResult(reasonArray);
			} else {
				updateCallSummaryAsync();
				startActivity(getFeedbackIntent());
				finish();
			}

		}
	}

	@Override
	protected void startCommentActivityForResult(RatingReason[] reasons) {
		// The app's comment screen, which goes on to the feedback screen.
		Intent comment = new Intent(getApplicationContext(), CallSummaryCommentActivity.class);
		comment.putExtra("CallSummaryCommentActivity.EXTRA_RATING", getRating());
		comment.putExtra("CallSummaryCommentActivity.EXTRA_RATING_REASONS", reasons);
		startActivityForResult(comment, REQUEST_CODE_COMMENT);
	}

	private Intent getFeedbackIntent(){
		Intent i = new Intent(this, CallSummaryFeedback.class);
		i.putExtra("CallSummaryCommentActivity.EXTRA_RATING", getRating());
		return i;
	}
}
