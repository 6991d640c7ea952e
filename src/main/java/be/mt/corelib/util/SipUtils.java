/*
 * Turns a SIP status code into a message for the user. Known status codes map directly to their
 * own string resources. Codes 1 and 2 are app-level statuses for an unreachable server and an
 * unanswered call. Any other code is classified by the application's SipErrorStrategy and gets a
 * generic client, server or general message, with the code filled in when the text has a
 * placeholder. A second method supplies popup titles for 480 and 484 and returns null for every
 * other code.
 */
package be.mt.corelib.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.strategy.SipErrorStrategy;

/**
 * Utility methods to process and react to sip codes
 */
public class SipUtils {

    /**
     * Retrieves a user-friendly message for the given SIP code.
     * Codes are mapped to different string resource keys.
     *
     * @param activity Activity to retrieve string resources
     * @param errorCode SIP error code
     * @return Correct String to show to user.
     */
    public static String getUserMessageForSipCode(Activity activity, int errorCode) {
        // Strings come from the application context; the activity itself is still needed further
        // down to reach the application's error strategy.
        Context context = activity.getApplicationContext();
        // An empty string means "no direct mapping"; the emptiness check after the switch depends
        // on it.
        String errorMsg = "";

        // Each listed code has a dedicated resource; any other code reaches the default branch and
        // leaves errorMsg empty.
        switch (errorCode) {
            case 401:
                errorMsg  = context.getString(R.string.sip_status_401);
                break;
            case 402:
                errorMsg  = context.getString(R.string.sip_status_402);
                break;
            case 403:
                errorMsg  = context.getString(R.string.sip_status_403);
                break;
            case 404:
                errorMsg  = context.getString(R.string.sip_status_404);
                break;
            case 450:
                errorMsg  = context.getString(R.string.sip_status_450);
                break;
            case 451:
                errorMsg  = context.getString(R.string.sip_status_451);
                break;
            case 452:
                errorMsg  = context.getString(R.string.sip_status_452);
                break;
            case 453:
                errorMsg  = context.getString(R.string.sip_status_453);
                break;
            case 454:
                errorMsg  = context.getString(R.string.sip_status_454);
                break;
            case 478:
                errorMsg  = context.getString(R.string.sip_status_478);
                break;
            case 479:
                errorMsg  = context.getString(R.string.sip_status_479);
                break;
            case 480:
                errorMsg  = context.getString(R.string.sip_status_480);
                break;
            case 481:
                errorMsg  = context.getString(R.string.sip_status_481);
                break;
            case 484:
                errorMsg  = context.getString(R.string.sip_status_484);
                break;
            case 486:
                errorMsg  = context.getString(R.string.sip_status_486);
                break;
            case 487:
                errorMsg  = context.getString(R.string.sip_status_487);
                break;
            case 500:
                errorMsg  = context.getString(R.string.sip_status_500);
                break;
            case 503:
                errorMsg  = context.getString(R.string.sip_status_503);
                break;
            case 504:
                errorMsg  = context.getString(R.string.sip_status_504);
                break;
            case 513:
                errorMsg  = context.getString(R.string.sip_status_513);
                break;
            case 514:
                errorMsg  = context.getString(R.string.sip_status_514);
                break;
            case 516:
                errorMsg  = context.getString(R.string.sip_status_516);
                break;
            case 517:
                errorMsg  = context.getString(R.string.sip_status_517);
                break;
            case 518:
                errorMsg  = context.getString(R.string.sip_status_518);
                break;
            case 600:
                errorMsg  = context.getString(R.string.sip_status_600);
                break;
            case 603:
                errorMsg  = context.getString(R.string.sip_status_603);
                break;
            default:
                break;
        }
        // Only emptiness is tested, so a listed code whose resource text is empty also falls back
        // to the generic handling below.
        if (TextUtils.isEmpty(errorMsg)) {
            // Codes 1 and 2 are not SIP status codes; handling them here keeps them away from the
            // strategy.
            if (errorCode == 1) {
                errorMsg = context.getString(R.string.sip_status_server_not_reachable);
            } else if (errorCode == 2) {
                errorMsg = context.getString(R.string.sip_status_other_side_not_picking);
            } else {
                // The cast requires the activity's application to be a BaseApplication; the
                // strategy decides the category from the code.
                SipErrorStrategy.ErrorType errorType = ((BaseApplication) activity.getApplication())
                        .getSipErrorStrategy()
                        .getErrorType(context, errorCode);
                switch (errorType) {
                    case CLIENT:
                        errorMsg = getMsg(context, errorCode, R.string.sip_status_client_error);
                        break;
                    // ERROR and GLOBAL share the general message.
                    case ERROR:
                    case GLOBAL:
                        errorMsg = getMsg(context, errorCode, R.string.sip_status_general_error);
                        break;
                        case SERVER:
                            errorMsg = getMsg(context, errorCode, R.string.sip_status_server_error);
                            break;
                        default:
                        // Any other category gets the unknown-error text, which never includes the
                        // code.
                        errorMsg = context.getString(R.string.sip_status_unknown_error);
                }
            }
        }
        return errorMsg;
    }

    /**
     * Formats the code into the text only when the loaded resource contains a percent sign; e.g.
     * "Server error %d" with 503 becomes "Server error 503", while text without '%' is returned as
     * loaded.
     */
    private static String getMsg(Context context, int errorCode, int msgKey) {
        String msg = context.getString(msgKey);
        if (msg.contains("%")) {
            msg = context.getString(msgKey, errorCode);
        }
        return msg;
    }

    /**
     * Retrieves a user-friendly dialog title for the given SIP code.
     * Only 2 codes can have a special dialog.
     *
     * @param activity Activity to retrieve string resources
     * @param errorCode SIP error code
     * @return Correct String to use for the title or null for the default title.
     */
    public static String getSpecialDialogTitleForSipCode(Activity activity, int errorCode){
        // null tells the caller to keep its default title.
        String title = null;

        switch (errorCode) {
            case 480:
                title = activity.getString(R.string.sip_status_480_popup_title);
                break;
            case 484:
                title = activity.getString(R.string.sip_status_484_popup_title);
                break;
            default:
                break;
        }
        return title;
    }
}
