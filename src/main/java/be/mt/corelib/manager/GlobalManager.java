/*
 * Wraps the global remote API for client version reporting, partner endpoint lookup and end user
 * data. Before each call that needs credentials, it fetches a token from AuthManager. Token and
 * credential failures reach callers as IOException, with the original exception as cause.
 * getPartnersApiEndpoint is the only method here that calls the API without a token.
 */
package be.mt.corelib.manager;

import android.content.Context;

import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.EndUser;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.PartnersApi;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.UnknownUserException;

import java.io.IOException;

public class GlobalManager {
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;
    @SuppressWarnings("unused")
	private final DatabaseAccess<OrganizationUrls> mDatabase;

    public GlobalManager(Context c, RemoteApiProvider remote, AuthManager authManager) {
        mRemote = remote;
        mAuthManager = authManager;
        mDatabase = new DatabaseAccess<OrganizationUrls>(c, OrganizationUrls.class);
    }

    /**
     * Sends the device and app details together with the token's username and password hash. Only
     * CredentialsException from the remote call is wrapped; other IOExceptions propagate
     * unchanged.
     */
    public void reportClientVersionEx(String os, String appVersion, String deviceMake, String deviceModel,
                                      String osVersion, String lang) throws IOException {
        final OspreyToken token;

        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }

        try {
            mRemote.getGlobalApi().reportClientVersionEx(token.getUsername(), token.getPasswordHash(), os, appVersion, deviceMake, deviceModel, osVersion, lang);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }
    }

    /**
     * Uses no token, and any IOException from the remote call propagates unchanged.
     */
    public final PartnersApi getPartnersApiEndpoint(String osName, String appVersion) throws IOException {
        return mRemote.getGlobalApi().getPartnersApiEndpoint(osName, appVersion);
    }

    /**
     * Fetches end user data for the given portal id and rewrites each number with a leading plus
     * sign into a new array of the same length. For example, 123 becomes +123, and an empty array
     * stays empty. Unknown users and rejected credentials are both rethrown as IOException.
     */
    public EndUser getEnduserData(long portalId) throws IOException {
        final OspreyToken token;

        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }

        try {
            EndUser enduser = mRemote.getGlobalApi().getEnduserData(token.getUsername(), token.getPasswordHash(), portalId);

            final String[] numbers = new String[enduser.numbers.length];
            for (int i = 0; i < enduser.numbers.length; i++) {
                numbers[i] = "+" + enduser.numbers[i];
            }
            enduser.numbers = numbers;
            return enduser;
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        } catch (UnknownUserException e) {
            throw new IOException("UnknownUserException", e);
        }
    }

    /**
     * Returns the end user id exactly as the remote API gives it for the current token's
     * credentials.
     */
    public String getEndUserId() throws IOException {
        final OspreyToken token;

        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }

        try {
            return mRemote.getGlobalApi().getEnduserId(token.getUsername(), token.getPasswordHash());
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }
    }
}
