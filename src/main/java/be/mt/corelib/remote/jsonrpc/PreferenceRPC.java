/*
 * Calls the server's end-user preference, call-forwarding, incoming-call, voicemail and promo-code
 * methods through the inherited mClient, and each call sends username and passHash first. Every
 * method follows one pattern. It invokes the remote method and, on JSONRPCException, runs
 * ExceptionChecker tests in a fixed order. It then falls back to
 * RemoteHelper.handleUnexpectedException, which always throws IOException. A failed call therefore
 * reaches the caller either through whatever the checks raise or as an IOException carrying the
 * error's message.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.EnduserPreference;
import be.mt.corelib.remote.api.PreferenceApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.NoSuchPromoCodeException;
import be.mt.corelib.remote.exception.PromoCodeAlreadyUsedException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class PreferenceRPC extends BaseRpcCaller implements PreferenceApi {

	public PreferenceRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public void updateEnduserPreferences(String username, String passHash,
			boolean privacyBit) throws CredentialsException, IOException {
		try {
			// callBoolean expects a boolean reply, and false counts as failure. The wrapped
			// "Invalid response" exception is rethrown as an IOException with that same message.
			boolean result = mClient.callBoolean(
					"tgp.updateEnduserPreferences", username, passHash, privacyBit
					);
			if (!result) {
				RemoteHelper.handleUnexpectedException("tgp.updateEnduserPreferences", new IOException("Invalid response"));
			}
		} catch (JSONRPCException e) {
			// The checks run in this order, so an error the I/O test recognises is never offered
			// to the credentials test. Anything both tests let pass becomes an IOException
			// carrying the error's message.
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.updateEnduserPreferences", e);
		}
	}

	@Override
	public EnduserPreference getEnduserPreferences(String username,
			String passHash) throws CredentialsException, IOException {
		try {
			String response = mClient.callString(
					"tgp.getEnduserPreferences", username, passHash
					);
			EnduserPreference result = JacksonUtils.toObject(
					response,
					EnduserPreference.class
					);
			// A null parse result becomes an IOException whose message is the RPC method name, so
			// this method never returns null.
			if (result == null) {
				RemoteHelper.handleInvalidResponse("tgp.getEnduserPreferences");
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.getEnduserPreferences", e);
			// This line never runs, because the previous line always throws. The compiler cannot
			// see that and needs a throw or return on this path of a value-returning method.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void disableCallForwarding(String username, String passHash)
			throws CredentialsException, IOException {
		try {
			// The reply is discarded. Success here only means that no JSONRPCException was raised.
			mClient.call(
					"v1.disable_call_forwarding", username, passHash
					);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("v1.disable_call_forwarding", e);
		}
	}

	@Override
	public void enableCallForwarding(String username, String passHash, String number)
			throws CredentialsException, IOException {
		try {
			mClient.call(
					"v1.enable_call_forwarding", username, passHash, number
					);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("v1.enable_call_forwarding", e);
		}
	}

	@Override
	public void setIncomingCalls(String username, String passHash,
			boolean enabled)
					throws CredentialsException, IOException {
		try {
			mClient.call(
					"v1.set_incoming_calls", username, passHash, enabled
					);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("v1.set_incoming_calls", e);
		}
	}

	@Override
	public void setVoiceMail(String username, String passHash, boolean enabled)
			throws CredentialsException, IOException {
		try {
			mClient.call(
					"v1.set_voice_mail", username, passHash, enabled
					);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("v1.set_voice_mail", e);
		}
	}

	@Override
	public void activatePromoCode(String username, String passHash,
			String code) throws NoSuchPromoCodeException,
			PromoCodeAlreadyUsedException, CredentialsException, IOException {
		try {
			mClient.call(
					"v1.activate_promo_code", username, passHash, code
					);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			// The promo-code checks run after the I/O and credential checks, so they only see
			// errors those earlier checks let through.
			ExceptionChecker.checkNoSuchPromoCodeException(e);
			ExceptionChecker.checkPromoCodeAlreadyUsedException(e);
			RemoteHelper.handleUnexpectedException("v1.activate_promo_code", e);
		}
	}

}
