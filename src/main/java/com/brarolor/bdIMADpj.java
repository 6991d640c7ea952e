/*
 * Bridges Android audio routing and a native library. One shared instance registers a headset-plug
 * receiver, passes each plug event to native code as a setup mode, and passes the raw plug state
 * to an optional Java callback. Static methods set the AudioManager mode and speakerphone, and
 * report whether a wired headset is present. They read the static AudioManager, which the
 * constructor sets, so create must run before them. Release unregisters the receiver, restores
 * normal mode, shuts down the native side and clears the instance.
 */
package com.brarolor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class bdIMADpj {
    public interface onAudioSetupUpdateCallback {
        void audioSetupMode(int mode);
    }

    private static final String LOG_TAG = "bdIMADpj";
    static {
        try {
            System.loadLibrary("bdIMADpj");
            Log.i(LOG_TAG, "libbdIMADpj.so loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "Error loading bdIMADpj: " + e.getMessage());
        }
    }
    // Keeping a static reference
    private static bdIMADpj bdIMADpj_reference;
    private static AudioManager mAudioManager = null;
    /**
     * Only 0 (no wired headset) or 2 is ever assigned here; a nonzero value is kept while a
     * headset stays plugged in.
     */
    private static int setupType = 0;
    // Holds the native-side context
    private int mNativeContext;
    private onAudioSetupUpdateCallback mOnAudioSetupUpdateCallback = null;
    private static HeadsetDetectIntentReceiver myReceiver;
    /**
     * Holds the mode last chosen by start, so stop knows whether to restore normal mode; as a
     * static int it starts at 0, which is MODE_NORMAL.
     */
    private static int mAudioMode;
    private Context mContext = null;

    // Call this to initialise the object
    // Returns a reference if already initialised
    public static bdIMADpj create(Context context) {
        // Only the first call uses its context; later calls return the existing instance and
        // ignore theirs.
        if (bdIMADpj_reference == null) {
            bdIMADpj_reference = new bdIMADpj(context);
        }
        return bdIMADpj_reference;
    }

    public void release() {
        bdIMADpj_release();
    }

    public static bdIMADpj get_bdIMADpj() {
        return bdIMADpj_reference;
    }

    public void setOnAudioSetupUpdateCallback(onAudioSetupUpdateCallback cb) {
        mOnAudioSetupUpdateCallback = cb;
    }

    // Private constructor
    private bdIMADpj(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        IntentCallbackInit();
        nativeInit();
    }

    private void bdIMADpj_release() {
        IntentCallbackDeInit();
        bdIMADpj_stop();
        nativeDeInit();
        // Clearing the reference makes the next create build a new instance and register again.
        bdIMADpj_reference = null;
    }

    // headset plug broadcast intent
    private void IntentCallbackInit() {
        IntentFilter filter;

        filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        myReceiver = new HeadsetDetectIntentReceiver();
        mContext.registerReceiver(myReceiver, filter);
    }

    private void IntentCallbackDeInit() {
        mContext.unregisterReceiver(myReceiver);
    }

    private class HeadsetDetectIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state gives -1, which matches no case, so native code is not told; the
                // Java callback still receives -1.
                int state = intent.getIntExtra("state", -1);
                int microphone = intent.getIntExtra("microphone", 0);

                // Example: state 1 with microphone 0 sends 2 to native code, but the Java callback
                // below gets the raw state, 1.
                switch (state) {
                    case 0:
                        headsetDetectCallback(0); // audio to current speaker
                        break;
                    case 1:
                        if (microphone == 1) {
                            headsetDetectCallback(1); // means audio to headset type
                        } else {
                            headsetDetectCallback(2); // means audio to headphone type
                        }
                        break;
                    default:
                        break;
                }

                if(mOnAudioSetupUpdateCallback != null) {
                    mOnAudioSetupUpdateCallback.audioSetupMode(state);
                }
            }
        }
    }

    private static int bdIMADpj_start(int mode) {
        // A mode outside 0 to 3, e.g. 7, leaves this default in place.
        mAudioMode = AudioManager.MODE_NORMAL;  // default mode.

        switch (mode) {
            case 0: // MODE_NORMAL
                mAudioMode = AudioManager.MODE_NORMAL;
                break;
            case 1: // MODE_RINGTONE
                mAudioMode = AudioManager.MODE_RINGTONE;
                break;
            case 2: // MODE_IN_CALL
                mAudioMode = AudioManager.MODE_IN_CALL;
                break;
            case 3: // MODE_IN_COMMUNICATION
                mAudioMode = AudioManager.MODE_IN_COMMUNICATION;
                break;
        }

        // Normal mode never calls setMode here; it only turns the speakerphone on.
        if (mAudioMode != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(mAudioMode);
            mAudioManager.setSpeakerphoneOn(false);
        } else {
            // Speakerphone is turned on only when the mode stays normal.
            mAudioManager.setSpeakerphoneOn(true);
        }

        if (mAudioManager.isWiredHeadsetOn()) {
            if (setupType == 0) {
                setupType = 2;
            }
        } else {
            setupType = 0;
        }
        return setupType;
    }

    private static void bdIMADpj_stop() {
        // Before any start this is MODE_NORMAL, so stop does nothing.
        if (mAudioMode != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(android.media.AudioManager.MODE_NORMAL);
        }
    }

    private static void bdIMADpj_setSpeakerOn(boolean value) {
        mAudioManager.setSpeakerphoneOn(value);
    }

    private native void nativeInit();

    private native void nativeDeInit();

    /**
     * Receives 0 when unplugged, 1 for a headset with a microphone, 2 for one without.
     */
    private native void headsetDetectCallback(int setupMode);
}
