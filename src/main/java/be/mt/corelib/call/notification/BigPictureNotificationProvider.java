/*
 * Builds the ongoing-call notification for a Call. Once contact info has loaded and the call has a
 * photo, it uses a big-picture layout that shows the photo; otherwise it uses a plain layout. Both
 * layouts share the same title, text, small icon, timestamp and two pending intents, all derived
 * from the call's state by the private helpers. While the call is INITIAL or RINGING the timestamp
 * is 0 and the text reads as ringing; after that the chronometer counts from the call's start
 * time. Tapping the body opens CallActivity, and the hangup action fires CallActionActivity's
 * hangup intent.
 */
package be.mt.corelib.call.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import be.mt.cherry.R;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallManager;
import be.mt.corelib.call.activity.CallActionActivity;
import be.mt.corelib.call.activity.CallActivity;

/**
 * Call notification that shows the contact picture in a big picture style when available.
 */

public class BigPictureNotificationProvider implements CallManager.NotificationProvider {
    /**
     * Request codes passed to PendingIntent.getActivity for the body tap and for the hangup
     * action.
     */
    private static final int REQUEST_CODE_MAIN = 0;
    private static final int REQUEST_CODE_HANGUP = 1;

    private final Context mContext;

    public BigPictureNotificationProvider(Context context) {
        mContext = context;
    }

    @Override
    public Notification getNotification(Call call) {
        // Contact info must be loaded before the image is read. Until then, and whenever no image
        // exists, the basic layout is used, so the notification can still be built without the
        // photo.
        if (!call.getContactInfoLoaded()) {
            return getBasicNotification(call);
        }

        Bitmap largeIcon = call.getContactImage();

        if (largeIcon == null) {
            return getBasicNotification(call);
        }

        // The expanded view repeats the title and state text so they stay visible when the picture
        // takes over the content area.
        NotificationCompat.BigPictureStyle style =
                new NotificationCompat.BigPictureStyle()
                        .bigPicture(largeIcon)
                        .setBigContentTitle(getNotificationTitle(call))
                        .setSummaryText(getNotificationText(call));

        // Title and text are also set outside the style so the collapsed notification still shows
        // them.
        Notification notification =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(getSmallIconResource(call))
                        .setStyle(style)
                        .setContentTitle(getNotificationTitle(call))
                        .setContentText(getNotificationText(call))
                        .setContentIntent(getCallActivityAction())
                        .addAction(R.drawable.ic_action_hangup, mContext.getString(R.string.hangup), getHangupAction())
                        .setWhen(getWhen(call))
                        .setUsesChronometer(true)
                        .build();

        return notification;
    }

    /**
     * Sets the same fields as the big-picture path, minus the style; keep the two builders in step
     * so the layouts differ only in the picture.
     */
    private Notification getBasicNotification(Call call) {

        Notification notification =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(getSmallIconResource(call))
                        .setContentTitle(getNotificationTitle(call))
                        .setContentText(getNotificationText(call))
                        .setContentIntent(getCallActivityAction())
                        .addAction(R.drawable.ic_action_hangup, mContext.getString(R.string.hangup), getHangupAction())
                        .setWhen(getWhen(call))
                        .setUsesChronometer(true)
                        .build();

        return notification;
    }

    /**
     * INITIAL and RINGING use the plain call icon; every other state, including finished, uses the
     * ongoing icon.
     */
    private int getSmallIconResource(Call call) {
        return call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING
                ? R.drawable.ic_notification_call
                : R.drawable.ic_notification_call_ongoing;
    }

    /**
     * Returns 0 before the call is connected, otherwise the call's start time, which is what the
     * chronometer counts from.
     */
    private long getWhen(Call call) {
        return call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING
                ? 0 : call.getStartTime();
    }

    /**
     * Falls back to the number when contact info has not loaded or no name was found, so a null
     * name is never used as the title.
     */
    private String getNotificationTitle(Call call) {
        if (!call.getContactInfoLoaded()) {
            return call.getNumber();
        } else {
            String name = call.getContactName();
            if (name == null) {
                return call.getNumber();
            } else {
                return name;
            }
        }
    }

    /**
     * Pre-connection states show the ringing string; all other states show
     * n1_1_notification_ongoingcall_title.
     */
    private String getNotificationText(Call call) {
        return call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING
                ? mContext.getString(R.string.ringing)
                : mContext.getString(R.string.n1_1_notification_ongoingcall_title);
    }

    /**
     * FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and intent and replaces its
     * extras, so rebuilding the notification does not create new ones.
     */
    private PendingIntent getCallActivityAction() {
        Intent mainIntent = new Intent(mContext, CallActivity.class);
        return PendingIntent.getActivity(mContext, REQUEST_CODE_MAIN, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * CallActionActivity builds the hangup intent; this method only wraps it for the notification
     * action.
     */
    private PendingIntent getHangupAction() {
        Intent hangupIntent = CallActionActivity.getHangupIntent(mContext);
        return PendingIntent.getActivity(mContext, REQUEST_CODE_HANGUP, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
