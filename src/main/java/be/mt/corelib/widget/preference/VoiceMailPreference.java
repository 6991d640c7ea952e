/*
 * Stores a voicemail email address in a private shared-preferences file and lets the user edit it
 * through a dialog. Each constructor loads any saved address into the summary. A click opens a
 * dialog with one text field, and confirming checks the text against the platform email pattern. A
 * valid address is written synchronously and shown as the summary, then the voicemail service
 * setting is switched on from a new background thread. An invalid address only raises a toast and
 * leaves everything unchanged.
 */
package be.mt.corelib.widget.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogUtil;

import java.io.IOException;

public class VoiceMailPreference extends Preference {

    /**
     * Name of the private preferences file that holds the address; setEmail and getEmail both open
     * it by this name.
     */
    public static final String PREF_NAME = "VoiceMailPreference.PREFS";
    public static final String PREF_EMAIL_KEY = "VoiceMailPreference.PREF_EMAIL_KEY";


    public VoiceMailPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VoiceMailPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoiceMailPreference(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // With no saved address getEmail returns null, and the summary stays as the superclass
        // constructor left it.
        String email = getEmail();
        if (email != null) {
            setSummary(getEmail());
        }
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
    }

    @Override
    protected void onClick() {

        // The cast requires the preference to be shown inside an Activity; any other context type
        // throws ClassCastException here.
        AlertDialog.Builder builder = DialogUtil.getBuilder((Activity) getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_edit_text, null);
        final EditText input = (EditText) view.findViewById(R.id.input);
        builder.setTitle("Email");
        builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String email = input.getText().toString();
                if (!isValidEmail(email)) {
                    Toast.makeText(getContext(), "Email is not in the correct format.", Toast.LENGTH_LONG).show();
                } else {
                    setEmail(email);
                    setSummary(email);

                    // The preference-service call runs off the main thread. A failure is only
                    // logged, so the saved address and summary stay in place even when the service
                    // was not updated.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BaseApplication.App.ServicePreferenceManager.setVoiceMail(true);
                            } catch (IOException e) {
                                DebugLog.e("Something went wrong updating voicemail preference", e);
                            }
                        }
                    }).start();
                }
            }
        });

        builder.setNegativeButton(getContext().getString(R.string.cancel), null);
        builder.setView(view);
        builder.show();
    }

    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
                .matches();
    }

    private void setEmail(String email){
        SharedPreferences.Editor editor = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_EMAIL_KEY, email);
        // commit writes synchronously on the calling UI thread, so the value is stored before the
        // summary changes and before the background call starts.
        editor.commit();
    }

    private String getEmail(){
        return getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_EMAIL_KEY, null);
    }
}
