package be.mt.corelib.call.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import be.mt.corelib.call.Call;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.RecentCallOrigin;
import be.mt.corelib.util.AndroidOsVersion;
import be.mt.corelib.util.DebugLog;

import static be.mt.corelib.util.DebugLog.CATEGORY_CALL;

/**
 * Writes a finished call to the system call log and marks the row as made through the app with a
 * RecentCallOrigin "type|endUserId" (the end user id for IP2IP calls, the number otherwise).
 */
public class CallLogHelper {

    private static final String ENDUSER_PREFIX = "enduser_";
    /**
     * TouchWiz keeps several kinds of logs in the call log; the recents list only reads voice
     * calls, logtype 100.
     */
    private static final String TOUCHWIZ_LOGTYPE = "logtype";
    private static final int TOUCHWIZ_LOGTYPE_CALL = 100;

    private final Context mContext;
    private final Call mCall;

    /**
     * Constructor.
     * 
     * @param context
     *            Application context
     * @param call
     *            The call to log once it is finished
     */
    public CallLogHelper(Context context, Call call) {
        mContext = context;
        mCall = call;
    }

    /**
     * Adds the finished call to the call log, named after the contact found by the helper.
     */
    public void addRecentCallsEntry(ContactInfoHelper contactInfo) {
        if (!contactInfo.getInfoLoaded()) {
            contactInfo.loadInfo();
        }

        boolean incoming = mCall.getDirection() == Call.Direction.INCOMING;
        // An incoming call only gets a start time when it is accepted.
        boolean answered = !incoming || mCall.getStartTime() != 0;
        int type;
        if (!incoming) {
            type = CallLog.Calls.OUTGOING_TYPE;
        } else if (answered) {
            type = CallLog.Calls.INCOMING_TYPE;
        } else {
            type = CallLog.Calls.MISSED_TYPE;
        }

        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, mCall.getNumber());
        values.put(CallLog.Calls.DATE, mCall.getStartTime() != 0 ? mCall.getStartTime() : System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, answered ? mCall.getDurationMillis() / 1000 : 0);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NEW, type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
        values.put(CallLog.Calls.CACHED_NAME, contactInfo.getName());
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, contactInfo.getNumberTypeId());
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, contactInfo.getNumberType());
        if (AndroidOsVersion.hasTouchWiz(mContext)) {
            values.put(TOUCHWIZ_LOGTYPE, TOUCHWIZ_LOGTYPE_CALL);
        }

        try {
            Uri uri = mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            if (uri == null) {
                DebugLog.e(CATEGORY_CALL, "Call log entry not inserted");
                return;
            }
            DatabaseAccess<RecentCallOrigin> da = new DatabaseAccess<RecentCallOrigin>(
                    mContext.getApplicationContext(), RecentCallOrigin.class);
            da.create(new RecentCallOrigin(ContentUris.parseId(uri), getOrigin()));
        } catch (SecurityException e) {
            DebugLog.e(CATEGORY_CALL, "SecurityException while writing the call log", e);
        }
    }

    /**
     * The origin as the recents list splits it: call type and end user id, e.g. "IP2IP|42".
     */
    private String getOrigin() {
        String id;
        if (mCall.getType() == Call.Type.IP2IP) {
            id = mCall.getSipNumber();
            if (id.startsWith(ENDUSER_PREFIX)) {
                id = id.substring(ENDUSER_PREFIX.length());
            }
        } else {
            id = mCall.getNumber();
        }
        return mCall.getType().name() + "|" + id;
    }
}
