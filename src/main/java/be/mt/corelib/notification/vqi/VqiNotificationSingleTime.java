/*
 * Gives one beep, one one-second vibration or both on the first red report, and only when the
 * once-per-call resource flag is set. It does not read the user's alert preference. cancel does
 * nothing and the counter is never reset, so each instance alerts at most once.
 */
package be.mt.corelib.notification.vqi;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import be.mt.cherry.R;
import be.mt.corelib.call.SipCore.EVoiceQualityLevel;

public class VqiNotificationSingleTime extends VqiNotification {
	private boolean shouldBeep;
	private boolean shouldVibrate;
	private boolean isOnlyOncePerCall;

	private Vibrator mVibrator;
	private ToneGenerator mToneGenerator;

	/**
	 * Counts alerts given; it goes from 0 to 1 and the guard in update stops it there.
	 */
	private int mNotificationCount;

	public VqiNotificationSingleTime(Context context) {
		shouldBeep = context.getResources().getBoolean(R.bool.config_feature_vqi_red_sound_alert);
		shouldVibrate = context.getResources().getBoolean(R.bool.config_feature_vqi_red_vibrating_alert);
		isOnlyOncePerCall = context.getResources().getBoolean(R.bool.config_feature_vqi_red_notification_is_only_once_per_call);

		mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mNotificationCount = 0;
	}

	@Override
	public void update(EVoiceQualityLevel status) {
		// If the once-per-call flag is false, this condition never holds, so no alert ever plays.
		if (status == EVoiceQualityLevel.eVQRed && isOnlyOncePerCall && mNotificationCount < 1) {
			if (shouldBeep && mToneGenerator != null)
				mToneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
			if (shouldVibrate && mVibrator != null)
				mVibrator.vibrate(1000);
			// After the first alert the count is 1, so every later red report fails the guard.
			mNotificationCount++;
		}
	}

	@Override
	public void cancel() {
	}
}
