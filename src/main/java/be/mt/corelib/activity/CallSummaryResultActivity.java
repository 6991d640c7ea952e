package be.mt.corelib.activity;

import android.os.Bundle;
import android.os.Handler;

import be.mt.cherry.R;

/**
 * 
 * Activity shown after the rating has been selected; it closes itself after a short delay.
 *
 */
public class CallSummaryResultActivity extends BaseActivity
{
  /**
   * Delay in milliseconds, so the screen stays one second.
   */
  private static final int DELAY_BEFORE_FINISH = 1000;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.callsummary_result_activity);
    
    // The handler is bound to the main thread looper that runs onCreate, so finish runs on the UI
    // thread.
    Handler handler = new Handler ();
    handler.postDelayed (new Runnable () {

      @Override
      public void run ()
      {
        CallSummaryResultActivity.this.finish ();
      }}, DELAY_BEFORE_FINISH);
  }
  
}
