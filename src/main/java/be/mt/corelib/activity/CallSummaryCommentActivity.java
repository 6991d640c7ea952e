/*
 * Lets the user pick a reason for a call rating that arrives in the launching intent. The rating
 * is shown on a star bar that ignores touches, and the reasons, passed as a parcelable array, are
 * listed with one extra last entry for a free comment. Tapping a listed reason returns it at once,
 * while the last entry opens a text dialog whose input is wrapped in a new reason. Either way the
 * reason goes back to the caller under RESULT_SELECTED_REASON with RESULT_OK. On phones a check
 * posted after layout adjusts the scroll bar.
 */
package be.mt.corelib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.RatingReason;
import be.mt.corelib.util.DialogUtil;

public class CallSummaryCommentActivity extends BaseActivity
{
  public static final String RESULT_SELECTED_REASON = "CallSummaryCommentActivity.RESULT_SELECTED_REASON";
  
  public static final String EXTRA_RATING = "CallSummaryCommentActivity.EXTRA_RATING";
  public static final String EXTRA_RATING_REASONS = "CallSummaryCommentActivity.EXTRA_RATING_REASONS";
  protected int rating;
  private RatingReason[] reasons;
  
  private ListView listView;
  
  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    
    this.setContentView (R.layout.callsummary_comment);
    
    ActionBar actionBar = this.getSupportActionBar ();
    if (actionBar != null)
    {
      actionBar.setHomeButtonEnabled (false);
    }
    
    this.rating = this.getIntent ().getIntExtra (EXTRA_RATING, 0);
    RatingBar ratingBar = (RatingBar) this.findViewById (R.id.ratingBar);
    if (ratingBar != null)
    {
      ratingBar.setRating (this.rating);
      ratingBar.setOnTouchListener (
        new View.OnTouchListener() {
          @Override
          public boolean onTouch (View v, MotionEvent event)
          {
            // Consuming every touch keeps the bar read-only, so it only displays the rating it was
            // given.
            return true;
          }
        });
    }
    
    Bundle bundle = this.getIntent ().getExtras ();
    // The bundle needs the app's class loader to rebuild RatingReason objects from the parcel.
    bundle.setClassLoader (RatingReason.class.getClassLoader ());
    // The caller must supply this extra, because its length sizes the reasons array. The array
    // comes back typed as Parcelable[], so each element is cast one by one instead of casting the
    // whole array.
    Parcelable[] parcelableArray = bundle.getParcelableArray (EXTRA_RATING_REASONS);
    this.reasons = new RatingReason[parcelableArray.length];
    for (int i = 0; i < this.reasons.length; i++)
    {
      this.reasons[i] = (RatingReason) parcelableArray[i];
    }
    
    this.listView = (ListView) this.findViewById (R.id.listView);
    
    // The array has one slot more than there are reasons. For example, 3 reasons give 4 entries,
    // and index 3 holds the "other" text.
    String[] allValues = new String[this.reasons.length + 1];
    for (int i = 0; i < this.reasons.length; i++)
    {
      allValues[i] = this.reasons[i].getDescription ();
    }
    allValues[this.reasons.length] = this.getString(R.string.callsummary_comment_other);
    
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.callsummary_comment_listitem, allValues);
    listView.setAdapter (adapter);
    
    listView.setOnItemClickListener (this.itemClickListener);
    
    Runnable fitsOnScreen = new Runnable() {
      @Override
      public void run ()
      {
        int last = CallSummaryCommentActivity.this.listView.getLastVisiblePosition ();
        // The list fits when the last visible position is the final item and that child's bottom
        // lies within the list height. Only then is scrollbar fading turned off; otherwise the
        // vertical scroll bar is enabled.
        if ((last == CallSummaryCommentActivity.this.listView.getCount () - 1) && (CallSummaryCommentActivity.this.listView.getChildAt (last).getBottom() <= CallSummaryCommentActivity.this.listView.getHeight ()))
        {
          // last item is fully visible.
          CallSummaryCommentActivity.this.listView.setScrollbarFadingEnabled (false);
        }
        else
        {
          CallSummaryCommentActivity.this.listView.setVerticalScrollBarEnabled (true);
        }
      }};
    
    if (!BaseApplication.getInstance (this).isRunningOnTablet ())
    {
      // Posting defers the check until the list has been laid out, so visible positions and child
      // heights are known.
      this.listView.post (fitsOnScreen);
    }
  }
  
  
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
      // Any position at or past reasons.length is the appended "other" entry. For example, with 3
      // reasons, position 3 opens the comment dialog.
      if (position >= CallSummaryCommentActivity.this.reasons.length)
      {
        CallSummaryCommentActivity.this.showCommentDialog ();
      }
      else
      {
        CallSummaryCommentActivity.this.finish(CallSummaryCommentActivity.this.reasons[position]);
      }
    }};
  
  /**
   * Wraps the chosen reason in a result intent, marks it RESULT_OK and closes the activity. Both
   * the list and the comment dialog end here.
   */
  protected void finish (RatingReason resultReason)
  {
    Intent resultIntent = new Intent ();
    resultIntent.putExtra (RESULT_SELECTED_REASON, resultReason);
    setResult (RESULT_OK, resultIntent);
    finish ();
  }

  /**
   * Show the dialog in which the user can enter a free comment and finish the
   * activity with a reason created from that comment.
   */
  private void showCommentDialog()
  {
    AlertDialog.Builder builder = DialogUtil.getBuilder (this);
    builder.setTitle (getString (R.string.cs_comment_dialog_title));

    LayoutInflater inflater = (LayoutInflater) getSystemService (LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate (R.layout.dialog_edit_text, null);
    final EditText input = (EditText) view.findViewById (R.id.input);

    input.setLines (3);
    builder.setView (view);
    builder.setPositiveButton (getString (R.string.ok), new DialogInterface.OnClickListener()
    {

      public void onClick (DialogInterface dialog, int whichButton)
      {
        String comment = input.getText ().toString ();
        // The free comment becomes a reason with the id "other", an empty int array and the typed
        // text.
        RatingReason result = new RatingReason("other", new int[0], comment);
        CallSummaryCommentActivity.this.finish(result);
      }
    });
    // A null listener means Cancel only closes the dialog, so the user can still pick from the
    // list. Because the dialog is not cancelable, back or an outside touch won't close it.
    builder.setNegativeButton (getString (R.string.cancel), null);
    builder.setCancelable (false);
    builder.show ();
  }

  
}
