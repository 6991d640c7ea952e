/*
 * Turns a JSON-RPC failure into either a network error or a forced re-login.
 */
package be.mt.corelib.provisioning.auth;

import be.mt.corelib.provisioning.ProvisioningException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCException;

public class AuthUtils {

    /**
     * Helpful method to handle probable username:password-related JSONRPCExceptions.
     * @param exception
     * @param authManager
     * @throws ProvisioningException
     * @throws IOException
     */
    public static void handleUnexpectedException(JSONRPCException exception, AuthManager authManager) throws ProvisioningException, IOException {
        
        // A network cause is rethrown unchanged, so connection problems leave the stored
        // credentials alone.
        if (exception.getCause() instanceof IOException) {
            throw (IOException) exception.getCause();
        }
        
        // Any other failure is taken as bad credentials: they are wiped and the caller gets a
        // ProvisioningException carrying the login Intent.
        authManager.clearCredentials();                       
        throw new ProvisioningException(authManager.getIntent(), exception);
    }

}
