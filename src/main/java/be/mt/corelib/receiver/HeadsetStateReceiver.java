/*
 * Turns each headset plug broadcast into one boolean callback. The receiver keeps no state of its
 * own, so every broadcast is passed on, even one repeating the previous state.
 */
package be.mt.corelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports wired headset plug and unplug broadcasts (ACTION_HEADSET_PLUG) to its callback. The
 * broadcast is sticky, so the current state is reported as soon as the receiver is registered.
 */
public class HeadsetStateReceiver extends BroadcastReceiver {

    public interface HeadsetStateReceiverCallback {
        void onHeadsetStateChange(boolean plugged);
    }

    private final HeadsetStateReceiverCallback mCallback;

    public HeadsetStateReceiver(HeadsetStateReceiverCallback callback) {
        mCallback = callback;
    }

    /**
     * An intent without the extra counts as unplugged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // "state" is 1 when a headset is plugged in and 0 when it is removed.
        mCallback.onHeadsetStateChange(intent.getIntExtra("state", 0) == 1);
    }
}
