// A stand-in for the Pushwoosh SDK's PushManager, written from its callers here: there is no push
// service, so nothing is registered and no tags are sent.
package com.arellomobile.android.push;

import android.content.Context;

import java.util.Map;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance(Context context) {
        return INSTANCE;
    }

    public void onStartup(Context context) {
    }

    public void registerForPushNotifications() {
    }

    public static void sendTags(Context context, Map<String, Object> tags, SendPushTagsCallBack callBack) {
        callBack.taskStarted();
        callBack.onSentTagsError(new Exception("no push service"));
    }
}
