/*
 * Fetches lists of server addresses from four server methods that share parameters and reply
 * format. Each public method only supplies the RPC method name to the private getServers.
 * getServers sends username, passHash, client version and the debugTargets flag, then parses the
 * string reply into a list of strings.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.ServerListApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class ServerListRPC extends BaseRpcCaller implements ServerListApi {

	public ServerListRPC(JSONRPCClient client) {
		super(client);
	}

	/**
	 * url holds the RPC method name, not an address. A JSONException skips the ExceptionChecker
	 * tests, which only apply to JSONRPCException, and goes straight to the IOException fallback.
	 */
	private List<String> getServers(String url, String username, String passHash,
			String clientVersion, boolean debugTargets) throws CredentialsException, IOException {
		try {
			String response = mClient.callString(
					url, username, passHash, clientVersion, debugTargets
					);
			return JacksonUtils.toStringList(response);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException(url, e);
			// This line only satisfies the compiler, because handleUnexpectedException always
			// throws first.
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException(url, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<String> getSpearServers(String username, String passHash,
			String clientVersion, boolean debugTargets) throws CredentialsException, IOException {
		// Another server type needs one more method like this with its RPC name. The parameter
		// order inside getServers is shared by all four calls.
		return getServers(
				"whl.getSpearServers", username, passHash, clientVersion, debugTargets
				);
	}

	@Override
	public List<String> getSonarServers(String username, String passHash,
			String clientVersion, boolean debugTargets) throws CredentialsException, IOException {
		return getServers(
				"whl.getSonarServers", username, passHash, clientVersion, debugTargets
				);
	}

	@Override
	public List<String> getSapperServers(String username, String passHash,
			String clientVersion, boolean debugTargets) throws CredentialsException, IOException {
		return getServers(
				"whl.getSapperServers", username, passHash, clientVersion, debugTargets
				);
	}

	@Override
	public List<String> getKeyholeServers(String username, String passHash,
			String clientVersion, boolean debugTargets) throws CredentialsException, IOException {
		return getServers(
				"whl.getKeyholeServers", username, passHash, clientVersion, debugTargets
				);
	}

}
