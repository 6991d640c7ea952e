package be.mt.corelib.call.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.interceptor.SpecialNumberInterceptor;
import be.mt.corelib.util.DialogUtil;

/**
 * Dialog-only activity asking the user to confirm a special number. For a "call" number the
 * confirmation lets the call through the SpecialNumberInterceptor once; for a "redirect" number it
 * starts the native GSM call instead. The activity finishes when the dialog is dismissed.
 */
public class SpecialNumberDialogActivity extends ActionBarActivity implements DialogInterface.OnClickListener {

    private static final String EXTRA_NUMBER = "SpecialNumberDialogActivity.EXTRA_NUMBER";
    private static final String EXTRA_REDIRECT = "SpecialNumberDialogActivity.EXTRA_REDIRECT";

    private String mNumber;
    private boolean mRedirect;

    /**
     * Intent asking to confirm a call to the number over the app.
     */
    public static Intent getCallIntent(Context context, String number) {
        return getIntent(context, number, false);
    }

    /**
     * Intent offering to call the number over the mobile network instead.
     */
    public static Intent getRedirectIntent(Context context, String number) {
        return getIntent(context, number, true);
    }

    private static Intent getIntent(Context context, String number, boolean redirect) {
        Intent intent = new Intent(context, SpecialNumberDialogActivity.class);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_REDIRECT, redirect);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
        mRedirect = getIntent().getBooleanExtra(EXTRA_REDIRECT, false);

        AlertDialog.Builder builder = DialogUtil.getBuilder(this);
        builder.setTitle(R.string.special_number_dialog_title);
        if (mRedirect) {
            builder.setMessage(getString(R.string.special_number_redirect_message, mNumber));
            builder.setPositiveButton(R.string.call_popup_use_gsm, this);
            builder.setNegativeButton(R.string.call_popup_dont_call, this);
        } else {
            builder.setMessage(getString(R.string.special_number_call_message, mNumber));
            builder.setPositiveButton(R.string.special_number_call_button, this);
            builder.setNegativeButton(R.string.cancel, this);
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (mRedirect) {
                // Null for the emergency number when callGsm has dialed it directly.
                Intent intent = SpecialNumberInterceptor.callGsm(mNumber, this);
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                // The interceptor lets the confirmed number through on the next attempt.
                SpecialNumberInterceptor.confirmNumber(mNumber);
                try {
                    startActivity(BaseApplication.App.CallManager.makeCall(mNumber));
                } catch (CallException e) {
                    if (e.getIntent() != null) {
                        startActivity(e.getIntent());
                    }
                }
            }
        }
        dialog.dismiss();
    }
}
