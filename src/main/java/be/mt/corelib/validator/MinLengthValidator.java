/*
 * Accepts text whose length is at least a minimum.
 */
package be.mt.corelib.validator;

import android.content.Context;

import be.mt.cherry.R;

public class MinLengthValidator extends AbstractValidator {
	private String mErrorMessage = "";
	private int minLength;

	public MinLengthValidator(Context context, String message, int minLength) {
		super(context, message);
		// getMessage returns this formatted text, not the message argument, unless setErrorMessage
		// replaces it.
		mErrorMessage = String.format(context.getString(R.string.validator_min_length), minLength);
		this.minLength = minLength;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}
	@Override
	public boolean isValid(String value) {
		// Empty text passes only when minLength is zero or less.
		return value.length() >= minLength;
	}

	@Override
	public String getMessage() {
		return mErrorMessage;
	}

}
