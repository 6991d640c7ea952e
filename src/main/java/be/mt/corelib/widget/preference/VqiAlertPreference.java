/*
 * Backs a switch with the VQI-alert flag kept by Prefs. Construction reads the flag into the
 * checked state and registers the preference as its own change listener, which writes each toggle
 * back.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import be.mt.corelib.prefs.Prefs;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class VqiAlertPreference extends SwitchPreference implements Preference.OnPreferenceChangeListener {

    private Context mContext;

    public VqiAlertPreference(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context);
    }

    public VqiAlertPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public VqiAlertPreference(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        this.mContext = context;
        setOnPreferenceChangeListener(this);
        setChecked(Prefs.isVqiAlertEnabled(mContext));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // The listener runs before the switch takes its new state, so negating the current
        // isChecked() stores the value being switched to. Returning true lets the change through.
        Prefs.setVqiAlertEnabled(mContext, !isChecked());
        return true;
    }
}
