/*
 * Re-runs every validator of the inherited Validate on each text change and recolors the TextView
 * to match. It uses the colors the view had at construction when the text is valid, and the given
 * invalid colors otherwise. The watcher is attached in the constructor, so coloring first happens
 * on the first edit and not at creation.
 */
package be.mt.corelib.validator;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public class ColoredValidate extends Validate
{
	ColorStateList mOriginalColors;
	ColorStateList mInvalidColors;
	
	private TextWatcher mWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// isValid also sets or clears the view's error message, so color and error change
			// together.
			if (isValid())
				getSource().setTextColor(mOriginalColors);
			else
				getSource().setTextColor(mInvalidColors);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{ }
		
		@Override
		public void afterTextChanged(Editable s)
		{ }
	};
	
	public ColoredValidate(TextView source) {
		this(source, Color.RED);
	}
	
	public ColoredValidate(TextView source, int invalidTextColor) {
		this(source, ColorStateList.valueOf(invalidTextColor));
	}

	public ColoredValidate(TextView source, ColorStateList invalidTextColors) 
	{
		super(source);
		
		// Captured before any edit so a valid state can restore the view's own colors.
		mOriginalColors = source.getTextColors();
		mInvalidColors = invalidTextColors;
		
		source.addTextChangedListener(mWatcher);
	}
}
