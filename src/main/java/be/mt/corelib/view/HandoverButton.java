package be.mt.corelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import be.mt.corelib.call.SipCore;

/**
 * Base container for controls that react to voice quality; update does nothing here.
 */
public class HandoverButton extends RelativeLayout {

	public HandoverButton(Context context) {
		super(context);
	}
	
	public HandoverButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HandoverButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Updates a handover capable control for the given voice quality level.
	 * @param eVQLevel the current voice quality level
	 */
	public void update(SipCore.EVoiceQualityLevel eVQLevel) {
		
	}

}
