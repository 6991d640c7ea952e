package be.mt.corelib.call.helper;

import android.content.Context;
import android.media.AudioManager;

import be.mt.corelib.call.SipCore;
import be.mt.corelib.util.DebugLog;

import static be.mt.corelib.util.DebugLog.CATEGORY_AUDIO;

/**
 * Puts the audio system in communication mode for a call and restores it afterwards; also holds
 * the microphone mute and speakerphone state of the call.
 */
public class AudioHelper {

    private final SipCore mCore;
    private final AudioManager mAudioManager;
    private final boolean mIncoming;
    private boolean mMicroMuted = false;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            DebugLog.i(CATEGORY_AUDIO, "Audio focus changed: " + focusChange);
        }
    };

    /**
     * Constructor.
     * 
     * @param core
     *            The SIP core of the call
     * @param context
     *            Application context
     * @param incoming
     *            True for an incoming call, which keeps the normal mode while ringing
     */
    public AudioHelper(SipCore core, Context context, boolean incoming) {
        mCore = core;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mIncoming = incoming;
    }

    /**
     * Initializes the helper. An outgoing call switches to calling mode at once; an incoming call
     * does so only when it is accepted, through {@link #useCallingMode()}.
     */
    public void initialize() throws AudioException {
        if (!mIncoming) {
            useCallingMode();
        }
    }

    /**
     * Takes the audio focus for the call and sets the communication mode, earpiece first.
     * 
     * @throws AudioException
     *             when the audio focus is refused, e.g. during a GSM call
     */
    public void useCallingMode() throws AudioException {
        int result = mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            DebugLog.e(CATEGORY_AUDIO, "Audio focus not granted for the call");
            throw new AudioException();
        }
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Clears the helper: speaker off, normal mode and audio focus given back.
     */
    public void clear() {
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.abandonAudioFocus(mFocusListener);
    }

    public void setMicroMuted(boolean muted) {
        mCore.muteMicro0(muted);
        mMicroMuted = muted;
    }

    public boolean getMicroMuted() {
        return mMicroMuted;
    }

    public void setSpeakerOn(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
    }

    public boolean getSpeakerOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public static class AudioException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
