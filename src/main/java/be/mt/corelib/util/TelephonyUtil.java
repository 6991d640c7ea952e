package be.mt.corelib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * This class contains utility functions for use with TelephonyManager API.
 */
public class TelephonyUtil {
	/**
	 * Returns -1 when there is no location permission, no telephony service or no cell location.
	 */
	public static int getLac(Context context) {
		GsmCellLocation location = getGsmCellLocation(context);
		return location != null ? location.getLac() : -1;
	}

	public static int getCid(Context context) {
		GsmCellLocation location = getGsmCellLocation(context);
		return location != null ? location.getCid() : -1;
	}

	private static GsmCellLocation getGsmCellLocation(Context context) {
		GsmCellLocation location = null;
		if (PermissionUtils.isLocationPermissionEnabled(context)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// Only a GSM cell location is used; a location of any other type leaves the
				// result null.
				CellLocation cellLocation = tm.getCellLocation();
				if (cellLocation instanceof GsmCellLocation) {
					location = (GsmCellLocation) cellLocation;
				}
			}
		}
		return location;
	}

	/**
	 * Checks whether the device has the android.hardware.telephony feature.
	 */
	public static boolean hasTelephonyStack(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
}
