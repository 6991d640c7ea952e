/*
 * Builds the notification shown for a given call.
 */
package be.mt.corelib.call;

import android.app.Notification;

public interface NotificationHandler {
    Notification getNotification(Call call);
}
