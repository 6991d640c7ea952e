// A stand-in for the Pushwoosh SDK's PushGCMIntentService, written from its callers here: no push
// messages arrive, so it handles nothing.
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
    }
}
