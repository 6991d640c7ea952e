/*
 * Reads details of the current Wi-Fi connection from WifiManager and finds the device's first
 * non-loopback IPv4 address. When there is no connection info, RSSI falls back to 0, and BSSID and
 * ESSID fall back to a localized "not found" string; a null BSSID or ESSID also gets that string.
 * BSSID and ESSID return "" when a SecurityException is raised. getLocalIp walks every interface
 * and returns "" if no address matches or the lookup fails.
 */
package be.mt.corelib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import be.mt.cherry.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class NetworkUtil {

	/**
	 * Gives back the WLAN signal strength in RSSI
	 * Needs android.permission.ACCESS_WIFI_STATE
	 * 
	 * @param context
	 * @return RSSI
	 */
	public static int getWifiRssi(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if (wm.getConnectionInfo() != null) {
			return wm.getConnectionInfo().getRssi();
		}

		// 0 is the fallback when there is no connection info, and callers cannot tell it apart
		// from a reported value of 0.
		return 0;
	}
	
	/**
	 * Gives back the WLAN BSSID
	 * Needs android.permission.ACCESS_WIFI_STATE
	 * 
	 * @param context
	 * @return BSSID
	 */
	public static String getWifiBssid(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if (wm.getConnectionInfo() != null) {
				String bssid = wm.getConnectionInfo().getBSSID();

				if (bssid == null) {
					return context.getString(R.string.network_no_bssid_found);
				}

				return bssid;
			}	

			return context.getString(R.string.network_no_bssid_found);
		} catch (SecurityException se) {
			DebugLog.e("SecurityException getting ConnectionInfo for WifiBssid");
		}
		
		// Reached only after a SecurityException, so "" tells a permission failure apart from the
		// resource string used when no BSSID is available.
		return "";
	}
	
	/**
	 * Gives back the WLAN ESSID
	 * Needs android.permission.ACCESS_WIFI_STATE
	 * @param context
	 * @return ESSID
	 */
	public static String getWifiEssid(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if (wm.getConnectionInfo() == null) {
				return context.getString(R.string.network_no_essid_found);
			}

			String ssid = wm.getConnectionInfo().getSSID();
			
			if (ssid == null) {
				return context.getString(R.string.network_no_essid_found);
			}
			
			return ssid;
		} catch (SecurityException se) {
			DebugLog.e("SecurityException getting ConnectionInfo for WifiBssid");
		}
		
		return "";
	}
	
	
	/**
	 * Gives back the first non-loopback IPv4 address of this device
	 * 
	 * @return IP
	 */
	public static String getLocalIp() {
		
		try {
			Pattern IPV4_PATTERN = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
			
			 try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					
			        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			        	InetAddress inetAddress = enumIpAddr.nextElement();
			        	if (!inetAddress.isLoopbackAddress()) {
			        		String ip = inetAddress.getHostAddress().toString();
			        		if (IPV4_PATTERN.matcher(ip).matches()) {
			                    // The first match in enumeration order wins, and later interfaces
			                    // are not examined.
			                    return ip;
			                }
			        	}
			        }
			    }
			} catch (SocketException ex) {
				DebugLog.e("SocketException getting ConnectionInfo for WifiBssid");
			}
		} catch (SecurityException se) {
			DebugLog.e("SecurityException getting ConnectionInfo for WifiBssid");
		}
	    return "";
	}
}
