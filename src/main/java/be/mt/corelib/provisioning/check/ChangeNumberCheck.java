/*
 * Drives a change of the user's telephone-number identity against the remote identity and
 * verification services, authenticating every remote call with the username and password hash of
 * the OspreyToken from the AuthManager. changeNumber registers the number and, when it still needs
 * verifying, hands back an Intent for ChangeNumberVerificationActivity inside a
 * ChangeNumberException. requestSmsCode then sends codes and verifyIdentity submits the one the
 * user enters, while a number that is already verified is switched to directly as the calling
 * identity. Remote failures are folded into ChangeNumberException, and a credentials failure in
 * changeNumber, verifyIdentity or doChangeIdentity also invalidates the stored OspreyToken. SMS
 * requests are capped by a counter kept in the default shared preferences.
 */
package be.mt.corelib.provisioning.check;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.Identity;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.activity.ChangeNumberVerificationActivity;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.IdentityApi;
import be.mt.corelib.remote.api.VerificationApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityRejectedException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.NackException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;
import be.mt.corelib.util.TelephonyUtil;

import java.io.IOException;

public class ChangeNumberCheck extends ProvisioningCheck {

    /**
     * Used by the four-argument constructor: with 6, requestSmsCode lets six requests succeed and
     * refuses the seventh.
     */
    protected static final int DEFAULT_MAX_SMS_REQUEST_COUNT = 6;

    /**
     * Upper bound on successful SMS code requests, compared with the persisted counter before each
     * new request.
     */
    protected final int mMaxSmsRequestCount;

    protected static final String PREFERENCES_NAME = "ChangeNumberCheck.PREFERENCES";

    private static final String IDENTITY_TYPE_TEL = "TEL";

    /**
     * Key of the persisted request counter, read and written through the default shared
     * preferences by the static accessors below.
     */
    private static final String KEY_CHANGE_NUMBER_CODE_REQUEST_COUNT = "ChangeNumberCheck.PREFERENCE_CODE_REQUEST_COUNT";

    private final Context mContext;
    private final AuthManager mAuthManager;
    private final RemoteApiProvider mRemote;
    private final AppInfo mAppInfo;

    public ChangeNumberCheck(Context context, AuthManager authManager, RemoteApiProvider remote, AppInfo appInfo) {
        this(context, authManager, remote, appInfo, DEFAULT_MAX_SMS_REQUEST_COUNT);
    }

    public ChangeNumberCheck(Context context, AuthManager authManager,
                             RemoteApiProvider remote, AppInfo appInfo, int maxSmsRequests) {
        mContext = context;
        mAuthManager = authManager;
        mMaxSmsRequestCount = maxSmsRequests;
        mRemote = remote;
        mAppInfo = appInfo;
    }

    /**
     * Ends normally only when the number was already verified and the identity switch succeeded;
     * every other outcome, including the normal one where a verification code is still needed,
     * leaves through ChangeNumberException.
     */
    public void changeNumber(String number, ProvisioningManager provisioningManager)
            throws ChangeNumberException, LogoutException, NackException, IdentityRejectedException, IOException {
        try {
            addIdentity(number);
            Intent verificationIntent = getVerificationIntent(number);
            // The expected path for a new or still-unverified number: the exception carries the
            // Intent the caller must start so the user can enter the SMS code, and it is not
            // caught by the handlers below.
            throw new ChangeNumberException(verificationIntent);
        } catch (CredentialsException e) {
            // The token was refused, so it is dropped here and the failure is reported without an
            // Intent.
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new ChangeNumberException();
        } catch (IdentityAreadyVerifiedException e) {
            // No SMS step is needed when the number is verified already, so the calling identity
            // is changed at once.
            doChangeIdentity(number);
        } catch (WrongFixedCliException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (ProvisioningException e) {
            throw new ChangeNumberException();
        }
    }

    /**
     * An already verified identity ends without throwing, so the caller cannot tell it apart from
     * success.
     */
    public void verifyIdentity(String mIdentity, String verificationCode) throws ChangeNumberException, VerificationCheck.VerificationException, NackException, IOException {
        try {
            OspreyToken authToken = mAuthManager.getAuthToken(OspreyToken.class);
            VerificationApi verificationApi = mRemote.getVerificationApi();
            verificationApi.verifyIdentityWithCode(authToken.getUsername(), authToken.getPasswordHash(), verificationCode, IDENTITY_TYPE_TEL, mIdentity);
        } catch (CredentialsException e) {
            // FIXME Handle this case properly: no credentials, invalid credentials and expired credentials are not treated properly
            // Invalidate OSPREY authorization key because auth key is no longer valid: we must force the user to log in again
            e.printStackTrace();
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new ChangeNumberException();
        } catch (WrongCodeException e) {
            // The provided could not be verified; let the user re-enter the code
            throw new VerificationCheck.VerificationException(null, VerificationCheck.VerificationException.Reason.WRONG_CODE);
        } catch (IdentityNotFoundException e) {
            // No such MSISDN
            throw new ChangeNumberException();
        } catch (IdentityAreadyVerifiedException e) {
            // The identity is already verified; nothing to do
        } catch (IdentityVerificationExpiredException e) {
            // The identity verification is already expired; restart change number process
            throw new ChangeNumberException();
        } catch (MaxAttemptsException e) {
            // The user cannot retry anymore
            // FIXME Handle this case properly
            throw new VerificationCheck.VerificationException(null, VerificationCheck.VerificationException.Reason.MAX_ATTEMPTS);
        } catch (WrongFixedCliException e) {
            throw new ChangeNumberException();
        } catch (ProvisioningException e) {
            throw new ChangeNumberException();
        }
    }

    /**
     * Checks the persisted counter against mMaxSmsRequestCount before contacting the server, and
     * only a request that completes raises the counter by one.
     */
    public void requestSmsCode(String number) throws MaxCodeRequestsChangeNumberException, ChangeNumberException, IOException {
        mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int requestCount = getCodeRequestCount(mContext);

        // The comparison is >=, so with a limit of 6 the counts 0 to 5 pass and a stored count of
        // 6 throws without a remote call.
        if (requestCount >= mMaxSmsRequestCount) {
            throw new MaxCodeRequestsChangeNumberException(mMaxSmsRequestCount);
        }

        try {
            requestCodeForIdentity(number);
        } catch (CredentialsException e) {
            // FIXME Handle this case properly: no credentials, invalid credentials and expired credentials are not treated properly
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (IdentityAreadyVerifiedException e) {
            // Normally not possible; pretend identity doesn't exist
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (IdentityNotFoundException e) {
            // Normally not possible; pretend identity doesn't exist
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (IdentityExistsException e) {
            // Normally not possible; pretend identity doesn't exist
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (WrongFixedCliException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (ProvisioningException e) {
            throw new ChangeNumberException();
        }
        // Runs only after requestCodeForIdentity returned, because every catch above throws;
        // failed requests therefore do not use up the allowance. This class only raises the
        // counter, and lowering it is left to callers of setCodeRequestCount.
        setCodeRequestCount(mContext, requestCount + 1);
    }

    /**
     * An IdentityExistsException is swallowed so that a number already registered but not yet
     * verified continues like a fresh registration and changeNumber still returns the verification
     * Intent.
     */
    private void addIdentity(String mIdentity) throws CredentialsException, IdentityAreadyVerifiedException, WrongFixedCliException, NackException, IOException, ProvisioningException {
        try {
            OspreyToken authToken = mAuthManager.getAuthToken(OspreyToken.class);
            IdentityApi identityApi = mRemote.getIdentityApi();
            identityApi.addIdentity(authToken.getUsername(), authToken.getPasswordHash(), IDENTITY_TYPE_TEL, mIdentity, true, mAppInfo.flavour, "SMS");
        } catch (IdentityExistsException e) {
            // The identity already in the system but not verified; continue with addIdentity process
        }
    }

    private void requestCodeForIdentity(String mIdentity) throws CredentialsException, IdentityAreadyVerifiedException, IdentityNotFoundException, IdentityExistsException, WrongFixedCliException, IOException, ProvisioningException {
        // Fetched before any remote call, so a missing or refused token surfaces as
        // CredentialsException to requestSmsCode.
        OspreyToken authToken = mAuthManager.getAuthToken(OspreyToken.class);

        if (!TelephonyUtil.hasTelephonyStack(mContext)) {
        }

        // Software version of this app
        String softwareProductID = mAppInfo.versionName;

        VerificationApi verificationApi = mRemote.getVerificationApi();
        // The app's versionName travels as the software product id alongside the TEL identity.
        verificationApi.requestVerificationSmsForIdentity(authToken.getUsername(), authToken.getPasswordHash(), IDENTITY_TYPE_TEL, mIdentity, softwareProductID);
    }

    /**
     * Used only from changeNumber once the number is known to be verified; it sets the TEL
     * identity as the account's calling identity and maps credentials, parameter and other
     * provisioning failures to ChangeNumberException without an Intent.
     */
    private void doChangeIdentity(String identity) throws ChangeNumberException, LogoutException, NackException, IdentityRejectedException, IOException {
        try {
            OspreyToken authToken = mAuthManager.getAuthToken(OspreyToken.class);
            IdentityApi identityApi = mRemote.getIdentityApi();
            Identity newIdentity = new Identity(IDENTITY_TYPE_TEL, identity);

            identityApi.changeMyCallingIdentity(authToken.getUsername(), authToken.getPasswordHash(), newIdentity);
        } catch (CredentialsException e) {
            // FIXME Handle this case properly: no credentials, invalid credentials and expired credentials are not treated properly
            // Invalidate OSPREY authorization key because auth key is no longer valid: we must force the user to log in again
            e.printStackTrace();
            // Same handling as in changeNumber: the refused token is invalidated before the
            // failure is reported.
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new ChangeNumberException();
        } catch (InvalidParametersException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (ProvisioningException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        }
    }

    /**
     * The number is passed under a literal extra key, which the verification screen must read with
     * exactly the same string.
     */
    private Intent getVerificationIntent(String number) {
        Intent i = new Intent(mContext, ChangeNumberVerificationActivity.class);
        i.putExtra("ChangeNumberVerificationActivity.EXTRA_IDENTITY_NUMBER", number);
        return i;
    }

    /**
     * Not part of the provisioning flow; all work here is started by explicit calls from the UI.
     */
    @Override
    public void onProvisioning(ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
        // Nothing to do
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager provisioningManager) throws ProvisioningException {
        // Nothing to do
    }

    /**
     * Leaves the persisted SMS request counter untouched.
     */
    @Override
    public void onReset(ProvisioningManager provisioningManager) {

    }

    /**
     * Uses commit, so the counter is written synchronously before the next call can read it.
     */
    public static void setCodeRequestCount(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_CHANGE_NUMBER_CODE_REQUEST_COUNT, value).commit();
    }

    /**
     * Returns 0 when no request has been counted yet.
     */
    public static int getCodeRequestCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CHANGE_NUMBER_CODE_REQUEST_COUNT, 0);
    }

    /**
     * Carries the configured limit, not the current count, despite what the getter name suggests.
     */
    public class MaxCodeRequestsChangeNumberException extends Exception {

        private static final long serialVersionUID = -1647068024270538374L;
        private final int mMaxRequests;

        public MaxCodeRequestsChangeNumberException(int maxRequests) {
            mMaxRequests = maxRequests;
        }

        public int getRequestsCount() {
            return mMaxRequests;
        }
    }

    /**
     * A null Intent means the change failed; a non-null one, from changeNumber, means the user
     * must continue on the verification screen.
     */
    public class ChangeNumberException extends Exception {
        private static final long serialVersionUID = 1L;
        private final Intent mIntent;

        public ChangeNumberException() {
            this(null);
        }

        public ChangeNumberException(Intent intent) {
            mIntent = intent;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }

    public class LogoutException extends Exception {
        private static final long serialVersionUID = 1L;

        public LogoutException(String message) {
            super(message);
        }
    }
}
