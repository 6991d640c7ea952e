/*
 * Asks the server through whl.checkCallability whether a call may be placed, and returns the
 * plan's friendly name and plan name as a Decision. On an RPC error the ExceptionChecker IO and
 * credential checks run first, then the message is matched against CallNotPossibleException
 * reasons. Anything still unhandled goes to RemoteHelper and is then wrapped in a
 * RuntimeException. A malformed reply missing either plan field raises JSONException and takes
 * that same last path.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.CallAuthorizationApi;
import be.mt.corelib.remote.exception.CallNotPossibleException;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class CallAuthorizationRPC extends BaseRpcCaller implements CallAuthorizationApi {

	public CallAuthorizationRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public Decision getAuthorizationResponseDecision(String phonenumber, String passHash, String callerId) throws CredentialsException, CallNotPossibleException,
			IOException {
		try {
			JSONObject response = (JSONObject)mClient.callJSONObject("whl.checkCallability", phonenumber, passHash, callerId);
			String planFriendlyName = response.getString("plan_friendly_name");
			String planName = response.getString("plan_name");
			return new Decision(planFriendlyName, planName);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			checkCallNotPossibleException(e);
			RemoteHelper.handleUnexpectedException(e);
			// Reached only when none of the checks above threw; it also gives the compiler the
			// throw it needs in place of a return value.
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException(e);
			throw new RuntimeException(e);
		}
	}

	private void checkCallNotPossibleException(JSONRPCException e) throws CallNotPossibleException {
		// Only errors without a cause are matched by text; an error that has a cause skips this
		// mapping and falls through to the generic handling.
		if (e.getCause() == null) {
			String message = e.getMessage();
			for (CallNotPossibleException.Reason reason : CallNotPossibleException.Reason.values()) {
				// The first constant, in declaration order, whose name appears in the message
				// wins: a message containing NO_MORE_MINUTES throws that reason. If no name
				// matches, the method returns normally.
				if (message.contains(reason.toString())) {
					throw new CallNotPossibleException(reason);
				}
			}
		}
	}

}
