/*
 * A switch whose checked state mirrors the stored 3G-for-calls flag: it loads that flag on
 * construction, registers itself as its own change listener, and writes the flag back through
 * Prefs on every toggle. Turning it on may also show a warning dialog, gated by a boolean feature
 * resource.
 */
package be.mt.corelib.widget.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import be.mt.cherry.R;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DialogUtil;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class CallOnNetworkTypePreference extends SwitchPreference implements Preference.OnPreferenceChangeListener {

	public CallOnNetworkTypePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CallOnNetworkTypePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CallOnNetworkTypePreference(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOnPreferenceChangeListener(this);		
		// Reads through getContext(), which is the same Context given to the superclass
		// constructor.
		if(Prefs.use3GForCalls(getContext()))
			setChecked(true);
		else
			setChecked(false);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// The listener runs before the switch stores the new state, so isChecked() still reports
		// the old one; unchecked here means the user is turning 3G calls on. Returning true lets
		// the change go through.
		if(!isChecked()) {
			Prefs.set3GEnabled(getContext(), true);
			showDialogIfRequired();
		} else {
			Prefs.set3GEnabled(getContext(), false);
		}

		return true;
	}
	
	private void showDialogIfRequired() {
		if(getContext().getResources().getBoolean(R.bool.config_feature_3g_popup))
			showMobileVoipWarningPopup(getContext());
	}

	private void showMobileVoipWarningPopup(Context context)
	{
		String dialogTitle = context.getString(R.string.mobilevoip_warning_popup_title);
		String dialogMessage = context.getString(R.string.mobilevoip_warning_popup_message);

		// The cast requires this preference to be shown with an Activity as its Context, or it
		// throws ClassCastException.
		DialogUtil.showOkDialog((Activity) context, dialogTitle, dialogMessage);
	}

	protected String getOverrideKey() {
		return null;
	}

	protected String getDefaultValue() {
		return null;
	}
}
