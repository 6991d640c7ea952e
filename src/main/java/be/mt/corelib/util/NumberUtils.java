package be.mt.corelib.util;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import be.mt.cherry.R;
import be.mt.corelib.prefs.Prefs;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

public class NumberUtils {

    private final static String DOUBLE_ZERO = "00";
    private final static String ZERO = "0";
    private final static String PLUS = "+";
    private static final String DEFAULT_COUNTRY_PREFIX = "+32";
    private static final String KEY_COUNTRY_PREFIX = "countrycallingcode";


    /**
     * single entry point for number normalization within an app
     *
     * @param number
     * @param context
     * @return normalized number
     */
    public static String normalizeNumber(String number, Context context) {
        String prefix = getCountryPrefix(context);
        return formatNumberWithPrefix(number, prefix);
    }

    /**
     * Takes a msisdn and transforms it using a country prefix, i.e. +32 for belgium
     * @param number  msisdn to process
     * @param prefix  fallback prefix for non international numbers
     * @return formatted phonenumber
     */
    public static String formatNumberWithPrefix(String number, String prefix) {
        if (number == null || prefix == null) {
            return null;

        } else if (number.startsWith(PLUS)) {
            // already normalized with + sign
        } else if (number.startsWith(DOUBLE_ZERO)) {
            // 0032..
            number = number.substring(2);
            number = PLUS + number;

        } else if (number.startsWith(ZERO)) {
            // 0477 etc., substitute the leading 0 (local) with prefix, i.e. +32
            number = number.substring(1);
            // A single leading 0 is national, e.g. "0477..." with prefix "+32" gives "+32477...".
            number = prefix + number;

        } else if (number.startsWith("32") || number.startsWith("31") ||
                number.startsWith("33") || number.startsWith("44")) {
            // international number with a known country code but missing the + sign
            number = PLUS + number;
        }

        return number;
    }

    /**
     * Retrieve country calling-code from app preferences, resources or simcard
     * @param context
     * @return
     */
    public static String getCountryPrefix(Context context) {

        Prefs.getPrefs(context);

        // Order is stored preference, then config resource, then SIM country lookup; the first
        // non-empty one wins.
        String countryPrefix = getPrefix(context);

        if (countryPrefix.equals("")) {
            // take the callingcode from res -> values/app_setting.xml
            countryPrefix = context.getResources().getString(R.string.config_prefix);

            if (countryPrefix.equals("")) {
                TelephonyManager tmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String countryIso = tmanager.getSimCountryIso();

                countryPrefix = getCountryPrefixFromIsoCountryCode(context.getResources(), countryIso);
            }
            // Whatever is found is stored, so later calls read it from preferences and skip the
            // resource and SIM lookups.
            setPrefix(context, countryPrefix);
        }
        return countryPrefix;
    }

    /**
     * Try to parse the countryprefix using the iso country code from callingcodes.txt
     *
     * @param resources       context.getResources
     * @param isoCountryCode  i.e. BE = +32
     * @return +32, fallback to +32 if it messed up.
     */
    private static String getCountryPrefixFromIsoCountryCode(Resources resources, String isoCountryCode) {
        // The raw file holds lines of "ISO code" space "calling code" digits; other lines are
        // skipped, and a miss or read error falls back to +32.
        isoCountryCode = isoCountryCode.toUpperCase(Locale.getDefault());
        BufferedReader in = new BufferedReader(new InputStreamReader(resources.openRawResource(R.raw.callingcodes)));

        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] pieces = line.split(" ");

                if (pieces.length == 2) {
                    if (pieces[0].equals(isoCountryCode)) {
                        // The file stores digits only, so "+" is added here.
                        return PLUS + pieces[1];
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.e("failed matching country ISO code on country prefix");
        }

        return DEFAULT_COUNTRY_PREFIX;
    }

    /**
     * Check if phonenumber is local or international
     * @param number
     * @param context
     * @return
     */
    public static boolean isLocalNumber(String number, Context context) {
        boolean isLocal = false;

        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telMgr.getSimCountryIso().toUpperCase(Locale.getDefault());
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        try {
            // The number is parsed against the SIM country, so numbers without a country code are
            // treated as local.
            Phonenumber.PhoneNumber pnumber = pnu.parse(number, countryCode);

            if (pnumber.getCountryCode() == pnu.getCountryCodeForRegion(countryCode)) {
                isLocal = true;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return isLocal;
    }

    private static String getPrefix(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_COUNTRY_PREFIX, "");
    }

    private static void setPrefix(Context context, String prefix) {
        // commit writes synchronously so the stored prefix is available at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_COUNTRY_PREFIX, prefix).commit();
    }

}
