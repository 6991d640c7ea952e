/*
 * Sends call data to the server over three JSON-RPC methods: a key/value update of an existing
 * call summary, a full call summary that returns an int, and a logged call attempt. Every RPC
 * catch block runs the ExceptionChecker IO, credentials and tech-error checks in that order, then
 * passes the error and method name to RemoteHelper. Only callSummaryEx then throws a
 * RuntimeException. The two void methods return normally whenever RemoteHelper does not throw.
 */
package be.mt.corelib.remote.jsonrpc;

import android.util.Pair;

import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.TechErrorException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRPC extends BaseRpcCaller implements CallApi {

	public CallRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public void updateCallSummary(String phonenumber, String passHash, int callSummaryId, Pair<String, Object>[] data)
			throws CredentialsException, TechErrorException, IOException {
		try {
			// Each pair becomes one JSON field; a repeated key keeps its last value because put
			// replaces the earlier entry.
			JSONObject jsonData = new JSONObject();
			for (Pair<String, Object> pair : data) {
				jsonData.put(pair.first, pair.second);
			}
			// The boolean reply is not inspected here, so a false result is indistinguishable from
			// true to the caller.
			mClient.callBoolean("tgp.updateCallSummary", phonenumber, passHash, callSummaryId, jsonData);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkTechErrorException(e);
			// Nothing is rethrown after this, so control returns to the caller whenever the
			// handler itself does not throw; the JSONException branch below behaves the same way.
			RemoteHelper.handleUnexpectedException("tgp.updateCallSummary", e);
		} catch (JSONException e) {
			RemoteHelper.handleUnexpectedException("tgp.updateCallSummary", e);
		}
	}

	@Override
	public int callSummaryEx(String phonenumber, String passHash, String systemFingerprint, int cellID, int lac, boolean crypted, String codecs,
			String remotenumber, long callStarted, long callEnded, long voiceDuration, String direction, int qualityRating, int nb_successfulV2DHO,
			int nbSuccessfulD2VHO, int nbFailedV2DHO, int nbFailedD2VHO, boolean handoverEnabled, boolean alwaysOnWifi, boolean incomingVoipCalls,
			int handovertriggers, float packetloss, int sipServerPort, String sipCallId, float vqiStatusNA, float vqiStatusGood, float vqiStatusAvg,
			float vqiStatusBad, String wifiAccessPoint, float wifiSignalStrength) throws CredentialsException, TechErrorException, IOException {
		try {
			// Parameters travel positionally in exactly this order, so adding or moving one shifts
			// every later argument on the wire; the server's int reply is returned as is.
			return mClient.callInt("tgp.callSummaryEx", phonenumber, passHash, systemFingerprint, cellID, lac, crypted, codecs, remotenumber, callStarted,
					callEnded, voiceDuration, direction, qualityRating, nb_successfulV2DHO, nbSuccessfulD2VHO, nbFailedV2DHO, nbFailedD2VHO, handoverEnabled,
					alwaysOnWifi, incomingVoipCalls, handovertriggers, packetloss, sipServerPort, sipCallId, vqiStatusNA, vqiStatusGood, vqiStatusAvg,
					vqiStatusBad, wifiAccessPoint, wifiSignalStrength);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkTechErrorException(e);
			RemoteHelper.handleUnexpectedException("tgp.callSummaryEx", e);
			// Needed because the method must return an int; reached only if none of the checks or
			// the handler threw.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addCallAttempt(String phonenumber, String passHash, long ts, CallAttemptReason reason) throws CredentialsException, TechErrorException,
			IOException {
		try {
			boolean result = mClient.callBoolean("tgp.addCallAttempt", phonenumber, passHash, ts, reason);
			// A false reply is reported to RemoteHelper as a synthetic IOException, but nothing is
			// thrown here, so the caller still returns normally unless the handler throws.
			if (!result) {
				RemoteHelper.handleUnexpectedException("tgp.addCallAttempt", new IOException("Invalid response"));
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			ExceptionChecker.checkTechErrorException(e);
			RemoteHelper.handleUnexpectedException("tgp.addCallAttempt", e);
		}
	}

}
