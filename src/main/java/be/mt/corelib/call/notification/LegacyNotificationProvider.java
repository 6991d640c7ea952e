/*
 * Builds a minimal call notification with a fixed ongoing-call icon, no actions, and a body tap
 * that opens CallActivity. The title shows the ringing or ongoing state, and the text shows the
 * number, prefixed by a message string once the call is past INITIAL and RINGING. The timestamp is
 * 0 before connection and the call's start time afterwards, and the chronometer counts from it.
 */
package be.mt.corelib.call.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import be.mt.cherry.R;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallManager;
import be.mt.corelib.call.activity.CallActivity;

/**
 * Class which manages the service notification.
 *
 * @deprecated Simple notification provider which should not be used anymore.
 */

@Deprecated
public class LegacyNotificationProvider implements CallManager.NotificationProvider {
    private Context mContext;

    public LegacyNotificationProvider(Context context) {
        mContext = context;
    }

    @Override
    public Notification getNotification(Call call) {

        Intent intent = new Intent(mContext, CallActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the same
        // PendingIntent rather than adding another.
        Notification notification =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.icon_ongoing_call)
                        .setContentTitle(getNotificationTitle(call))
                        .setContentText(getNotificationText(call))
                        .setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                        .setWhen(getWhen(call))
                        .setUsesChronometer(true)
                        .build();

        return notification;
    }

    /**
     * Returns 0 while INITIAL or RINGING, otherwise the start time the chronometer counts from.
     */
    private long getWhen(Call call) {
        return call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING
                ? 0 : call.getStartTime();
    }

    /**
     * Unlike the other providers, here the title carries the state and the number goes in the
     * text; for example, a ringing call from 123 has title ringing and text 123.
     */
    private String getNotificationTitle(Call call) {
        return call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING
                ? mContext.getString(R.string.ringing)
                : mContext.getString(R.string.n1_1_notification_ongoingcall_title);
    }

    /**
     * Once connected, the text is the n2_1_notification_ongoingcall_message string, then a space,
     * then the number, such as that message followed by 123.
     */
    private String getNotificationText(Call call) {
        return call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING
                ? call.getNumber()
                : mContext.getString(R.string.n2_1_notification_ongoingcall_message) + " " + call.getNumber();
    }
}
