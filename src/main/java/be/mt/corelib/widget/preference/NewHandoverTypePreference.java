/*
 * A switch bound to the handover type stored through Prefs as the text "Enabled" or "Disabled".
 * Its checked state is loaded on construction, and each toggle writes the opposite of the current
 * state.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import be.mt.corelib.prefs.Prefs;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class NewHandoverTypePreference extends SwitchPreference implements Preference.OnPreferenceChangeListener {
	
	private Context mContext;

	public NewHandoverTypePreference(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(context);
	}
	
	public NewHandoverTypePreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}
	
	public NewHandoverTypePreference(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		setOnPreferenceChangeListener(this);
		// Any stored value other than exactly "Enabled" shows the switch unchecked.
		setChecked(Prefs.getHandoverType(context).equals("Enabled"));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// isChecked() still holds the pre-toggle state here, so unchecked means the user is
		// enabling handover.
		if(!isChecked())
			Prefs.setHandoverType(mContext, "Enabled");
		else
			Prefs.setHandoverType(mContext, "Disabled");
		
		return true;
	}
}
