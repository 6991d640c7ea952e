/*
 * Opens SuperuserActivity for any broadcast this receiver gets. FLAG_ACTIVITY_NEW_TASK is required
 * because a receiver's Context is not an Activity and cannot start one without it.
 */
package be.mt.corelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.mt.corelib.activity.SuperuserActivity;

public class SecretCodeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, Intent intent) {
    final Intent superuserIntent = new Intent(context, SuperuserActivity.class);
    superuserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(superuserIntent);
  }

}
