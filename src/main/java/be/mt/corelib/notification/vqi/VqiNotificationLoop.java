/*
 * Repeats a beep, a vibration or both for as long as the reported voice quality stays red. The
 * constructor reads the user preference, the resource flags and the repeat interval. update posts
 * one message per enabled alert to the Handler, but only on the change into red, and removes the
 * queued messages when any other level arrives. handleMessage plays the alert and re-posts the
 * same message, so each alert keeps repeating until update or cancel removes it.
 */
package be.mt.corelib.notification.vqi;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import be.mt.cherry.R;
import be.mt.corelib.call.SipCore.EVoiceQualityLevel;
import be.mt.corelib.prefs.Prefs;

public class VqiNotificationLoop extends VqiNotification{
	/**
	 * Separate message codes let the beep chain and the vibration chain be posted and removed
	 * independently in the same Handler queue.
	 */
	private static final int NOTIFY_RED_VQI_BEEP = 1;
	private static final int NOTIFY_RED_VQI_VIBRATE = 2;
	
	/**
	 * Both flags stay false when the preference check in the constructor fails, so update then
	 * posts nothing.
	 */
	private boolean shouldBeep;
	private boolean shouldVibrate;
	private long mLoopTimer;
	private EVoiceQualityLevel mCurrentStatus;
	
	/**
	 * Static, so each new instance replaces the vibrator and tone generator that the handlers of
	 * all instances use.
	 */
	private static Vibrator mVibrator;
	private static ToneGenerator mToneGenerator;
	
	public VqiNotificationLoop(Context context) {
		if(Prefs.isVqiAlertEnabled(context)) {
			shouldBeep = context.getResources().getBoolean(R.bool.config_feature_vqi_red_sound_alert);
			shouldVibrate = context.getResources().getBoolean(R.bool.config_feature_vqi_red_vibrating_alert);
		}
			
		// The interval is in seconds; the handler multiplies it by 1000, so 5 gives a 5000 ms gap
		// between rounds.
		mLoopTimer = context.getResources().getInteger(R.integer.config_feature_vqi_red_notification_loop_timer);
		// Volume 100 is the top of ToneGenerator's 0–100 range, on the in-call audio stream.
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,100);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Starting from unknown makes the first red report count as a change and start the alerts.
		mCurrentStatus = EVoiceQualityLevel.eVQUnknown;
	}

	@Override
	public void update(EVoiceQualityLevel status) {
		if(status == EVoiceQualityLevel.eVQRed) {
			// Only the change into red starts the loops; repeated red reports would otherwise add
			// another self-reposting chain per report.
			if(mCurrentStatus != EVoiceQualityLevel.eVQRed) {
				if(shouldBeep)
					mHandler.sendEmptyMessage(NOTIFY_RED_VQI_BEEP);
				if(shouldVibrate)
					mHandler.sendEmptyMessage(NOTIFY_RED_VQI_VIBRATE);
			}
		} else {
			// Any non-red level, including unknown, stops both loops at once.
			mHandler.removeMessages(NOTIFY_RED_VQI_BEEP);
			mHandler.removeMessages(NOTIFY_RED_VQI_VIBRATE);
		}
		// Recorded after the comparison, so the next call compares against the previous level.
		mCurrentStatus = status;
	}

	@Override
	public void cancel() {
		// mCurrentStatus is left unchanged, so if it was red, later red reports do not restart the
		// loops until another level arrives first.
		mHandler.removeMessages(NOTIFY_RED_VQI_BEEP);
		mHandler.removeMessages(NOTIFY_RED_VQI_VIBRATE);							
	}
	
	// Each alert re-posts itself every mLoopTimer seconds until removed
	private Handler mHandler = new Handler() {
		// Runs on the Looper of the thread that constructed this object, because the Handler was
		// created without an explicit Looper.
		@Override
	    public void handleMessage(Message msg) {
	        switch(msg.what) {
	        case NOTIFY_RED_VQI_BEEP:
	        	mToneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
	        	sendMessageDelayed(obtainMessage(NOTIFY_RED_VQI_BEEP), (mLoopTimer*1000));
	        	break;
	        case NOTIFY_RED_VQI_VIBRATE:
	        	// Each round vibrates for 1000 ms, whatever the loop interval is.
	        	mVibrator.vibrate(1000);
	        	sendMessageDelayed(obtainMessage(NOTIFY_RED_VQI_VIBRATE), (mLoopTimer*1000));
	        	break;
	        default:
				break;
	        }
		}
	};
}
