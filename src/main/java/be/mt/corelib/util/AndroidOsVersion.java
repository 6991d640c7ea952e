/*
 * Detects a vendor launcher by asking the package manager for its package info.
 */
package be.mt.corelib.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks on the platform and vendor build the app runs on.
 */
public class AndroidOsVersion {

    private static final String TOUCHWIZ_LAUNCHER_PACKAGE = "com.sec.android.app.launcher";

    /**
     * True when the Samsung TouchWiz launcher is installed.
     */
    public static boolean hasTouchWiz(Context context) {
        try {
            // Flags 0 request only basic info; the call matters just for the NameNotFoundException
            // thrown when the package is absent, which maps to false.
            context.getPackageManager().getPackageInfo(TOUCHWIZ_LAUNCHER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
