/*
 * Holds the context and error message that validators share; subclasses implement isValid and may
 * throw ValidatorException when a value cannot be checked at all.
 */
package be.mt.corelib.validator;

import android.content.Context;

/**
 * Base of the single-value validators that a Validate runs over its TextView's text.
 */
public abstract class AbstractValidator {

	private Context mContext;
	private String mMessage;

	public AbstractValidator(Context context, String message) {
		mContext = context;
		mMessage = message;
	}

	public abstract boolean isValid(String value) throws ValidatorException;

	public String getMessage() {
		return mMessage;
	}

	public Context getContext() {
		return mContext;
	}
}
