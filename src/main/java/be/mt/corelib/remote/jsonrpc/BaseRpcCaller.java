/*
 * Shared base that holds the JSON-RPC client each subclass uses for its remote calls.
 */
package be.mt.corelib.remote.jsonrpc;

import org.alexd.jsonrpc.JSONRPCClient;

public class BaseRpcCaller {

	protected final JSONRPCClient mClient;
	
	public BaseRpcCaller(JSONRPCClient client) {
		super();
		mClient = client;
	}
	
}
