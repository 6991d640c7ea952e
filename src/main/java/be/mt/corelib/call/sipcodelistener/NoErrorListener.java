/*
 * Returns true when the SIP code appears in the non_error_sip_codes integer array resource and
 * false otherwise; it never throws.
 */
package be.mt.corelib.call.sipcodelistener;

import android.content.Context;

import be.mt.cherry.R;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.SipCodeListener;

public class NoErrorListener implements SipCodeListener {

    private final Context mContext;

    public NoErrorListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onSipCodeReceived(int sipCode) throws CallException {

        boolean status = false;

        // The array is read from resources on every call; if it is empty, every code returns
        // false.
        int[] nonErrorCodes = mContext.getResources().getIntArray(R.array.non_error_sip_codes);

        for (int nonErrorCode : nonErrorCodes) {
            if (nonErrorCode == sipCode) {
                status = true;
                break;
            }
        }

        return status;
    }


}
