/*
 * Shows the call-related alert dialogs, one at a time. mBuilder doubles as the "a dialog is open"
 * marker: each show method does nothing while it is non-null, and otherwise builds a
 * non-cancelable dialog, shows it and records its DIALOG_TYPE and whether the user asked for it.
 * Only the dismiss methods clear that state. A dialog closed by one of its buttons keeps blocking
 * later dialogs unless the caller's listener calls a dismiss method.
 */
package be.mt.corelib.strategy;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import be.mt.cherry.R;
import be.mt.corelib.call.SipCode;
import be.mt.corelib.util.DialogUtil;
import be.mt.corelib.util.SipUtils;

/**
 * Default dialog strategy.
 */
public class DialogDefaultStrategy extends DialogStrategy {

    /**
     * Non-null from the moment a dialog is built until a dismiss method runs; every show method
     * checks it first.
     */
    protected AlertDialog.Builder mBuilder;
    /**
     * Type of the open dialog, or NONE after a dismiss; dismissAllowingStateLoss(DIALOG_TYPE)
     * compares against it.
     */
    protected DIALOG_TYPE mCurrentState;
    protected AlertDialog mDialog;
    /**
     * Only the handover dialog can set this to true; it protects that dialog from
     * dismissNonRequestedDialog.
     */
    protected boolean isUserRequest = false;

    @Override
    public void showHandoverConfirmationDialog(FragmentActivity activity, boolean isUserRequested,
                                               DialogInterface.OnClickListener onPositiveClickListener,
                                               DialogInterface.OnClickListener onNegativeClickListener,
                                               CompoundButton.OnCheckedChangeListener onSwitchChecked) {
        // A call made while another dialog is open is dropped silently; nothing is queued.
        if(mBuilder == null) {
            mBuilder = DialogUtil.getBuilder(activity);

            mBuilder.setTitle(activity.getString(R.string.handover_warning_popup_title));
            mBuilder.setPositiveButton(activity.getString(R.string.call_popup_use_gsm), onPositiveClickListener);
            mBuilder.setNegativeButton(activity.getString(R.string.call_popup_dont_call), onNegativeClickListener);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.popup_content_switch, null);

            SwitchCompat mSwitch = (SwitchCompat) view.findViewById(R.id.popup_switch);

            // The switch starts checked, and onSwitchChecked is registered after setChecked, so
            // the listener is not called for this initial state.
            mSwitch.setChecked(true);
            mSwitch.setOnCheckedChangeListener(onSwitchChecked);

            // Set dialog content view
            mBuilder.setCancelable(false);
            // With setCancelable(false), back and outside touches do not close the dialog; it
            // closes only through its buttons or a dismiss method.
            mBuilder.setView(view);

            // Show dialog
            mDialog = mBuilder.show();
            mCurrentState = DIALOG_TYPE.HANDOVER_CONFIRM;
            // Passing isUserRequested true keeps this dialog open through
            // dismissNonRequestedDialog.
            this.isUserRequest = isUserRequested;
        }
    }

    @Override
    public void showCalleeHangupDialog(FragmentActivity activity, DialogInterface.OnClickListener onPositiveClickListener) {
        if(mBuilder == null) {
            mBuilder = DialogUtil.getBuilder(activity);

            mBuilder.setTitle(activity.getString(R.string.hangup_dialog_title));
            mBuilder.setMessage(activity.getString(R.string.sip_status_481));
            mBuilder.setPositiveButton(activity.getString(android.R.string.ok), onPositiveClickListener);

            mBuilder.setCancelable(false);

            mDialog = mBuilder.show();

            mCurrentState = DIALOG_TYPE.CALLEE_HANGUP;
            this.isUserRequest = false;
        }
    }

    @Override
    public void showNotVerifiedDialog(FragmentActivity activity, SipCode code, String title, DialogInterface.OnClickListener onPositiveClickListener)
    {
        if(mBuilder == null)
        {
            mBuilder = DialogUtil.getBuilder(activity);

            mBuilder.setTitle(title);
            // The message comes from the SIP code, while the title is supplied by the caller.
            mBuilder.setMessage(SipUtils.getUserMessageForSipCode(activity, code.getCode()));
            mBuilder.setPositiveButton(activity.getString(android.R.string.ok), onPositiveClickListener);

            mBuilder.setCancelable(false);

            mDialog = mBuilder.show();

            mCurrentState = DIALOG_TYPE.NOT_VERIFIED;
            this.isUserRequest = false;
        }
    }

    @Override
    public void showSipErrorDialog(FragmentActivity activity, SipCode code, SipErrorStrategy.ErrorType errorType, DialogInterface.OnClickListener onNegativeClickListener)
    {
        // The message is worked out even when a dialog is already open, in which case it is not
        // used.
        String errorMsg = SipUtils.getUserMessageForSipCode(activity, code.getCode());
        String generalError = activity.getApplicationContext().getString(R.string.sip_status_general_error);
        // Only the generic text gets the code appended: for a code that maps to the general error
        // string, say 503, the message becomes that text followed by " (503)".
        if(errorMsg.equals(generalError))
        {
            errorMsg += " (" + code.getCode() + ")";
        }

        if(mBuilder == null)
        {
            String title =  activity.getString(R.string.c8_2_dialog_wificallfailed_title);

            String special = SipUtils.getSpecialDialogTitleForSipCode(activity, code.getCode());
            if(!TextUtils.isEmpty(special))
            {
                //there is a special title => use it! We check for null/empty because there are sipcodes without such code
                title = special;
            }

            mBuilder = DialogUtil.getBuilder(activity);
            mBuilder.setTitle(title);
            mBuilder.setMessage(errorMsg);
            mBuilder.setCancelable(false);

            // Codes 479 and 478 get an OK label on the negative button; every other code gets the
            // do_not_call label, and the listener is the same either way.
            if(code.getCode() == 479 || code.getCode() == 478)
            {
                mBuilder.setNegativeButton(activity.getString(android.R.string.ok), onNegativeClickListener);
            }
            else
            {
                mBuilder.setNegativeButton(activity.getString(R.string.do_not_call), onNegativeClickListener);
            }

            mDialog = mBuilder.show();

            mCurrentState = DIALOG_TYPE.SIP_ERROR;
            this.isUserRequest = false;
        }
    }

    @Override
    public void showRequestTimeoutDialog(FragmentActivity activity, DialogInterface.OnClickListener onPositiveClickListener)
    {
        if(mBuilder == null)
        {
            mBuilder = DialogUtil.getBuilder(activity);

            mBuilder.setTitle(activity.getString(R.string.dialog_error_title));
            // The message is always the text for SIP code 504, whatever caused the timeout.
            mBuilder.setMessage(SipUtils.getUserMessageForSipCode(activity, 504));
            mBuilder.setCancelable(false);

            mBuilder.setPositiveButton(activity.getString(R.string.ok), onPositiveClickListener);

            mDialog = mBuilder.show();

            mCurrentState = DIALOG_TYPE.REQUEST_TIMEOUT;
            this.isUserRequest = false;
        }
    }

    @Override
    public void showMaxCallDurationReachedDialog(FragmentActivity activity, DialogInterface.OnClickListener onClickListener) {
        if (mBuilder == null) {
            mBuilder = DialogUtil.getBuilder(activity);

            mBuilder.setTitle(activity.getString(R.string.dialog_max_call_duration_title));
            mBuilder.setMessage(activity.getString(R.string.dialog_max_call_duration_text));
            mBuilder.setCancelable(false);
            mBuilder.setPositiveButton(activity.getString(android.R.string.ok), onClickListener);

            mDialog = mBuilder.show();

            mCurrentState = DIALOG_TYPE.MAX_CALL_DURATION;
            this.isUserRequest = false;
        }
    }

    @Override
    public void showUnauthorizedDialog(FragmentActivity activity, SipCode code, String title, DialogInterface.OnClickListener onPositiveClickListener)
    {
        if(mBuilder == null)
        {
            mBuilder = DialogUtil.getBuilder(activity);

            mBuilder.setTitle(title);
            mBuilder.setMessage(SipUtils.getUserMessageForSipCode(activity, code.getCode()));
            mBuilder.setPositiveButton(activity.getString(android.R.string.ok), onPositiveClickListener);

            mBuilder.setCancelable(false);

            mDialog = mBuilder.show();

            mCurrentState = DIALOG_TYPE.NOT_VERIFIED;
            this.isUserRequest = false;
        }
    }

    /**
     * The dismiss methods reset mBuilder to null, so later show calls on this instance can show
     * a new dialog.
     */
    @Override
    public void dismissAllowingStateLoss() {
        if(mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
            mBuilder = null;

            mCurrentState = DIALOG_TYPE.NONE;
            isUserRequest = false;
        }
    }

    @Override
    public void dismissAllowingStateLoss(DIALOG_TYPE typeToDismiss) {
        // Nothing happens when a different type of dialog is open, so a caller can close only the
        // dialog it opened.
        if(mDialog != null && mCurrentState == typeToDismiss) {
            mDialog.dismiss();
            mDialog = null;
            mBuilder = null;

            mCurrentState = DIALOG_TYPE.NONE;
            isUserRequest = false;
        }
    }

    @Override
    public void dismissNonRequestedDialog() {
        // Closes the open dialog only if it was not marked as user-requested; a handover dialog
        // opened with isUserRequested true stays.
        if(mDialog != null && !isUserRequest) {
            mDialog.dismiss();
            mDialog = null;
            mBuilder = null;

            mCurrentState = DIALOG_TYPE.NONE;
            isUserRequest = false;
        }
    }
}
