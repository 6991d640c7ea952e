/*
 * Wraps the identity-related server calls as JSON-RPC requests on the inherited client: listing a
 * user's identities, choosing the calling identity, and adding a new identity. Each catch runs
 * ExceptionChecker checks from transport errors to specific server codes and passes anything left
 * to RemoteHelper. checkNackException comes last in each chain, because it throws for any
 * "ERRVOIP_" message.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.jsonrpc.deserializer.ServiceIdentityJsonDeserializer;
import be.mt.corelib.model.Identity;
import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.remote.api.IdentityApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityRejectedException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.NackException;
import be.mt.corelib.remote.exception.WrongFixedCliException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class IdentityRPC extends BaseRpcCaller implements IdentityApi {

    public IdentityRPC(JSONRPCClient client) {
        super(client);
    }

    @Override
    public ServiceIdentity myIdentities(String username, String passHash) throws CredentialsException, IOException {
        try {
            String identitiesString = mClient.callString("whl.myIdentities", username, passHash);
            // The reply is parsed with ServiceIdentityJsonDeserializer instead of default Jackson
            // mapping, and the result is returned without a null check.
            return JacksonUtils.toObject(identitiesString, ServiceIdentity.class, new ServiceIdentityJsonDeserializer());
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            RemoteHelper.handleUnexpectedException("whl.myIdentities", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    @Override
    public boolean changeMyCallingIdentity(String username, String passHash, Identity identity) throws CredentialsException, InvalidParametersException, NackException, IdentityRejectedException, IOException {
        try {
            // The identity is sent as one nested array of type and value in the third position,
            // not as two separate parameters.
            return mClient.callBoolean("whl.changeMyCallingIdentity", username, passHash,
                                       new Object[] {identity.type, identity.value});
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            ExceptionChecker.checkInvalidParametersException(e);
            ExceptionChecker.checkIdentityRejectedException(e);
            // Because this runs after the code-specific checks, a message containing both
            // ERROR_INVALID_PARAMETERS and an "ERRVOIP_" code is reported as
            // InvalidParametersException.
            ExceptionChecker.checkNackException(e);
            RemoteHelper.handleUnexpectedException("whl.changeMyCallingIdentity", e);
            throw new RuntimeException(e); // Never reached;
        }
    }

    @Override
    public void addIdentity(final String username, final String passHash, final String identityType, final String identityValue, final boolean useHttp, final String appName, final String verificationMethod) throws CredentialsException, IdentityExistsException, IdentityAreadyVerifiedException, WrongFixedCliException, NackException, IOException {
        try {
            // All seven values are positional, with useHttp sent as a JSON boolean. The reply
            // string is ignored, so success simply means no exception was thrown.
            mClient.callString("whl.addIdentity", username, passHash, identityType, identityValue, useHttp, appName, verificationMethod);
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            ExceptionChecker.checkIdentityExistsException(e);
            // Only ERROR_IDENTITY_ALREADY_VERIFIED is checked here. A message holding just
            // ERROR_SUB_VERIFIED matches none of these specific checks and, unless it contains
            // "ERRVOIP_", reaches the generic handler.
            ExceptionChecker.checkIdentityAreadyVerifiedException(e);
            ExceptionChecker.checkWrongFixedCliException(e);
            ExceptionChecker.checkNackException(e);
            RemoteHelper.handleUnexpectedException("whl.addIdentity", e);
            throw new RuntimeException(e); // Never reached;
        }
    }
}
