/*
 * Ignores the intent's content and, on every broadcast it receives, asks the application's
 * connectivity manager to update its state.
 */
package be.mt.corelib.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.mt.corelib.application.BaseApplication;

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BaseApplication.App.ConnectivityManager.update();
    }
}
