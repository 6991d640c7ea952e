package be.mt.fourtalk.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.check.ChangeNumberCheck;
import be.mt.corelib.provisioning.check.TermsAndConditionsCheck;
import be.mt.corelib.provisioning.check.VerificationCheck;
import be.mt.corelib.provisioning.exception.LoginException;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.ProvisioningApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.remote.exception.TelNotAcceptableException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.remote.exception.UserAlreadyExistsException;
import be.mt.fourtalk.activity.MainActivity;
import be.mt.fourtalk.activity.TermsAndConditionsActivity;
import be.mt.fourtalk.provisioning.auth.FourTalkAuthManager;
import be.mt.fourtalk.provisioning.check.FourtalkVerificationCheck;

import java.io.IOException;

/**
 * Adds a terms-and-conditions check and a phone verification check to the base provisioning flow,
 * and maps login failures to LoginException.
 */
public class FourTalkProvisioningManager extends ProvisioningManager {

	public static final String CREDENTIAL_PHONE = "FourTalkProvisioningManager.CREDENTIAL_PHONE";

	private final AuthManager mAuthManager;
	private final Context mContext;
	private final RemoteApiProvider mRemote;
	private TermsAndConditionsCheck mTermsAndConditionsCheck;
	private VerificationCheck mVerificationCheck;

	public FourTalkProvisioningManager(AuthManager authManager, RemoteApiProvider remote, Context c) {
		super(authManager, c, remote, MainActivity.class, MainActivity.class, true);
		this.mAuthManager = authManager;
		this.mContext = c;
		this.mRemote = remote;
		this.mTermsAndConditionsCheck = new TermsAndConditionsCheck(c,
				TermsAndConditionsActivity.class, remote,
				BaseApplication.App.AppInfo, authManager);
		this.mVerificationCheck = new FourtalkVerificationCheck(c, authManager, remote);
		// Checks are added in this order, terms first and then verification, so any ordering the
		// base class applies follows this order.
		addCheck(mTermsAndConditionsCheck);
		addCheck(mVerificationCheck);
		addCheck(new ChangeNumberCheck(c, authManager, remote, BaseApplication.App.AppInfo));
	}

	/**
	 * Turns a ProvisioningException whose cause is an unknown user or bad password into a
	 * LoginException with the matching reason. A max-devices cause is rethrown as itself so
	 * callers can catch it directly. Anything else is rethrown unchanged.
	 */
	public Intent updateCredentials(String username, String password) throws ProvisioningException, MaxDevicesException, IOException {
		try {
			// A login has no number of its own: a number cached by an earlier registration is dropped.
			((FourTalkAuthManager) mAuthManager).cachePhoneNr(null);
			Bundle credentials = FourTalkAuthManager.getCredentialsBundle(username, password);
			return updateCredentials(credentials);
		} catch (ProvisioningException e) {
			Throwable cause = e.getCause();
			if (cause instanceof UnknownUserException) {
				throw new LoginException(e.getIntent(), cause, LoginException.Reason.INVALID_USER);
			} else if (cause instanceof CredentialsException) {
				throw new LoginException(e.getIntent(), cause, LoginException.Reason.INVALID_PASSWORD);
			} else if (cause instanceof MaxDevicesException) {
				throw (MaxDevicesException) cause;
			} else {
				throw e;
			}
		}

	}

	/**
	 * Creates the account on the server, then logs in with the same credentials. Returns the main
	 * screen when provisioning succeeds, or the intent of the step that failed.
	 */
	public Intent register(String username, String password, String phone) throws IOException, UserAlreadyExistsException,
	TelNotAcceptableException {
		BaseApplication.App.Data.getListProviderForData(OspreyServer.class).refresh();

		((FourTalkAuthManager)mAuthManager).cachePhoneNr(phone);

		ProvisioningApi api = mRemote.getProvisioningApi();
		api.createEnduser(username, password, phone, BaseApplication.App.AppInfo.uniqueDeviceId);

		try {
			// don't duplicate the code for updating the credentials; returns the main screen on success, or the intent of the failing step
			Bundle creds = FourTalkAuthManager.getCredentialsBundle(username, password);
			// Resets the checks (a previous account's verification must not carry over), stores the
			// username and password in memory and provisions. The login request itself runs lazily,
			// on the first getAuthToken call during provisioning.
			updateCredentials(creds);

			return getMainActivity();
		} catch (ProvisioningException e) {
			return e.getIntent();
		}
	}
}
