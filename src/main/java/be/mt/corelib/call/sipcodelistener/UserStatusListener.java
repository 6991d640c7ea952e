/*
 * Maps SIP response codes about the user's account or authorization to a CallException that
 * carries an Intent, and reports every other code as unhandled by returning false. Each handled
 * code builds a DialogActivity intent with an OK button and wraps it in a CallActivity intent. For
 * all but the still-processing code, it first calls ProvisioningManager.reset() and uses the
 * Intent that call returns as the dialog's OK destination.
 */
package be.mt.corelib.call.sipcodelistener;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.SipCodeListener;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.constants.SipCodes;

public class UserStatusListener implements SipCodeListener {
    private final Context mContext;

    public UserStatusListener(Context c) {
        mContext = c;
    }

    @Override
    public boolean onSipCodeReceived(int code) throws CallException {
        if (code == SipCodes.SIP_CHERRY_NOT_VERIFIED) {
            throw new CallException(getNotVerifiedIntent());
        } else if (code == SipCodes.SIP_CHERRY_APPLICATION_STILL_PROCESSING) {
            throw new CallException(getPendingIntent());
        } else if (code == SipCodes.SIP_CHERRY_USER_SUSPENDED) {
            throw new CallException(getSuspendedIntent());
        } else if (code == SipCodes.SIP_UNAUTHORIZED) {
            throw new CallException(getUnauthorizedIntent());
        } else if (code == 407) {
            // proxy authentication required
            throw new CallException(getUnauthorizedIntent());
        } else {
            return false;
        }
    }

    /**
     * The dialog intent rides as an extra under the "CallActivity.EXTRA_LAUNCH_INTENT" key, so
     * CallActivity is the screen that actually gets started.
     */
    private Intent getDialogOnCallActivityIntent(Intent intent) {
        Intent result = new Intent(mContext, CallActivity.class);
        result.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);
        return result;
    }

    private Intent getNotVerifiedIntent() {
        // reset() runs while the exception is being built, before it is thrown, so the reset takes
        // effect even if the caller never shows the dialog.
        Intent destinationIntent = BaseApplication.App.ProvisioningManager.reset();
        Intent intent = DialogActivity.getOkButtonIntent(mContext, R.string.c8_5_dialog_usersuspended_title,R.string.sip_status_516, destinationIntent, null);
        return getDialogOnCallActivityIntent(intent);
    }

    private Intent getPendingIntent() {
        // No reset and a null OK destination here, unlike the other three cases.
        Intent intent = DialogActivity.getOkButtonIntent(mContext, R.string.c8_2_dialog_wificallfailed_title,R.string.sip_status_517, null, null);
        return getDialogOnCallActivityIntent(intent);
    }

    private Intent getSuspendedIntent() {
        Intent destinationIntent = BaseApplication.App.ProvisioningManager.reset();
        Intent intent = DialogActivity.getOkButtonIntent(mContext, R.string.c8_2_dialog_wificallfailed_title, R.string.sip_status_518, destinationIntent, null);
        return getDialogOnCallActivityIntent(intent);
    }

    private Intent getUnauthorizedIntent() {
        Intent destinationIntent = BaseApplication.App.ProvisioningManager.reset();
        Intent intent = DialogActivity.getOkButtonIntent(mContext, R.string.dialog_unauthorized_title, R.string.sip_status_401, destinationIntent, null);
        return getDialogOnCallActivityIntent(intent);
    }
}
