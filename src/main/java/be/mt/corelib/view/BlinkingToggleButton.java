/*
 * Toggle button that can fade a drawable in and out over its whole area, drawn either on top of or
 * behind the normal button rendering. init reads the settings from XML attributes. setBlinking
 * starts a Handler loop whose runnable computes an alpha from the elapsed time, invalidates the
 * view and posts itself again; onDraw paints the drawable at that alpha. Stopping, or detaching
 * from the window, removes the pending runnable and sets the drawable's alpha back to zero.
 */
package be.mt.corelib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.ToggleButton;

import be.mt.cherry.R;

/**
 * A {@link ToggleButton} that can kind of blink regularly when enabled.
 */
public class BlinkingToggleButton extends ToggleButton {
	// ===========================================================
    // Final Fields
    // ===========================================================
    /** Wanted frames per second (for drawing) */
    private static final int FRAMES_PER_SECOND = 30;
	/** Number of milliseconds one cycle takes (1x cos) */
    private static final int ANIMATION_MILLIS = 2000; 
    
    // ===========================================================
    // Fields
    // ===========================================================
    /** Time between consecutive draw calls */
    private int mFrequencyMillis;
    /** Time a one cycle takes */
    private int mAnimationMillis;
    /** Indicates whether or not to draw blinking drawable behind text */
    private boolean mDrawBehind;
    /**
     * The runnable posts itself again only while this is true, so clearing it ends the loop.
     */
    private boolean mBlinking;
    private Interpolator mInterPolator = new DefaultInterpolator();
    /**
     * Reference time for the phase of the cycle; reset each time blinking starts.
     */
    private long mStartTime;
    private Drawable mBlinkingDrawable;
    private final Handler mHandler = new Handler();
    private Runnable mRedrawRunnbale = new Runnable() {
        public void run() {
            if (mBlinking) {
            	long currentTime = System.currentTimeMillis();
            	
            	// The modulo wraps elapsed time into one cycle: with 2000 ms cycles, 2500 ms
            	// elapsed gives 500.
            	float animationTime = (currentTime - mStartTime) % mAnimationMillis;
            	// Example: 500 / 2000 gives 0.25, cos(pi/2) is 0, the interpolation is 0.5, so
            	// alpha is 127.
            	float animationMoment = animationTime / mAnimationMillis;
            	int alpha = (int) (255f * mInterPolator.getInterpolation(animationMoment)); 

            	// Clamps to the 0..255 range that setAlpha takes.
            	if(alpha<0) alpha = 0;
            	if(alpha>255) alpha = 255;
            	mBlinkingDrawable.setAlpha(alpha);
            	
                invalidate();
                // Posting again keeps the loop running; at 30 FPS the delay is 1000 / 30 = 33 ms.
                mHandler.postDelayed(mRedrawRunnbale, mFrequencyMillis);
            }
        }
    };
    
    // ===========================================================
    // Constructors
    // ===========================================================
    public BlinkingToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BlinkingToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	// ===========================================================
    // Methods
    // ===========================================================
	private void init(Context context, AttributeSet attrs) {

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlinkingToggleButton, 0, 0);

        Drawable drawable = a.getDrawable(R.styleable.BlinkingToggleButton_blinkingDrawable);
        if (drawable == null) {
            // Fallback color drawable when the attribute is absent.
            drawable = new ColorDrawable(0x88ffffff);
        }
        setBlinkingDrawable(drawable);

        mAnimationMillis = a.getInt(R.styleable.BlinkingToggleButton_blinkingAnimationMillis, ANIMATION_MILLIS);
        // Integer division turns frames per second into a delay, so 30 gives 33 ms.
        mFrequencyMillis = 1000 / a.getInt(R.styleable.BlinkingToggleButton_blinkingAnimationFPS, FRAMES_PER_SECOND);
        mDrawBehind = a.getBoolean(R.styleable.BlinkingToggleButton_blinkingDrawBehind, false);
        boolean isBlinking = a.getBoolean(R.styleable.BlinkingToggleButton_blinkingActive, false);
        
        // Must come after the timing values are read, because starting the loop posts with
        // mFrequencyMillis.
        setBlinking(isBlinking);
        
        a.recycle();
    }
    
    // ===========================================================
    // Methods - getter/setter
    // ===========================================================
    public Drawable getBlinkingDrawable() {
		return mBlinkingDrawable;
	}

	public void setBlinkingDrawable(Drawable drawable) {
		mBlinkingDrawable = drawable;
		// Starts invisible; the next frame of a running loop sets its alpha.
		mBlinkingDrawable.setAlpha(0);

		invalidate();
	}
	
	public void setBlinkingDrawable(int resId) {
		Drawable drawable = getResources().getDrawable(resId);
		setBlinkingDrawable(drawable);
	}
	
	public boolean getBlinking() {
		return mBlinking;
	}

	public void setBlinking(boolean blinking) {
		// Ignoring repeated calls avoids posting the runnable twice, which would double the redraw
		// rate.
		if (blinking != mBlinking) {
	        mBlinking = blinking;
	        if(mBlinking) {
	        	// Resetting the start makes each blink begin at alpha 0, since the interpolation
	        	// of 0 is 0.
	        	mStartTime = System.currentTimeMillis();
		        mHandler.postDelayed(mRedrawRunnbale, mFrequencyMillis);
	        } else {
	        	mHandler.removeCallbacks(mRedrawRunnbale);
	        	// The loop no longer updates alpha, so the drawable is hidden here.
	        	mBlinkingDrawable.setAlpha(0);
                invalidate();
	        }
		}
	}
	
	public void setFPS(int fps) {
		// Takes effect at the next repost of a running loop.
		mFrequencyMillis = 1000 / fps;
	}
	
	public void setAnimationDuration(int millis) {
		// Changing this while blinking shifts the phase, since the modulo uses the new length.
		mAnimationMillis = millis;
	}
	
    @Override
	protected void onDetachedFromWindow() {
		// Stops the Handler loop so it does not keep posting for a view that is no longer
		// attached.
		setBlinking(false);
		super.onDetachedFromWindow();
	}

	@Override
    protected void onDraw(Canvas canvas) {
        // The order of the two super calls decides whether the drawable covers the text or sits
        // under it.
        if (!mDrawBehind) {
        	super.onDraw(canvas);
        }
        
        // Bounds are refreshed on each draw so the drawable always spans the current size.
        mBlinkingDrawable.setBounds(0, 0, getWidth(), getHeight());
        mBlinkingDrawable.draw(canvas);
        
        if (mDrawBehind) {
        	super.onDraw(canvas);
        }
    }
	
	// ===========================================================
    // Inner classes
    // ===========================================================
	private class DefaultInterpolator implements Interpolator {
		/**
		 * Input 0 gives 0, 0.5 gives 1, and 1 gives 0 again.
		 */
		public float getInterpolation(float input) {
			// Goes from 0 up to 1 and back to 0 over one cycle
			return -0.5f * (float)Math.cos(2.0d * input * Math.PI) + 0.5f;
		}
	}
}
