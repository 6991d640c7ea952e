/*
 * Asks the remote status API for the device status, sending the token's credentials along with the
 * app flavour and locale.
 */
package be.mt.corelib.manager;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.Status;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

public class StatusManager {
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;
    @SuppressWarnings("unused")
	private final Context mContext;
    
    public StatusManager(Context context, RemoteApiProvider remote, AuthManager authManager) {
        mContext = context;
        mRemote = remote;
        mAuthManager = authManager;
    }

    /**
     * Flavour and locale are read from the application's static AppInfo on each call, so later
     * changes to them are picked up. Token failures and rejected credentials are rethrown as
     * IOException, with the original as cause.
     */
    public final Status getDeviceStatus() throws IOException {
        final String flavour = BaseApplication.App.AppInfo.flavour;
        final String locale = BaseApplication.App.AppInfo.locale;
        final OspreyToken token;
        
        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }     
        
        try {
            return mRemote.getStatusApi().getStatus(token.getUsername(), token.getPasswordHash(), flavour, locale);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }       
    }
}
