/*
 * Builds a SipSettings for the given credentials from preferences, resource configuration and the
 * app's list of server addresses. The addresses are shuffled before they are joined into the
 * comma-separated list.
 */
package be.mt.corelib.call;

import android.content.Context;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DebugLog;

import java.util.Collections;
import java.util.List;

public class SipSettingsFactory {

    public final static int LOG_LEVEL_OFF = 0;
    /**
     * Used for the console log level only when native logs are enabled; otherwise logging is off
     * (0).
     */
    public final static int LOG_LEVEL_ON = 4; // base log level is 4

    public static SipSettings createSipSettings(Context context, String username, String password) {
        SipSettings ss = new SipSettings(context);
        ss.logConsoleLevel = DebugLog.nativeLogsEnabled(context) ? LOG_LEVEL_ON : LOG_LEVEL_OFF;
        ss.setUser(username);
        ss.setPass(password);
        ss.setCountryTone(context.getResources().getInteger(R.integer.config_feature_country_tone));
        // The red value is passed first, then the orange. Each is divided by 10000, so a resource
        // value of 1300 becomes 0.13.
        ss.setVCQThreshold(
                context.getResources().getInteger(R.integer.config_feature_vqc_threshold_red),
                context.getResources().getInteger(R.integer.config_feature_vqc_threshold_orange));

        List<String> clonedList = BaseApplication.App.Data.getListProvider(SpearProvider.class).getData();

        // Reorders the list in place, so the address order passed to setDomain can differ on each
        // call; for example, [a, b, c] may become "c,a,b".
        Collections.shuffle(clonedList);

        ss.setDomain(clonedList);
        // Preferences are read once here, so a later preference change takes effect only in
        // settings built afterwards.
        ss.useTls = Prefs.isSIPSEnabled(context);
        ss.useSrtp = Prefs.isSRTPEnabled(context);
        ss.userAgent = BaseApplication.App.AppInfo.prefixedVersion;
        ss.usePreRingback = context.getResources().getBoolean(R.bool.config_use_pre_ringback);

        ss.useEchoCanceller = Prefs.isAECEnabled(context);
        ss.useBraroLor = Prefs.isBraroLorEnabled(context);

        return ss;
    }
}
