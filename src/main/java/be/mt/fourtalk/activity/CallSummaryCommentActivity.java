/*
 * Returns the picked reason to the calling screen as an OK result, then opens the feedback screen
 * with the inherited rating and closes itself.
 */
package be.mt.fourtalk.activity;

import android.content.Intent;

import be.mt.corelib.model.RatingReason;

public class CallSummaryCommentActivity extends be.mt.corelib.activity.CallSummaryCommentActivity{

	@Override
	protected void finish(RatingReason resultReason){
		Intent resultIntent = new Intent();
		resultIntent.putExtra("CallSummaryCommentActivity.RESULT_SELECTED_REASON", resultReason);
		setResult(RESULT_OK, resultIntent);
		startActivity(getFeedbackIntent());
		finish();
	}

	private Intent getFeedbackIntent(){
		Intent i = new Intent(this, CallSummaryFeedback.class);
		i.putExtra("CallSummaryCommentActivity.EXTRA_RATING", rating);
		return i;
	}
}
