/*
 * Foreground service that shows an ongoing notification for CallManager's current call and stops
 * itself when there is none. It refreshes the notification on each call-state change. A sticky
 * EventBus subscription forwards voice-quality levels to the VQI notification. On destroy it
 * cancels that notification, unregisters, posts a missed-call notification for unanswered incoming
 * calls and leaves the foreground.
 */
package be.mt.corelib.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.notification.vqi.VqiNotification;
import be.mt.corelib.util.DebugLog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

public class CallService extends Service implements Call.CallListener {

    /**
     * Missed calls use NOTIFICATION_ID + 1, so stopForeground(true), which removes the foreground
     * notification, does not remove them.
     */
    private static final int NOTIFICATION_ID = 434343;
    private Call mCall;
    private CallManager.NotificationProvider mProvider;
    private EventBus mEventBus = EventBus.getDefault();
    private VqiNotification mVqiNotification;


    /**
     * static entry to stop the call service
     *
     * @param c context (probably the application context)
     */
    public static void forceStop(Context c) {
        Intent i = new Intent(c, CallService.class);
        c.stopService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        //we don't allow binding to us
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        mCall = BaseApplication.App.CallManager.getCurrentCall();
        if (mCall != null) {
            mProvider = BaseApplication.App.CallManager.getNotificationProvider();
            updateNotification();
            mCall.addCallListener(this);
            //start the vqi notification
            mVqiNotification = ((BaseApplication) getApplication()).getVqiNotification();

            // onStartCommand can run more than once, and EventBus throws when a subscriber
            // registers twice. A sticky registration also delivers the last posted quality level
            // at once.
            if(!mEventBus.isRegistered(this)) {
                try {
                    mEventBus.registerSticky(this);
                } catch (EventBusException ex) {
                    DebugLog.e(Log.getStackTraceString(ex));
                }
            }
            result = super.onStartCommand(intent, flags, startId);
        } else {
            stopSelf();
            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        if (mCall != null) {
            mVqiNotification.cancel();
            mEventBus.unregister(this);
            synchronized (this) {
                // An incoming call that finished with start and finish times both 0 counts as
                // missed.
                if (mCall.isFinished() && mCall.getDirection() == Call.Direction.INCOMING && mCall.getStartTime() == 0
                        && mCall.getFinishTime() == 0) {
                    // A missed call's notification outlives the service, to open the recents from.
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                            .notify(NOTIFICATION_ID + 1, mProvider.getNotification(mCall));
                }
                // Clearing the provider inside the lock makes any later updateNotification a
                // no-op, so the service cannot re-enter the foreground while it is being
                // destroyed.
                mProvider = null;
                stopForeground(true);
            }
            mCall.removeCallListener(this);
        }
        super.onDestroy();
    }

    @Override
    public synchronized void onCallStateChanged(Call call, Call.State state) {
        updateNotification();
    }

    private synchronized void updateNotification() {
        // Both are needed. Before a call is found, or after onDestroy, nothing is shown.
        if ((mProvider != null) && (mCall != null)) {
            Notification notification = mProvider.getNotification(mCall);
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SipCore.EVoiceQualityLevel qualityLevel){
        mVqiNotification.update(qualityLevel);
    }
}
