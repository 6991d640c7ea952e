/*
 * Keeps the list of Sonar server URLs, fetched from the server list API with the stored
 * OspreyToken's username and password hash plus the app version number. The URLs are stored as
 * SonarServer rows, and getData exposes them as plain strings. Provisioning treats an empty list
 * or rejected credentials as fatal: it calls pm.reset() and throws a ProvisioningException
 * carrying the returned intent. refresh instead keeps the previous list in those cases, and
 * onReset deletes every stored row.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.Intent;

import be.mt.corelib.dao.BaseDataListProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SonarProvider extends BaseDataListProvider<String> implements Provisionable {
    private final Context mContext;
    private final AppInfo mAppInfo;
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;

    /**
     * URLs cached from the database; null makes the next getData reread the table.
     */
    private List<String> mUrls;

    public SonarProvider(Context context, AppInfo appInfo,
            RemoteApiProvider remote, AuthManager authManager) {
        super(String.class);
        mContext = context;
        mAppInfo = appInfo;
        mRemote = remote;
        mAuthManager = authManager;
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager pm) throws ProvisioningException {
        // nothing to do
    }

    @Override
    public void onProvisioning(ProvisioningManager pm) throws ProvisioningException, IOException {
        try {
            // A ProvisioningException from obtaining the token or from the call passes straight to
            // the caller.
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            List<String> servers = mRemote.getServerListApi()
                    .getSonarServers(token.getUsername(),
                            token.getPasswordHash(),
                            mAppInfo.versionNumber,
                            false);
            if (servers.isEmpty()) {
                // An empty answer saves nothing and fails provisioning with the reset intent.
                throw new ProvisioningException(pm.reset());
            }

            saveToDB(servers);
        } catch (CredentialsException e) {
            Intent reset = pm.reset();
            throw new ProvisioningException(reset, e);
        }
    }

    @Override
    public void onReset(ProvisioningManager pm) {
        DatabaseAccess<SonarServer> urlAccess = new DatabaseAccess<SonarServer>(
                mContext, SonarServer.class);
        urlAccess.deleteAll();
    }

    @Override
    public List<String> getData() {
        if (mUrls == null) {
            mUrls = getFromDB();
        }

        return mUrls;
    }

    @Override
    public void refresh() throws IOException {
        // Only ProvisioningException and CredentialsException are swallowed here; other exceptions
        // still reach the caller.
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            List<String> servers = mRemote.getServerListApi()
                    .getSonarServers(token.getUsername(),
                            token.getPasswordHash(),
                            mAppInfo.versionNumber,
                            false);
            // An empty answer leaves both the stored rows and the cache untouched.
            if (!servers.isEmpty()) {
                saveToDB(servers);
                // Clearing the cache makes the next getData read the rows just saved.
                mUrls = null;
            }
        } catch (ProvisioningException | CredentialsException e) {
            // ignore
        }
    }

    /**
     * Maps each stored row to its url, in the order getAll returns them.
     */
    public List<String> getFromDB() {
        DatabaseAccess<SonarServer> urlAccess
                = new DatabaseAccess<SonarServer>(mContext, SonarServer.class);
        List<SonarServer> servers = urlAccess.getAll();

        List<String> urls = new ArrayList<>(servers.size());
        for (SonarServer s : servers) {
            urls.add(s.url);
        }

        return urls;
    }

    /**
     * Deletes all rows first, so afterwards the table holds exactly the given URLs.
     */
    public void saveToDB(List<String> servers) {
        DatabaseAccess<SonarServer> urlAccess = new DatabaseAccess<>(mContext, SonarServer.class);
        urlAccess.deleteAll();
        for (String url : servers) {
            SonarServer server = new SonarServer();
            server.url = url;
            urlAccess.create(server);
        }
    }
}
