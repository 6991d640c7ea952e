/*
 * Renders a preference as a bare TextView holding only its title with 10-pixel padding; a new view
 * is built on every call and the supplied convertView is never reused.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DummyTextPreference extends Preference {

	public DummyTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		TextView result = new TextView(getContext());
		result.setText(getTitle());
		result.setPadding(10, 10, 10, 10);
		return result;
	}
}
