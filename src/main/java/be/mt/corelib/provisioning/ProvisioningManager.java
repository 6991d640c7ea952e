/*
 * Coordinates an AuthManager, a list of Provisionable components and a list of ProvisioningCheck
 * objects through check, provision, credential-update and reset phases. Check and provision first
 * run the auth manager's check, then walk the provisionables and then the checks in the order they
 * were added. The first ProvisioningException stops the walk. On success most phases return an
 * Intent for the credentials-updated activity, while reset returns the auth manager's own intent.
 * When built with isAlwaysRunning, check starts KeepAliveService and reset stops it.
 */
package be.mt.corelib.provisioning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import be.mt.corelib.activity.MainActivityCore;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.EuidToken;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.provisioning.check.ProvisioningCheck;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.service.KeepAliveService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProvisioningManager {
    private final AuthManager mAuthManager;
    
    private final Context mContext;
    
    private final ArrayList<Provisionable> mProvisionables;
    
    private final List<ProvisioningCheck> mChecks;
    
    private final boolean mAlwaysRunning;

    private final Class<? extends MainActivityCore> mMainActivity;

    private final Class<? extends Activity> mCredentialsUpdatedActivity;


    public ProvisioningManager(AuthManager authManager, Context context, RemoteApiProvider remoteApi,
                               Class<? extends Activity> credentialsUpdatedActivity,
                               Class<? extends MainActivityCore> mainActivity){
        // Delegates with isAlwaysRunning false, so check and reset never touch KeepAliveService.
        this(authManager,context,remoteApi,credentialsUpdatedActivity,mainActivity,false);
    }

    public ProvisioningManager(AuthManager authManager, Context context, RemoteApiProvider remoteApi,
                               Class<? extends Activity> credentialsUpdatedActivity,
                               Class<? extends MainActivityCore> mainActivity,
                               boolean isAlwaysRunning){
        mProvisionables = new ArrayList<>();


        mAuthManager = authManager;
        mContext = context;

        mCredentialsUpdatedActivity = credentialsUpdatedActivity;
        mMainActivity = mainActivity;

        mChecks = new ArrayList<ProvisioningCheck>();
        mAlwaysRunning = isAlwaysRunning;
    }

    public void addCheck(ProvisioningCheck check){
        mChecks.add(check);
    }

    /**
     * Returns the first registered check that is an instance of clz, in insertion order, so an
     * instance of a subclass also matches. If none matches it throws an unchecked RuntimeException
     * instead of returning null.
     */
    public <T extends ProvisioningCheck> T getCheck(Class<T> clz){
        for (ProvisioningCheck check : mChecks){
            if (clz.isInstance(check)){
                return clz.cast(check);
            }
        }

        throw new RuntimeException("The ProvisioningManager doesn't contain any check of type: "
                + clz.toString());
    }

    public void addProvisionable(Provisionable provisionable){
        mProvisionables.add(provisionable);
    }
    
    /**
     * Order matters here: the checks are reset before the new credentials are stored, and
     * provision then runs against the new credentials. Only checks are reset, not provisionables.
     * If provision throws, the exception propagates and no intent is returned.
     */
    public Intent updateCredentials(Bundle args) throws ProvisioningException, IOException {
        // First, reset all checks.
        for (ProvisioningCheck check : mChecks){
            check.onReset(this);
        }
        
        mAuthManager.updateCredentials(args);
        provision();
        return new Intent(mContext, mCredentialsUpdatedActivity);
    }
    
    /**
     * Clears credentials and resets each provisionable, but not the checks. It then returns the
     * auth manager's intent as the next screen.
     */
    public Intent reset() {
        mAuthManager.clearCredentials();
        for(Provisionable provisionable : mProvisionables) {
            provisionable.onReset(this);
        }
        
        if (mAlwaysRunning){
            mContext.stopService(new Intent(mContext, KeepAliveService.class));
        }
        
        return mAuthManager.getIntent();
    }

    /**
     * The keep-alive service is started only after the auth check, every provisionable and every
     * check have passed without throwing.
     */
    public Intent check() throws ProvisioningException {
    	mAuthManager.check();
        for(Provisionable provisionable : mProvisionables) {
            provisionable.onProvisioningCheck(this);
        }
        
        for(ProvisioningCheck check : mChecks){
            check.onProvisioningCheck(this);
        }

        if (mAlwaysRunning){
            mContext.startService(new Intent(mContext, KeepAliveService.class));
        }
        
        return new Intent(mContext, mCredentialsUpdatedActivity);
    }

    public Intent getMainActivity(){
        return new Intent(mContext, mMainActivity);
    }
    /**
     * Uses the same order as check: auth first, then provisionables, then checks. Unlike check it
     * starts no service and returns nothing.
     */
    public void provision() throws ProvisioningException, IOException {
        mAuthManager.check();

        for(Provisionable provisionable : mProvisionables) {
            provisionable.onProvisioning(this);
        }

        for (ProvisioningCheck check : mChecks){
            check.onProvisioning(this);
        }
    }

    /* For convenience */
    
    public String getUsername(){
        // Stays empty if fetching the Osprey token throws either checked exception, because both
        // are swallowed here.
        String result = "";
        try {
            result = mAuthManager.getAuthToken(OspreyToken.class).getUsername();
        } catch (ProvisioningException e) {
        } catch (IOException e) {
        }
        return result;
    }

    public String getEndUserId(){
        // Returns the empty string if the EUID token lookup throws, in the same way as
        // getUsername.
        String result = "";
        try {
            result = mAuthManager.getAuthToken(EuidToken.class).getEuid();
        } catch (ProvisioningException e) {
        } catch (IOException e) {
        }
        return result;
    }
    
    public String getPasswordHash(){
        // Reads the hash from the same Osprey token as getUsername and returns the empty string on
        // either checked exception.
        String result = "";
        try {
            result = mAuthManager.getAuthToken(OspreyToken.class).getPasswordHash();
        } catch (ProvisioningException e) {
        } catch (IOException e) {
        }
        return result;
    }
}
