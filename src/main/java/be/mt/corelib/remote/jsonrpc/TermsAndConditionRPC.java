/*
 * Records acceptance of a terms version for a user and fetches the current terms for a flavor,
 * locale and timestamp. getCurrentTerms has three outcomes. It returns a parsed TermsAndCondition
 * with terms, throws IOException when the reply cannot be parsed, or throws
 * TermsAndConditionUpToDateException when the reply holds no terms.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.TermsAndCondition;
import be.mt.corelib.remote.api.TermsAndConditionApi;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class TermsAndConditionRPC extends BaseRpcCaller implements TermsAndConditionApi {

	public TermsAndConditionRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public boolean acceptTerms(String username, String password, long termsversion) throws IOException {
		try {
			final Object[] params = new Object[] {
					username,
					password,
					termsversion
			};
			// The server's boolean is returned as is, so false reaches the caller as a normal
			// result rather than an exception.
			return mClient.callBoolean("whl.acceptTerms", params);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.acceptTerms ", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public TermsAndCondition getCurrentTerms(String flavor, String locale, String timestamp)
			throws IOException, TermsAndConditionUpToDateException {
		try {
			final Object[] params = new Object[] {
					flavor,
					locale,
					timestamp
			};

			final String termsAndConditionString = mClient.callString("whl.getCurrentTerms", params);

			TermsAndCondition result =
					JacksonUtils.toObject(termsAndConditionString, TermsAndCondition.class);

			// handleInvalidResponse always throws, so result.terms below is never read on a null
			// result.
			if (result == null) {
				RemoteHelper.handleInvalidResponse("whl.getCurrentTerms");
			}

			// No terms in the response means the client already has the current version
			if (result.terms == null) {
				// This exception is thrown inside the try but is not a JSONRPCException, so the
				// catch below lets it through to the caller.
				throw new TermsAndConditionUpToDateException();
			}

			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getCurrentTerms", e);
			throw new RuntimeException(e);
		}
	}

}
