package be.mt.corelib.provisioning;

import be.mt.corelib.provisioning.auth.AuthManager;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCException;

public class ProvisioningUtils {
    
    /**
     * Always throws: a wrapped IOException is rethrown as is so callers can treat it as a network
     * error; anything else clears credentials.
     */
    public static void handleUnexpectedException(JSONRPCException e,AuthManager authManager) throws ProvisioningException, IOException {
        if (e.getCause() instanceof IOException) {
            throw (IOException) e.getCause();
        }
        
        // Any other exception thrown by json library is treated as an unexpected exception.
        authManager.clearCredentials();
        throw new ProvisioningException(authManager.getIntent(), e);
    }
}
