/*
 * Reads feature switches for the VQI indicators from boolean resources, so each answer follows
 * whichever resource set the given context resolves.
 */
package be.mt.corelib.helper;

import android.content.Context;

import be.mt.cherry.R;

public class ConfigHelper {

    public static final boolean hasActionBarVQI(final Context context) {
        return context.getResources().getBoolean(R.bool.config_feature_vqi_action_bar);
    }

    public static final boolean hasTopVQI(final Context context) {
        return context.getResources().getBoolean(R.bool.config_feature_vqi_top);
    }

    public static final boolean hasBottomVQI(final Context context) {
        return context.getResources().getBoolean(R.bool.config_feature_vqi_bottom);
    }

    public static final boolean hasPreCallVQI(final Context context) {
        return context.getResources().getBoolean(R.bool.config_feature_vqi_precall);
    }

    /**
     * True when at least one of the four placement switches is set, stopping at the first true
     * one; the in-call visibility switch is read separately and does not count here.
     */
    public static final boolean hasVQI(final Context context) {
        return hasActionBarVQI(context) ||
                hasTopVQI(context) ||
                hasBottomVQI(context) ||
                hasPreCallVQI(context)
                ;
    }

    public static final boolean hasInCallVqi(final Context context) {
        return context.getResources().getBoolean(R.bool.config_feature_vqi_incall_visible);
    }
}
