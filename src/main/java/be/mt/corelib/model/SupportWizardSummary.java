/*
 * Snapshot of network details and app settings gathered for the support wizard, stored with
 * ORMLite and Java-serializable. The Context constructor fills every field it knows at once; the
 * no-argument constructor leaves the defaults in place.
 */
package be.mt.corelib.model;

import android.content.Context;

import be.mt.cherry.R;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.NetworkUtil;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Summary of the network and settings state collected for the support wizard.
 */
public class SupportWizardSummary implements Serializable {

    /**
     * Holds -1 until ORMLite assigns the generated id.
     */
    public @DatabaseField(generatedId = true) int id = -1;

    public @DatabaseField String failedTestName = "";

    public @DatabaseField String extraFailedInfo = "";

    public @DatabaseField String wifiEssid = "";

    public @DatabaseField String wifiBssid = "";

    public @DatabaseField int wifiSignalStrength = -1;

    public @DatabaseField String localIp = "";

    public @DatabaseField String remoteIp = ""; // TODO : where do we get this one from?

    public @DatabaseField int usedPort = 0;

    public @DatabaseField boolean settingsHoEnabled = false;

    public @DatabaseField boolean settingsAutoStart = false;

    public @DatabaseField boolean settingsWifiDirect = false;
    
    public @DatabaseField long timestamp;

    /**
     * No-argument constructor ORMLite uses to rebuild rows; it leaves every field at its default
     * and timestamp at 0.
     */
    public SupportWizardSummary() {

    }

    public SupportWizardSummary(Context c) {

    	// Capture time in milliseconds since the epoch.
    	timestamp = System.currentTimeMillis();
    	
        localIp = NetworkUtil.getLocalIp();
        // Always recorded as 5060, the standard SIP port, rather than read from the connection.
        usedPort = 5060;

        // Settings screen data
        settingsHoEnabled = !Prefs.isHandoverDisabled(c);
        settingsAutoStart = Prefs.isStartOnBootEnabled(c);
        // True only when the saved GSM connection permission equals the string resource
        // config_call_permission_always.
        settingsWifiDirect = Prefs.currentGSMConnectionPermission(c).equals(
                c.getString(R.string.config_call_permission_always));

        // WIFI info
        wifiBssid = NetworkUtil.getWifiBssid(c);
        wifiEssid = NetworkUtil.getWifiEssid(c);
        wifiSignalStrength = NetworkUtil.getWifiRssi(c);
    }
}
