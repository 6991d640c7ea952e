/*
 * Supplies the list of keyhole server URLs that the XMPP connection picks from. It fetches the
 * list from a remote server-list API using the Osprey token's credentials and replaces the stored
 * copy in the database. A DataPullHelper decides how often the list is fetched again. Callers read
 * the list through getServers, which loads the database copy on first use. Fetches happen when
 * refreshServers is called, and through sync only when the pull interval has passed.
 */
package be.mt.corelib.messaging;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.KeyholeServer;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A data provider that uses a full list of keyholes from osprey, but does not refresh it often,
 * if the server is available.
 */
public class KeyholeHelper implements Syncable {

    // Maximum time for which the keyhole ips are considered fresh.
    private static final long PULL_INTERVAL = 48000000L;
    private static final String PULL_ID = "KeyholeProvider";

    private final Context mContext;
    private final RemoteApiProvider mRemote;
    private List<String> mUrls;
    private final DataPullHelper mPullHelper;

    public KeyholeHelper(Context c, RemoteApiProvider remote) {
        mContext = c;
        mRemote = remote;
        // The interval is 48,000,000 ms, which is 13 h 20 min, and is keyed under PULL_ID.
        mPullHelper = new DataPullHelper(c, PULL_ID, PULL_INTERVAL);
    }

    /**
     * Always fetches, regardless of the interval. If the fetch throws, notifyFirstPull is skipped.
     */
    List<String> refreshServers(AuthManager authManager) throws ProvisioningException, IOException {
        List<String> result = doRefreshServers(authManager);
        mPullHelper.notifyFirstPull();
        return result;
    }

    private List<String> doRefreshServers(AuthManager authManager)
            throws ProvisioningException, IOException {
        // A CredentialsException becomes a ProvisioningException that carries the auth manager's
        // intent, so callers see one failure type. IOException passes through unchanged.
        try {
            OspreyToken token = authManager.getAuthToken(OspreyToken.class);
            mUrls = mRemote.getServerListApi().getKeyholeServers(token.getUsername(),
                    token.getPasswordHash(), BaseApplication.App.AppInfo.versionNumber, false);
            // mUrls is replaced before the save, so the in-memory list is current even if writing
            // to the database fails.
            saveToDB(mUrls);
            return mUrls;
        } catch (CredentialsException e) {
            throw new ProvisioningException(authManager.getIntent());
        }
    }

    List<String> getServers() {
        // The list is loaded only once. An empty list from an empty table is cached too, so it
        // stays empty until a refresh.
        if (mUrls == null) {
            mUrls = getFromDB();
        }
        return mUrls;
    }

    @Override
    public void sync(AuthManager authManager) throws ProvisioningException, IOException {
        // notifyPulled runs only after a successful fetch, so a failed fetch leaves the interval
        // unchanged.
        if (mPullHelper.shouldPull()) {
            doRefreshServers(authManager);
            mPullHelper.notifyPulled();
        }
    }

    @Override
    public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
        sync(authManager);
    }

    /**
     * The URLs come back in the order of access.getAll(). Stored priorities are not read.
     */
    private List<String> getFromDB() {
        DatabaseAccess<KeyholeServer> access = new DatabaseAccess<KeyholeServer>(mContext, KeyholeServer.class);
        List<KeyholeServer> servers = access.getAll();
        ArrayList<String> result = new ArrayList<String>(servers.size());
        for (KeyholeServer s : servers) {
            result.add(s.url);
        }
        return result;
    }

    private void saveToDB(List<String> urls) {
        DatabaseAccess<KeyholeServer> urlAccess = new DatabaseAccess<KeyholeServer>(mContext, KeyholeServer.class);
        // The table is wiped first, so it mirrors exactly the latest list. Every row gets priority
        // 1.
        urlAccess.deleteAll();
        for (String url : urls) {
            KeyholeServer server = new KeyholeServer();
            server.url = url;
            server.priority = 1;
            urlAccess.create(server);
        }
    }
}
