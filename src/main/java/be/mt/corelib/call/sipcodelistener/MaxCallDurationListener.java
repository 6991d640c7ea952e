/*
 * Handles SIP code 516 by throwing a CallException whose intent opens CallActivity with a nested
 * OK dialog showing the max-call-duration title and text; OK leads to the provisioning manager's
 * main activity. Every other code returns false.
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

public class MaxCallDurationListener implements SipCodeListener {

    private final Context mContext;

    public MaxCallDurationListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onSipCodeReceived(int sipCode) throws CallException {

        switch (sipCode) {
            case 516:
                throw new CallException(getIntent());
            default:
                return false;

        }
    }

    /**
     * The dialog intent is nested inside a CallActivity intent, so CallActivity is what starts,
     * holding the dialog intent to launch.
     */
    public Intent getIntent() {
        Intent directIntent = BaseApplication.App.ProvisioningManager.getMainActivity();
        Intent dialogIntent = DialogActivity.getOkButtonIntent(mContext, R.string.dialog_max_call_duration_title, R.string.dialog_max_call_duration_text, directIntent, null);
        return getDialogOnCallActivityIntent(dialogIntent);
    }

    /**
     * Stores the dialog intent under CallActivity.EXTRA_LAUNCH_INTENT.
     */
    private Intent getDialogOnCallActivityIntent(Intent intent) {
        Intent onCallActivityIntent = new Intent(mContext, CallActivity.class);
        onCallActivityIntent.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);
        return onCallActivityIntent;
    }

}
