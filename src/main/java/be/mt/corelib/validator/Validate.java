package be.mt.corelib.validator;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates a TextView. The source TextView contains the text that needs to be validated.
 *
 */
public class Validate extends AbstractValidate {
	//--- Variable(s) ------------------------------------------->
	private TextView mSourceView;
	private List<AbstractValidator> mValidators = new ArrayList<AbstractValidator>();

	/**
	 * @param sourceView the TextView whose text is validated.
	 */
	public Validate(TextView sourceView) {
		mSourceView = sourceView;
	}

	/**
	 * Add at least one {@link AbstractValidator} to validate a TextView.
	 * @param validator the AbstractValidator extender.
	 */
	public void addValidator(AbstractValidator validator) {
		mValidators.add(validator);
	}

	/**
	 * Returns whether or not all the given {@link AbstractValidator} verified.
	 *
	 * @return boolean whether or not the {@link #mSourceView} is valid.
	 */
	public boolean isValid() 
	{
		// Validators run in insertion order and the first failure sets its message as the view
		// error; with no validators the text always counts as valid.
		try 
		{
			for (AbstractValidator validator : mValidators) 
			{
				if (!validator.isValid(mSourceView.getText().toString())) 
				{
					mSourceView.setError(validator.getMessage());
					return false;
				}
			}

			// Clears any error left by an earlier failed check.
			mSourceView.setError(null);
			return true;
		}
		catch (ValidatorException e) 
		{
			e.printStackTrace();
			// A ValidatorException counts as invalid, and its message is shown as the view error.
			mSourceView.setError(e.getMessage());
		}

		return false;
	}

	/**
	 * The source view of this {@link Validate} use.
	 *
	 * @return TextView the source view.
	 */
	public TextView getSource() {
		return mSourceView;
	}
}
