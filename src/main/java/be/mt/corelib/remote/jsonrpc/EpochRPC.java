package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.EpochApi;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class EpochRPC extends BaseRpcCaller implements EpochApi {

	public EpochRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public long getEpoch() throws IOException {
		try {
			// Server time as a long; a transport IOException is rethrown, any other RPC error goes
			// through the unexpected-error handler.
			return mClient.callLong("whl.epoch");
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.epoch", e);
			throw new RuntimeException(e);
		}
	}

}
