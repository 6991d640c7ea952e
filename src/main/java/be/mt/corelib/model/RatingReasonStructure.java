/*
 * Groups rating reasons under a timestamp and selects those that apply to a given rating level.
 */
package be.mt.corelib.model;

import java.util.ArrayList;
import java.util.List;

public class RatingReasonStructure {

    private long mTimestamp;

    private ArrayList<RatingReason> mRatingReasons;

    public RatingReasonStructure(long timeStamp, List<RatingReason> ratingReasonList) {
        this.mTimestamp = timeStamp;
        // Copies the given list, so later changes to the caller's list do not reach this
        // structure; a null list throws here.
        this.mRatingReasons = new ArrayList<RatingReason>(ratingReasonList);
    }

    public long getTimeStamp() {
        return mTimestamp;
    }

    public List<RatingReason> getRatingReasons() {
        return mRatingReasons;
    }

    /**
     * Keeps the stored order of reasons; a level that no reason lists yields an empty array, not
     * null.
     */
    public RatingReason[] getCommentsForLevel(int level) {
        ArrayList<RatingReason> resultArray = new ArrayList<RatingReason>();
        for (RatingReason rr : mRatingReasons) {
            if (rr.appliesToLevel(level)) {
                resultArray.add(rr);
            }
        }
        return resultArray.toArray(new RatingReason[resultArray.size()]);
    }
}
