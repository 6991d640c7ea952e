/*
 * Horizontal bar with an icon and a text that reports voice quality levels received on the default
 * EventBus. It slides down from its top edge to appear and slides up to disappear. Green hides the
 * bar; orange, red and black each set their own text and icon and show it. isDisplayed records
 * whether the bar is shown and decides whether a slide runs; the animation listeners update it.
 * The view registers for sticky events on attach and unregisters on detach.
 */
package be.mt.corelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.call.SipCore;

import de.greenrobot.event.EventBus;

public class VqiSlidingBarView extends LinearLayout {
	
	private TextView mVqiStatus;
	private ImageView mVqiStatusIcon;
	private ScaleAnimation mSlideUpAnimation;
	private ScaleAnimation mSlideDownAnimation;
	private boolean isDisplayed = false;

	private String mConnectionStatusOk;
	private String mConnectionStatusPoor;
	private String mConnectionStatusNotConnected;
	
	private EventBus mEventBus = EventBus.getDefault();
	//--- Constructor(s) ---------------------------------------->
	public VqiSlidingBarView(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public VqiSlidingBarView(Context ctx, AttributeSet set) {
		super(ctx,set);
		init(ctx);
	}
	
	//--- Private methods --------------------------------------->
	private void init(Context context) {
		mConnectionStatusOk = context.getString(R.string.okay_connection);
		mConnectionStatusPoor = context.getString(R.string.poor_connection);
		mConnectionStatusNotConnected = context.getString(R.string.no_wifi_connection);
		
		// Scales Y from 1 to 0 with the pivot at the top, so the bar collapses toward its top edge
		// in 600 ms.
		mSlideUpAnimation = new ScaleAnimation(1f, 1f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0f);
		mSlideUpAnimation.setDuration(600);
		mSlideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mVqiStatus.setVisibility(View.GONE);
				// isDisplayed is cleared only when the slide-up ends.
				isDisplayed = false;
			}
		});
		// Keeps the collapsed scale after the animation instead of snapping back.
		mSlideUpAnimation.setFillAfter(true);
		
		// The reverse: grows from zero height at the top edge to full height.
		mSlideDownAnimation = new ScaleAnimation(1f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0f);
		mSlideDownAnimation.setDuration(600);
		mSlideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mVqiStatus.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isDisplayed = true;
			}
		});
		mSlideDownAnimation.setFillAfter(true);
		
		// Hidden until the first non-green level arrives.
		setVisibility(View.GONE);
		setOrientation(HORIZONTAL);
		setBackgroundColor(getResources().getColor(R.color.flavour_color_transp));
		
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.setMargins(15, 10, 5, 10);
		mVqiStatusIcon = new ImageView(context);

		addView(mVqiStatusIcon,iconParams);
		
		LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		statusParams.setMargins(5, 10, 15, 10);
		mVqiStatus = new TextView(context);
		addView(mVqiStatus, statusParams);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The sticky level is cleared before registering, so an earlier level is not replayed into
		// a freshly attached view.
		mEventBus.removeStickyEvent(SipCore.EVoiceQualityLevel.class);
		mEventBus.registerSticky(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mEventBus.unregister(this);
		super.onDetachedFromWindow();
	}
	
	/**
	 * EventBus calls a method with this name on the main thread, so views can be changed directly.
	 */
	public void onEventMainThread(SipCore.EVoiceQualityLevel event) {
		switch(event) {
		 case eVQGreen:
			 makeVqiDisappear();
			 break;
		 case eVQOrange:
			 setVqiText(mConnectionStatusOk, R.drawable.call_quality_warning_icon);
			 break;
		 case eVQRed:
			 setVqiText(mConnectionStatusPoor, R.drawable.call_quality_bad_icon);
			 break;
		 case eVQBlack:
			 setVqiText(mConnectionStatusNotConnected, R.drawable.call_quality_no_wifi);
			 break;
		}
	}
	
	private void setVqiText(String text,int icon) {
		mVqiStatus.setText(text);
		// Made visible before the animation so the slide-down can be seen.
		setVisibility(View.VISIBLE);
		mVqiStatusIcon.setImageResource(icon);
		if(!isDisplayed) {
			// Slides down only from the hidden state; later levels while shown just swap text and
			// icon.
			startAnimation(mSlideDownAnimation); 
		}
	}
	
	private void makeVqiDisappear() {
		mVqiStatus.setText("");
		setVisibility(View.GONE);
		// Slides up only if the bar was fully shown.
		if(isDisplayed) {
			startAnimation(mSlideUpAnimation);
		}
	}
}
