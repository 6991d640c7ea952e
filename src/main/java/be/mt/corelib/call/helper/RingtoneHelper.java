package be.mt.corelib.call.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

/**
 * This class helps to make the phone ring on incoming calls.
 */
public class RingtoneHelper {

    /**
     * The pattern is delay 0, vibrate 1000 ms, pause 2000 ms; repeat index 0 loops it until
     * cancelled.
     */
    private static final long[] VIBRATION_PATTERN = new long[] { 0, 1000, 2000 };
    private Ringtone mRingtone;
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;
    private boolean mRinging = false;

    /**
     * Constructor.
     * 
     * @param context
     *            Application context
     */
    public RingtoneHelper(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Used to start or stop ringing and vibrating.
     * 
     * @param value
     *            True to start ringing and vibrating, false to stop it
     */
    public synchronized void setRinging(boolean value) {
        // Repeated calls with the current value do nothing, so start and stop always alternate and
        // stopRinging never runs before startRinging.
        if (value == mRinging)
            return;

        mRinging = value;
        if (mRinging)
            startRinging();
        else
            stopRinging();
    }

    /**
     * Starts the ringtone and starts vibrating if vibrate mode is selected.
     */
    private void startRinging() {
        // start playing
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
        mRingtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
        // null when no ringtone can be played for that URI
        if (mRingtone != null) {
            mRingtone.setStreamType(AudioManager.STREAM_RING);
            mRingtone.play();
        }
        // start vibrating
        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
            mVibrator.vibrate(VIBRATION_PATTERN, 0);
    }

    /**
     * Stops ringing and vibrating.
     */
    private void stopRinging() {
        if (mRingtone != null) {
            mRingtone.stop();
        }
        mVibrator.cancel();
    }

}
