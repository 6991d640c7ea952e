/*
 * Extends the preference-based auth manager with an Android system account of a fixed type.
 * Credentials stay in the parent; this class also needs an account to exist, or it throws a
 * ProvisioningException that points to the login screen. Saving credentials creates the account
 * when none exists, and clearing them removes every account of the type.
 */
package be.mt.corelib.provisioning.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.token.AuthToken;
import be.mt.corelib.remote.RemoteApiProvider;

import java.io.IOException;

public class AccountAuthManager extends SupportAuthManager {

    private final AccountManager mAccountManager;
    private final String mAccountType;
    private final String mAccountName;


    public AccountAuthManager(Context context, RemoteApiProvider remote, Class<?> loginActivityClass, String accountType, String accountName) {
        super(context, remote, loginActivityClass);
        mAccountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        mAccountType = accountType;
        mAccountName = accountName;
    }
    
    /**
     * Exactly one account is required: zero or several both throw with the login Intent.
     */
    public Account getAccount() throws ProvisioningException {
        Account[] mAccounts = mAccountManager.getAccountsByType(mAccountType);
        if (mAccounts.length != 1) {            
            throw new ProvisioningException(getIntent());
        } else {
            return mAccounts[0];
        }
    }

    @Override
    public <T extends AuthToken> T getAuthToken(Class<T> authTokenClass) throws ProvisioningException, IOException {
        Account[] mAccounts = mAccountManager.getAccountsByType(mAccountType);
        // Only "at least one" is checked here; the token itself still comes from the stored
        // preferences.
        if (mAccounts.length < 1) {
            throw new ProvisioningException(getIntent());
        }
        return super.getAuthToken(authTokenClass);
    }


    @Override
    public void check() throws ProvisioningException {
        // The parent's first-run check runs first, so a missing login is reported before a missing
        // account.
        super.check();
        Account[] mAccounts = mAccountManager.getAccountsByType(mAccountType);
        if (mAccounts.length < 1) {
            throw new ProvisioningException(getIntent());
        }
    }


    @Override
    public void clearCredentials() {
        super.clearCredentials();
        for (Account account: mAccountManager.getAccountsByType(mAccountType)) {
            mAccountManager.removeAccount(account, null, null);
        }
    }


    @Override
    public void updateCredentials(Bundle credentials) {
        // The account is created before the preferences are written, so later check calls find it.
        if (mAccountManager.getAccountsByType(mAccountType).length < 1) {
            addAccount();
        }
         super.updateCredentials(credentials);
    }
     
    /**
     * Creates an explicit account. This should happen on first-run
     * (when no account exists yet).
     */
    protected Account addAccount() {
        Account res = new Account(mAccountName, mAccountType);
        mAccountManager.addAccountExplicitly(res, null, null);
        return res;
    }
}
