/*
 * Fetches the handover numbers from the remote special number API, using the username and password
 * hash of a token obtained from AuthManager.
 */
package be.mt.corelib.manager;

import android.content.Context;

import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;

import java.io.IOException;
import java.util.List;

public class SpecialNumberManager {
    private final DatabaseAccess<SpecialNumber> mRepoSpecialNumber;
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;

    public SpecialNumberManager(Context c, RemoteApiProvider remote, AuthManager authManager) {
        mRemote = remote;
        mAuthManager = authManager;
        mRepoSpecialNumber = new DatabaseAccess<SpecialNumber>(c, SpecialNumber.class);
    }

    /**
     * Token failures are rethrown as IOException. The remote call has no catch around it, so its
     * IOException propagates unchanged, and its list is returned as is.
     */
    public final List<ServiceHandoverNumber> getHandoverNumbers() throws IOException {
        final OspreyToken token;

        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }

        return mRemote.getSpecialNumberApi().getHandoverNumbers(token.getUsername(), token.getPasswordHash());
    }
}
