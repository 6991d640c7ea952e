/*
 * Formats phone numbers with libphonenumber, using a region taken from the SIM country code. For
 * one build flavor on Huawei devices the region is forced to "BE". formatForDisplay picks national
 * or international format depending on whether the number's country matches the region.
 * formatForCalling strips separators, leaves short numbers alone and otherwise produces E.164. On
 * a parse failure the number is returned as it stood at that point: the input for display, the
 * stripped form for calling.
 */
package be.mt.corelib.util;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import be.mt.cherry.R;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

public class NumberFormater {

    // Numbers shorter than this are not formatted for calling.
    private static final int MIN_NUMBER_LENGTH = 7;

    private static String getSimCountryCode(Context context) {
        String simCountryCode;

        // Huawei devices in this flavor always use the BE region
        if (context.getString(R.string.config_version_flavor).equalsIgnoreCase("telenet") && Build.BRAND.equals("Huawei")) {
            simCountryCode = "BE";
        } else {
            simCountryCode = SimUtils.getSimCountryCode(context);
        }
        return simCountryCode;
    }

    public static String formatForDisplay(String number, Context context) {
        String simCountryCode = getSimCountryCode(context);

        try {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = pnu.parse(number, simCountryCode);

            // With region BE, "0470 12 34 56" parses to country code 32, which equals BE's code,
            // so NATIONAL format is used. A "+33 ..." number has code 33 and gets INTERNATIONAL
            // format.
            if (phoneNumber.getCountryCode() == pnu.getCountryCodeForRegion(simCountryCode)) {
                number = pnu.format(phoneNumber, PhoneNumberFormat.NATIONAL);
            } else {
                number = pnu.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (NumberParseException e) {
            DebugLog.e("NumberParseException", e);
        }

        return number;
    }

    public static String formatForCalling(String number, Context context) {
        number = PhoneNumberUtils.stripSeparators(number);

        // The length is counted after separators are stripped. A short code such as "112" is
        // therefore returned unchanged, without any region-based rewriting.
        if (number.length() < MIN_NUMBER_LENGTH) {
            return number;
        }

        String simCountryCode = getSimCountryCode(context);

        try {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = pnu.parse(number, simCountryCode);
            // With region BE, "0470123456" becomes "+32470123456".
            number = pnu.format(phoneNumber, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return number;
    }

}
