/*
 * Keeps the FAQ in memory, a local database and a remote API in step. getData lazily loads from
 * the database. refresh asks the FAQ API for changes since the timestamp stored in default shared
 * preferences and replaces the stored items and entries when new content arrives. Provisioning
 * triggers a first refresh and marks the first pull in DataPullHelper, while sync refreshes only
 * when that helper reports a pull is due.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.preference.PreferenceManager;

import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.Entry;
import be.mt.corelib.model.Faq;
import be.mt.corelib.model.FaqItem;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.FaqUpToDateException;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;

public class FaqProvider extends BaseDataProvider<Faq> implements Provisionable, Syncable {
    private static final String KEY_FAQ_LAST_CACHED = "FaqManager.lastCachedTimestamp";
    private static final String PULL_ID = "FaqProvider";
    /**
     * Passed with PULL_ID to DataPullHelper, whose shouldPull decides when sync may fetch again.
     */
    private static final long PULL_INTERVAL = 48000000L;

    private final Context mContext;
    private final RemoteApiProvider mRemote;

    private final AppInfo mAppInfo;
    private final DataPullHelper mPullHelper;

    private Faq mFaq;

    public FaqProvider(Context c, RemoteApiProvider remote, AppInfo appInfo) {
        super(Faq.class);
        mContext = c;
        mRemote = remote;
        mAppInfo = appInfo;
        mPullHelper = new DataPullHelper(c, PULL_ID, PULL_INTERVAL);
    }

    @Override
    public Faq getData() {
        // Only the first call reads the database; later calls return the cached object, which
        // refresh and refreshHard replace.
        if (mFaq == null) {
            mFaq = getFaqFromDB();
        }
        return mFaq;
    }

    @Override
    public void refresh() throws IOException {
        String flavor = mAppInfo.flavour;
        String clientPlatform = mAppInfo.platform;
        String clientVersion = mAppInfo.versionNumber;
        String locale = mAppInfo.locale;
        // Sending the stored timestamp lets the server answer with FaqUpToDateException. That
        // exception is caught below and leaves both mFaq and the database untouched.
        long timestamp = getLastCachedTimestamp();
        try {
            mFaq = mRemote.getFaqApi().getFaq(flavor, clientPlatform, clientVersion, locale, timestamp);
            saveFaqToDB(mFaq);
        } catch (FaqUpToDateException e) {
            //ignore
            e.printStackTrace();
        }
    }

    /**
     * Omits the timestamp and has no FaqUpToDateException handler, so the fetched FAQ is saved
     * unconditionally and any exception from the call propagates.
     */
    public void refreshHard() throws IOException {
        String flavor = mAppInfo.flavour;
        String clientPlatform = mAppInfo.platform;
        String clientVersion = mAppInfo.versionNumber;
        String locale = mAppInfo.locale;
        mFaq = mRemote.getFaqApi().getFaq(flavor, clientPlatform, clientVersion, locale);
        saveFaqToDB(mFaq);
    }

    public Faq getFaqFromDB() {
        // Builds a fresh Faq on each call from every stored FaqItem row plus the timestamp kept in
        // preferences.
        DatabaseAccess<FaqItem> mDatabaseFaq = new DatabaseAccess<FaqItem>(mContext, FaqItem.class);
        Faq result = new Faq();
        result.faq = mDatabaseFaq.getAll();
        result.timestamp = getLastCachedTimestamp();
        return result;
    }

    public void saveFaqToDB(Faq faq) {
        DatabaseAccess<Entry> mDatabaseEntry = new DatabaseAccess<Entry>(mContext, Entry.class);
        DatabaseAccess<FaqItem> mDatabaseFaq = new DatabaseAccess<FaqItem>(mContext, FaqItem.class);

        //remove previous records
        mDatabaseFaq.deleteAll();
        // Both tables are emptied before the null check, so a response whose faq list is null
        // leaves the database empty and the timestamp unchanged.
        mDatabaseEntry.deleteAll();

        if (faq.faq != null) {
            setLastCachedTimestamp(faq.timestamp);
            for(FaqItem item : faq.faq) {
                // Items with a null or empty entry list are not stored at all.
                if (item.entries != null && !item.entries.isEmpty()) {
                    int states = mDatabaseFaq.create(item);
                    // Entries are written only when the item insert returns 1; any other result
                    // skips that item's entries.
                    if(states == 1) {
                        saveEntries(item, mDatabaseEntry);
                    }
                }
            }
        }
    }

    /**
     * Links each entry to its item, and each child to its parent entry, before inserting. Only two
     * levels are written: a child's own entries are not saved, and children are skipped when their
     * parent's insert does not return 1.
     */
    private static void saveEntries(FaqItem item, DatabaseAccess<Entry> mDatabaseEntry) {
        for(Entry entry : item.entries) {
            entry.faqItem = item;
            int states = mDatabaseEntry.create(entry);
            if(states == 1) {
                if(entry.entries != null && !entry.entries.isEmpty()) {
                    for(Entry ent : entry.entries) {
                        ent.parent = entry;
                        mDatabaseEntry.create(ent);
                    }
                }
            }
        }
    }

    private long getLastCachedTimestamp() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(KEY_FAQ_LAST_CACHED, 0);
    }

    private void setLastCachedTimestamp(long timestamp) {
        // commit() writes synchronously, so the new timestamp is stored before the items are
        // inserted.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(KEY_FAQ_LAST_CACHED, timestamp).commit();
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Provisionable implementation
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onProvisioningCheck(ProvisioningManager manager) throws ProvisioningException {
        // Nothing to check
    }

    @Override
    public void onProvisioning(ProvisioningManager manager) throws ProvisioningException, IOException {
        // If refresh throws, notifyFirstPull is never reached, so the first pull is marked only
        // after a fetch that did not fail.
        refresh();
        mPullHelper.notifyFirstPull();
    }

    @Override
    public void onReset(ProvisioningManager manager) {
        // Nothing to reset
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Syncable implementation
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void sync(AuthManager authManager) throws ProvisioningException, IOException {
        // notifyPulled follows refresh, so a fetch that throws skips it and the next sync tries
        // again.
        if (mPullHelper.shouldPull()) {
            refresh();
            mPullHelper.notifyPulled();
        }
    }

    @Override
    public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
        // App launch uses the same interval check as a regular sync.
        sync(authManager);
    }
}
