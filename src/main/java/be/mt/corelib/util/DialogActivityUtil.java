/*
 * Builds Intents for DialogActivity through its getOkButtonIntent factory, each pairing a fixed
 * title and message string resource: one for a generic error, one for a missing internet
 * connection.
 */
package be.mt.corelib.util;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;

/**
 * Helper methods to create most common Intents to launch {@link DialogActivity}.
 */
public class DialogActivityUtil {

    /**
     * Only builds the Intent, and the caller must start it.
     */
    public static Intent getGenericErrorDialog(Context context) {
        Intent i = DialogActivity.getOkButtonIntent(context,
                R.string.dialog_error_title,
                R.string.dialog_generic_error_message, null, null);
        return i;
    }

    public static Intent getNoInternetErrorDialog(Context context) {
        Intent i = DialogActivity.getOkButtonIntent(context,
                R.string.key_90_1_2_1_no_internet_title,
                R.string.key_90_1_2_1_no_internet_message, null, null);
        return i;
    }
}
