package be.mt.corelib.validator;

import android.content.Context;

import be.mt.cherry.R;

public class BelgianCellphoneValidator extends AbstractValidator {

	public BelgianCellphoneValidator(Context context, String message) {
		super(context, message);
	}

	/**
	 * Field initializers run after the super constructor, so this id is set by the time getMessage
	 * is called.
	 */
	protected int mErrorMessage = R.string.error_number_not_valid; 
	
	@Override
	public boolean isValid(String value) 
	{
		// First remove all non-digits
		String number = value.replaceAll("[^\\d]", "");
		
		// Strip leading zeros
		number = number.replaceAll("^0+", "");
		
		// Only numbers carrying the 32 prefix pass, after non-digits and leading zeros are gone;
		// "0032 470 12 34 56" becomes "32470123456", then "470123456" of 9 digits.
		if (number.startsWith("32"))
		{
			// Remove country code
			number = number.replaceAll("^32", "");
			
			// Mobile numbers have 9 digits and start with 4
			return number.length() == 9 && number.startsWith("4");
		}
		
		return false;
	}

	@Override
	public String getMessage() {
		return getContext().getString(mErrorMessage);
	}

}
