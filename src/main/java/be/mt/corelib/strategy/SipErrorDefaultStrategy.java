/*
 * Maps a SIP response code to an ErrorType by checking the specific codes first, then the timeout
 * codes, then the 4xx to 6xx ranges. 516, 518, 401, 452 and 481 each map to their own type. 408,
 * 479 and 480 give TIMEOUT. Other codes from 400 to 699 give CLIENT, SERVER or GLOBAL, except 486,
 * 487, 600 and 603. Those four, and any code outside 400 to 699 such as 200, give NO_ERROR. For
 * example, 503 yields SERVER and 486 yields NO_ERROR.
 */
package be.mt.corelib.strategy;

import android.content.Context;

public class SipErrorDefaultStrategy implements SipErrorStrategy {

    @Override
    public ErrorType getErrorType(Context ctx, int code) {
        if(code == 516) {
            return ErrorType.NOT_VERIFIED;
        }
        else if(code == 518) {
            return ErrorType.USER_SUSPENDED;
        }
        else if(code == 401) {
            return ErrorType.UNAUTHORIZED;
        }
        else if(code == 452) {
            return ErrorType.MAX_CALL_DURATION_REACHED;
        }
        else if(code == 481) {
            return ErrorType.CALLEE_HANGUP;
        }
        else if(code != 408
                && code != 479
                && code != 480) {
            if(code >= 400 && code < 700 && !this.doesNotNeedErrorDialog(code)) {
                if(code >= 400 && code < 500) {
                    return ErrorType.CLIENT;
                }
                else if(code >= 500 && code < 600) {
                    return ErrorType.SERVER;
                }
                else if(code >= 600 && code < 700) {
                    return ErrorType.GLOBAL;
                }
                else {
                    return ErrorType.ERROR;
                }
            }
            else {
                return ErrorType.NO_ERROR;
            }
        }
        else {
            return ErrorType.TIMEOUT;
        }
    }

    /**
     * Codes listed here fall in the error ranges but are reported as NO_ERROR, so no error dialog
     * follows for them.
     */
    private boolean doesNotNeedErrorDialog(int code) {
        switch(code) {
            case 486:
            case 487:
            case 600:
            case 603:
                return true;
            default:
                return false;
        }
    }
}
