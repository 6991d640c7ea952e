// A stand-in for the android-json-rpc library's JSONRPCClient (org.alexd.jsonrpc), written from its callers here.
package org.alexd.jsonrpc;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONRPCClient {

    private int mConnectionTimeout;
    private int mSoTimeout;
    private boolean mDebug;

    public JSONRPCClient() {
    }

    protected abstract JSONObject doJSONRequest(JSONObject request) throws JSONRPCException;

    protected JSONObject doRequest(String method, Object[] params) throws JSONRPCException {
        return sendRequest(method, getJSONArray(params));
    }

    protected JSONObject doRequest(String method, JSONObject params) throws JSONRPCException {
        return sendRequest(method, params);
    }

    private JSONObject sendRequest(String method, Object params) throws JSONRPCException {
        JSONObject request = new JSONObject();
        try {
            request.put("id", UUID.randomUUID().hashCode());
            request.put("method", method);
            request.put("params", params);
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON request", e);
        }
        return doJSONRequest(request);
    }

    /**
     * Nested Object arrays become nested JSON arrays.
     */
    protected static JSONArray getJSONArray(Object[] array) {
        JSONArray result = new JSONArray();
        for (Object item : array) {
            result.put(item instanceof Object[] ? getJSONArray((Object[]) item) : item);
        }
        return result;
    }

    public String callString(String method, Object... params) throws JSONRPCException {
        try {
            return doRequest(method, params).getString("result");
        } catch (JSONException e) {
            throw new JSONRPCException("Cannot convert result to String", e);
        }
    }

    public String callString(String method, JSONObject params) throws JSONRPCException {
        try {
            return doRequest(method, params).getString("result");
        } catch (JSONException e) {
            throw new JSONRPCException("Cannot convert result to String", e);
        }
    }

    public boolean callBoolean(String method, Object... params) throws JSONRPCException {
        try {
            return doRequest(method, params).getBoolean("result");
        } catch (JSONException e) {
            throw new JSONRPCException("Cannot convert result to boolean", e);
        }
    }

    public int callInt(String method, Object... params) throws JSONRPCException {
        try {
            return doRequest(method, params).getInt("result");
        } catch (JSONException e) {
            throw new JSONRPCException("Cannot convert result to int", e);
        }
    }

    public long callLong(String method, Object... params) throws JSONRPCException {
        try {
            return doRequest(method, params).getLong("result");
        } catch (JSONException e) {
            throw new JSONRPCException("Cannot convert result to long", e);
        }
    }

    /**
     * Accepts the result as a JSON object or as a string holding one.
     */
    public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
        try {
            JSONObject response = doRequest(method, params);
            JSONObject result = response.optJSONObject("result");
            return result != null ? result : new JSONObject(response.getString("result"));
        } catch (JSONException e) {
            throw new JSONRPCException("Cannot convert result to JSONObject", e);
        }
    }

    public Object call(String method, Object... params) throws JSONRPCException {
        try {
            return doRequest(method, params).get("result");
        } catch (JSONException e) {
            throw new JSONRPCException("Cannot get result", e);
        }
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        mSoTimeout = soTimeout;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }
}
