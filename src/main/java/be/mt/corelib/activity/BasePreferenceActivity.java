/*
 * Base preference screen that adds a toolbar above the preference list. onCreate applies the
 * flavor-specific home padding and the portrait lock, and the home menu item routes back to the
 * main activity.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.ImageUtils;

/**
 * Application wide base preference activity
 *
 */
public class BasePreferenceActivity extends PreferenceActivity {
    protected Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getApplicationContext().getString(R.string.config_version_flavor).equalsIgnoreCase("telenet")) {

            float dipValue = 5;
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources()
                    .getDisplayMetrics());
            // The cast truncates: at a density of 1.5, 5dp gives 7.5 pixels and a padding of 7.
            int left = (int) pixels;

            ImageView v = (ImageView) findViewById(android.R.id.home);

            if (v != null) {
                v.setPadding(0, 0, left, 0);

            }
        }

        if (this.getResources().getBoolean(R.bool.config_feature_tablet_orientation_only)) {

            // Only lock in portrait if phone is not a tablet.
            boolean b = BaseApplication.getInstance(getApplicationContext()).isRunningOnTablet();
            if (!b) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Relies on the list view sitting three levels below the container that receives the
        // toolbar.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.list).getParent().getParent().getParent();
        mToolBar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        // The toolbar is inflated without attaching so it can be inserted at index 0, which places
        // it above the list.
        root.addView(mToolBar, 0);
        mToolBar.setTitle(getTitle());
        if (this.getResources().getBoolean(R.bool.config_feature_actionbar_show_logo)) {
            mToolBar.setLogo(ImageUtils.createIconDrawable(this, R.drawable.logo));
        }
            // The toolbar's navigation icon only finishes this screen, while the home menu item
            // opens the main activity.
            mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent upIntent = BaseApplication.App.ProvisioningManager.getMainActivity();
            // CLEAR_TOP brings back an existing main activity and closes the activities above it,
            // instead of stacking a new copy.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;

    }
}
