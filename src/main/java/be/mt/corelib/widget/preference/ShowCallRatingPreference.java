/*
 * A switch persisted under the fixed key "integration.showcallrating" and defaulting to on, so
 * layouts need not declare a key or default.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class ShowCallRatingPreference extends SwitchPreference {

	public ShowCallRatingPreference(Context context) {
		super(context);
		init(context);
	}

	public ShowCallRatingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ShowCallRatingPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setKey("integration.showcallrating");
		setPersistent(true);
		// Applies only while nothing is stored yet under that key.
		setDefaultValue(true);
	}
}
