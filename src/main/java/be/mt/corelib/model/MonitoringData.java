/*
 * Collects a diagnostic snapshot tied to one SIP call id: the non-empty output lines of a single
 * top run, two call counters kept in the default shared preferences, and the wifi RSSI when an IP
 * network is present. A caller builds it with a context and call id, calls update() to refresh the
 * fields, then reads the getters or renders the report. toString() builds the text report and
 * stores it in mContent; toLogcat() reuses that cached text until update() clears it.
 */
package be.mt.corelib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import be.mt.corelib.call.helper.ConnectivityHelper;
import be.mt.corelib.util.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Wrapper class with a snapshot of the running processes, call counts and wifi info.
 * 
 */
public class MonitoringData {

    public static String KEY_CALL_COUNT_ALL =  "global.callCountSinceStart.all";
    public static String KEY_CALL_COUNT_CONNECTED =  "global.callCountSinceStart.connected";
    
    /**
     * Replaced with a new list on each update(), so a list returned earlier by
     * getRunningProcessList() keeps the previous run's lines.
     */
    private ArrayList<String> mRunningProcessList;

    private boolean isGPSEnabled = false;

    private String mSipCallId;

    private Context mContext;

    /**
     * Both counters stay 0 until update() reads them from preferences.
     */
    private int mAllCallCountSinceStart = 0;
    private int mConnectedCallCountSinceStart = 0;

    /**
     * Stays -1 until a reading is taken; if later updates find no IP network, the last reading is
     * kept.
     */
    private float mWifiStrength = -1f;

    /**
     * Only update() clears this cache and only toString() fills it; changing the call id through
     * setSipCallId leaves it as it was.
     */
    private String mContent;

    public MonitoringData(Context c, String sipCallId) {
        mContext = c;
        mRunningProcessList = new ArrayList<String>();
        mSipCallId = sipCallId;
    }

    /**
     * Get a fresh dataset
     */
    public void update() {

        // clear previous results
        mContent = null;
        // A fresh list, so lines from the last run never mix with this run's output.
        mRunningProcessList = new ArrayList<String>();

        // get currently running processes list
        String command = "top -m 15 -d 1 -n 1";

        // Any failure is printed and swallowed; the list then holds whatever lines were read
        // before the failure, possibly none.
        try {
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            int read = 0;
            String line = reader.readLine();
            while (line != null) {
                // Blank lines from top are skipped, so the list only holds lines with text.
                if (line.length() > 0) {
                    mRunningProcessList.add(line);
                    ++read;
                }
                line = reader.readLine();
            }

            // Output is read to the end before waiting, so the child process cannot block on a
            // full output pipe while this thread waits on it.
            p.waitFor();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // TODO: get gps info
        isGPSEnabled = false;

        // get callCount
        mAllCallCountSinceStart = getCallCount(mContext);
        mConnectedCallCountSinceStart = getConnectedCallCount(mContext);

        // get wifi info
        if (ConnectivityHelper.hasIpNetwork(mContext)) {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // getRssi() yields signal strength in dBm, stored here as a float.
                mWifiStrength = wm.getConnectionInfo().getRssi();
            }
        }
    }

    public ArrayList<String> getRunningProcessList() {
        return mRunningProcessList;
    }

    public boolean isGPSEnabled() {
        return isGPSEnabled;
    }

    public String getSipCallId() {
        return mSipCallId;
    }

    public void setSipCallId(String mSipCallId) {
        this.mSipCallId = mSipCallId;
    }
    
    public int getAllCallCountSinceStart() {
        return mAllCallCountSinceStart;
    }
    
    public int getConnectedCallCountSinceStart() {
        return mConnectedCallCountSinceStart;
    }
    
    public float getWifiStrength() {
        return mWifiStrength;
    }

    public String toLogcat(DebugLog.LogCategory logType) {
        // The first call builds the text via toString(); later calls log the same cached text
        // until update() resets it.
        if (mContent == null) {
            mContent = toString();    
        }
        
        DebugLog.i(logType, mContent);
        return mContent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("=== MonitoringData === \r\n");
        sb.append(" RunningProcessList :\r\n");
        for (String s : mRunningProcessList) {
            sb.append("   " + s + "\r\n");
        }
        sb.append(" isGPSEnabled: " + isGPSEnabled + "\r\n");
        sb.append(" SipCallId: " + mSipCallId + "\r\n");
        sb.append(" WifiStrength: " + mWifiStrength + "\r\n");
        sb.append(" AllCallCountSinceStart: " + mAllCallCountSinceStart + "\r\n");
        sb.append(" ConnectedCallCountSinceStart: " + mConnectedCallCountSinceStart + "\r\n");
        sb.append("======================\r\n");
        // Storing the result here also refreshes the text toLogcat() will log next.
        mContent = sb.toString();
        return mContent;
    }
    
    /**
     * Returns 0 when the counter was never written to the preferences.
     */
    public static int getConnectedCallCount(Context c) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getInt(KEY_CALL_COUNT_CONNECTED, 0);
    }
    
    public static int getCallCount(Context c) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getInt(KEY_CALL_COUNT_ALL, 0);
    }

}
