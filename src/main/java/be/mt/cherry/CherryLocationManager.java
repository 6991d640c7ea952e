/*
 * Finds the phone number to use for handover to the mobile network, based on the country code of
 * the network the device is on. getHandoverNumberToGSM calls getMCC, looks the code up through the
 * HandoverNumbers content provider, and falls back to a number from Prefs when no row matches.
 */
package be.mt.cherry;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import be.mt.cherry.provisioning.HandoverNumbers;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DebugLog;

public class CherryLocationManager {

    private Context context;

    public CherryLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Queries "<content uri>/mcc/<mcc>" and returns the number column of the last row. It returns
     * "" when the query gives a null cursor, and the Prefs fallback for this MCC when the cursor
     * has no rows.
     */
    public String getHandoverNumberToGSM() {
        int mcc = getMCC();
        DebugLog.d("[Cherry.LocationManager]  mcc: " + mcc);
        // -1 is what getMCC returns when the operator string could not be parsed.
        if (mcc == -1) {
            // Setting MCC to 206 which is the Mobile Country Code for Belgium
            mcc = 206;
        }

        Uri mccUri = Uri.withAppendedPath(HandoverNumbers.getContentUri(context), "mcc/" + mcc);
        String[] projection = {"_id", "mcc", "number"};
        Cursor c = context.getContentResolver().query(mccUri, projection, null, null, null);

        String handoverNumber;
        if (c == null) {
            handoverNumber = "";
        } else {
            // moveToLast means that if several rows match, the last one wins.
            if (c.moveToLast()) {
                int numberIndex = c.getColumnIndex("number");
                handoverNumber = c.getString(numberIndex);
                DebugLog.d("[Cherry.LocationManager] Found handovernumber in database: " + handoverNumber);
                c.close();
            } else {
                DebugLog.d("[Cherry.LocationManager] No suitable handovernumber was found for the given MMC, using default handovernumber");
                c.close();

                handoverNumber = Prefs.getFallbackHandoverNumber(context, String.valueOf(mcc));
            }
        }

        return handoverNumber;
    }

    public int getMCC() {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();
        int mcc = -1;
        try {
            // The first three characters of the operator string are taken as the MCC, for example
            // "20601" gives 206. Any failure, such as a null or too-short string, is swallowed and
            // leaves -1.
            mcc = Integer.parseInt(networkOperator.substring(0, 3));
        } catch (Exception e) {
        }

        return mcc;
    }

}
