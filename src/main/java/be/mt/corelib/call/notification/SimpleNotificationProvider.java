/*
 * Builds a call notification whose actions and tap target depend on the call's direction and
 * state. Incoming calls that are still ringing get an answer action. A finished incoming call with
 * zero start and finish times is treated as missed: tapping it opens MainActivityCore with a
 * one-shot, auto-cancelling intent. Outgoing calls get a hangup action. The large icon is the
 * contact photo scaled to the platform's notification large-icon size, or else the logo resource
 * chosen at construction; the title, text and small icon come from helpers that read the same
 * state and timestamps.
 */
package be.mt.corelib.call.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import be.mt.cherry.R;
import be.mt.corelib.activity.MainActivityCore;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallManager;
import be.mt.corelib.call.activity.CallActionActivity;
import be.mt.corelib.call.activity.CallActivity;

/**
 * Call notification with a large icon and answer or hangup actions depending on the call direction.
 */

public class SimpleNotificationProvider implements CallManager.NotificationProvider {
    private static final int REQUEST_CODE_MAIN = 0;
    private static final int REQUEST_CODE_HANGUP = 1;

    private final Context mContext;
    /**
     * Drawable resource decoded as the large icon when the call has no contact image; the
     * one-argument constructor sets it to R.drawable.icon.
     */
    private final int mLargeLogoResource;

    public SimpleNotificationProvider(Context context) {
        mContext = context;
        mLargeLogoResource = R.drawable.icon;
    }

    /**
     * Lets a caller supply its own fallback logo resource instead of the default.
     */
    public SimpleNotificationProvider(Context context, int largeLogoResourceId) {
        mContext = context;
        mLargeLogoResource = largeLogoResourceId;
    }

    @Override
    public Notification getNotification(Call call) {
        // The content intent set here opens CallActivity; the missed-call branch below replaces
        // it, which is why the builder is fully set up before the direction checks.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(getSmallIconResource(call))
                        .setLargeIcon(getLargeIcon(call))
                        .setContentTitle(getNotificationTitle(call))
                        .setContentText(getNotificationText(call))
                        .setContentIntent(getCallActivityAction())
                        .setWhen(getWhen(call))
                        .setUsesChronometer(true);

        // Direction and state decide which single action, if any, is added. An incoming call that
        // is neither ringing nor missed gets no action, and neither does a call whose direction is
        // neither INCOMING nor OUTGOING.
        if (call.getDirection() == Call.Direction.INCOMING) {
            if (call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
                builder.addAction(R.drawable.ic_dial_action_answer, mContext.getString(R.string.answer), getAcceptAction());
            } else if (call.getStartTime() == 0 && call.getFinishTime() == 0 && call.getState() == Call.State.FINISHED) {
                // Missed call: tapping the notification opens the recents list
                final Intent missedCallIntent = new Intent(mContext, MainActivityCore.class);
                // CLEAR_TOP plus SINGLE_TOP brings an existing MainActivityCore to the front,
                // clearing the activities above it, and delivers this intent to that instance
                // instead of creating a second one.
                missedCallIntent.putExtra("EXTRA_GO_TO_RECENTS", true);
                missedCallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The current time, truncated to int, is the request code, so each missed-call
                // notification gets its own PendingIntent instead of updating an earlier one.
                int requestId = (int) System.currentTimeMillis();
                // FLAG_ONE_SHOT lets the intent fire only once, and setAutoCancel removes the
                // notification when it is tapped.
                builder.setContentIntent(PendingIntent.getActivity(mContext, requestId, missedCallIntent, PendingIntent.FLAG_ONE_SHOT));
                builder.setAutoCancel(true);
            }
        } else if (call.getDirection() == Call.Direction.OUTGOING) {
            builder.addAction(R.drawable.ic_action_hangup, mContext.getString(R.string.hangup), getHangupAction());
        }

        return builder.build();
    }

    /**
     * After ringing, a call whose start and finish times are both 0 counts as missed and gets the
     * missed-call icon; a null call gets the ongoing icon.
     */
    private int getSmallIconResource(Call call) {
        if (call == null) {
            return R.drawable.ic_notification_call_ongoing;
        }

        if (call.getState() != Call.State.INITIAL && call.getState() != Call.State.RINGING) {
            if (call.getStartTime() == 0 && call.getFinishTime() == 0) {
                return R.drawable.sym_call_missed;
            }
            return R.drawable.ic_notification_call_ongoing;
        } else {
            return R.drawable.ic_notification_call;
        }
    }

    /**
     * Returns 0 while INITIAL or RINGING, otherwise the start time; for a missed call the start
     * time is 0 as well.
     */
    private long getWhen(Call call) {
        return call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING
                ? 0 : call.getStartTime();
    }

    /**
     * Falls back to the number when contact info has not loaded or the name is null.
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
     * Uses the same missed-call test as getSmallIconResource so the icon and text agree. While
     * ringing, incoming calls show the incoming-call status and outgoing calls show the ringing
     * string.
     */
    private String getNotificationText(Call call) {
        if (call.getState() != Call.State.INITIAL && call.getState() != Call.State.RINGING) {
            if (call.getStartTime() == 0 && call.getFinishTime() == 0) {
                return "Missed call";
            }
            return mContext.getString(R.string.n1_1_notification_ongoingcall_title);
        } else {
            return call.getDirection() == Call.Direction.INCOMING
                    ? mContext.getString(R.string.incallactivity_call_status_incoming_call)
                    : mContext.getString(R.string.ringing);
        }
    }

    /**
     * The result is the contact image scaled to notification size when one exists, otherwise the
     * decoded logo resource.
     */
    private Bitmap getLargeIcon(Call call) {

        if (!call.getContactInfoLoaded()) {
            getDefaulLargeIcon(call);
        }

        Bitmap largeIcon = call.getContactImage();

        if (largeIcon == null) {
            return getDefaulLargeIcon(call);
        } else {
            return getScaledBitmap(largeIcon);
        }
    }

    /**
     * Decodes the logo from resources on each call; the result is not cached.
     */
    private Bitmap getDefaulLargeIcon(Call call) {
        Bitmap largeIcon;
        largeIcon = BitmapFactory.decodeResource(mContext.getResources(), mLargeLogoResource);
        return largeIcon;
    }

    @SuppressLint("InlinedApi")
    private Bitmap getScaledBitmap(Bitmap bitmap) {
        Resources res = mContext.getResources();
        float height = res.getDimension(android.R.dimen.notification_large_icon_height);
        float width = res.getDimension(android.R.dimen.notification_large_icon_width);

        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, false);
    }

    /**
     * Content intent that opens CallActivity, kept unique per request code by FLAG_UPDATE_CURRENT.
     */
    private PendingIntent getCallActivityAction() {
        Intent mainIntent = new Intent(mContext, CallActivity.class);
        return PendingIntent.getActivity(mContext, REQUEST_CODE_MAIN, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wraps CallActionActivity's hangup intent for the outgoing-call action.
     */
    private PendingIntent getHangupAction() {
        Intent intent = CallActionActivity.getHangupIntent(mContext);
        return PendingIntent.getActivity(mContext, REQUEST_CODE_HANGUP, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wraps CallActionActivity's accept intent for the answer action on ringing incoming calls.
     */
    private PendingIntent getAcceptAction() {
        Intent intent = CallActionActivity.getAcceptIntent(mContext);
        return PendingIntent.getActivity(mContext, REQUEST_CODE_HANGUP, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
