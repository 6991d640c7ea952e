/*
 * Holds the shared rating state and sending logic for call summary screens. onCreate reads the
 * CallSummary from EXTRA_CALL and loads the rating reason structure on a background task, which
 * fills ratingReasons later. Subclasses set the rating, may open the comment activity, and call
 * updateCallSummaryAsync. That method copies rating, reason, build fingerprint and SSID into the
 * summary and sends it once.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.RatingReasonProvider;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.RatingReason;
import be.mt.corelib.model.RatingReasonStructure;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.PriorityAsyncTask;

import java.io.IOException;

/**
 * Base activity that lets the user rate and comment a call
 * 
 * 
 */
public abstract class CallSummaryBaseActivity extends BaseActivity {

    /**
     * Extra holding the CallSummary to be rated
     */
    public static final String EXTRA_CALL = "CallSummaryActivity.EXTRA_CALL";


    private static final int MIN_RATING = 0;

    private static final int MAX_RATING = 5;

    protected static final int REQUEST_CODE_COMMENT = 0;
    
    protected CallSummary mCallSummary;
    
    protected RatingReason selectedReason;
    
    protected RatingReasonStructure ratingReasons;
    
    private int rating = -1;

    protected int getRating() {
        return rating;
    }

    /**
     * Clamps to MIN_RATING..MAX_RATING, so 7 is stored as 5 and -1 as 0.
     */
    protected void setRating(int rating) {
        this.rating = rating;

        if (this.rating > MAX_RATING) {
            this.rating = MAX_RATING;
        }

        if (this.rating < MIN_RATING) {
            this.rating = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_COMMENT) {
            if (resultCode == RESULT_OK) {
            	// The returned reason replaces the placeholder set in onCreate before the summary
            	// is sent.
            	selectedReason = (RatingReason) data.getParcelableExtra("CallSummaryCommentActivity.RESULT_SELECTED_REASON");
            	updateCallSummaryAsync();
                finish();
            }

            else {
                // Any result other than OK hands control to the subclass hook.
                onCommentDismissed();
            }
        }
    }

    protected void onCommentDismissed() {
        // nop
    }

    protected void startCommentActivityForResult(RatingReason[] reasons) {
        Intent comment = new Intent(getApplicationContext(), CallSummaryCommentActivity.class);
        // The comment screen receives the current rating and only the reasons for that level.
        comment.putExtra("CallSummaryCommentActivity.EXTRA_RATING", this.rating);
        comment.putExtra("CallSummaryCommentActivity.EXTRA_RATING_REASONS", reasons);
        startActivityForResult(comment, REQUEST_CODE_COMMENT);
    }
    

    /**
     * A single task instance: AsyncTask allows execute only once per instance, and
     * updateCallSummaryAsync relies on this to avoid sending twice.
     */
    private final AsyncTask<Void,Void,Void> updateCallSumaryTask= new AsyncTask<Void,Void,Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			mCallSummary.setQualityRating(rating);
            // Reason code and comment both come from selectedReason, so if no reason was chosen,
            // the placeholder's values are sent.
            mCallSummary.setRatingReason(selectedReason.getReasonCode());
            mCallSummary.setComment(selectedReason.getDescription());
            mCallSummary.setSystemFingerPrint(Build.FINGERPRINT);
            mCallSummary.setSsid(CallSummaryBaseActivity.this);

            BaseApplication.App.CallSummaryManager.sendCallSummary(mCallSummary);


			return null;
		}
		
	};

    protected void updateCallSummaryAsync() {
		// Calls from the listener, the done path, onActivityResult and onDestroy can overlap, and
		// once the task has started, later calls do nothing.
		if (updateCallSumaryTask.getStatus() == AsyncTask.Status.PENDING) {
			// The summary is only sent once; the task has not run yet
			updateCallSumaryTask.execute();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallSummary = (CallSummary) getIntent().getSerializableExtra(EXTRA_CALL);
        // Placeholder, so the send task always has a reason object to read.
        selectedReason = new RatingReason("", new int[0], "");
        new PriorityAsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
		        RatingReasonProvider prov;
				try {
					prov = (RatingReasonProvider) BaseApplication.App.Data.getProviderForData(RatingReasonStructure.class);
					// Filled on a worker thread. Until it completes, ratingReasons stays null and
					// processSelectedRating sends without asking for a comment.
					ratingReasons = prov.getRatingReasonStructure();
				} catch (IOException e) {
					DebugLog.d("Failde to get rating reasons", e);
				}
				return null;
				
			}
		}.execute();
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	//In case the activity is not finished properly, by finish(), and is to be swiped from the stack by for example, shutting down the app
    	updateCallSummaryAsync();
    }
    
  //Move the task to the background instead of leaving if Call rating is mandatory
    @Override
    public void onBackPressed() {
    	// When rating is mandatory, back hides the whole task instead of finishing, so the screen
    	// stays for later.
    	if(getResources().getBoolean(R.bool.config_feature_callrating_mendatory)){
    		moveTaskToBack(true);
    	}else{
    		super.onBackPressed();
    	}
    }

}
