/*
 * Keeps login credentials in the app's shared preferences and builds auth tokens from them.
 * updateCredentials saves whatever keys the Bundle holds, ends the initial state, posts an event
 * when the end-user id changes and asks the remote API whether the alternate backend flag applies.
 * Token getters read the preferences back and throw a ProvisioningException carrying the login
 * Intent whenever a needed value is missing or empty. check fails until credentials have been
 * saved at least once after the last clearCredentials.
 */
package be.mt.corelib.provisioning.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.token.AuthToken;
import be.mt.corelib.provisioning.auth.token.EuidToken;
import be.mt.corelib.provisioning.auth.token.KeyholeToken;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class SupportAuthManager extends AuthManager {
	/**
	 * Posts EnduserIDChangedEvent on the default bus to subscribers elsewhere in the app.
	 */
	private EventBus mEventBus = EventBus.getDefault();

    public static class EnduserIDChangedEvent
    {
        public String value;

        public EnduserIDChangedEvent(String euId)
        {
            value = euId;
        }
    }
    
    /*
     * Strings used as key:value pair to save credentials.
     */
    public static final String CREDENTIAL_USERNAME     = "SupportAuthManager.CREDENTIAL_USERNAME";
    public static final String CREDENTIAL_PASSWORD     = "SupportAuthManager.CREDENTIAL_PASSWORD";
    public static final String CREDENTIAL_EUID         = "SupportAuthManager.CREDENTIAL_EUID";
    public static final String CREDENTIAL_XMPP_PASSWORD= "SupportAuthManager.CREDENTIAL_XMPP_PASSWORD";
    
    /**
     * Boolean to be saved in shared prefs to indicate whether the account is just created or not.
     */
    public static final String KEY_SUPPORT_AUTH_INITIAL_STATE = "SupportAuthManager.PREFERENCE_INITIAL_STATE";
    
    /*
     * Shared preference keys.
     */
    private static final String PREF_USER = "account.user";
    private static final String PREF_PASS = "account.pass";
    private static final String PREF_EU_ID = "account.euid";
    private static final String PREF_XMPP = "account.xmpp";
    private static final String PREF_USE_KAZOO = "use_kazoo";

    public static boolean isKazooEnabled(Context ctx)
    {
        // Defaults to false until updateCredentials has stored a result from the remote API.
        return Prefs.getPrefs(ctx).getBoolean(PREF_USE_KAZOO, false);
    }

    protected final RemoteApiProvider mRemote;
    protected Context mContext;
    private Class<?> mLoginActivityClass;

    public SupportAuthManager(Context context, RemoteApiProvider remote, Class<?> loginActivityClass) {
        mContext = context;
        mRemote = remote;
        mLoginActivityClass = loginActivityClass;
    }

    @SuppressWarnings("unchecked")
    public <T extends AuthToken> T getAuthToken(Class<T> authTokenClass) throws ProvisioningException, IOException {
        T token = null;
        // Matches exact classes with ==, so subclasses of these token types fall through to the
        // RuntimeException.
        if (authTokenClass == OspreyToken.class) {
            token = authTokenClass.cast(getOspreyToken());
        } else if (authTokenClass == KeyholeToken.class) {
            token = authTokenClass.cast(getKeyholeToken());
        } else if (authTokenClass == EuidToken.class) {
            token = authTokenClass.cast(getEuidToken());
        } else {
            throw new RuntimeException("Auth token type not supported on the current AuthManager implementation");
        }
        return token;
    }


    public void check() throws ProvisioningException {
        // The default true makes a missing key count as not provisioned, so both a fresh install
        // and a state after clearCredentials send the user to login.
        if (Prefs.getPrefs(mContext).getBoolean(KEY_SUPPORT_AUTH_INITIAL_STATE, true)) {
            throw new ProvisioningException(getIntent());
        }
    }

    @Override
    public void invalidateAuthToken(Class<? extends AuthToken> authTokenClass) {
        // Every token type is backed by the same stored credentials, so invalidating any of them
        // clears all.
        clearCredentials();
    }

    /**
     * Removes all support account related shared preferences.
     */
    @Override
    public void clearCredentials() {
        SharedPreferences.Editor edit = Prefs.getPrefs(mContext).edit();
        edit.remove(KEY_SUPPORT_AUTH_INITIAL_STATE);
        edit.remove(PREF_USER);
        edit.remove(PREF_PASS);
        edit.remove(PREF_EU_ID);
        edit.commit();
    }

    @Override
    public void updateCredentials(Bundle credentials) {
        SharedPreferences prefs = Prefs.getPrefs(mContext);
        SharedPreferences.Editor edit = Prefs.getPrefs(mContext).edit();
        
        // Saving any credentials marks the account as set up, even if the Bundle holds no keys.
        edit.putBoolean(KEY_SUPPORT_AUTH_INITIAL_STATE, false);
        
        if (credentials.containsKey(CREDENTIAL_USERNAME)) {
            edit.putString(PREF_USER, credentials.getString(CREDENTIAL_USERNAME));
        }
        if (credentials.containsKey(CREDENTIAL_PASSWORD)) {
            edit.putString(PREF_PASS, credentials.getString(CREDENTIAL_PASSWORD));
        }
        if (credentials.containsKey(CREDENTIAL_EUID)) {
            String euid = credentials.getString(CREDENTIAL_EUID);
            edit.putString(PREF_EU_ID, euid);
            // Posted before the commit below, so subscribers get the new id from the event.
            mEventBus.post(new EnduserIDChangedEvent(euid));
        }
        if (credentials.containsKey(CREDENTIAL_XMPP_PASSWORD)) {
            edit.putString(PREF_XMPP, credentials.getString(CREDENTIAL_XMPP_PASSWORD));
        }
        // This commit must come first: getOspreyToken reads the username and password back from
        // preferences.
        edit.commit();

        // Reset to false so that a failed remote call below still leaves a defined value.
        edit.putBoolean(PREF_USE_KAZOO, false);

        try {
            OspreyToken ospreyToken = getOspreyToken();
            if (ospreyToken != null) {
                String username = ospreyToken.getUsername();
                String password = ospreyToken.getPasswordHash();
                if (username != null && password != null) {
                    boolean isNeedUseKazoo = mRemote.getKazooApi().isNeedUseKazoo(username, password);
                    edit.putBoolean(PREF_USE_KAZOO, isNeedUseKazoo);

                    if (!prefs.getBoolean("pushwoosh.call_with_key_sent", false)) {
                        // Runs only while the preference flag read above is unset; the returned
                        // identities are not used here.
                        mRemote.getIdentityApi().myIdentities(ospreyToken.getUsername(), ospreyToken.getPasswordHash());
                    }
                }
            }
        } catch (Exception e) {
            // Remote failures are swallowed, so saving credentials never fails on network errors.
            e.printStackTrace();
        }

        edit.commit();
    }

    @Override
    public Intent getIntent() { 
        // The login activity class is supplied by the caller.
        Intent result = new Intent(mContext, mLoginActivityClass);
        // NEW_TASK is needed because mContext may not be an Activity, and starting an activity
        // from another Context requires it.
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return result;
    }
    
    
    /*
     * *** Private methods *****
     */
    
    
    private String getUsername(SharedPreferences prefs) throws ProvisioningException{
    	// Each of these readers treats null and empty alike and throws with the login Intent.
    	String result = prefs.getString(PREF_USER, null);
    	    if (result == null || result.equals("")) {
    	        throw new ProvisioningException(getIntent());
    	    }   
    	return result;
    }
    
    private String getPassword(SharedPreferences prefs) throws ProvisioningException{
	    String result = prefs.getString(PREF_PASS, null);
	    if (result == null || result.equals("")) {
	        throw new ProvisioningException(getIntent());
	    }        
	    return result;
	}   
    
    private String getEuid(SharedPreferences prefs) throws ProvisioningException{
	    String result = prefs.getString(PREF_EU_ID, null);
	    if (result == null || result.equals("")) {
	        throw new ProvisioningException(getIntent());
	    }        
	    return result;
	}
    
    private String getXmppPassword(SharedPreferences prefs) throws ProvisioningException{
	    String result = prefs.getString(PREF_XMPP, null);
	    if (result == null || result.equals("")) {
	        throw new ProvisioningException(getIntent());
	    }        
	    return result;
	}

    private OspreyToken getOspreyToken() throws ProvisioningException, IOException{
        SharedPreferences prefs = Prefs.getPrefs(mContext);
    	String username = getUsername(prefs);
        String password = getPassword(prefs);
        
        return new OspreyToken(username, password);
    }

    private KeyholeToken getKeyholeToken() throws ProvisioningException,
            IOException {
        SharedPreferences prefs = Prefs.getPrefs(mContext);
        
        String username = getUsername(prefs);
        String password = getPassword(prefs);        
    	String endUserId = getEuid(prefs);
    	String xmppPassword = getXmppPassword(prefs);
        // The XMPP login is derived from the end-user id; an id of 42 gives "enduser_42".
        String xmppUsername = "enduser_" + endUserId;        
        // Argument order is XMPP user, XMPP password, account password, then account username.
        return new KeyholeToken(xmppUsername, xmppPassword, password, username);
    }

    private EuidToken getEuidToken() throws ProvisioningException, IOException {
        SharedPreferences prefs = Prefs.getPrefs(mContext);
        
        // Needs only the end-user id; username and password may be absent.
        String euid = getEuid(prefs);        
        
        return new EuidToken(euid);
    }
}
