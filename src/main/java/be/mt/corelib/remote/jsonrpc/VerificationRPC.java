/*
 * Wraps the server's verification calls over JSON-RPC and turns their string replies and RPC
 * errors into typed exceptions. Each method sends one call on the inherited client, then checks
 * the reply against the status constants below. A JSONRPCException is passed through the
 * ExceptionChecker calls in a fixed order before the generic fallback. The final throw makes sure
 * a catch block can never end in a normal return.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.VerificationApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationRPC extends BaseRpcCaller implements VerificationApi
{
	/**
	 * Reply markers; VERIFIED is compared by equality in two methods but by substring in
	 * verifyIdentityWithCode.
	 */
	private final static String VERIFIED = "VERIFIED";
	private final static String MAX_ATTEMPTS = "MAX_ATTEMPTS";
	private final static String ERROR = "ERROR";
	private final static String OK = "OK";

	public VerificationRPC(JSONRPCClient client)
	{
		// Hands the client to BaseRpcCaller, which holds it as mClient for every call below.
		super(client);
	}

	@Override
	public boolean isNumberVerified(String username, String passHash) throws CredentialsException, IOException
	{
		try
		{
			// True only when the reply is exactly VERIFIED; any other string gives false rather
			// than an exception.
			return mClient.callString("whl.isNumberVerified", username, passHash).equals(VERIFIED);
		}
		catch(JSONRPCException e)
		{
			// The checks run in this order before the generic handler; the RuntimeException is
			// reached only if none of the helpers throws.
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.isNumberVerified", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void verifyNumber(String username, String passHash, String uuid) throws CredentialsException, InvalidParametersException, IOException
	{
		try
		{
			if(!mClient.callString("whl.verifyNumber", username, passHash, uuid).equals(VERIFIED))
			{
				// Any reply other than VERIFIED counts as a failed verification, not an RPC error.
				RemoteHelper.handleInvalidResponse("whl.verifyNumber");
			}
		}
		catch(JSONRPCException e)
		{
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkInvalidParametersException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.verifyNumber", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void verifyIdentityWithCode(String username, String passHash, String code, String identityType, String identityValue) throws CredentialsException, WrongCodeException, IdentityNotFoundException, IdentityAreadyVerifiedException, IdentityVerificationExpiredException, MaxAttemptsException, WrongFixedCliException, IOException
	{
		try
		{
			String ret = mClient.callString("whl.verifyIdentityWithCode", username, passHash, code, identityType, identityValue);
			// Order matters: a reply containing VERIFIED throws before OK is looked at, so it wins
			// even if the reply also contains OK.
			if(ret.contains(VERIFIED))
				throw new IdentityAreadyVerifiedException();
			else if(ret.equals(MAX_ATTEMPTS))
				throw new MaxAttemptsException();
			else if(ret.contains(OK) || !ret.contains(ERROR))
				return;

			// Reached only when the reply contains ERROR and not OK. For example, a reply
			// {"status":"ERROR","remaining":2} gives WrongCodeException with 2 remaining.
			try
			{
				// try to extract the remaining attempts
				JSONObject errorObject = new JSONObject(ret);
				int remaining = errorObject.getInt("remaining");
				// WrongCodeException is not a JSONException, so it passes out of the inner catch
				// unchanged.
				throw new WrongCodeException("Wrong code", remaining);
			}
			catch(JSONException e)
			{
				// A reply that is not JSON, or has no integer "remaining", reports zero attempts
				// left.
				throw new WrongCodeException("Wrong code", 0);
			}
		}
		catch(JSONRPCException e)
		{
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkIdentityNotFoundException(e);
			ExceptionChecker.checkIdentityAreadyVerifiedException(e);
			ExceptionChecker.checkIdentityVerificationExpiredException(e);
			ExceptionChecker.checkMaxAttemptsException(e);
			ExceptionChecker.checkWrongFixedCliException(e);
			RemoteHelper.handleUnexpectedException("whl.verifyIdentityWithCode", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void requestVerificationSms(String username, String passHash, boolean useHttp, String appName) throws CredentialsException, IdentityAreadyVerifiedException, IOException
	{
		try
		{
			// The reply string is not used; success is only the absence of an exception.
			mClient.callString("whl.requestVerificationSms", username, passHash, useHttp, appName);
		}
		catch(JSONRPCException e)
		{
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkIdentityAreadyVerifiedException(e);
			RemoteHelper.handleUnexpectedException("whl.requestVerificationSms", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void requestVerificationSmsForIdentity(String username, String passHash, String identityType, String identityValue, String appName) throws CredentialsException, IdentityNotFoundException, IdentityAreadyVerifiedException, IdentityExistsException, WrongFixedCliException, IOException
	{
		try
		{
			// Positional parameters in the order the call takes: the fixed type "TEL" and an empty
			// string fill the third and fifth slots.
			Object[] params = {username, passHash, "TEL", identityValue, "", appName};
			mClient.callString("whl.requestVerificationForIdentity", params);
		}
		catch(JSONRPCException e)
		{
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkIdentityNotFoundException(e);
			ExceptionChecker.checkIdentityAreadyVerifiedException(e);
			ExceptionChecker.checkIdentityExistsException(e);
			ExceptionChecker.checkWrongFixedCliException(e);
			RemoteHelper.handleUnexpectedException("whl.requestVerificationSms", e);
			throw new RuntimeException(e);
		}
	}
}
