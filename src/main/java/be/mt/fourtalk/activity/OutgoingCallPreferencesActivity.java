/*
 * Shows the outgoing-call settings inflated from an XML resource; its only code beyond that is Up
 * navigation from the action bar.
 */
package be.mt.fourtalk.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import be.mt.corelib.activity.BasePreferenceActivity;
import be.mt.fourtalk.R;

public class OutgoingCallPreferencesActivity extends BasePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.outgoing_prefs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The home button returns to the declared parent activity; every other item goes to
            // the superclass.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
