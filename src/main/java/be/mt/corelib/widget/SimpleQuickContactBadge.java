/*
 * An ImageView that always shows a contact picture as a rounded bitmap drawable. It starts with a
 * placeholder drawable. Setting a resource or a bitmap marks the image as custom, which stops
 * setOnClickListener from putting the placeholder back; resetImage clears that mark and restores
 * the placeholder. Each image path converts its input to a bitmap, wraps it with
 * RoundedBitmapDrawableFactory and passes it through getImageWithSelector before setting it on the
 * view.
 */
package be.mt.corelib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import be.mt.cherry.R;

public class SimpleQuickContactBadge extends ImageView {

    /**
     * The drawable currently shown, rebuilt by each image setter.
     */
    private Drawable mContact;
    private OnClickListener mOnClickListener;
    /**
     * Set by setImageResource and setImageBitmap, cleared by resetImage.
     */
    private boolean customImage = false;


    public SimpleQuickContactBadge(Context context) {
        // Both shorter constructors chain here, so every instance starts with the placeholder.
        this(context, null);
    }

    public SimpleQuickContactBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The badge is clickable even before a listener is set.
        setClickable(true);

        mContact = getImageWithSelector(RoundedBitmapDrawableFactory.create(getResources(), drawableToBitmap(getResources().getDrawable(R.drawable.ic_contact_picture))));
        super.setImageDrawable(mContact);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // A null listener is passed to super too, so it removes an earlier listener.
        mOnClickListener = l;
        super.setOnClickListener(l);
        if (mOnClickListener != null) {
            // The placeholder is rebuilt only when no custom image is set, so adding a listener
            // never replaces a caller's picture.
            if (!customImage) {
                mContact = getImageWithSelector(RoundedBitmapDrawableFactory.create(getResources(), drawableToBitmap(getResources().getDrawable(R.drawable.ic_contact_picture))));
            }
        }
        updateView();
    }


    public void setImageResource(int resId) {
        customImage = true;
        // Loaded with a null theme, then converted to a bitmap before rounding.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
        mContact = getImageWithSelector(RoundedBitmapDrawableFactory.create(getResources(), drawableToBitmap(drawable)));
        updateView();
    }


    public void setImageBitmap(Bitmap bm) {
        customImage = true;
        // The bitmap goes straight to the rounding factory without conversion.
        mContact = getImageWithSelector(RoundedBitmapDrawableFactory.create(getResources(), bm));
        updateView();
    }


    public void resetImage() {
        customImage = false;
        mContact = getImageWithSelector(RoundedBitmapDrawableFactory.create(getResources(), drawableToBitmap(getResources().getDrawable(R.drawable.ic_contact_picture))));
        super.setImageDrawable(mContact);
    }


    private void updateView() {
        super.setImageDrawable(mContact);
    }


    /**
     * Returns the drawable unchanged, so every path shows the rounded drawable as built.
     */
    private Drawable getImageWithSelector(Drawable drawable) {


        return drawable;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // A BitmapDrawable hands back its own bitmap instead of a newly drawn one.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawables are drawn at their intrinsic size. One that reports no size (-1) makes
        // createBitmap throw.
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The bounds span the whole bitmap so the drawable fills it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
