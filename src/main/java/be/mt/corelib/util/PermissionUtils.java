/*
 * Static helpers for Android runtime permissions. The class holds permission groups as arrays, and
 * checks through ActivityCompat.checkSelfPermission whether the permissions are granted. The
 * contacts and call-log checks require both the read and the write permission. verifyPermissions
 * interprets the result array handed back after a permission request.
 */
package be.mt.corelib.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {

    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private PermissionUtils() {
    }

    /**
     * These are the same two permissions that areContactPermissionsGranted checks, so requesting
     * this array covers that check.
     */
    public static String[] PERMISSIONS_CONTACT = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    public static String[] PERMISSIONS_CALL_LOG = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };


    /**
     * Identifies the three kinds of request the helpers cover: audio recording, call log and
     * contacts.
     */
    public enum PermissionRequest {
        RECORD_AUDIO,
        CALL_LOG,
        CONTACTS
    }

    /**
     * Checks permission results
     *
     * @param grantResults
     * @return bool
     */
    public static boolean verifyPermissions(int[] grantResults) {

        // An empty result array counts as a refusal. True therefore needs at least one entry and
        // every entry granted, so {GRANTED, DENIED} gives false.
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }


    /**
     * Both the read and the write permission must be granted; holding only one of them gives
     * false.
     */
    public static boolean areContactPermissionsGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areCallLogPermissionsGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG
        ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRecordAudioPermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCallPhonePermissionEnabled(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Checks the coarse location permission
     */
    public static boolean isLocationPermissionEnabled(Context context) {
        // Only the coarse permission is checked, so holding only the fine location permission
        // still gives false here.
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

}
