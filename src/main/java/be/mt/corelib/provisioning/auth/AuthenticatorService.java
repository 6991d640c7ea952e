/*
 * Lets the Android account framework work with the app's account type. The system binds to the
 * service, which hands out the binder of one Authenticator built in onCreate. Only addAccount does
 * real work: it answers with an Intent chosen by the provisioning check, so the framework opens
 * that screen. confirmCredentials answers null and every other operation throws
 * UnsupportedOperationException.
 */
package be.mt.corelib.provisioning.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.ProvisioningException;

/**
 * Authenticator for the app's account type, so AccountAuthManager can add its account. The
 * account has no password or tokens here; credentials stay in the preferences.
 */
public class AuthenticatorService extends Service {

    /**
     * Built once in onCreate, which runs before onBind, so it is set whenever a binder is
     * requested.
     */
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same authenticator binder, whatever the intent.
        return mAuthenticator.getIBinder();
    }

    static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        /**
         * Adding an account from the system settings opens the screen the provisioning check
         * leads to, as InitActivity does: the auth manager's login screen when there is no
         * account yet, otherwise the main screen.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            Intent intent;
            try {
                // Both outcomes yield an intent value: check() returns one, and a
                // ProvisioningException thrown instead carries one, so both branches fill
                // KEY_INTENT.
                intent = BaseApplication.App.ProvisioningManager.check();
            } catch (ProvisioningException e) {
                intent = e.getIntent();
            }
            Bundle result = new Bundle();
            // A result holding KEY_INTENT and no account name makes AccountManager start that
            // activity instead of treating an account as added.
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Throwing here and in the token, credential and feature methods below makes each such
            // request fail rather than return an empty bundle.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
