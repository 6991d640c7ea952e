// A stand-in for the Pushwoosh SDK's PushManager, written from its callers here: there is no push
// service, so nothing is registered and no tags are sent. It logs what it is asked (tag "PushManager").
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class PushManager {

    private static final String TAG = "PushManager";
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance(Context context) {
        return INSTANCE;
    }

    public void onStartup(Context context) {
        Log.i(TAG, "onStartup " + context.getPackageName());
    }

    public void registerForPushNotifications() {
        Log.i(TAG, "registerForPushNotifications: no push service, nothing registered");
    }

    public static void sendTags(Context context, Map<String, Object> tags, SendPushTagsCallBack callBack) {
        Log.i(TAG, "sendTags " + new java.util.TreeMap<String, Object>(tags).keySet() + ": not sent, no push service");
        // Every call ends in onSentTagsError without ever reaching onSentTagsSuccess, unlike the
        // Pushwoosh SDK, which sends the tags to its service and reports success when they arrive.
        callBack.taskStarted();
        callBack.onSentTagsError(new Exception("no push service"));
    }
}
