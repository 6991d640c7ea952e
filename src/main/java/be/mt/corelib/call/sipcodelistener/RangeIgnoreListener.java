/*
 * Accepts every SIP code in an inclusive range and never throws. The constructor orders the
 * bounds, so new RangeIgnoreListener(299, 200) accepts 200 through 299.
 */
package be.mt.corelib.call.sipcodelistener;

import be.mt.corelib.call.CallException;
import be.mt.corelib.call.SipCodeListener;

public class RangeIgnoreListener implements SipCodeListener {

    private final int mFromCode;
    private final int mToCode;

    public RangeIgnoreListener(int fromCode, int toCode) {
        this.mFromCode = Math.min(fromCode, toCode);
        this.mToCode = Math.max(fromCode, toCode);
    }

    @Override
    public boolean onSipCodeReceived(int sipCode) throws CallException {
        return sipCode >= mFromCode && sipCode <= mToCode;
    }

}
