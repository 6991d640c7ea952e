/*
 * Shows the call-forwarding target read from its own private SharedPreferences file: the stored
 * number becomes the summary and the stored contact name is appended to the title. Values are
 * written through the public setters and shown again only after refresh(); the preference itself
 * is not persisted and ignores clicks.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import be.mt.cherry.R;

public class ForwardCallPreference extends Preference {
	
	public static final String PREF_NAME = "ForwardCallPreference.PREFS";
	public static final String PREF_NUMBER_KEY = "ForwardCallPreference.PREF_NUMBER_KEY";
	public static final String PREF_CONTACT_KEY = "ForwardCallPreference.PREF_CONTACT_KEY";
	
	public ForwardCallPreference(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ForwardCallPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ForwardCallPreference(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		
		// The number and name live under PREF_NAME keys, not under this preference's key, so
		// default persistence is turned off.
		setPersistent(false);
		String nr = getCachedForwardNumber();
		String name = getCachedContactName();
		// A missing or empty value leaves the existing summary or title as it is.
		if(!TextUtils.isEmpty(nr))
			setSummary(nr);
		if(!TextUtils.isEmpty(name))
			setTitle(getContext().getString(R.string.prefs_forward_call_title)+" "+name);
	}
	
	/**
	 * Re-reads both cached values; call it after the setters so the display matches the stored
	 * data.
	 */
	public void refresh() {
		init(getContext());
	}

	// Disable clicking
	@Override
	protected void onClick() {
	}
	
	public String getForwardNumber() {
		return getCachedForwardNumber();
	}

	/**
	 * commit() writes synchronously, so a following refresh() reads the new value.
	 */
	public void setCachedForwardNumber(Context c, String number) {
		SharedPreferences.Editor editor = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_NUMBER_KEY, number);
		editor.commit();
	}

	private String getCachedForwardNumber() {
		String number = null;
		SharedPreferences prefs = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Returns null when no number was ever stored.
		number = prefs.getString(PREF_NUMBER_KEY, null);
		return number;
	}
	
	public void setCachedContactName(Context c, String name) {
		SharedPreferences.Editor editor = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_CONTACT_KEY, name);
		editor.commit();
	}

	private String getCachedContactName() {
		String name = null;
		SharedPreferences prefs = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		name = prefs.getString(PREF_CONTACT_KEY, null);
		return name;
	}
}
