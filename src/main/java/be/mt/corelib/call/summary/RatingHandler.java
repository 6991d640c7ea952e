/*
 * Decides after a call whether to open a rating screen. It returns an Intent for that screen only
 * when the call lasted longer than a minimum and call rating is enabled in Prefs; otherwise it
 * returns null.
 */
package be.mt.corelib.call.summary;

import android.content.Context;
import android.content.Intent;

import be.mt.corelib.activity.CallSummaryActivity;
import be.mt.corelib.call.Call;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.prefs.Prefs;

public class RatingHandler implements Call.CallSummaryHandler {
    private final Context mContext;
    private final long mMinCallMillis;
    private final Class<?> mActivityClass;

    /**
     * Defaults to a zero minimum and CallSummaryActivity; the other constructors override one or
     * both.
     */
    public RatingHandler(Context c) {
        mContext = c;
        mMinCallMillis = 0;
        mActivityClass = CallSummaryActivity.class;
    }

    public RatingHandler(Context c, long minCallMillis) {
        mContext = c;
        mMinCallMillis = minCallMillis;
        mActivityClass = CallSummaryActivity.class;
    }

    public RatingHandler(Context c, long minCallMillis, Class<?> activityClass) {
        mContext = c;
        mMinCallMillis = minCallMillis;
        mActivityClass = activityClass;
    }

    @Override
    public Intent handleCallSummary(Call call, CallSummary summary) {
        Intent intent = null;
        // The comparison is strict: with the default minimum of 0, a 0 ms call yields null and a 1
        // ms call qualifies.
        if (mMinCallMillis < call.getDurationMillis() && Prefs.isCallRatingEnabled(mContext)) {
            intent = new Intent(mContext, mActivityClass);
            intent.putExtra("CallSummaryActivity.EXTRA_CALL", summary);
            // FLAG_ACTIVITY_NEW_TASK lets the Intent be started from a non-activity Context such
            // as the one held here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
