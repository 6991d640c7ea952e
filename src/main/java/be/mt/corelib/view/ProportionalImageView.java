/*
 * Image view whose height follows the drawable's aspect ratio at the width the parent offers, and
 * FIT_XY stretches the image to fill exactly that box. It uses the standard measurement when there
 * is no drawable, when getDrawable throws, or when the drawable has no intrinsic width.
 */
package be.mt.corelib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ProportionalImageView extends ImageView {

	public ProportionalImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	public ProportionalImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_XY);
	}

	public ProportionalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		Drawable d;

		try {
			d = getDrawable();
			
			if (d == null) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

		} catch (Exception ex) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Drawables without an intrinsic size cannot be scaled proportionally
		if (d.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int width = 0, height = 0;

		int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
		width = widthSpecSize;
		// Example: width 600 with a 200 by 100 drawable gives 600 * 100 / 200 = 300; integer
		// division truncates.
		height = (width * d.getIntrinsicHeight()) / d.getIntrinsicWidth();
		
		this.setMeasuredDimension((int) width, (int) height);
	}

}
