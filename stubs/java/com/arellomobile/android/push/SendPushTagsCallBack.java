// A stand-in for the Pushwoosh SDK's SendPushTagsCallBack, written from its callers here.
package com.arellomobile.android.push;

import java.util.Map;

public interface SendPushTagsCallBack {

    void taskStarted();

    void onSentTagsSuccess(Map<String, String> tags);

    void onSentTagsError(Exception e);
}
