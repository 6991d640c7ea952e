/*
 * Fetches rating reasons for a flavor and language from whl.getRatingReasons and turns the JSON
 * reply into a RatingReasonStructure. getRatingReasons does the call and error handling.
 * parseResponse reads last_updated and walks the reasons object, keyed by rating code, building
 * one RatingReason per key from its levels array and text. Transport errors go through
 * ExceptionChecker, and any other RPC or JSON error is reported to RemoteHelper and then wrapped
 * in a RuntimeException.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.RatingReason;
import be.mt.corelib.model.RatingReasonStructure;
import be.mt.corelib.remote.api.CallRatingApi;

import java.io.IOException;
import java.util.ArrayList;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRatingRPC extends BaseRpcCaller implements CallRatingApi {

	public CallRatingRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public RatingReasonStructure getRatingReasons(String flavor, String language, long lastUpdated) throws IOException {
		try {
			// lastUpdated is sent as a decimal string, not a JSON number: 1500 becomes "1500".
			JSONObject response = (JSONObject) mClient.callJSONObject("whl.getRatingReasons", flavor, language, "" + lastUpdated);
			return parseResponse(response);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			RemoteHelper.handleUnexpectedException("whl.getRatingReasons", e);
			throw new RuntimeException(e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException("whl.getRatingReasons", e);
			throw new RuntimeException(e);
		}
	}

	private RatingReasonStructure parseResponse(JSONObject response) throws JSONException {
		ArrayList<RatingReason> ratingReasons = new ArrayList<RatingReason>();
		// A missing last_updated key makes getLong throw JSONException, which getRatingReasons
		// reports and wraps in a RuntimeException.
		Long lastUpdateTimestamp = response.getLong("last_updated");
		JSONObject reasons = response.getJSONObject("reasons");
		JSONArray names = reasons.names();
		String ratingCode;
		JSONObject currentJSONRating;
		RatingReasonStructure response2;
		
		// For an empty reasons object names() returns null, so an empty reply yields a structure
		// with an empty list instead of failing.
		if(names == null){
			response2 = new RatingReasonStructure(lastUpdateTimestamp, ratingReasons);
		}else{
			// Each key is a rating code: for reasons {"A":{"levels":[1,2],"text":"t"}} the loop
			// adds RatingReason("A", [1,2], "t").
			for (int i = 0; i < names.length(); i++) {
				ratingCode = names.getString(i);
				currentJSONRating = reasons.getJSONObject(ratingCode);
				JSONArray jSONlevels = currentJSONRating.getJSONArray("levels");
				// Levels are copied into a primitive array of the same length; a non-numeric entry
				// makes getInt throw JSONException.
				int[] levels = new int[jSONlevels.length()];
				for (int j = 0; j < levels.length; j++) {
					levels[j] = jSONlevels.getInt(j);
				}
				String text = currentJSONRating.getString("text");
				ratingReasons.add(new RatingReason(ratingCode, levels, text));
			}
			response2 = new RatingReasonStructure(lastUpdateTimestamp, ratingReasons);
		}
		return response2;
	}
}
