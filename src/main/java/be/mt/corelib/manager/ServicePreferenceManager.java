/*
 * Reads and changes the end user's service preferences through the remote preference API: an
 * on/off enduser preference, incoming calls, voicemail, call forwarding and promo codes. Every
 * public method first obtains a token through getOspreyToken and passes its username and password
 * hash. Rejected credentials are rethrown as IOException. activatePromoCode also lets the promo
 * code exceptions reach the caller unchanged, so the caller can tell an unknown code from one
 * already used.
 */
package be.mt.corelib.manager;

import be.mt.corelib.model.EnduserPreference;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.NoSuchPromoCodeException;
import be.mt.corelib.remote.exception.PromoCodeAlreadyUsedException;

import java.io.IOException;

public class ServicePreferenceManager {
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;
    
    public ServicePreferenceManager(RemoteApiProvider remote, AuthManager authManager) {
        mRemote = remote;
        mAuthManager = authManager;
    }

    /**
     * Sends the enable flag as the only setting alongside the credentials.
     */
    public void updateEnduserPreferences(boolean enable) throws IOException {
        OspreyToken token = getOspreyToken();

        try {
            mRemote.getPreferenceApi().updateEnduserPreferences(token.getUsername(), token.getPasswordHash(), enable);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        } 
    }    

    /**
     * Returns the remote result as received; an IOException from the remote call propagates
     * unchanged.
     */
    public final EnduserPreference getEnduserPreferences() throws IOException {
        OspreyToken token = getOspreyToken();

        try {
            return mRemote.getPreferenceApi().getEnduserPreferences(token.getUsername(), token.getPasswordHash());
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        } 
    }

    /**
     * Switching forwarding off takes no destination.
     */
    public void disableCallForwarding() throws IOException {
        OspreyToken token = getOspreyToken();

        try {
            mRemote.getPreferenceApi().disableCallForwarding(token.getUsername(), token.getPasswordHash());
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }
    }

    /**
     * The destination number is passed on as given, with no formatting or validation here.
     */
    public void enableCallForwarding(String destinationNr) throws IOException {       
        OspreyToken token = getOspreyToken();

        try {
            mRemote.getPreferenceApi().enableCallForwarding(token.getUsername(), token.getPasswordHash(),  destinationNr);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }
    }

    public void setIncomingCalls(boolean enable) throws IOException {
        OspreyToken token = getOspreyToken();
        
        try {
            mRemote.getPreferenceApi().setIncomingCalls(token.getUsername(), token.getPasswordHash(), enable);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }
    }

    public void setVoiceMail(boolean enable) throws IOException {
        OspreyToken token = getOspreyToken();

        try {
            mRemote.getPreferenceApi().setVoiceMail(token.getUsername(), token.getPasswordHash(), enable);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }
    }

    /**
     * Only CredentialsException is wrapped; the two promo code exceptions pass straight through to
     * the caller.
     */
    public void activatePromoCode(String promoCode) throws IOException , NoSuchPromoCodeException, PromoCodeAlreadyUsedException {
        OspreyToken token = getOspreyToken();

        try {
            mRemote.getPreferenceApi().activatePromoCode(token.getUsername(), token.getPasswordHash(), promoCode);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }
    }      

    /**
     * Shared by every public method. Both ProvisioningException and IOException from AuthManager
     * become a new IOException whose message names the original type and whose cause is the
     * original.
     */
    private OspreyToken getOspreyToken() throws IOException {
        try {
            return mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }        	
    }        
}
