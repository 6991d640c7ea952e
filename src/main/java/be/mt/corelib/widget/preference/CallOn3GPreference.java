/*
 * Specializes the network-type call switch by supplying a fixed override key and a default taken
 * from a string resource; all switching behavior comes from the superclass.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import be.mt.cherry.R;

public class CallOn3GPreference extends CallOnNetworkTypePreference {

	public CallOn3GPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CallOn3GPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CallOn3GPreference(Context context) {
		super(context);
	}

	@Override
	protected String getOverrideKey() {
		return "voip.3gcall";
	}

	@Override
	protected String getDefaultValue() {
		// The default is a string resource, so callers receive text rather than a boolean.
		return getContext().getResources().getString(R.string.config_call_connection_permission_on_3g);
	}
}
