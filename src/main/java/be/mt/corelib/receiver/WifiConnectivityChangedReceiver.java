/*
 * When a broadcast arrives and Wi-Fi is available, asks the shared SyncManager for a sync and then
 * re-runs the provisioning check. A ProvisioningException is ignored, and because requestSync
 * comes first, the sync is already requested when the check fails.
 */
package be.mt.corelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.helper.ConnectivityHelper;
import be.mt.corelib.provisioning.ProvisioningException;

public class WifiConnectivityChangedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if(ConnectivityHelper.hasWifi(context)) {
      try {
        BaseApplication.App.SyncManager.requestSync();
        BaseApplication.App.ProvisioningManager.check();
      }
      catch (ProvisioningException ignore) {
      }
    }
  }
}
