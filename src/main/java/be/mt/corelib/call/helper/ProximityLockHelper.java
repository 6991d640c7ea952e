package be.mt.corelib.call.helper;

import android.os.PowerManager;

/**
 * Helper for proximity lock and WakeLock.
 */
public class ProximityLockHelper {

    /**
     * The wake lock level is passed as a raw int instead of a named PowerManager constant.
     */
    private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
    private static final String WAKE_LOCK_TAG = "ProximityLockHelper.WAKE_LOCK_TAG";
    private final PowerManager.WakeLock mWakeLock;

    /**
     * Constructor.
     * 
     * @param powerManager
     *            The PowerManager
     */
    public ProximityLockHelper(PowerManager powerManager) {
        mWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, WAKE_LOCK_TAG);
    }

    /**
     * Initializes the helper.
     */
    public void initialize() {
        mWakeLock.acquire();
    }

    /**
     * Clears the helper (stops WakeLock).
     */
    public void clear() {
        // The isHeld check lets clear run safely before initialize or more than once.
        if (mWakeLock.isHeld())
            mWakeLock.release();
    }

}
