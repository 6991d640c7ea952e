/*
 * Fetches the FAQ over JSON-RPC with "whl.getFaq", parses the reply into Faq with Jackson, and
 * maps failures onto IOException and FaqUpToDateException.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.Faq;
import be.mt.corelib.remote.api.FaqApi;
import be.mt.corelib.remote.exception.FaqUpToDateException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class FaqRPC extends BaseRpcCaller implements FaqApi {

    public FaqRPC(JSONRPCClient client) {
        super(client);
    }

    @Override
    public Faq getFaq(String flavor, String clientPlatform, String clientVersion, String locale) throws IOException {
        try {
            // Delegates with timestamp 0 and converts the up-to-date outcome into a bare
            // IOException, so this overload only declares IOException.
            return getFaq(flavor, clientPlatform, clientVersion, locale, 0);
        } catch (FaqUpToDateException e) {
            throw new IOException();
        }
    }

    @Override
    public Faq getFaq(String flavor, String clientPlatform, String clientVersion, String locale, long timestamp)
            throws FaqUpToDateException, IOException {
        try {
            Object[] params = new Object[] { flavor, clientPlatform, clientVersion, locale, timestamp };
            String faqString = mClient.callString("whl.getFaq", params);
            Faq result = JacksonUtils.toObject(faqString, Faq.class);
            if (result == null) {
                RemoteHelper.handleInvalidResponse("whl.getFaq");
            }
            // A parsed reply whose faq field is null is reported as FaqUpToDateException instead
            // of being returned.
            if (result.faq == null) {
                throw new FaqUpToDateException();
            }
            return result;
        } catch (JSONRPCException e) {
            // Only an IOException cause escapes as IOException; anything else goes to the generic
            // handler. The throw after it exists because the compiler cannot tell that the handler
            // never returns, and every path must end in a return or throw.
            ExceptionChecker.checkIOException(e);
            RemoteHelper.handleUnexpectedException("whl.getFaq", e);
            throw new RuntimeException(e); // Never reached;
        }
    }
}
