/*
 * Keeps the user's account status (a State plus reason and code), fetched from the remote status
 * API and cached both in memory and in a private shared-preferences file. A remote fetch runs on
 * provisioning, on app-launch sync and on refresh, and each successful fetch overwrites both
 * caches. Reads through getData never touch the network: they return the in-memory copy or rebuild
 * it from preferences, falling back to an active status when nothing was ever saved. A credentials
 * failure during a fetch invalidates the stored token and surfaces as a ProvisioningException.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.model.Status;
import be.mt.corelib.model.Status.State;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.sync.Syncable;

import java.io.IOException;

/**
 * <p>Provider for the User's status (Active, Pending, Inactive).</p>
 */
public class UserStatusProvider extends BaseDataProvider<Status> implements Provisionable, Syncable {

    /**
     * Name of the preferences file; the three keys below name the state, reason and code entries
     * stored inside it.
     */
    private final String KEY_USER_STATUS_NAME = "UserStatusProvider" + ".PREFERENCES";
    private final String KEY_USER_STATUS_STATE = "UserStatusProvider" + ".PREFERENCES_STATUS_STATE";
    private final String KEY_USER_STATUS_REASON = "UserStatusProvider" + ".PREFERENCES_STATUS_REASON";
    private final String KEY_USER_STATUS_CODE = "UserStatusProvider" + ".PREFERENCES_STATUS_CODE";

    private final Context mContext;
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;

    /**
     * Last saved or loaded status; null until getStatus reads the preferences or saveStatus stores
     * a fetched one.
     */
    private Status mStatus;

    public UserStatusProvider(final Context context, final RemoteApiProvider remote, final AuthManager authManager) {
        super(Status.class);

        mContext = context;
        mRemote = remote;
        mAuthManager = authManager;
    }

    @Override
    public Status getData() {
        // Serves the cached value, so callers see the last fetched status until refresh or a sync
        // fetches a new one.
        return getStatus();
    }

    @Override
    public void refresh() throws IOException {
        try {
            updateStatus();
        } catch (ProvisioningException e) {
            // Wrapped so callers of refresh only deal with IOException; the cause still carries
            // the sign-in intent.
            throw new IOException(e);
        }
    }

    @Override
    public void onProvisioningCheck(final ProvisioningManager provisioningManager) throws ProvisioningException {
        /** Nothing to do */
    }

    @Override
    public void onProvisioning(final ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
        /** Get Status on Provisioning */
        updateStatus();
    }

    @Override
    public void onReset(final ProvisioningManager provisioningManager) {
        /** Nothing to do */
    }

    @Override
    public void sync(final AuthManager authManager) throws ProvisioningException, IOException {
        /** Nothing to do */
    }

    @Override
    public void syncOnAppLaunch(final AuthManager authManager) throws ProvisioningException, IOException {
        /** Get Status on Application Launch */
        updateStatus();
    }

    private void updateStatus() throws ProvisioningException, IOException {
        try {
            final OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            // Sends the token's username and password hash with the app's flavour and locale; an
            // IOException here propagates unchanged and leaves the saved status as it was.
            final Status status = mRemote.getStatusApi().getStatus(token.getUsername(), token.getPasswordHash(), BaseApplication.App.AppInfo.flavour, BaseApplication.App.AppInfo.locale);

            saveStatus(status);

        } catch (CredentialsException e) {
            // The rejected token is invalidated before rethrowing, and the ProvisioningException
            // carries the intent returned by mAuthManager.getIntent().
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new ProvisioningException(mAuthManager.getIntent(), e);
        }
    }

    private Status getStatus() {
        if (mStatus != null) {
            return mStatus;
        } else {
            // Mode 0 is Context.MODE_PRIVATE; all three strings are null when saveStatus has never
            // run.
            final SharedPreferences sharedPreferences = mContext.getSharedPreferences(KEY_USER_STATUS_NAME, 0);
            final String stateName = sharedPreferences.getString(KEY_USER_STATUS_STATE, null);
            final String reason = sharedPreferences.getString(KEY_USER_STATUS_REASON, null);
            final String code = sharedPreferences.getString(KEY_USER_STATUS_CODE, null);

            // A missing state maps to ACTIVE, so a fresh install reports an active user with null
            // reason and code.
            final State state = getStateByName(stateName);
            mStatus = initStatus(state, reason, code);

            return mStatus;
        }
    }

    private Status initStatus(final State state, final String reason, final String code) {
        switch (state) {
            case ACTIVE:
                return Status.getActiveStatus();
            case PENDING:
                return Status.getPendingStatus(reason, code);
            case INACTIVE:
                return Status.getInactiveStatus(reason, code);
            default:
                // Reached only for a State constant other than the three handled above.
                throw new RuntimeException();
        }
    }

    private State getStateByName(final String stateName) {
        if (stateName == null) {
            return State.ACTIVE;
        } else {
            // valueOf throws IllegalArgumentException for a stored name that matches no State
            // constant, for example after a constant is renamed.
            return State.valueOf(stateName);
        }
    }

    private void saveStatus(final Status status) {
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(KEY_USER_STATUS_NAME, 0);
        final Editor edit = sharedPreferences.edit();
        edit.putString(KEY_USER_STATUS_STATE, status.getState().name());
        edit.putString(KEY_USER_STATUS_REASON, status.getReason());
        edit.putString(KEY_USER_STATUS_CODE, status.getCode());
        // commit writes synchronously before the cache is replaced, so preferences and memory
        // agree once this returns; a null reason or code is stored and read back as null.
        edit.commit();
        mStatus = status;
    }
}
