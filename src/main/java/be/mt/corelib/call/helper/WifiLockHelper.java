package be.mt.corelib.call.helper;

import android.annotation.SuppressLint;
import android.net.wifi.WifiManager;

/**
 * Helper which makes sure WiFi is not affected by power saving mode.
 */
public class WifiLockHelper {

    private static final String LOCK_TAG = "WifiLockHelper.LOCK_TAG";
    private final WifiManager.WifiLock mWifiLock;

    /**
     * Constructor.
     * 
     * @param wifiManager
     *            The WifiManager
     */
    public WifiLockHelper(WifiManager wifiManager) {
        mWifiLock = getWifiLock(wifiManager);
    }

    /**
     * Initializes the helper.
     */
    public void initialize() {
        mWifiLock.acquire();
    }

    /**
     * Clears the helper.
     */
    public void clear() {
        // Call only after initialize; releasing a lock that is not held throws.
        mWifiLock.release();
    }

    /**
     * Gets the WIFI_MODE_FULL_HIGH_PERF lock.
     */
    @SuppressLint("InlinedApi")
    private WifiManager.WifiLock getWifiLock(WifiManager wifiManager) {
        // The high-performance lock keeps WiFi out of power saving for the call's duration.
        return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK_TAG);
    }

}
