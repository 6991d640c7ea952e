/*
 * Asks the server for an account status and maps the reply's state string onto a Status built by
 * one of three factory methods. ACTIVE needs no further fields, while PENDING and INACTIVE also
 * read reason and code. A missing field, an unknown state or an RPC error ends as IOException,
 * unless ExceptionChecker raises its own exception first.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.Status;
import be.mt.corelib.remote.api.StatusApi;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusRPC extends BaseRpcCaller implements StatusApi {

	public StatusRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public Status getStatus(String username, String passHash, String flavor,
			String locale)
					throws CredentialsException, IOException {
		try {
			JSONObject response = mClient.callJSONObject(
					"whl.getStatus", username, passHash, flavor, locale);
			// getString throws JSONException when "state" is missing, and the catch below turns
			// that into IOException.
			String state = response.getString("state");

			Status activeStatus;
			// The comparison is exact against the enum constant names, so a reply of "active" in
			// lower case falls through to the invalid-response branch.
			if (state.equals(Status.State.ACTIVE.name())) {
				activeStatus = Status.getActiveStatus();
			} else if (state.equals(Status.State.PENDING.name())) {
				// Both reason and code must be present. If either is absent, getString throws and
				// the whole call fails with IOException rather than returning a partial status.
				String reason = response.getString("reason");
				String code = response.getString("code");
				activeStatus = Status.getPendingStatus(reason, code);
			} else if (state.equals(Status.State.INACTIVE.name())) {
				String reason = response.getString("reason");
				String code = response.getString("code");
				activeStatus = Status.getInactiveStatus(reason, code);
			} else {
				// An unknown state throws IOException with message "whl.getStatus". The
				// RuntimeException below only lets the compiler treat activeStatus as definitely
				// assigned.
				RemoteHelper.handleInvalidResponse("whl.getStatus");
				throw new RuntimeException("whl.getStatus");
			}
			return activeStatus;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			// This uses the one-argument overload, which produces the same IOException with e's
			// message.
			RemoteHelper.handleUnexpectedException(e);
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException(e);
			throw new RuntimeException(e);
		}
	}

}
