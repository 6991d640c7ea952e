/*
 * Presents codecs as a single-choice list whose order is the user's priority: choosing a codec
 * moves it to the front and stores the reordered list, comma-joined, in a private
 * SharedPreferences file. On construction the stored order is used if present, otherwise the call
 * manager's available codecs, and the first entry is selected. getCachedCodecs lets other code
 * read the stored order without a preference instance.
 */
package be.mt.corelib.widget.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import be.mt.corelib.application.BaseApplication;

import java.util.ArrayList;
import java.util.Arrays;

public class CodecPreference extends ListPreference {

	private static final String PREFERENCES_NAME = "CodecPreference.PREFERENCES";
	private static final String PREFERENCES_KEY_CODECS = "CodecPreference.PREFERENCES_KEY_CODECS";
	
	/**
	 * Current codec order; index 0 is the selected codec.
	 */
	private String[] mCodecs;
	private Context mContext;

	public CodecPreference(Context context) {
		super(context);
		init(context);
	}

	public CodecPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}

	private void init(Context context) {

		// Must be set before getCodecs, which opens SharedPreferences through it.
		mContext = context;

		mCodecs = getCodecs();
		setEntryValues(mCodecs);
		setEntries(mCodecs);
		// The first codec is already at the front, so this selection leaves the order and the
		// cache untouched.
		setValue(mCodecs[0]);
		setSummary(getEntry());
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		setCodec(value);
		setSummary(getEntry());
	}

	private void setCodec(String value) {

		// Example: order [A, B, C], choose B: B is removed and reinserted at index 0, giving [B,
		// A, C], stored as "B,A,C". Choosing the current first codec writes nothing.
		ArrayList<String> codecList = new ArrayList<String>(Arrays.asList(mCodecs));
		if (!codecList.get(0).equals(value)) {

			codecList.remove(value);
			codecList.add(0, value);
			mCodecs = codecList.toArray(new String[codecList.size()]);
			cacheCodecs(mCodecs);
		}
	}


	private void cacheCodecs(String[] codecs) {

		String codecString = "";
		for (String codec : codecs) {
			codecString += codec + ",";
		}

		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		// Drops the trailing comma left by the loop.
		editor.putString(PREFERENCES_KEY_CODECS, codecString.substring(0, codecString.length() - 1));
		editor.commit();
	}

	private String[] getCodecs() {

		String[] codecs = null;
		SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String codecString = prefs.getString(PREFERENCES_KEY_CODECS, "");
		if (!TextUtils.isEmpty(codecString)) {
			codecs = codecString.split(",");
		} else {
			codecs = BaseApplication.App.CallManager.getAvailableCodecs();
		}

		return codecs;
	}

	/**
	 * Returns null when no order has been stored yet.
	 */
	public static String[] getCachedCodecs(Context c) {

		String[] codecs = null;
		SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String codecString = prefs.getString(PREFERENCES_KEY_CODECS, "");
		if (!TextUtils.isEmpty(codecString)) {
			codecs = codecString.split(",");
		}

		return codecs;
	}
}
