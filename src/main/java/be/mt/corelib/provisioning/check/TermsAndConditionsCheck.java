package be.mt.corelib.provisioning.check;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.TermsAndCondition;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;
import be.mt.corelib.sync.Syncable;

import java.io.IOException;

/**
 * Keeps a cached copy of the terms with its timestamp and locale, plus the timestamp the user
 * accepted. Provisioning is blocked until these two timestamps match.
 */
public class TermsAndConditionsCheck extends ProvisioningCheck implements Syncable {

    /**
     * The empty string never equals a stored cached timestamp, so setting it forces the user to
     * accept again.
     */
    private static final String INITIAL_ACCEPTED_TIMESTAMP = "";
    /**
     * Timestamp telling us the delta of the user, if this is "0" then
     * we're synchronizing for the first time and should get the full contracts
     */
    private static final String INITIAL_TIMESTAMP = "0";
    private final String KEY_TERMS_AND_CONDITIONS_NAME = "TermsAndConditionsCheck.PREFERENCES";
    private final String KEY_TERMS_AND_CONDITIONS_TERMS = "PREFERENCE_TERMS";
    /**
     * The timestamp for the cached terms and conditions. This is used to support updates to the terms and conditions
     * that are not in the provisioning flow, but updated occasionally only.
     */
    private final String KEY_TERMS_AND_CONDITIONS_TIMESTAMP = "PREFERENCE_TIMESTAMP";
    /**
     * The timestamp for the T&C's that the user accepted. This can be the same as the cached version indicated by
     * <code>KEY_TERMS_AND_CONDITIONS_TIMESTAMP</code> but need not be. If the user uses an new phone, he needs to agree again
     * before continuing with this app.
     */
    private final String KEY_TERMS_AND_CONDITIONS_ACCEPTED_TIMESTAMP = "PREFERENCE_ACCEPTED_TIMESTAMP";
    private final String KEY_LOCALE = "PREFERENCE_LOCALE";
    private TermsAndCondition termsAndCondition;
    private RemoteApiProvider mRemote;
    private AppInfo mAppInfo;
    private AuthManager mAuthManager;
    protected Context mContext;
    protected Class<? extends Activity> mTermsAndConditionsActivityClass;

    public TermsAndConditionsCheck(Context context, Class<? extends Activity> termsAndConditionsActivityClass,
                                   RemoteApiProvider remote, AppInfo appInfo, AuthManager authManager) {
        mContext = context;
        mTermsAndConditionsActivityClass = termsAndConditionsActivityClass;
        mRemote = remote;
        mAppInfo = appInfo;
        mAuthManager = authManager;
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager provisioningManager) throws ProvisioningException {
        // Null means nothing has been recorded since install or reset, not that the user declined.
        String acceptedElectronicContractTimestamp = getAcceptedTimestamp();

        if (acceptedElectronicContractTimestamp == null) {
            String cachedTimestamp = getLastCachedTimestamp();
            // On first run the current cached version counts as accepted. With nothing cached both
            // values are "0", so no acceptance screen is shown.
            setAcceptedTimestamp(cachedTimestamp);
            acceptedElectronicContractTimestamp = cachedTimestamp;
        } else {
            // there is already an accepted T&C
        }
        // Any mismatch, including the empty forced value, sends the user to the terms activity
        // through the exception.
        if (!acceptedElectronicContractTimestamp.equals(getLastCachedTimestamp())) {
            throw new ProvisioningException(new Intent(mContext, mTermsAndConditionsActivityClass));
        }
    }

    @Override
    public void onProvisioning(ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
        try {
            // When the server reports the terms are up to date, the cached copy stays as it is.
            updateTerms();
        } catch (TermsAndConditionUpToDateException e) {
            // continue provisioning
            // onProvisioningCheck will take care of the acceptance flow if there are T&C's
        }
        // in the provisioning flow, the user must accept the T&C's every time
        setAcceptedTimestamp(INITIAL_ACCEPTED_TIMESTAMP);
        // Run after clearing acceptance so this step always ends with the terms screen unless
        // acceptance was null.
        onProvisioningCheck(provisioningManager);
    }

    @Override
    public void onReset(ProvisioningManager provisioningManager) {
        // To avoid removing local data purely on the timestamp + accept state, all cache must be removed
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(KEY_TERMS_AND_CONDITIONS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_TERMS_AND_CONDITIONS_TIMESTAMP);
        editor.remove(KEY_TERMS_AND_CONDITIONS_ACCEPTED_TIMESTAMP);
        editor.remove(KEY_LOCALE);
        editor.remove(KEY_TERMS_AND_CONDITIONS_TERMS);
        editor.commit();
    }

    @Override
    public void sync(AuthManager authManager) throws ProvisioningException, IOException {
        // No events in terms and conditions
        // Events from TermsAndConditionsIncompleteActivity (when the user agrees)
        // From the onProvisioning of this check
        // That's complications enough to not add them to the syncable once more
    }

    @Override
    public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
        try {
            updateTerms();
        } catch (TermsAndConditionUpToDateException e) {
            // ignore
        }
    }

    public void updateTerms() throws TermsAndConditionUpToDateException, IOException {
        // Comparing against a null stored locale counts as a change, so the first run fetches
        // everything.
        boolean localeChanged = !(mAppInfo.locale.equals(getTermsLocale()));
        // A changed locale sends "0" to ask for the full contract instead of a delta since the
        // cached timestamp.
        String timestamp = localeChanged ? INITIAL_TIMESTAMP
                : getLastCachedTimestamp();

        TermsAndCondition remoteTerms = mRemote.getTermsAndConditionApi().getCurrentTerms(mAppInfo.flavour, mAppInfo.locale, timestamp);

        // no exception, terms have been retrieved
        saveTerms(remoteTerms);
        // Terms in a new language must be accepted again even if their timestamp is unchanged.
        if (localeChanged) {
            // we will need to ask the user to accept the new terms
            setAcceptedTimestamp(INITIAL_ACCEPTED_TIMESTAMP);
        } else {
            // no accepted timestamp to set
        }
    }

    private void saveTerms(TermsAndCondition terms) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(KEY_TERMS_AND_CONDITIONS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TERMS_AND_CONDITIONS_TERMS, terms.terms);
        // The timestamp is stored as text so it can be compared with the accepted value using
        // equals.
        editor.putString(KEY_TERMS_AND_CONDITIONS_TIMESTAMP, terms.timestamp + "");
        editor.putString(KEY_LOCALE, mAppInfo.locale);
        editor.commit();
    }

    /**
     * Marks the cached version as accepted, then reruns the provisioning checks and returns the
     * next intent the manager gives.
     */
    public Intent accept(ProvisioningManager provisioningManager)
            throws ProvisioningException {
        // update the accepted timestamp to the cached timestamp
        // request the provisioningManager to continue with the provisioning flow
        String cachedTimestamp = getLastCachedTimestamp();
        setAcceptedTimestamp(cachedTimestamp);
        return provisioningManager.check();
    }

    public String getCachedTermsAndConditions() {
        return mContext.getSharedPreferences(KEY_TERMS_AND_CONDITIONS_NAME, Context.MODE_PRIVATE).getString(KEY_TERMS_AND_CONDITIONS_TERMS, null);
    }

    private String getLastCachedTimestamp() {
        // Defaults to "0" so a device with no cache still has a value to compare against.
        return mContext.getSharedPreferences(KEY_TERMS_AND_CONDITIONS_NAME, Context.MODE_PRIVATE).getString(KEY_TERMS_AND_CONDITIONS_TIMESTAMP, INITIAL_TIMESTAMP);
    }

    private String getAcceptedTimestamp() {
        return mContext.getSharedPreferences(KEY_TERMS_AND_CONDITIONS_NAME, Context.MODE_PRIVATE).getString(KEY_TERMS_AND_CONDITIONS_ACCEPTED_TIMESTAMP, null);
    }

    private String getTermsLocale() {
        return mContext.getSharedPreferences(KEY_TERMS_AND_CONDITIONS_NAME, Context.MODE_PRIVATE).getString(KEY_LOCALE, null);
    }

    private void setAcceptedTimestamp(String timestamp) {
        mContext.getSharedPreferences(KEY_TERMS_AND_CONDITIONS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TERMS_AND_CONDITIONS_ACCEPTED_TIMESTAMP, timestamp).commit();
    }
}
