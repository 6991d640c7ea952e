/*
 * Calls server methods that obtain credentials for a login and device, create a new end user, or
 * fetch a password string. Both credential methods hand the server's string to
 * RemoteHelper.parseUsernamePassword, which splits it on colons into a UsernamePasswordCombo.
 * Errors go through ExceptionChecker tests and then become an IOException from RemoteHelper.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.remote.api.ProvisioningApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.remote.exception.TelNotAcceptableException;
import be.mt.corelib.remote.exception.UnknownUserException;
import be.mt.corelib.remote.exception.UserAlreadyExistsException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class ProvisioningRPC extends BaseRpcCaller implements ProvisioningApi {

	public ProvisioningRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public UsernamePasswordCombo requestUsernameAndPasswordWithLogin(String user, String pass, String deviceId)
			throws UnknownUserException, CredentialsException, MaxDevicesException, IOException {
		try {
			Object[] params = new Object[] {
					user, pass, deviceId };
			String result = mClient.callString(
					"whl.requestCredentialsWithLogin", params);
			// parseUsernamePassword returns null when the reply has fewer than two colon-separated
			// fields. In that case this method returns null instead of throwing.
			return RemoteHelper.parseUsernamePassword(result);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkUnknownUserException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkMaxDevicesException(e);
			RemoteHelper.handleUnexpectedException("whl.requestCredentialsWithLogin", e);
			// This line only satisfies the compiler, because handleUnexpectedException always
			// throws before it.
			throw new RuntimeException(e);
		}
	}

	@Override
	public UsernamePasswordCombo
	createEnduser(String email, String pass, String number, String deviceId) throws IOException,
	UserAlreadyExistsException,
	TelNotAcceptableException {
		try {
			Object[] params = new Object[] {
					email, pass, number, deviceId
			};
			String result = mClient.callString(
					"whl.createEnduser", params);
			return RemoteHelper.parseUsernamePassword(result);
		} catch (JSONRPCException e) {
			// Unlike requestUsernameAndPasswordWithLogin, there is no credentials check here. The
			// three already-exists checks and the number check run in this order before the
			// IOException fallback.
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkPhoneAlreadyExistsException(e);
			ExceptionChecker.checkLoginAlreadyExistsException(e);
			ExceptionChecker.checkEmailAlreadyExistsException(e);
			ExceptionChecker.checkTelNotAcceptableException(e);

			RemoteHelper.handleUnexpectedException("whl.createEnduser", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getAlrPassword(String user, String pass)
			throws IOException {
		try {
			final Object[] params = new Object[] { user, pass };
			final String result = mClient.callString(
					"whl.getAlrPassword", params
					);
			// The raw server string is returned unparsed, with no null or format check.
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getAlrPassword", e);
			throw new RuntimeException(e);
		}
	}

}
