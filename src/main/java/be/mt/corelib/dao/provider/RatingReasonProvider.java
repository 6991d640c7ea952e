/*
 * Keeps the rating reasons for the app's flavour and locale. refresh fetches them through the call
 * rating API, keeps them in memory, rewrites every stored RatingReason row and stores the
 * structure's timestamp in the default shared preferences. getData serves memory first, then the
 * database, and getRatingReasonStructure refetches once the cached timestamp is older than
 * PULL_INTERVAL. Provisioning always fetches, while sync and app launch fetch only when the
 * DataPullHelper says a pull is due.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.preference.PreferenceManager;

import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.RatingReason;
import be.mt.corelib.model.RatingReasonStructure;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;
import java.util.List;

public class RatingReasonProvider extends BaseDataProvider<RatingReasonStructure>
        implements Provisionable, Syncable {
    private static final String PULL_ID = "FaqProvider";
    private static final long PULL_INTERVAL = 48000000L;

    private final Context mContext;
    private final AppInfo mAppInfo;
    private final RemoteApiProvider mRemote;
    private final DataPullHelper mPullHelper;

    /**
     * Cached structure, null until the first getData or refresh.
     */
    private RatingReasonStructure mReasons;

    public RatingReasonProvider(Context context,
            RemoteApiProvider remote, AppInfo appInfo) {
        super(RatingReasonStructure.class);
        mContext = context;
        mRemote = remote;
        mAppInfo = appInfo;
        mPullHelper = new DataPullHelper(context, PULL_ID, PULL_INTERVAL);
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager pm) throws ProvisioningException {
        // nothing to do
    }

    @Override
    public void onProvisioning(ProvisioningManager pm) throws ProvisioningException, IOException {
        refresh();
        mPullHelper.notifyFirstPull();
    }

    @Override
    public void onReset(ProvisioningManager pm) {
        // nothing to reset
    }

    @Override
    public RatingReasonStructure getData() {
        if (mReasons == null) {
            // getReasonsFromDB always builds a structure, even from an empty table, so mReasons is
            // not null after this.
            mReasons = getReasonsFromDB();
        }

        return mReasons;
    }

    @Override
    public void refresh() throws IOException {
        String flavor = mAppInfo.flavour;
        String locale = mAppInfo.locale;
        // Memory is updated before the database, so if saving throws, the new reasons are still
        // cached.
        mReasons =
                mRemote.getCallRatingApi().getRatingReasons(flavor, locale, System.currentTimeMillis());
        saveReasonsToDB(mReasons);
    }

    public RatingReasonStructure getRatingReasonStructure() throws IOException {
        mReasons = getData();
        // With nothing stored, the timestamp reads 0, so now minus 0 is far above PULL_INTERVAL
        // and a fetch follows; a fetch error propagates as IOException.
        if (mReasons == null
                || System.currentTimeMillis() - mReasons.getTimeStamp() > PULL_INTERVAL) {
            refresh();
        }

        return mReasons;
    }

    private RatingReasonStructure getReasonsFromDB() {
        DatabaseAccess<RatingReason> urlAccess
                = new DatabaseAccess<>(mContext, RatingReason.class);
        List<RatingReason> reasons = urlAccess.getAll();

        long timestamp = getLastCachedTimestamp();
        return new RatingReasonStructure(timestamp, reasons);
    }

    private void saveReasonsToDB(RatingReasonStructure reasons) {
        DatabaseAccess<RatingReason> access
                = new DatabaseAccess<>(mContext, RatingReason.class);
        access.deleteAll();
        for (RatingReason r : reasons.getRatingReasons()) {
            access.create(r);
        }
        // The age checked in getRatingReasonStructure comes from this stored timestamp, not from
        // the moment the rows were written.
        setLastCachedTimestamp(reasons.getTimeStamp());
    }

    private static final String KEY_CALL_RATING_LAST_CACHED =
            "CallRatingManager.lastCachedTimestamp";

    private long getLastCachedTimestamp() {
        // Returns 0 when no timestamp has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
            .getLong(KEY_CALL_RATING_LAST_CACHED, 0);
    }

    public void setLastCachedTimestamp(long timestamp) {
        // commit writes synchronously before returning.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putLong(KEY_CALL_RATING_LAST_CACHED, timestamp)
                .commit();
    }

    @Override
    public void sync(AuthManager authManager) throws ProvisioningException, IOException {
        if (mPullHelper.shouldPull()) {
            refresh();
            mPullHelper.notifyPulled();
        }
    }

    @Override
    public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
        // Unlike OspreyProvider, app launch does not force a fetch here; it waits for the pull
        // interval exactly as sync does.
        sync(authManager);
    }
}
