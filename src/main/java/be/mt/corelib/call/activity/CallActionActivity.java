/*
 * Turns an intent extra into a hangup or accept action on the call manager's current call. The
 * static factories build those intents, and onCreate reads the extra, dispatches it and finishes
 * straight away. When no call is current, either action stops the call service instead.
 */
package be.mt.corelib.call.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallService;

public class CallActionActivity extends Activity {
    private static final String EXTRA_ACTION = "CallActionActivity.EXTRA_ACTION";
    private static final int ACTION_HANGUP = 0;
    private static final int ACTION_ACCEPT = 1;

    public static Intent getHangupIntent(Context c) {
        return getIntent(c, ACTION_HANGUP);
    }

    public static Intent getAcceptIntent(Context c) {
        return getIntent(c, ACTION_ACCEPT);
    }

    private static Intent getIntent(Context c, int action) {
        Intent result = new Intent(c, CallActionActivity.class);
        result.putExtra(EXTRA_ACTION, action);
        // Starting an activity from a context that is not an activity requires a new task, so this
        // flag lets any context use these intents.
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // An intent without the action extra skips dispatch and only finishes.
        if (extras.containsKey(EXTRA_ACTION)) {
            handleAction(extras.getInt(EXTRA_ACTION));
        }
        finish();
    }

    private void handleAction(int action) {
        // Any value other than the two action codes has no effect.
        switch (action) {
            case ACTION_HANGUP:
                hangup();
                break;
            case ACTION_ACCEPT:
                accept();
                break;
        }
    }

    private void hangup() {
        Call call = BaseApplication.App.CallManager.getCurrentCall();
        // With no current call there is nothing to end, so the call service is stopped directly.
        if (call == null) {
            CallService.forceStop(this);
        } else {
            call.stopAsync();
        }
    }

    private void accept() {
        Call call = BaseApplication.App.CallManager.getCurrentCall();
        // Same fallback as hangup: accepting with no current call also stops the service.
        if (call == null) {
            CallService.forceStop(this);
        } else {
            call.accept();
        }
    }
}
