/*
 * Handles SIP code 453 by throwing a CallException whose intent opens CallActivity with a nested
 * OK dialog titled dialog_error_title and showing sip_status_453; OK leads to the provisioning
 * manager's main activity. Other codes return false. GenericErrorListener also maps 453, but with
 * a different title.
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

public class MaxCallsPerDayListener implements SipCodeListener {

    private final Context mContext;

    public MaxCallsPerDayListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onSipCodeReceived(int sipCode) throws CallException {

        switch (sipCode) {
            case 453:
                throw new CallException(getIntent());
            default:
                return false;

        }
    }

    /**
     * Builds the dialog intent and nests it in the CallActivity intent under EXTRA_LAUNCH_INTENT.
     */
    public Intent getIntent() {
        Intent directIntent = BaseApplication.App.ProvisioningManager.getMainActivity();
        Intent dialogIntent = DialogActivity.getOkButtonIntent(mContext, R.string.dialog_error_title, R.string.sip_status_453, directIntent, null);
        return getDialogOnCallActivityIntent(dialogIntent);
    }

    private Intent getDialogOnCallActivityIntent(Intent intent) {
        Intent onCallActivityIntent = new Intent(mContext, CallActivity.class);
        onCallActivityIntent.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);
        return onCallActivityIntent;
    }

}
