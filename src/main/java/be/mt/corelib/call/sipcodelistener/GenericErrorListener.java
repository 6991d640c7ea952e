/*
 * Maps a fixed list of SIP failure codes, each to its own sip_status string, and throws a
 * CallException whose intent opens CallActivity with an OK dialog nested in it. The dialog always
 * uses the c8_2_dialog_wificallfailed_title title, and OK leads to the provisioning manager's main
 * activity. Codes outside the listed cases return false without throwing, so this listener never
 * returns true.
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

public class GenericErrorListener implements SipCodeListener {

    private final Context mContext;

    public GenericErrorListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onSipCodeReceived(int sipCode) throws CallException {

        switch (sipCode) {
            case 401:
                throw new CallException(getIntent(R.string.sip_status_401));
            case 402:
                throw new CallException(getIntent(R.string.sip_status_402));
            case 403:
                throw new CallException(getIntent(R.string.sip_status_403));
            case 404:
                throw new CallException(getIntent(R.string.sip_status_404));
            case 450:
                throw new CallException(getIntent(R.string.sip_status_450));
            case 451:
                throw new CallException(getIntent(R.string.sip_status_451));
            case 452:
                throw new CallException(getIntent(R.string.sip_status_452));
            case 453:
                throw new CallException(getIntent(R.string.sip_status_453));
            case 454:
                throw new CallException(getIntent(R.string.sip_status_454));
            case 478:
                throw new CallException(getIntent(R.string.sip_status_478));
            case 479:
                throw new CallException(getIntent(R.string.sip_status_479));
            case 480:
                throw new CallException(getIntent(R.string.sip_status_480));
            case 481:
                throw new CallException(getIntent(R.string.sip_status_481));
            case 484:
                throw new CallException(getIntent(R.string.sip_status_484));
            case 486:
                throw new CallException(getIntent(R.string.sip_status_486));
            case 487:
                throw new CallException(getIntent(R.string.sip_status_487));
            case 500:
                throw new CallException(getIntent(R.string.sip_status_500));
            case 503:
                throw new CallException(getIntent(R.string.sip_status_503));
            case 504:
                throw new CallException(getIntent(R.string.sip_status_504));
            case 513:
                throw new CallException(getIntent(R.string.sip_status_513));
            case 514:
                throw new CallException(getIntent(R.string.sip_status_514));
            case 600:
                throw new CallException(getIntent(R.string.sip_status_600));
            case 603:
                throw new CallException(getIntent(R.string.sip_status_603));
            default:
                return false;

        }
    }

    /**
     * resID selects the message and the title is fixed. The dialog intent is then wrapped as the
     * EXTRA_LAUNCH_INTENT extra of a CallActivity intent.
     */
    public Intent getIntent(int resID) {
        Intent directIntent = BaseApplication.App.ProvisioningManager.getMainActivity();
        Intent dialogIntent = DialogActivity.getOkButtonIntent(mContext, R.string.c8_2_dialog_wificallfailed_title, resID, directIntent, null);
        return getDialogOnCallActivityIntent(dialogIntent);
    }

    /**
     * Builds the same one-button OK dialog as getIntent for the given message.
     */
    public Intent getTwoButtonIntent(int resID) {
        Intent directIntent = BaseApplication.App.ProvisioningManager.getMainActivity();
        Intent dialogIntent = DialogActivity.getOkButtonIntent(mContext, R.string.c8_2_dialog_wificallfailed_title, resID, directIntent, null);
        return getDialogOnCallActivityIntent(dialogIntent);
    }

    /**
     * CallActivity is the launched component, and the dialog intent travels in its
     * EXTRA_LAUNCH_INTENT extra.
     */
    private Intent getDialogOnCallActivityIntent(Intent intent) {
        Intent onCallActivityIntent = new Intent(mContext, CallActivity.class);
        onCallActivityIntent.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);
        return onCallActivityIntent;
    }

}
