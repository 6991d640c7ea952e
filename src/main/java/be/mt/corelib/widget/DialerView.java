/*
 * Keeps the raw digits a user dials and shows them formatted as they are typed, with a
 * libphonenumber AsYouTypeFormatter built for the SIM's country code. Keypad taps, keypad long
 * presses, the delete button and, when a hardware keyboard is present, a TextWatcher on an
 * EditText all go through inputDigit, removeDigit, setDigits or clearDigits. These update
 * mTypedDigits and the formatter, then call display. display gives the listener the raw digits and
 * writes the formatted text into whichever field is in use. mIsFormatting marks edits made by the
 * class itself, so the watcher and the delete handler ignore the events those edits cause.
 */
package be.mt.corelib.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import be.mt.cherry.R;
import be.mt.corelib.util.SimUtils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Represents a dialer view, that takes care of all the phone number formatting based on user's sim card country
 **/
public class DialerView extends FrameLayout {

    private AsYouTypeFormatter mAsYouTypeFormatter;
    /**
     * Copied from the hardware field in onTextChanged and read only by that method's cursor check.
     */
    private String mRawNumber = "";
    private OnModifiedDialledNumber mOnModifiedDialledNumber;
    private EditText mHardwareNumber;
    /**
     * True at start and after a delete press with no digits. The next non-empty text change clears
     * it instead of copying the text into mRawNumber.
     */
    private boolean firstDial = true;
    private TextView mNumber;
    /**
     * The unformatted digits that getDialledNumber returns; removeDigit rebuilds the formatter
     * from this string.
     */
    private String mTypedDigits = "";
    private OnGodModeCombo mOnGodModeCombo;
    private boolean mIsFormatting = false;
    /**
     * Captured once during init, so hasHardwareKeyboard answers from this snapshot and not from
     * later configuration changes.
     */
    private Configuration config;

    public DialerView(Context context) {
        super(context);
        initView(null);
    }


    public DialerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public DialerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        String simCountryCode = SimUtils.getSimCountryCode(getContext());
        PhoneNumberUtil mPhoneNumberUtil = PhoneNumberUtil.getInstance();
        // The formatter is stateful: it must be cleared and fed every digit again whenever digits
        // are removed or replaced.
        mAsYouTypeFormatter = mPhoneNumberUtil.getAsYouTypeFormatter(simCountryCode);

        // attrs is null for the one-argument constructor, and then the defaults below apply:
        // delete shown, long press on and background id 0.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Dialer, 0, 0);
        boolean disableDeleteButton = ta.getBoolean(R.styleable.Dialer_disableDeleteButton, false);
        int mKeypadButtonBackgroundId = ta.getResourceId(R.styleable.Dialer_keypadButtonBackground, 0);
        boolean disableLongPress = ta.getBoolean(R.styleable.Dialer_disableLongPress, false);

        //Inflate view
        View view = View.inflate(getContext(), R.layout.dialer_widget, this);

        //Get local config
        config = getResources().getConfiguration();

        //Find keypad
        KeypadView mKeyPad = (KeypadView) view.findViewById(R.id.KeypadView);
        mNumber = (TextView) view.findViewById(R.id.dialerNumber);

        // With a hardware keyboard, the on-screen keypad and number text are hidden and the
        // EditText takes input instead.
        if (hasHardwareKeyboard()) {
            mKeyPad.setVisibility(GONE);
            mNumber.setVisibility(GONE);
            mHardwareNumber = (EditText) view.findViewById(R.id.hardwareDialerNumber);
            mHardwareNumber.addTextChangedListener(new TextWatcher() {
                private int length = 0;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (!mIsFormatting) {
                        // The length is captured only for user edits, so the setText inside
                        // display does not overwrite the baseline.
                        length = mHardwareNumber.getText().length();
                    }

                }


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String number = "";
                    if (firstDial == true && s.length() >= 1) {
                        firstDial = false;
                    } else {
                        mRawNumber = s.toString();
                    }

                    // number is always empty here, so the second clause holds and the cursor is
                    // moved to the end after every change.
                    if ("+".equals(number) && mRawNumber.length() == 0 || !"+".equals(number)) {
                        mHardwareNumber.setSelection(s.length());
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                    if (!mIsFormatting) {
                        // Setting the flag first makes the setText that display triggers skip this
                        // block instead of recursing.
                        mIsFormatting = true;
                        String in = s.toString();
                        if (in.length() >= 0) {
                            // A longer text counts as one typed character: going from "12" to
                            // "123" feeds '3' to inputDigit. Any other change, including a paste
                            // that shortens the text, removes one digit.
                            if (in.length() > length) {
                                inputDigit(s.toString().charAt(s.length() - 1));
                            } else {
                                removeDigit();
                            }
                        }
                        mIsFormatting = false;
                    }

                }
            });
            mHardwareNumber.setVisibility(VISIBLE);
            requestFocusForHardwareKeyboard();

        } else {
            // With id 0, setBackgroundResource clears the buttons' backgrounds.
            mKeyPad.setButtonsBackground(mKeypadButtonBackgroundId);

            mKeyPad.setOnClickKeypadListener(new KeypadView.OnClickKeypadListener() {
                @Override
                public void onClick(String character) {
                    // Only the first character of the key tag is used as the digit.
                    inputDigit(character.charAt(0));
                }
            });


        }


        if (!disableLongPress) {
            mKeyPad.setOnLongClickKeypadListener(new KeypadView.OnLongClickKeypadListener() {
                @Override
                public boolean onLongClick(String character) {
                    boolean consumed = false;

                    // A long press on 0 enters '+' for international numbers.
                    if ("0".equals(character)) {
                        inputDigit('+');
                        consumed = true;
                    } else if ("1".equals(character) && getResources().getBoolean(R.bool.config_feature_show_voicemail_number)) {
                        consumed = true;
                        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        String vmNumber = tm.getVoiceMailNumber();
                        if (vmNumber != null && !vmNumber.equals("")) {
                            setDigits(vmNumber);
                        } else {
                            clearDigits();
                            Toast.makeText(getContext(), R.string.voicemail_number_missing, Toast.LENGTH_SHORT).show();
                        }
                    } else if ("#".equals(character) && getResources().getBoolean(R.bool.config_feature_godmode)) {
                        consumed = true;
                        if (mOnGodModeCombo != null) {
                            mOnGodModeCombo.onGodModeCombo();
                        }
                    }
                    // Other keys return false, so the long press stays unconsumed.
                    return consumed;
                }
            });
        }

        ImageButton mDelete = (ImageButton) view.findViewById(R.id.deleteButton);
        mDelete.setVisibility(disableDeleteButton ? GONE : VISIBLE);

        mDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsFormatting) {
                    mIsFormatting = true;
                    // With digits present, one is removed. On an empty number, the press only
                    // re-arms firstDial.
                    if (mTypedDigits.length() > 0) {
                        removeDigit();

                    } else {
                        firstDial = true;
                    }
                    mIsFormatting = false;
                }
            }

        });

        mDelete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press wipes the whole number.
                clearDialledNumber();
                return true;
            }
        });

    }

    /**
     * Replays every character into a cleared formatter; the last inputDigit result is the whole
     * formatted string, or "" for empty input. The modification passed to display is null.
     */
    public String setDigits(String d) {
        mAsYouTypeFormatter.clear();
        mTypedDigits = d;
        String res = "";
        for (char digit : mTypedDigits.toCharArray()) {
            res = mAsYouTypeFormatter.inputDigit(digit);
        }
        display(res, null);
        return res;
    }

    public String clearDigits() {
        mAsYouTypeFormatter.clear();
        mTypedDigits = "";

        display(mTypedDigits, mTypedDigits);
        return mTypedDigits;
    }

    /**
     * Appends the digit and lets the formatter extend its output; display gets the digit itself as
     * the modification.
     */
    public String inputDigit(char newdigit) {
        mTypedDigits += newdigit;
        String res = mAsYouTypeFormatter.inputDigit(newdigit);
        display(res, String.valueOf(newdigit));
        return res;
    }

    /**
     * The formatter cannot undo a digit, so it is cleared and the remaining digits are replayed:
     * "0471" becomes "047" fed again digit by digit. With one digit or none, the number becomes
     * empty.
     */
    private String removeDigit() {
        mAsYouTypeFormatter.clear();
        if (mTypedDigits.length() > 1) {
            mTypedDigits = mTypedDigits.substring(0, mTypedDigits.length() - 1);
        } else {
            mTypedDigits = "";
        }
        String res = "";
        char[] cs = mTypedDigits.toCharArray();
        for (char digit : cs) {
            res = mAsYouTypeFormatter.inputDigit(digit);
        }

        display(res, null);
        return res;
    }


    /**
     * The listener gets the raw digits, not the formatted text. The modification is the typed
     * character, null after a bulk set or delete, and "" after clearing.
     */
    private void display(String number, String modified) {
        if (mOnModifiedDialledNumber != null) {
            mOnModifiedDialledNumber.onModifiedDialledNumber(getDialledNumber(), modified);
        }
        if (mHardwareNumber != null) {
            // The old flag value is saved and put back, so a caller that already holds the flag
            // keeps it after the setText.
            boolean wasFormatting = mIsFormatting;
            mIsFormatting = true;
            mHardwareNumber.setText(number);
            mIsFormatting = wasFormatting;
        }
        if (mNumber != null) {
            mNumber.setText(number);
        }
    }

    public String getDialledNumber() {
        return mTypedDigits;
    }

    public void clearDialledNumber() {
        clearDigits();
    }


    public void setDialledNumberTextColor(int color) {
        if (hasHardwareKeyboard()) {
            mHardwareNumber.setTextColor(color);
        } else {
            mNumber.setTextColor(color);
        }
    }

    public void setDialledNumber(String number) {
        setDigits(number);
    }

    public void setOnGodModeCombo(OnGodModeCombo onGodModeCombo) {
        mOnGodModeCombo = onGodModeCombo;
    }

    public void setOnModifiedDialledNumber(OnModifiedDialledNumber onModifiedDialledNumber) {
        mOnModifiedDialledNumber = onModifiedDialledNumber;
    }

    public boolean hasHardwareKeyboard() {
        // Reports a keyboard only when the device has keys and the hard keyboard is not hidden;
        // both conditions come from the init-time snapshot.
        if (config.keyboard == Configuration.KEYBOARD_NOKEYS || config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            return false;
        }
        return true;
    }

    /**
     * mHardwareNumber is assigned only in the hardware-keyboard branch of initView, so this needs
     * that mode.
     */
    public void requestFocusForHardwareKeyboard() {
        mHardwareNumber.requestFocus();
    }

    public interface OnGodModeCombo {

        void onGodModeCombo();
    }

    public interface OnModifiedDialledNumber {

        /**
         * The first argument carries the raw dialled digits and the second the modification
         * described at display.
         */
        void onModifiedDialledNumber(String oldNumer, String modification);

    }

}
