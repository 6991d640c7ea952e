// A stand-in for the Pushwoosh SDK's PushGCMIntentService, written from its callers here: as the SDK's
// GCM intent service does, it hands a received message (action com.google.android.c2dm.intent.RECEIVE)
// to onMessage. No push service exists here, so messages come only from whoever starts the service.
package com.arellomobile.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class PushGCMIntentService extends IntentService {

    public PushGCMIntentService() {
        super("PushGCMIntentService");
    }

    protected void onMessage(Context context, Intent intent) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
