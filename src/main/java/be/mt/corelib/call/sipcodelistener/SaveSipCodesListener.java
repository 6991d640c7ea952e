/*
 * Appends a text record of each received SIP code to BaseApplication.mLastSipCodes and always
 * returns false, so it only records the code and never claims it.
 */
package be.mt.corelib.call.sipcodelistener;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.CallException;
import be.mt.corelib.call.SipCode;
import be.mt.corelib.call.SipCodeListener;
import be.mt.corelib.strategy.SipErrorStrategy;

public class SaveSipCodesListener implements SipCodeListener {

    private final Context mContext;

    public SaveSipCodesListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onSipCodeReceived(int sipCode) throws CallException {

        final SipCode mLastSipCode = new SipCode(sipCode);

        BaseApplication application = BaseApplication.getInstance(mContext);
        // The error type comes from the application's SipErrorStrategy, looked up by the raw code.
        SipErrorStrategy.ErrorType errorType = application.getSipErrorStrategy().getErrorType(mContext, mLastSipCode.getCode());

        // Each record is the code, a space, the SipCode message, then the error type in
        // parentheses, for example 486 followed by its message and then the type in brackets.
        String code = mLastSipCode.getCode()
                + " "
                + mLastSipCode.getMessage()
                + " ("
                + errorType
                + ")";

        BaseApplication.mLastSipCodes.add(code);

        return false;
    }

}
