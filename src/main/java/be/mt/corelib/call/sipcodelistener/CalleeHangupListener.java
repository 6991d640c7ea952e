/*
 * Turns SIP code 481 into a thrown CallException. Its intent opens CallActivity, carrying a nested
 * DialogActivity OK dialog with the hangup title and the sip_status_481 text; pressing OK leads to
 * the provisioning manager's main activity. Every other code returns false without throwing.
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

public class CalleeHangupListener implements SipCodeListener {

    private final Context mContext;

    public CalleeHangupListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onSipCodeReceived(int sipCode) throws CallException {

        switch (sipCode) {
            case 481:
                throw new CallException(getIntent());
            default:
                return false;
        }
    }

    /**
     * Builds the dialog intent first, then nests it inside the CallActivity intent, so
     * CallActivity is the component actually launched.
     */
    public Intent getIntent() {

        Intent directIntent = BaseApplication.App.ProvisioningManager.getMainActivity();
        Intent dialogIntent = DialogActivity.getOkButtonIntent(mContext, R.string.hangup_dialog_title, R.string.sip_status_481, directIntent, null);
        return getDialogOnCallActivityIntent(dialogIntent);
    }

    /**
     * CallActivity receives the dialog intent as the CallActivity.EXTRA_LAUNCH_INTENT extra.
     */
    private Intent getDialogOnCallActivityIntent(Intent dialogIntent) {
        Intent intent = new Intent(mContext, CallActivity.class);
        intent.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", dialogIntent);
        return intent;
    }

}
