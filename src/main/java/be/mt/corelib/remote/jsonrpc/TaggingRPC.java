/*
 * Sends two phone-book tagging calls and parses each string reply with JacksonUtils into its
 * response type. prepareTagging passes username, passHash and checksumbook. updatePhoneBook adds
 * checksumTags, the clear flag and arrays of entries to put and delete. Errors go through the I/O,
 * credentials and tech-error checks in that order before falling back to IOException.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.remote.api.TaggingApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.TechErrorException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class TaggingRPC extends BaseRpcCaller implements TaggingApi {

	public TaggingRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public PrepareTaggingResponse prepareTagging(String username,
			String passHash, String checksumbook) throws CredentialsException, TechErrorException, IOException {
		// This null start value is never returned from the error path, because
		// handleUnexpectedException always throws. The method returns only what toObject produced.
		PrepareTaggingResponse response = null;
		try {
			final String response1 = mClient.callString(
					"whl.prepareTagging", username, passHash, checksumbook);
			response = JacksonUtils.toObject(response1, PrepareTaggingResponse.class);

		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkTechErrorException(e);
			RemoteHelper.handleUnexpectedException("whl.prepareTagging", e);
		}
		return response;
	}

	@Override
	public UpdatePhoneBookResponse updatePhoneBook(String username,
			String passHash, String checksumTags, boolean clear, String[] putEntries,
			String[] deleteEntries) throws CredentialsException,
			TechErrorException, IOException {
		UpdatePhoneBookResponse response = null;
		try {
			// The arguments are sent positionally in this order, and each array travels as a
			// single parameter after the clear flag.
			final String response1 = mClient.callString(
					"whl.updatePhoneBook",
					username,
					passHash,
					checksumTags,
					clear,
					putEntries,
					deleteEntries);
			response = JacksonUtils.toObject(response1, UpdatePhoneBookResponse.class);

		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkTechErrorException(e);
			RemoteHelper.handleUnexpectedException("whl.updatePhoneBook", e);
		}
		return response;
	}

}
