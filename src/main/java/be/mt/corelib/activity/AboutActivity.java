package be.mt.corelib.activity;

import android.os.Bundle;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;

/**
 * Shows the app name, the displayed version and the copyright line.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, BaseApplication.App.AppInfo.displayVersion));

        TextView copyright = (TextView) findViewById(R.id.about_copyright);
        copyright.setText(getString(R.string.about_copyright, getString(R.string.app_name)));
    }
}
