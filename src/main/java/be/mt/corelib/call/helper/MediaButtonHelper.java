package be.mt.corelib.call.helper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import be.mt.corelib.call.Call;

/**
 * Listener class for headset button pressed and bluetooth (de)activation.
 */
public class MediaButtonHelper {

    private final Context mContext;
    private final Call mCall;

    /**
     * Constructor.
     * 
     * @param context
     *            Application context
     * @param call
     *            The call
     */
    public MediaButtonHelper(Context context, Call call) {
        mContext = context;
        mCall = call;
    }

    /**
     * Initializes the helper.
     */
    public void initialize() {
        final IntentFilter mediaButtonFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mContext.registerReceiver(mMediaReceiver, mediaButtonFilter);
        final IntentFilter bluetoothFilter = new IntentFilter(getScoAction());
        mContext.registerReceiver(mBluetoothReceiver, bluetoothFilter);

    }

    /**
     * Clears the helper (removes listeners).
     */
    public void clear() {
        // Must pair with initialize; unregistering a receiver that was never registered throws.
        mContext.unregisterReceiver(mMediaReceiver);
        mContext.unregisterReceiver(mBluetoothReceiver);
    }

    /**
     * Gets the SCO audio state update action.
     * 
     * @return AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
     */
    @SuppressLint("InlinedApi")
    private String getScoAction() {
        // The constant's literal value is used directly, so the class needs no reference to the
        // AudioManager field.
        return "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
    }

    /**
     * Broadcast receiver for headset buttons.
     */
    private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Assumes every ACTION_MEDIA_BUTTON broadcast carries a KeyEvent extra.
                int keycode = event.getKeyCode();
                int action = event.getAction();
                // Only the key-down of play/pause or headset hook ends the call; the matching
                // key-up is ignored, so one press stops the call once.
                if (action == KeyEvent.ACTION_DOWN
                        && (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keycode == KeyEvent.KEYCODE_HEADSETHOOK)) {
                    mCall.stopAsync();
                }
            }
        }
    };

    /**
     * Broadcast receiver for bluetooth state.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, which matches no SCO state, so such broadcasts do
            // nothing.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

            // on hang up and if the bluetooth was on, then bluetooth is being disconnected
            if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && previousState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                mCall.stopAsync();
            }
        }

    };

}
