/*
 * A list preference for the user's presence status with three choices, whose values are the names
 * of MessageManager.Status constants and whose entries are localized labels in the same order.
 * Each value set is forwarded to the application's MessageManager and shown as the summary.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.messaging.MessageManager;

public class PresencePreference extends ListPreference {

	public PresencePreference(Context context) {
		super(context);
		init(context);
	}

	public PresencePreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}

	private void init(Context context) {

		setEntryValues(new String[] {MessageManager.Status.ONLINE.name(), MessageManager.Status.BUSY.name(), MessageManager.Status.INVISIBLE.name()});
		setEntries(new String[] {context.getResources().getString(R.string.presence_status_online), context.getResources().getString(R.string.presence_status_busy), context.getResources().getString(R.string.presence_status_invisible)} );
		// Seeds the selection from the current status; the overridden setValue sends that same
		// status back to MessageManager.
		setValue(BaseApplication.App.MessageManager.getPresenceStatus().name());
		setSummary(getEntry());
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		// valueOf throws IllegalArgumentException for a string that is not a Status name.
		BaseApplication.App.MessageManager.setPresenceStatus(MessageManager.Status.valueOf(value));
		setSummary(getEntry());
	}

	public void show() {
		this.onClick();
	}
}
