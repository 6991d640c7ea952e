/*
 * Checked exception for call failures that can carry an Intent, such as a dialog or the call
 * screen, for the caller to start.
 */
package be.mt.corelib.call;

import android.content.Intent;

public class CallException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Intent mIntent;

	public CallException() {
		mIntent = null;
	}

	public CallException(String detailMessage) {
		super(detailMessage);
		mIntent = null;
	}

	public CallException(Intent intent) {
		mIntent = intent;
	}

	public CallException(Intent intent, String detailMessage) {
		super(detailMessage);
		mIntent = intent;
	}

	public Intent getIntent() {
	    return mIntent;
	}
}
