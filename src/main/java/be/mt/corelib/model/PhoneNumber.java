package be.mt.corelib.model;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.NumberUtils;
import be.mt.corelib.util.SimUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Wraps a raw phone number and offers normalized and display formats of it.
 * 
 */
public class PhoneNumber {

    private final String mNumber;

    public PhoneNumber(String number) {
        mNumber = number;
    }

    public String getRawNumber() {
        return mNumber;
    }

    /**
     * Normalizes the number to E164 format.
     */
    public String getInE164(Context c) {
        // Normalization depends on the Context; separators are stripped from the normalized
        // result.
        String number = NumberUtils.normalizeNumber(mNumber, c);
        return PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * Remove the + prefix of the number
     */
    public String getInE164StripPlus(Context c) {
        String number = getInE164(c);
        // Removes every '+', not only a leading one.
        number = number.replace("+", "");
        return number;
    }

    /**
     * Tries to parse a phone number to a more human friendly format for display.
     * Numbers of 6 characters or less are returned as they are.
     */
    public String getDisplayFormat(Context c) {

        // Null stays null; six characters or fewer are returned unparsed, e.g. "112" stays "112".
        return (mNumber == null) ? null : (mNumber.length() > 6) ? formatForDisplay(c) : mNumber;

    }

    /**
     * @return the normalized number
     */
    public String getNormalizedFormat(Context c) {
        return NumberUtils.normalizeNumber(mNumber, c);
    }

    /**
     * True only when the number parses against the SIM country and carries that country's calling
     * code; a parse failure gives false.
     */
    public boolean isLocalNumber(Context c) {
        boolean result = false;
        // Get the country based on the SIM card

        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso() can be empty without a SIM, and the parse then has no default region.
        String countryCode = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber localNumber = phoneNumberUtil.parse(mNumber, countryCode);
            if (localNumber.getCountryCode() == phoneNumberUtil.getCountryCodeForRegion(countryCode)) {
                result = true;
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return result;

    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(mNumber);
    }

    private String formatForDisplay(Context c) {

        String formattedNumber = null;
        // Get the country specific formatting rules based on the SIM card's country
        String countryCode = SimUtils.getSimCountryCode(c);

        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // Parsed against the SIM country from SimUtils, so numbers without a '+' are read as
            // local to it.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(mNumber, countryCode);

            if (phoneNumber.getCountryCode() == phoneNumberUtil.getCountryCodeForRegion(countryCode)) {
                // Same country as the SIM card: format it in NATIONAL format.
                formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } else {
                // Another country: format it in INTERNATIONAL format.
                formattedNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }

        } catch (NumberParseException e) {
            DebugLog.e("NumberParseException in PhoneNumber", e);
            // If parsing fails, the raw number is shown as it is.
            formattedNumber = mNumber;
        }
        return formattedNumber;
    }

    @Override
    public String toString() {
        return getRawNumber();
    }
}
