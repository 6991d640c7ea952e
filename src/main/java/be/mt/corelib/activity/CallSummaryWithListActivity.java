/*
 * Shows a five-row list for rating a call, from five stars on the first row down to one star on
 * the last, plus an optional switch stored in the default shared preferences. Tapping a row sets
 * the rating and then either opens the comment activity with the reasons for that level, or
 * updates the call summary asynchronously, starts the home activity and finishes. The comment path
 * is taken only when the inherited ratingReasons exist, the comment feature is enabled and that
 * level has at least one reason.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.RatingReason;

public class CallSummaryWithListActivity extends CallSummaryBaseActivity
{
  private static final int STARS_COUNT = 5;
  
  private String[] mRatingComments;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.callsummary_with_list);
    
    // The switch is looked up only when this feature flag is on, so the layout must contain
    // call_summary_switch in that case.
    if (getResources().getBoolean(R.bool.config_feature_call_summary))
    {
      // setup call rating switch
      SwitchCompat switchBtn = (SwitchCompat) findViewById(R.id.call_summary_switch);
      // When the key has never been written, the switch starts checked.
      switchBtn.setChecked(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("integration.showcallrating", true));
      switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          // commit writes the preference synchronously before the listener returns.
          PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("integration.showcallrating", isChecked).commit();
        }
      });
    }
    
    // The list is indexed by row position, so it must hold at least STARS_COUNT entries.
    mRatingComments = this.getResources ().getStringArray (R.array.callsummary_rating_descriptions);
    ListView listView = (ListView) this.findViewById (R.id.listView);
    listView.setAdapter (new RatingAdapter ());
    listView.setOnItemClickListener (mItemClickListener);
  }
  
  private android.widget.AdapterView.OnItemClickListener mItemClickListener 
    = new android.widget.AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
      // Rows run from most to fewest stars: position 0 gives 5 and position 4 gives 1.
      setRating(STARS_COUNT - position);
      // Null ratingReasons means there is nothing to ask, so the summary is sent straight away.
      if (CallSummaryWithListActivity.this.ratingReasons == null)
      {
        CallSummaryWithListActivity.this.updateCallSummaryAsync ();
        //go back to main activity
        CallSummaryWithListActivity.this.startActivity(new Intent(getApplicationContext(), 
        BaseApplication.getInstance(getApplicationContext()).getHomeActivityClass()));
        CallSummaryWithListActivity.this.finish();
      }
      else
      {
        // Looks up the reasons that match the rating just set by setRating.
        RatingReason[] reasonArray = CallSummaryWithListActivity.this.ratingReasons.getCommentsForLevel (CallSummaryWithListActivity.this.getRating ());
        
        if (CallSummaryWithListActivity.this.getResources ().getBoolean (R.bool.config_feature_callrating_with_comment)
            && reasonArray.length > 0)
        {
          // Hands the non-empty reasons to the comment activity instead of finishing here.
          CallSummaryWithListActivity.this.startCommentActivityForResult (reasonArray);
        }
        else
        {
          // no comments, so we may update the call summary
          CallSummaryWithListActivity.this.updateCallSummaryAsync ();
          //go back to main activity
          CallSummaryWithListActivity.this.startActivity(new Intent(getApplicationContext(), 
          BaseApplication.getInstance(getApplicationContext()).getHomeActivityClass()));
          CallSummaryWithListActivity.this.finish();
        }
      }
    }
  };
  
  /**
   * Fixed adapter with STARS_COUNT rows and no backing items: getItem returns null and ids equal
   * positions. Observers are ignored because the content never changes.
   */
  private class RatingAdapter implements ListAdapter
  {
  @Override
  public boolean areAllItemsEnabled()
  {
    return true;
  }

  @Override
  public boolean isEnabled(int position)
  {
    return true;
  }

  @Override
  public int getCount()
  {
    return STARS_COUNT;
  }

  @Override
  public Object getItem(int position)
  {
    return null;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A fresh view is inflated for every row and convertView is not reused, which only costs
    // little because there are 5 rows.
    View result = getLayoutInflater ().inflate(R.layout.callsummary_list_item, null);
    TextView textView = (TextView) result.findViewById(R.id.textView);
    if (textView != null)
    {
      textView.setText (mRatingComments[position]);
    }
    
    RatingBar rating = (RatingBar) result.findViewById (android.R.id.summary);
    // For each row the maximum, the star count and the fill are all 5 minus the position. For
    // example, position 1 shows 4 full stars.
    rating.setMax(STARS_COUNT - position);
    rating.setNumStars (rating.getMax ());
    rating.setRating(rating.getMax ());

    return result;
  }

  @Override
  public int getItemViewType(int position)
  {
    return 0;
  }

  @Override
  public int getViewTypeCount()
  {
    return 1;
  }

  @Override
  public boolean isEmpty()
  {
    return false;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer)
  {
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer)
  {
  }
  }

}
