/*
 * Holds the user's service identities, fetched from the identity API with the username and
 * password hash of the stored OspreyToken. getData returns null until a refresh has succeeded.
 */
package be.mt.corelib.dao.provider;

import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

public class IdentityProvider extends BaseDataProvider<ServiceIdentity> {
    private final AuthManager mAuthManager;
    private final RemoteApiProvider mRemote;

    private ServiceIdentity mIdentities;

    public IdentityProvider(AuthManager authManager, RemoteApiProvider remote) {
        super(ServiceIdentity.class);
        mAuthManager = authManager;
        mRemote = remote;
    }

    @Override
    public ServiceIdentity getData() {
        return mIdentities;
    }

    @Override
    public void refresh() throws IOException {
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            // Both failure paths surface as a plain IOException and leave the previous identities
            // in place; wrong credentials also invalidate the OspreyToken first.
            mIdentities = mRemote.getIdentityApi().myIdentities(token.getUsername(), token.getPasswordHash());
        } catch (ProvisioningException e) {
            // no auth token available
            throw new IOException();
        } catch (CredentialsException e) {
            //if credentials are wrong, invalidate the token.
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new IOException();
        }
    }
}
