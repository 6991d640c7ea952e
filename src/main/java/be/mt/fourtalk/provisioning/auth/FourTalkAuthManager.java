/*
 * Keeps a username and password handed in through updateCredentials and exchanges them for server
 * credentials only on the next getAuthToken call, then passes the server's username, password,
 * enduser id and an extra password to the base class. The pending pair is cleared before the
 * remote login, so a failed exchange is not retried and later calls go straight to the base class.
 * Invalidating a KeyholeToken fetches a fresh extra password instead of invalidating in the base
 * class. A phone number is kept in prefs, apart from the in-memory pair.
 */
package be.mt.fourtalk.provisioning.auth;

import android.content.Context;
import android.os.Bundle;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AccountAuthManager;
import be.mt.corelib.provisioning.auth.token.AuthToken;
import be.mt.corelib.provisioning.auth.token.KeyholeToken;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.ProvisioningApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;

public class FourTalkAuthManager extends AccountAuthManager {

	public static final String CREDENTIAL_USERNAME = "FourTalkAuthManager.CREDENTIAL_USERNAME";
	public static final String CREDENTIAL_PASSWORD = "FourTalkAuthManager.CREDENTIAL_PASSWORD";

	public static final String CREDENTIAL_PHONE = "FourTalkAuthManager.CREDENTIAL_PHONE";

	private String mUsername;
	private String mPassword;

	public static final Bundle getCredentialsBundle(String username, String password) {
		Bundle bundle = new Bundle();
		bundle.putString(CREDENTIAL_USERNAME, username);
		bundle.putString(CREDENTIAL_PASSWORD, password);
		return bundle;
	}

	public FourTalkAuthManager(RemoteApiProvider remote, Context c, Class<?> loginActivityClass, String accountType,
			String accountName) {
		super(c, remote, loginActivityClass, accountType, accountName);
	}

	@Override
	public void updateCredentials(Bundle credentials) {
		// Only keys that are present overwrite the pending values, so a bundle with just a
		// username keeps any earlier password; the base class still receives the whole bundle.
		if (credentials.containsKey(CREDENTIAL_USERNAME)) {
			mUsername = credentials.getString(CREDENTIAL_USERNAME);
		}
		if (credentials.containsKey(CREDENTIAL_PASSWORD)) {
			mPassword = credentials.getString(CREDENTIAL_PASSWORD);
		}
		super.updateCredentials(credentials);
	}

	@Override
	public <T extends AuthToken> T getAuthToken(Class<T> clazz) throws ProvisioningException, IOException {

		// Both halves must be pending; with only one set, nothing is exchanged and the base class
		// answers from what it already stores.
		if (mUsername != null && mPassword != null) {
			String username = mUsername;
			String password = mPassword;
			// ensure that we don't get called again
			mUsername = null;
			mPassword = null;
			updateUsernameAndPassword(username, password);
		}
		return super.getAuthToken(clazz);
	}

	@Override
	public void invalidateAuthToken(Class<? extends AuthToken> clazz) {
		// A KeyholeToken is refreshed in place through updateXmppPassword, which only logs its
		// errors, rather than being dropped by the base class.
		if (clazz == KeyholeToken.class) {
			updateXmppPassword();
		} else {
			super.invalidateAuthToken(clazz);
		}
	}

	private void updateUsernameAndPassword(String username, String password) throws ProvisioningException, IOException {
		try {
			ProvisioningApi api = mRemote.getProvisioningApi();
			// The login answer supplies the server-side username, password and enduser id for this
			// device, which are what get stored, not the typed values.
			UsernamePasswordCombo validToken = api.requestUsernameAndPasswordWithLogin(username, password,
					BaseApplication.App.AppInfo.uniqueDeviceId);

			OspreyToken token = new OspreyToken(validToken.username, validToken.password);
			String passwordHash = token.getPasswordHash();

			// The extra password is requested with the server username and the hash derived from
			// the server password.
			String alrPassword = api.getAlrPassword(validToken.username, passwordHash);

			Bundle credentials = new Bundle();
			credentials.putString("SupportAuthManager.CREDENTIAL_USERNAME", validToken.username);
			credentials.putString("SupportAuthManager.CREDENTIAL_PASSWORD", validToken.password);
			credentials.putString("SupportAuthManager.CREDENTIAL_EUID", validToken.enduserId);
			credentials.putString("SupportAuthManager.CREDENTIAL_XMPP_PASSWORD", alrPassword);

			// Calls the base method directly, bypassing this class's override, so the pending pair
			// is not touched again.
			super.updateCredentials(credentials);

		} catch (UnknownUserException e) {
			// Each remote failure is wrapped with this manager's intent and the original cause, so
			// callers can pick a screen by the cause's type.
			throw new ProvisioningException(getIntent(), e);

		} catch (CredentialsException e) {
			throw new ProvisioningException(getIntent(), e);
		} catch (MaxDevicesException e) {
			throw new ProvisioningException(getIntent(), e);
		}
	}

	public void updateXmppPassword() {
		ProvisioningApi api = mRemote.getProvisioningApi();
		try {
			// Uses the base token lookup, so no pending login is run here; on any failure the
			// error is only logged and nothing is stored or reset.
			OspreyToken token = super.getAuthToken(OspreyToken.class);
			String alrPassword = api.getAlrPassword(token.getUsername(), token.getPasswordHash());

			Bundle credentials = new Bundle();
			credentials.putString("SupportAuthManager.CREDENTIAL_XMPP_PASSWORD", alrPassword);

			super.updateCredentials(credentials);
			// The message manager is reset only after the new extra password has been stored.
			BaseApplication.App.MessageManager.onReset(BaseApplication.App.ProvisioningManager);
		}
		catch (ProvisioningException e) {
			DebugLog.e(DebugLog.CATEGORY_DEFAULT, e.getMessage(), e);
		}
		catch (IOException e) {
			DebugLog.e(DebugLog.CATEGORY_DEFAULT, e.getMessage(), e);
		}
	}

	public void cachePhoneNr(String phone) {
		Prefs.getPrefs(mContext).edit().putString(FourTalkAuthManager.CREDENTIAL_PHONE, phone).commit();
	}

	public String getPhoneNumber() {
		// Gives null when no number is cached; the verification check uses that to choose which
		// identity to verify.
		return Prefs.getPrefs(mContext).getString(FourTalkAuthManager.CREDENTIAL_PHONE, null);
	}
}
