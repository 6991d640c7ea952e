/*
 * Inflates a layout holding a ToggleButton and fades that button in and out repeatedly while the
 * voice quality level is red, if a configuration flag allows it. update drives startBlinking and
 * stopBlinking, and isAnimationStarted stops a repeated red level from restarting the animation.
 * setEnabled forwards to the inner button, and enabling it stops a running blink.
 */
package be.mt.corelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ToggleButton;

import be.mt.cherry.R;
import be.mt.corelib.call.SipCore;

public class HandoverFadeButton extends HandoverButton {
	
	private boolean mVqiBlinkingEnabled = true;
	private ToggleButton mButton;
	private AlphaAnimation mHandoverAnimation;
	private boolean isAnimationStarted;

	public HandoverFadeButton(Context context) {
		super(context);
		init(context);
	}

	public HandoverFadeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HandoverFadeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	public void setEnabled(boolean blEnabled) {
		mButton.setEnabled(blEnabled);
		if(blEnabled && isAnimationStarted) {
			stopBlinking();
		}
	}
	
	@Override
	public void setSelected(boolean blSelected) {
		mButton.setSelected(blSelected);
	}

	private void init(Context context) {
		isAnimationStarted = false;
		mVqiBlinkingEnabled = context.getResources().getBoolean(R.bool.config_feature_vqi_red_blinking_alert);
		// Fades from opaque to transparent in 1 s and then reverses, forever, so one full fade out
		// and back takes 2 s.
		mHandoverAnimation = new AlphaAnimation(1, 0);
		mHandoverAnimation.setDuration(1000);
		mHandoverAnimation.setInterpolator(new LinearInterpolator());
		mHandoverAnimation.setRepeatCount(Animation.INFINITE);
		mHandoverAnimation.setRepeatMode(Animation.REVERSE);
		View ll = View.inflate(getContext(), R.layout.handover_fade_button, this);
		
		mButton = (ToggleButton) ll.findViewById(R.id.handover_button_button);
		// The button starts disabled, so startBlinking does nothing until it is enabled.
		setEnabled(false);

	}
	
	/**
	 * Starts blinking on a red voice quality level, stops it otherwise.
	 * @param eVQLevel the current voice quality level
	 */
	@Override
	public void update(SipCore.EVoiceQualityLevel eVQLevel) {
		if (eVQLevel 
			== SipCore.EVoiceQualityLevel.eVQRed) {
			startBlinking();
		}
		else {
			stopBlinking();
		}
	}
	
	private void startBlinking() {
		// Blinking needs the flag, an enabled button and no animation already running.
		if(mVqiBlinkingEnabled && mButton!=null && mButton.isEnabled() && !isAnimationStarted) {
			mButton.startAnimation(mHandoverAnimation);
			isAnimationStarted = true;
		}
	}
	
	private void stopBlinking() {
		// With the flag off nothing was started, so nothing is cleared and the state stays as it
		// is.
		if (mVqiBlinkingEnabled && mButton!=null) {
			mButton.clearAnimation();
			isAnimationStarted = false;
		}
	}

}
