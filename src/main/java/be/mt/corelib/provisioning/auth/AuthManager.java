/*
 * Defines the contract for providing auth tokens by type, checking that the user is provisioned,
 * invalidating tokens, clearing or updating stored credentials, and giving the Intent to open when
 * authentication is needed.
 */
package be.mt.corelib.provisioning.auth;

import android.content.Intent;
import android.os.Bundle;

import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.token.AuthToken;

import java.io.IOException;

public abstract class AuthManager {
    public abstract <T extends AuthToken> T getAuthToken(Class<T> authTokenClass) throws ProvisioningException, IOException;
    public abstract Intent getIntent();
    public abstract void check() throws ProvisioningException;
    public abstract void invalidateAuthToken(Class<? extends AuthToken> authTokenClass);
    public abstract void clearCredentials();
    public abstract void updateCredentials(Bundle credentials);
}
