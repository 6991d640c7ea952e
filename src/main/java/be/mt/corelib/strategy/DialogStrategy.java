/*
 * Defines the contract for showing and dismissing call-related dialogs. Callers pass a
 * FragmentActivity and button listeners to a show method, then close the dialog through one of the
 * dismiss methods. DIALOG_TYPE names each kind of dialog so a dismiss can target one kind.
 */
package be.mt.corelib.strategy;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;

import be.mt.corelib.call.SipCode;

/**
 * Abstraction of dialog showing.
 */
public abstract class DialogStrategy {
    /**
     * NONE is the state the default strategy records when no dialog is open; each other value tags
     * the dialog a show method opened.
     */
    public enum DIALOG_TYPE {
        HANDOVER_CONFIRM,
        CALLEE_HANGUP,
        NOT_VERIFIED,
        UNAUTHORIZED,
        SIP_ERROR,
        REQUEST_TIMEOUT,
        NONE,
        MAX_CALL_DURATION
    }

    /**
     * isUserRequested marks the dialog as asked for by the user, which in the default strategy
     * exempts it from dismissNonRequestedDialog.
     */
    public abstract void showHandoverConfirmationDialog(FragmentActivity activity, boolean isUserRequested,
                                                        DialogInterface.OnClickListener onPositiveClickListener,
                                                        DialogInterface.OnClickListener onNegativeClickListener,
                                                        CompoundButton.OnCheckedChangeListener onSwitchChecked);

    public abstract void showCalleeHangupDialog(FragmentActivity activity, DialogInterface.OnClickListener onPositiveClickListener);

    public abstract void showNotVerifiedDialog(FragmentActivity activity, SipCode code, String title, DialogInterface.OnClickListener onPositiveClickListener);

    public abstract void showUnauthorizedDialog(FragmentActivity activity, SipCode code, String title, DialogInterface.OnClickListener onPositiveClickListener);

    public abstract void showSipErrorDialog(FragmentActivity activity, SipCode code, SipErrorStrategy.ErrorType errorType, DialogInterface.OnClickListener onNegativeClickListener);

    public abstract void showRequestTimeoutDialog(FragmentActivity activity, DialogInterface.OnClickListener onPositiveClickListener);

    public abstract void showMaxCallDurationReachedDialog(FragmentActivity activity, DialogInterface.OnClickListener onClickListener);

    public abstract void dismissAllowingStateLoss();

    /**
     * In the default strategy this closes the open dialog only when its recorded type equals
     * typeToDismiss.
     */
    public abstract void dismissAllowingStateLoss(DIALOG_TYPE typeToDismiss);

    /**
     * In the default strategy this closes the open dialog unless it was shown as user-requested.
     */
    public abstract void dismissNonRequestedDialog();
}
