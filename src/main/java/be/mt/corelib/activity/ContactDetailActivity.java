package be.mt.corelib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import be.mt.corelib.fragment.ContactDetailFragment;

/**
 * Shows the details of a contact
 *
 */
public class ContactDetailActivity extends BaseActivity
{
  public static final String INTENT_CONTACT_URI = "contact_uri";
  private static final String TAG = "ContactDetailActivity";
  private String mContactUri;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (getIntent() != null)
    {
      mContactUri = getIntent().getStringExtra(INTENT_CONTACT_URI);
    }

    // Without a contact uri there is nothing to show, so the activity closes right away.
    if (mContactUri == null)
    {
      // a contact needs to be given for detail view
      Log.e(TAG, "no contact ID given, close this activity");
      finish();
    }
    else
    {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // add the detail fragment only if it is not there yet
      if (getSupportFragmentManager().findFragmentByTag(TAG) == null)
      {
        FragmentTransaction ft = getSupportFragmentManager()
            .beginTransaction();
        ft.add(android.R.id.content, ContactDetailFragment.newInstance(mContactUri),
            TAG);
        ft.commit();
      }
    }
  }
}
