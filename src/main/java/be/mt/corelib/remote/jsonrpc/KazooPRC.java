/*
 * Returns the server's boolean answer to "whl.isKazooEnabled" for a login and password, using its
 * own JSONRPCClient field rather than BaseRpcCaller.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.KazooApi;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class KazooPRC implements KazooApi {

    private final JSONRPCClient client;

    public KazooPRC(final JSONRPCClient client) {
        this.client = client;
    }

    @Override
    public boolean isNeedUseKazoo(final String login, final String password) throws IOException, RuntimeException {
        try {
            Object[] params = new Object[]{login, password};
            return client.callBoolean("whl.isKazooEnabled", params);
        } catch (JSONRPCException e) {
            // Only IOException causes are mapped; every server fault goes to the generic handler,
            // since no credential check runs here.
            ExceptionChecker.checkIOException(e);
            RemoteHelper.handleUnexpectedException("whl.isKazooEnabled", e);
            throw new RuntimeException(e); // Never reached;
        }
    }
}
