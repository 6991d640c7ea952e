package be.mt.corelib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper to decide if data has to be pulled
 */
public class DataPullHelper {

    private final String mId;
    private final long mPullInterval;
    private final SharedPreferences mPreferences;

    private long mCurrentTime = 0;
    private long mLastPull = 0;

    /**
     * Constructor.
     * 
     * @param context
     * @param id unique identifier for pull
     * @param pullInterval number of milliseconds between pulls
     */
    public DataPullHelper(Context context, String id, long pullInterval) {
        mId = id;
        mPullInterval = pullInterval;
        // This file is cleared by SyncManager when the app version code changes.
        mPreferences = context.getSharedPreferences("DataPullHelper.preferences", Context.MODE_PRIVATE);
        // A missing entry reads as 0, so the first shouldPull returns true unless notifyFirstPull
        // was called earlier.
        mLastPull = mPreferences.getLong(mId, 0);
    }

    /**
     * Indicates if minimum time interval has been exceeded
     * @return
     */
    public boolean shouldPull() {
        // Kept so that notifyPulled records the time of this check, not the time the pull ended.
        mCurrentTime = System.currentTimeMillis();

        // Example: interval 60000 and last pull 1000 gives true from 61000 on.
        return mCurrentTime - mLastPull >= mPullInterval;
    }

    /**
     * Call when data is pulled
     */
    public void notifyPulled() {
        // If shouldPull was never called on this instance, this stores 0, and the next check pulls
        // again.
        mLastPull = mCurrentTime;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(mId, mLastPull);
        editor.commit();
    }

    /**
     * Call when no pull happens, but on first app launch, require first pull after one interval
     */
    public void notifyFirstPull() {
        // Uses the current time, so the first pull comes one interval later.
        mLastPull = System.currentTimeMillis();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(mId, mLastPull);
        editor.commit();
    }

    /**
     * Reset internal state
     */
    public void reset() {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Both the stored value and mLastPull in this instance are reset.
        mLastPull = 0;
        editor.putLong(mId, 0);
        editor.commit();
    }
}
