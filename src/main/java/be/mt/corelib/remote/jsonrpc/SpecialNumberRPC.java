/*
 * Fetches special numbers for a flavor and handover numbers for a user, both as JSON strings that
 * JacksonUtils turns into typed lists. Failures pass through ExceptionChecker's I/O test and then
 * become IOException through RemoteHelper. Neither method declares a credentials exception.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.remote.api.SpecialNumberApi;
import be.mt.corelib.util.JacksonUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class SpecialNumberRPC extends BaseRpcCaller implements SpecialNumberApi {

	public SpecialNumberRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public List<SpecialNumber>
	getSpecialNumbers(String flavor) throws IOException {
		try {
			// Only the flavor is sent. This call needs no username or passHash.
			String result = mClient.callString(
					"whl.getSpecialNumbers",
					flavor
					);
			return JacksonUtils.toList(result, SpecialNumber.class);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getSpecialNumbers", e);
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException("whl.getSpecialNumbers", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<ServiceHandoverNumber> getHandoverNumbers(String username, String passHash) throws IOException{
		List<ServiceHandoverNumber> result;
		try {
			String hoNumbers = mClient.callString(
					"whl.getHandoverNumbers",
					username, passHash
					);
			// The anonymous TypeReference subclass carries the full List<ServiceHandoverNumber>
			// type, element type included, to Jackson at run time, where erasure would otherwise
			// lose it.
			result = JacksonUtils.toList(hoNumbers,
					new TypeReference<List<ServiceHandoverNumber>>() {});
		} catch (JSONRPCException e) {
			// Only JSONRPCException is caught here, whereas getSpecialNumbers also maps
			// JSONException to IOException.
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getHandoverNumbers", e);
			throw new RuntimeException(e);
		}
		return result;
	}

}
