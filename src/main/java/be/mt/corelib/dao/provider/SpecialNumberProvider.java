/*
 * Keeps the flavour's special numbers. refresh downloads them from the special number API, keeps
 * the result in memory and replaces every row in the SpecialNumber table. When nothing is in
 * memory, getData falls back to the table, ordered by the process_order column. Provisioning and
 * app launch always fetch, and sync fetches only when the DataPullHelper says a pull is due.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;

import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;
import java.util.List;

public class SpecialNumberProvider
        implements DataListProvider<SpecialNumber>, Provisionable, Syncable {
    private static final String PULL_ID = "SpecialNumberProvider";
    private static final long PULL_INTERVAL = 48000000L;

    private final AppInfo mAppInfo;
    private final RemoteApiProvider mRemote;
    private final DataPullHelper mPullHelper;
    /**
     * A single database accessor, made in the constructor and reused by every read and write.
     */
    private final DatabaseAccess<SpecialNumber> mRepoSpecialNumber;

    /**
     * Null until first loaded. After refresh it holds the list in the order the API returned, not
     * the process_order order that a reload from the table gives.
     */
    private List<SpecialNumber> mData;

    public SpecialNumberProvider(Context context,
            RemoteApiProvider remoteApiProvider, AppInfo appInfo) {
        mRemote = remoteApiProvider;
        mAppInfo = appInfo;
        mPullHelper = new DataPullHelper(context, PULL_ID, PULL_INTERVAL);
        mRepoSpecialNumber = new DatabaseAccess<>(context, SpecialNumber.class);
    }

    @Override
    public List<SpecialNumber> getData() {
        if (mData == null) {
            mData = getDataFromDB();
        }

        return mData;
    }

    private List<SpecialNumber> getDataFromDB() {
        return mRepoSpecialNumber.getAllOrderBy("process_order", true);
    }

    @Override
    public void refresh() throws IOException {
        // The in-memory list is replaced before the table, so if writing fails, memory and
        // database disagree.
        mData = mRemote.getSpecialNumberApi().getSpecialNumbers(mAppInfo.flavour);
        // Old rows are deleted before the new ones are written, so the table holds only the latest
        // download.
        mRepoSpecialNumber.deleteAll();
        for (SpecialNumber num : mData) {
            mRepoSpecialNumber.create(num);
        }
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
        refresh();
        // Marking the pull after the fetch restarts the interval that sync checks.
        mPullHelper.notifyPulled();
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager pm) throws ProvisioningException {
    }

    @Override
    public void onProvisioning(ProvisioningManager pm) throws ProvisioningException, IOException {
        refresh();
        // Provisioning records its fetch through notifyFirstPull, while the sync paths use
        // notifyPulled.
        mPullHelper.notifyFirstPull();
    }

    @Override
    public void onReset(ProvisioningManager pm) {
    }
}
