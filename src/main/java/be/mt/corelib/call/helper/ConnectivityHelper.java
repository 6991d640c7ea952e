package be.mt.corelib.call.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import be.mt.corelib.call.SipCore;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DebugLog;

import java.util.List;

/**
 * Tells which network is available and whether it may carry calls: Wi-Fi always may, mobile data
 * only when the user allows calls over 3G.
 */
public class ConnectivityHelper {

    private final Context mContext;

    /**
     * Constructor.
     * 
     * @param context
     *            Application context
     * @param core
     *            The SIP core of the call (not needed by the checks)
     */
    public ConnectivityHelper(Context context, SipCore core) {
        mContext = context;
    }

    /**
     * Initializes the helper: logs the network the call starts on.
     */
    public void initialize() {
        NetworkInfo info = getActiveNetworkInfo(mContext);
        DebugLog.i(DebugLog.CATEGORY_CALL, "Call network: " + (info == null ? "none" : info.getTypeName())
                + ", usable for calls: " + hasIpNetworkForCalls(mContext));
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean hasWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when any IP network is connected, whatever its type.
     */
    public static boolean hasIpNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network may be used for calls: Wi-Fi, or mobile data if
     * {@link Prefs#use3GForCalls(Context)} allows it.
     */
    public static boolean hasIpNetworkForCalls(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                return Prefs.use3GForCalls(context);
            default:
                return false;
        }
    }

    public static boolean isWifiEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    /**
     * True when the last Wi-Fi scan found at least one network.
     */
    public static boolean hasWifiNetworksInRange(Context context) {
        List<ScanResult> results = getWifiManager(context).getScanResults();
        return results != null && !results.isEmpty();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
