/*
 * Hosts the sync adapter the system binds to: onCreate builds one SyncAdapter and every bind
 * returns its binder. Each sync the system runs calls onPerformSync, which hands all the work to
 * the application's SyncManager.
 */
package be.mt.corelib.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import be.mt.corelib.application.BaseApplication;

/**
 * Sync adapter service for the periodic and requested syncs that SyncManager schedules.
 */
public class SyncService extends Service {

    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context keeps the long-lived adapter from holding on to this service.
        mSyncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

    static class SyncAdapter extends AbstractThreadedSyncAdapter {

        SyncAdapter(Context context) {
            // true auto-initializes: an account whose syncable state is unknown is marked
            // syncable.
            super(context, true);
        }

        /**
         * Runs on the adapter's own thread, so the network work of the syncables may block.
         */
        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                SyncResult syncResult) {
            // The account, extras, authority and provider are ignored, and nothing is reported
            // through syncResult.
            BaseApplication.App.SyncManager.sync();
        }
    }
}
