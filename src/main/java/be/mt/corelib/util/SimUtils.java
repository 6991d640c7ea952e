package be.mt.corelib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import be.mt.cherry.R;

import java.util.Locale;

/**
 * Methods for retrieving sim properties and considering user's settings
 */
public class SimUtils {
    /**
     * Preference key under which the first IMSI seen is stored; reads fall back to UNKNOWN_SIM
     * when it is absent.
     */
    public static final String KEY_USER_IMSI = "user.IMSI";
    public static final String UNKNOWN_SIM = "unknownsim";

    /**
     * Checks if the SIM card is valid, i.e. matches the IMSI stored the first time a SIM was seen
     *
     * @param context The context
     * @return Return true with either a valid SIM card or if the check is disabled
     */
    public static boolean isSimCardValid(Context context) {
        boolean valid = true;
        boolean featureSimcheck = context.getResources().getBoolean(R.bool.config_feature_simcheck);
        if (featureSimcheck) {
            if (!hasSimCard(context)) {
                valid = false;
            } else {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                // Returns UNKNOWN_SIM until an IMSI has been stored, so the first run with a
                // readable SIM takes the branch that records it.
                String imsiFromUser = getIMSINumber(context);
                String imsiFromSim = tm.getSubscriberId();

                // A SIM that is present but gives no subscriber ID counts as invalid, and nothing
                // is stored in that case.
                if (imsiFromSim == null) {
                    valid = false;
                } else if (imsiFromUser.equals(UNKNOWN_SIM)) {
                    // The first SIM seen becomes the reference; it is accepted now and every later
                    // SIM must match it.
                    setIMSINumber(context, imsiFromSim);
                } else if (!imsiFromUser.equals(imsiFromSim)) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    public static boolean hasSimCard(Context context) {
        // This model always counts as having a SIM, whatever its SIM state reports.
        if ("LG-P500".equals(Build.MODEL))
            return true;

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only ABSENT and UNKNOWN count as no SIM; states such as locked or not ready still return
        // true.
        if (tel.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return false;
        }
        if (tel.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
            return false;
        }
        return true;
    }

	/*
     * Provides the SIM's country iso code.
	 */

    public static String getSimCountryCode(Context context) {
        boolean mConfigAlwaysDefaultCountrycode;
        String mSimCountrycode;
        String mDefaultSimCountrycode; // In case the SIM card is not ready

        // When this flag is set, the configured default is returned even if the SIM is ready.
        mConfigAlwaysDefaultCountrycode = context.getResources().getBoolean(R.bool.config_always_countrycode_form_country_origin);

        mDefaultSimCountrycode = context.getResources().getString(R.string.config_default_sim_country_code);
        mSimCountrycode = mDefaultSimCountrycode;
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();

        switch (simState) {
            case TelephonyManager.SIM_STATE_READY: // SIM card valid
                // Reads the network country rather than the SIM country, upper-cased in the
                // default locale; it is only used when the SIM state is READY.
                mSimCountrycode = telMgr.getNetworkCountryIso().toUpperCase(Locale.getDefault());
                break;

            default: // use default code
                break;
        }
        // configuration may force the default country code
        if (mConfigAlwaysDefaultCountrycode) {
            mSimCountrycode = mDefaultSimCountrycode;
        }

        return mSimCountrycode;
    }

    public static void setIMSINumber(Context context, String number) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putString(KEY_USER_IMSI, number);
        // commit() blocks until the value is written, so a read straight after sees it.
        e.commit();	// synchronous write
    }

    public static String getIMSINumber(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String msisdn = prefs.getString(KEY_USER_IMSI, UNKNOWN_SIM);
        return msisdn;
    }
}
