/*
 * Supplies the list of keyhole server URLs, persisted as KeyholeServer rows. Provisioning fetches
 * the list using the OspreyToken credentials and the app version, and resets provisioning when the
 * list is empty or the credentials are rejected. refresh repeats the fetch but keeps the stored
 * list on any of those failures. getData serves a cached copy loaded from the database, and
 * onReset deletes the stored rows.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.Intent;

import be.mt.corelib.dao.BaseDataListProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.KeyholeServer;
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

public class KeyholeProvider extends BaseDataListProvider<String> implements Provisionable {
    private final Context mContext;
    private final AppInfo mAppInfo;
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;

    private List<String> mUrls;

    public KeyholeProvider(Context c, AppInfo appInfo, RemoteApiProvider remote, AuthManager authManager) {
        super(String.class);
        mContext = c;
        mAppInfo = appInfo;
        mRemote = remote;
        mAuthManager = authManager;
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager manager) throws ProvisioningException {
        // Not needed
    }

    @Override
    public void onProvisioning(ProvisioningManager manager) throws ProvisioningException, IOException {
        try {
            // A ProvisioningException from getAuthToken is not caught here and reaches the caller
            // unchanged.
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            List<String> servers = mRemote.getServerListApi().getKeyholeServers(token.getUsername(), token.getPasswordHash(), mAppInfo.versionNumber, false);
            // An empty list is treated as fatal: reset() runs and its Intent is carried by the
            // thrown ProvisioningException, as in the credentials case below.
            if (servers.isEmpty()) {
                throw new ProvisioningException(manager.reset());
            } else {
                saveToDB(servers);
            }
        } catch (CredentialsException e) {
            Intent intent = manager.reset();
            throw new ProvisioningException(intent, e);
        }
    }

    @Override
    public void onReset(ProvisioningManager manager) {
        DatabaseAccess<KeyholeServer> access = new DatabaseAccess<KeyholeServer>(mContext, KeyholeServer.class);
        access.deleteAll();
    }

    @Override
    public List<String> getData() {
        // Loaded from the database. saveToDB clears mUrls, so the next call after a refresh
        // reloads the stored list.
        if (mUrls == null) {
            mUrls = getFromDB();
        }
        return mUrls;
    }

    @Override
    public void refresh() throws IOException {
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            List<String> servers = mRemote.getServerListApi().getKeyholeServers(token.getUsername(), token.getPasswordHash(), mAppInfo.versionNumber, false);
            // An empty answer is ignored, so the stored servers are kept rather than cleared.
            if (!servers.isEmpty()) {
                saveToDB(servers);
            }
        } catch (ProvisioningException e) {
            // no auth token available, keep the stored servers
        } catch (CredentialsException e) {
            // wrong credentials, keep the stored servers
        }
    }

    public List<String> getFromDB() {
        DatabaseAccess<KeyholeServer> access = new DatabaseAccess<KeyholeServer>(mContext, KeyholeServer.class);
        List<KeyholeServer> servers = access.getAll();
        // Returns a new list in the order getAll yields the rows, or an empty list when nothing is
        // stored.
        ArrayList<String> result = new ArrayList<String>(servers.size());
        for (KeyholeServer s : servers) {
            result.add(s.url);
        }
        return result;
    }

    public void saveToDB(List<String> urls) {
        DatabaseAccess<KeyholeServer> urlAccess = new DatabaseAccess<KeyholeServer>(mContext, KeyholeServer.class);
        // Replaces rather than merges: all old rows are deleted first, then one row is created per
        // URL, so duplicates in the input become separate rows.
        urlAccess.deleteAll();
        for (String url : urls) {
            KeyholeServer server = new KeyholeServer();
            server.url = url;
            urlAccess.create(server);
        }
        mUrls = null;
    }


}
