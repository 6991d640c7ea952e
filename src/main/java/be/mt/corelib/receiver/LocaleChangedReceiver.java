/*
 * On a locale-change broadcast, sets the rating-reason provider's last cached timestamp to 0. It
 * then stores Locale.getDefault().toString() in the locale field of the application-wide AppInfo,
 * the kind of value reported as the client locale.
 */
package be.mt.corelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.RatingReasonProvider;
import be.mt.corelib.model.RatingReasonStructure;

import java.util.Locale;

public class LocaleChangedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ((RatingReasonProvider) BaseApplication.App.Data.getProviderForData(RatingReasonStructure.class)).setLastCachedTimestamp(0L);
    BaseApplication.App.AppInfo.locale = Locale.getDefault().toString();
  }
}
