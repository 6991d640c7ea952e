/*
 * Verification step of provisioning for a phone identity. onProvisioningCheck passes once the
 * stored state says verified; otherwise it throws, with FirstCodeRequestException when no code has
 * been requested yet and a plain ProvisioningException carrying the base intent after that.
 * doRequestCode and doVerifyCode each get an OspreyToken from the auth manager, which can trigger
 * its deferred login, and use the cached phone number to pick the identity. A credentials error
 * clears the stored credentials and throws with the auth manager's intent.
 */
package be.mt.fourtalk.provisioning.check;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.Identity;
import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.provisioning.check.VerificationCheck;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.VerificationApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;
import be.mt.fourtalk.activity.VerificationCodeActivity;
import be.mt.fourtalk.provisioning.auth.FourTalkAuthManager;

import java.io.IOException;
import java.util.List;

public class FourtalkVerificationCheck extends VerificationCheck {

    /**
     * The same object as the base class's auth manager, cast, so the constructor needs a
     * FourTalkAuthManager and any other AuthManager fails with ClassCastException.
     */
    private FourTalkAuthManager mAuthManager;

    public FourtalkVerificationCheck(Context c, AuthManager authManager, RemoteApiProvider remote) {
        super(c, authManager, remote, BaseApplication.App.AppInfo, VerificationCodeActivity.class, null);
        this.mAuthManager = (FourTalkAuthManager) authManager;
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager provisioningManager) throws ProvisioningException {
        // Verified state and the code request count are both read from this private preferences
        // file.
        SharedPreferences prefs = mContext.getSharedPreferences("VerificationCheck.PREFERENCES", Context.MODE_PRIVATE);
        if (isVerified(prefs)) {
            return;
        }
        int requests = super.getCodeRequestCount(prefs);
        // With a count of zero the step throws FirstCodeRequestException, which opens the code
        // screen directly; a count of two, say, throws with getIntent() instead.
        if (requests == 0) {
            throw new FirstCodeRequestException(mContext);
        }

        throw new ProvisioningException(getIntent());
    }

    @Override
    protected void doRequestCode() throws AlreadyVerifiedException, ProvisioningException, IOException {
        try {
            // The first token request may run the login deferred by updateCredentials, so login
            // failures can surface here.
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);

            VerificationApi verificationApi = mRemote.getVerificationApi();

            // No cached number, as after a plain login, requests a code for the account as it is;
            // a cached number requests one for a TEL identity with that number.
            if (mAuthManager.getPhoneNumber() == null) {
                verificationApi.requestVerificationSms(token.getUsername(), token.getPasswordHash(), true, mAppInfo.flavour);
            } else {
                verificationApi.requestVerificationSmsForIdentity(token.getUsername(), token.getPasswordHash(), "TEL",
                        mAuthManager.getPhoneNumber(), mAppInfo.flavour);
            }
        } catch (CredentialsException e) {
            mAuthManager.clearCredentials();
            throw new ProvisioningException(mAuthManager.getIntent(), e);
        } catch (WrongFixedCliException e) {
            // These three errors are printed only, and the method then returns normally.
            e.printStackTrace();
        } catch (IdentityNotFoundException e) {
            e.printStackTrace();
        } catch (IdentityExistsException e) {
            e.printStackTrace();
        } catch (IdentityAreadyVerifiedException e) {
            // Reported through the base class's own exception type so it can treat the step as
            // already done.
            throw new AlreadyVerifiedException();
        }
    }

    @Override
    protected void doVerifyCode(String code) throws ProvisioningException, IOException {
        String phoneNr = mAuthManager.getPhoneNumber();

        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            // With no cached number, the first call identity with a non-empty value is used;
            // identities valued "" and "x" give "x". If none qualifies, the empty or null number
            // is still sent.
            if (TextUtils.isEmpty(phoneNr)) {
                ServiceIdentity serviceIdentity = mRemote.getIdentityApi().myIdentities(token.getUsername(), token.getPasswordHash());
                List<Identity> callIdentities = serviceIdentity.getCallIdentities();

                for (Identity identity : callIdentities) {
                    if (!TextUtils.isEmpty(identity.value)) {
                        phoneNr = identity.value;
                        break;
                    }
                }
            }
            VerificationApi verificationApi = mRemote.getVerificationApi();

            verificationApi.verifyIdentityWithCode(token.getUsername(), token.getPasswordHash(), code, "TEL", phoneNr);
        } catch (CredentialsException e) {
            mAuthManager.clearCredentials();
            throw new ProvisioningException(mAuthManager.getIntent(), e);
        } catch (IdentityAreadyVerifiedException e) {
            // the identity was already verified
        } catch (IdentityVerificationExpiredException e) {
            throw new VerificationException(getIntent(), VerificationException.Reason.IDENTITY_VERIFICATION_EXPIRED);
        } catch (IdentityNotFoundException e) {
            throw new VerificationException(getIntent(), VerificationException.Reason.IDENTITY_NOT_FOUND);
        } catch (MaxAttemptsException e) {
            throw new VerificationException(getIntent(), VerificationException.Reason.MAX_ATTEMPTS);
        } catch (WrongFixedCliException e) {
            throw new VerificationException(getIntent(), VerificationException.Reason.IDENTITY_VERIFICATION_EXPIRED);
        } catch (WrongCodeException e) {
            // A wrong code with no attempts left reports MAX_ATTEMPTS; with two remaining it
            // reports WRONG_CODE.
            if (e.getRemaining() == 0) {
                throw new VerificationException(getIntent(), VerificationException.Reason.MAX_ATTEMPTS);
            } else {
                throw new VerificationException(getIntent(), VerificationException.Reason.WRONG_CODE);
            }
        }
    }

    /**
     * Inner class, so each instance holds its enclosing check; its intent goes straight to the
     * code entry screen, and callers can tell a first request from a later failure by its type.
     */
    public class FirstCodeRequestException extends ProvisioningException {
        public FirstCodeRequestException(Context c) {
            super(new Intent(c, VerificationCodeActivity.class));
        }

    }
}
