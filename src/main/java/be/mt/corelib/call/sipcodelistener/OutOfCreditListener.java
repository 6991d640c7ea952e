/*
 * Handles SIP code 454 by throwing a CallException whose intent opens CallActivity with a nested
 * two-button dialog; other codes return false. GenericErrorListener also maps 454, but to a
 * one-button dialog.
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

public class OutOfCreditListener implements SipCodeListener {
    private final Context mContext;

    public OutOfCreditListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onSipCodeReceived(int sipCode) throws CallException {

        switch (sipCode) {
            case 454:
                throw new CallException(getIntent());
            default:
                return false;

        }
    }

    /**
     * The two button dialog offers OK, leading to the main activity, and a promo code button
     * opening the application's preferences screen.
     */
    public Intent getIntent() {
        // Both target intents are built before the dialog. getTwoButtonIntent receives the title,
        // the message, the OK and promo-code button labels, then promoCodeIntent followed by
        // directIntent.
        Intent directIntent = BaseApplication.App.ProvisioningManager.getMainActivity();
        Intent promoCodeIntent = BaseApplication.getInstance(mContext).getPreferencesIntent();
        Intent dialogIntent = DialogActivity.getTwoButtonIntent(mContext, R.string.dialog_max_call_duration_title,
                R.string.dialog_max_call_duration_text, android.R.string.ok,
                R.string.dialog_button_add_promo_code,
                promoCodeIntent, directIntent, null);
        return getDialogOnCallActivityIntent(dialogIntent);
    }

    /**
     * CallActivity is the component launched, and the two-button dialog intent rides along as its
     * EXTRA_LAUNCH_INTENT extra.
     */
    private Intent getDialogOnCallActivityIntent(Intent intent) {
        Intent onCallActivityIntent = new Intent(mContext, CallActivity.class);
        onCallActivityIntent.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);

        return onCallActivityIntent;
    }
}
