/*
 * Keeps the organization URL set for the app's flavour and locale, cached in memory and stored as
 * a single database row. Provisioning fetches it once and marks the first pull in DataPullHelper.
 * sync and app-launch sync fetch again only when the helper reports a pull is due.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;

import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;
import java.util.List;

public class OrganizationURLProvider extends BaseDataProvider<OrganizationUrls> implements Provisionable, Syncable {
    private static final String PULL_ID = "OrganizationURLProvider";
    private static final long PULL_INTERVAL = 48000000L;

    private final Context mContext;
    private final RemoteApiProvider mRemote;
    private final AppInfo mAppInfo;
    private final DataPullHelper mPullHelper;

    private OrganizationUrls mUrls;

    public OrganizationURLProvider(Context c, RemoteApiProvider remote, AppInfo appInfo) {
        super(OrganizationUrls.class);
        mContext = c;
        mRemote = remote;
        mAppInfo = appInfo;
        mPullHelper = new DataPullHelper(c, PULL_ID, PULL_INTERVAL);
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager manager) throws ProvisioningException {
        // No data needed
    }

    @Override
    public void onProvisioning(ProvisioningManager manager) throws ProvisioningException, IOException {
        refresh();
        mPullHelper.notifyFirstPull();
    }

    @Override
    public void onReset(ProvisioningManager manager) {
        // Not needed
    }

    @Override
    public OrganizationUrls getData() {
        // If the table is empty, getUrlsFromDB returns null and mUrls stays null, so each
        // following call queries the database again until a row exists.
        if (mUrls == null) {
            mUrls = getUrlsFromDB();
        }
        return mUrls;
    }

    @Override
    public void refresh() throws IOException {
        String flavor = mAppInfo.flavour;
        String locale = mAppInfo.locale;
        // The fetched value replaces the cache before saving; if the API call throws, both the
        // cache and the database keep their old content.
        mUrls = mRemote.getGlobalApi().getOrganizationUrls(flavor, locale);
        saveUrlsToDB(mUrls);
    }

    public OrganizationUrls getUrlsFromDB() {
        DatabaseAccess<OrganizationUrls> urlAccess = new DatabaseAccess<OrganizationUrls>(mContext, OrganizationUrls.class);
        List<OrganizationUrls> all = urlAccess.getAll();
        // Null on an empty table, otherwise the first row; saveUrlsToDB deletes everything before
        // creating one row, so after each save that is the only row.
        return all.size() < 1 ? null : urlAccess.getAll().get(0);
    }

    public void saveUrlsToDB(OrganizationUrls urls) {
        DatabaseAccess<OrganizationUrls> urlAccess = new DatabaseAccess<OrganizationUrls>(mContext, OrganizationUrls.class);
        urlAccess.deleteAll();
        urlAccess.create(urls);
    }

    @Override
    public void sync(AuthManager authManager) throws ProvisioningException, IOException {
        if (mPullHelper.shouldPull()) {
            // notifyPulled only follows a refresh that did not throw, so a failed fetch is retried
            // on the next sync.
            refresh();
            mPullHelper.notifyPulled();
        }
    }

    @Override
    public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
        sync(authManager);
    }
}
