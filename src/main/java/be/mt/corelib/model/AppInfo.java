/*
 * Reads build settings from string and boolean resources, and device details from Build and the
 * secure settings, once in the constructor. It exposes them as public fields; only locale and
 * config_debug can be changed afterwards.
 */
package be.mt.corelib.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import be.mt.cherry.R;

import java.util.Locale;

public class AppInfo {
    public final String flavour;
    public final String versionNumber;
    public final String displayVersion;
    public final String platform;
    public final String accountType;
    public final String versionName;
    public final String prefixedVersion;
    public String locale;
    public final String manufacturer;
    public final String model;
    public final String modelName;
    public final String osVersion;
    public final String uniqueDeviceId;

    public boolean config_debug;

    public AppInfo(Context ctx) {
        flavour = ctx.getString(R.string.config_version_flavor);
        versionNumber = ctx.getString(R.string.config_version_tag);
        displayVersion = ctx.getString(R.string.config_displayed_version);
        platform = ctx.getString(R.string.config_version_prefix);
        accountType = ctx.getString(R.string.config_account_type);
        // Derived names join with hyphens: flavour "f" and tag "1.0" give "f-1.0", and prefix "p"
        // then gives "p-f-1.0".
        versionName = flavour + "-" + versionNumber;
        prefixedVersion = platform + "-" + versionName;
        locale = Locale.getDefault().toString();
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        modelName = Build.MANUFACTURER + " " + Build.PRODUCT;
        osVersion = platform + "-" + Build.VERSION.RELEASE;
        // Must run after flavour is set, because the id has the flavour appended.
        uniqueDeviceId = getUniqueDeviceId(ctx);
        config_debug = ctx.getResources().getBoolean(R.bool.config_build_debug);
    }

    private String getUniqueDeviceId(Context ctx) {
        String uid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID yields an empty string rather than one made of the flavour alone.
        if (uid == null) uid = "";
        else uid += flavour;

        return uid;
    }
}
