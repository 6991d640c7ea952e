/*
 * Rating screen whose star bar drives the flow. Each user change stores the whole-star rating,
 * toggles the done button and, depending on config, submits at once or goes through
 * processSelectedRating. That method opens the comment screen when the reason structure lists
 * reasons for the chosen level. When the comment screen is dismissed, the bar is reset under a
 * guard so the listener does not process that reset.
 */
package be.mt.corelib.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RatingBar;

import be.mt.cherry.R;
import be.mt.corelib.model.RatingReason;
import be.mt.corelib.prefs.Prefs;

/**
 * Activity that allows the user to rate and comment a call
 * 
 */
public class CallSummaryActivity extends CallSummaryBaseActivity {

    private RatingBar mRatingbar;
    /**
     * Set only around programmatic rating resets, so the listener ignores them.
     */
    private boolean mIgnoreRatingChange = false;
    private boolean mCommentEnabled = true;
    protected boolean mQuickRating=false;
    protected Button button=null;
    

    private RatingBar.OnRatingBarChangeListener ratingBarListener = new RatingBar.OnRatingBarChangeListener() {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float ratingParam, boolean fromUser) {

            if (mIgnoreRatingChange == false) {
            	// Only whole stars above zero count as a rating
                button.setEnabled((int) ratingParam > 0);
            	// A half star of 0.5 casts to 0, so the done button stays disabled, while 3.5
            	// casts to 3.
            	button.setClickable((int) ratingParam > 0);

                setRating((int) ratingParam);

                // With comments turned off, the rating is sent at once and the screen closes. Any
                // later send is absorbed because updateCallSummaryAsync runs its task only once.
                if (!mCommentEnabled) {
                    updateCallSummaryAsync();
                    finish();
                }
                
                if(mQuickRating==true){
                	processSelectedRating();
                }
            }
        }
    };
    protected SwitchCompat mAskMe;
	Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callsummary_activity);

        // Set Init values from Config
        mCommentEnabled = this.getResources().getBoolean(R.bool.config_feature_callrating_with_comment);

        mQuickRating = getResources().getBoolean(R.bool.config_feature_callrating_quickrating);

        mRatingbar = (RatingBar) findViewById(R.id.cs_ratingbar);
        mRatingbar.setOnRatingBarChangeListener(ratingBarListener);

        button = (Button) findViewById(R.id.button_done);
        // Quick rating hides the done button, since a change on the bar submits directly.
        button.setVisibility(mQuickRating ? View.GONE : View.VISIBLE);
        
        if(button.getVisibility() == View.VISIBLE){
        	button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                	processSelectedRating();
                }
            });
        }
        
        // Disabled until the listener sees a rating of at least one star.
        button.setEnabled(false);
        
        mAskMe=(SwitchCompat) findViewById(R.id.call_summary_ask_me);
        
        if(mAskMe!=null){
	        mAskMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Prefs.setCallRatingEnabled(getApplicationContext(), isChecked);
				}
			});
	        
	        // The listener is attached before setChecked. If the stored value differs from the
	        // switch's initial state, the listener writes that same value back to Prefs.
	        mAskMe.setChecked(Prefs.isCallRatingEnabled(getApplicationContext()));
        }
        
        btnCancel=(Button)findViewById(R.id.button_cancel);
        if(btnCancel!=null){
        	btnCancel.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			finish();
        		}
        	});
        }
    }

    @Override
    protected void onCommentDismissed() {
        mIgnoreRatingChange = true;
        mRatingbar.setRating(0);
        mIgnoreRatingChange = false;
    }
    
    /**
	 * Submits the selected rating, asking for a comment first if reasons exist for it
	 */
	protected void processSelectedRating() {
		if(ratingReasons==null){
			//No comment given, done view
			updateCallSummaryAsync();
			finish(); 
		}else{
			// The lookup uses the rating after setRating has clamped it to 0 to 5.
			RatingReason[] reasons = ratingReasons.getCommentsForLevel(getRating());
			if (reasons.length > 0) {
				// Show comment activity and sumbit callsummary at'OK'
				startCommentActivityForResult((RatingReason[]) reasons);
			} else {
				updateCallSummaryAsync();
				finish();
			}
		}
	}
}
