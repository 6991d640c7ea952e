/*
 * Runs as a started Android service that watches the device contacts and sets
 * TaggingManager.SYNC_ON_FOREGROUND whenever a change may need a sync. onCreate checks
 * provisioning, takes a baseline contact count and loads the stored identity list from the
 * database, then registers a ContentObserver on the Contacts URI. On each handled change the
 * observer compares a fresh count with the baseline. A lower count triggers a diff of phone-number
 * identities to see whether a removed one had an endUserId above -1. An equal or higher count
 * always sets the flag. Notifications less than 1.5 seconds after the last handled one are
 * skipped, and the nested Receiver starts the service on any broadcast it gets.
 */
package be.mt.corelib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import be.mt.cherry.contacts.ContactsUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.manager.TaggingManager;
import be.mt.corelib.model.ContactIdentity;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class KeepAliveService extends Service {

    /**
     * Row count of the Contacts URI at the last handled change, set first in onCreate; the
     * observer classifies each change by comparing a fresh count with it.
     */
    private int mContactCount;
    private DatabaseAccess<ContactIdentity> mContactIdentityDatabaseAccess;
    /**
     * Baseline identities used only on the deletion path: first the rows stored in the database,
     * then after each deletion the phone identities read from the address book.
     */
    private List<ContactIdentity> mOldContactIdentityList;
    /**
     * Wall-clock time in milliseconds of the last handled change; -1 means none has been handled
     * yet.
     */
    private long lastChange=-1;

    /**
     * The Handler is created while the service object is constructed, so onChange is delivered on
     * the looper of the constructing thread.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler())
    {
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            int newContactsCount;
            // Throttle: with lastChange at 10000 ms, a notification at 11000 gives 1000, which is
            // not above 1500, so it is dropped; one at 11600 is handled. A dropped change is not
            // lost, because mContactCount stays unchanged and the next handled call compares
            // against it.
            if (System.currentTimeMillis() - lastChange > 1500 || lastChange == -1)
            {
                newContactsCount = getContactCount();
                boolean syncForFreeUserNeeded = false;
                if (newContactsCount < mContactCount)
                {
                    // Only TEL identities are fetched, so only phone-number entries take part in
                    // the deletion diff.
                    List<ContactIdentity.IdentityType> params = new ArrayList<ContactIdentity.IdentityType>();
                    params.add(ContactIdentity.IdentityType.TEL);
                    List<ContactIdentity> currentContactIdentityList = ContactsUtil.getIdentitiesFromAddressBook(getApplicationContext(), params);
                    // What remains in the baseline are identities no longer present in the address
                    // book, matched by ContactIdentity equality.
                    mOldContactIdentityList.removeAll(currentContactIdentityList);
                    for (ContactIdentity contact : mOldContactIdentityList)
                    {
                        //a cherry number is removed
                        if (contact.endUserId > -1)
                        {
                            DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------------CHERRY-CONTACT DELETED");
                            syncForFreeUserNeeded = true;
                            // One removed identity with an end-user id is enough to set the flag,
                            // so the scan stops there.
                            break;
                        }
                    }
                    // A copy of the current list becomes the new baseline, so the next deletion is
                    // compared against today's address book rather than the database snapshot.
                    mOldContactIdentityList = new ArrayList<ContactIdentity>(currentContactIdentityList);
                    DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------------CONTACT DELETED > no sync");
                }
                else if (newContactsCount == mContactCount)
                {
                    //a number was changed or a number was deleted but another was added
                    syncForFreeUserNeeded = true;
                    DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------------CONTACT UPDATED");
                }
                else
                {
                    //a contact was inserted
                    syncForFreeUserNeeded = true;
                    DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------------CONTACT INSERTED");
                }

                if (syncForFreeUserNeeded)
                {
                    // Static flag shared with TaggingManager; this service only ever sets it to
                    // true.
                    TaggingManager.SYNC_ON_FOREGROUND = true;
                    DebugLog.i(DebugLog.CATEGORY_TESTING, "-------------------- SYNC_ON_FOREGROUND > true");
                }

                // The baseline count moves forward even when no sync was flagged, so each later
                // change is measured from here.
                mContactCount = newContactsCount;
                lastChange = System.currentTimeMillis();
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            // If provisioning fails the service stops itself and skips all setup, so no observer
            // is registered.
            BaseApplication.App.ProvisioningManager.check();
            DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------------start service");
        }
        catch (ProvisioningException e)
        {
            stopSelf();
            DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------------failed start service");
            return;
        }

        // Without a TaggingManager the service keeps running but observes nothing, and the
        // observer fields stay unset.
        if(BaseApplication.App.TaggingManager != null)
        {
            mContactCount = getContactCount();
            mContactIdentityDatabaseAccess = new DatabaseAccess<ContactIdentity>(this.getApplicationContext(), ContactIdentity.class);
            mOldContactIdentityList = mContactIdentityDatabaseAccess.getAll();

            try{
                // Passing true also reports changes on descendant URIs of the Contacts URI, not
                // only on the URI itself.
                this.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
            }catch(SecurityException ex)
            {
                // A registration failure is only logged; the service stays started without an
                // observer.
                DebugLog.e("SecurityException while trying to register content observer", ex);
            } 
        }
    }

    @Override
    public void onDestroy()
    {
        DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------------stop service");
        try{
            this.getContentResolver().unregisterContentObserver(mObserver);
        }catch(SecurityException ex)
        {
            DebugLog.e("SecurityException while trying to unregister content observer", ex);
            return;
        }
        super.onDestroy();
    }

    /**
     * Counts rows of the Contacts URI and returns 0 when the query returns null or throws. A real
     * count taken after such a 0 is higher, so the observer treats it as an insertion. The cursor
     * is closed in finally on every path.
     */
    private int getContactCount() {
        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                return cursor.getCount();
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY makes the system recreate the service after it kills it, which runs
        // onCreate and the setup again.
        return START_STICKY;
    }

    /**
     * Starts the service on every broadcast it receives and ignores the intent's action; a second
     * start of a running service does not run onCreate again.
     */
    public static class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            context.startService(new Intent(context, KeepAliveService.class));
        }
    }
}
