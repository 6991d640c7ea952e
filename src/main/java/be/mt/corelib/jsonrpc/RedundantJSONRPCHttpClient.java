/*
 * A JSON-RPC client that sends each request over HTTP to one of several Osprey servers, chosen in
 * random order, and moves on to the next server when a call fails at the transport level.
 * doRequest builds the request object, and doJSONRequest filters and shuffles the servers. It then
 * calls doJSONRequestInner for each server until one returns. A server whose call timed out is
 * stamped with the time and saved to the database. It is then skipped until the configured timeout
 * period has passed. Errors reported by a server, and certificate failures, end the call at once
 * instead of trying another server.
 */
package be.mt.corelib.jsonrpc;

import android.content.Context;

import be.mt.cherry.R;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.util.DebugLog;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedundantJSONRPCHttpClient extends JSONRPCClient
{
    /**
     * Content type for every POST body, so servers receive the request as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    /**
     * Both this header and User-Agent carry mClientVersion on every request.
     */
    private static final String HTTP_HEADER_NAME = "Client-Version";

    /**
     * The shared server list: each call copies it before filtering and shuffling, so this list's
     * order is never changed here.
     */
    private final List<OspreyServer> mServers;
    private final String mClientVersion;
    private final Context mContext;

    public RedundantJSONRPCHttpClient(final Context context, final List<OspreyServer> servers, final String clientVersion)
    {
        super();
        mContext = context;
        mServers = servers;
        mClientVersion = clientVersion;
    }

    /**
     * Sends the request to the available servers, in random order, until one succeeds.
     *
     * @param jsonRequest The JSONRPC request.
     * @return The JSONRPC response.
     * @throws JSONRPCException when an error occurs.
     */
    @Override
    protected JSONObject doJSONRequest(JSONObject jsonRequest) throws JSONRPCException
    {
        if( mServers == null )
        {
            throw new JSONRPCException( "No osprey-servers available!" );
        }

        // iterate over all servers. only return if a success was incurred. if no success has been incurred, last exception must be thrown to calling method.
        // the Exception of the last try only has to be thrown, all preceding Exceptions must be logged.
        final List<OspreyServer> servers = new ArrayList<>( mServers );
        // Filtering happens before shuffling, so only servers outside their timeout window take
        // part in the draw.
        removeTimedOutOspreysFromList( servers );
        // Shuffling spreads load over servers; with servers A, B and C, a call may try B, then A,
        // then C.
        Collections.shuffle(servers);
        final int serverListSize = servers.size();

        for( int i = 0; i < serverListSize; i++ )
        {
            // call remote service
            OspreyServer server = servers.get( i );
            try
            {
                // Returns on the first server that answers without an error member, so later
                // servers are not contacted.
                return doJSONRequestInner(server.getClientApiUrl(), jsonRequest);
            }
            catch( SSLPeerUnverifiedException e2 )
            {
                // in case of certificate exception, don't go to next server
                throw new JSONRPCException("Unexpected exception", new IOException("simulated SSLPeerUnverifiedException"));
            }
            catch( JSONRPCException e2 )
            {
                // Don't go to next server in case of JSONRPCException
                throw e2;
            }
            catch( Exception e )
            {
                // Only timeouts mark a server; other failures such as IO errors or an unparsable
                // reply just move on to the next server.
                if( e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException )
                {
                    // The copied list holds the same objects as mServers, so this stamp is seen by
                    // later calls on this client as well as being saved to the database.
                    server.timeoutStartTime = System.currentTimeMillis();
                    DatabaseAccess<OspreyServer> repo = new DatabaseAccess<>( mContext, OspreyServer.class );
                    repo.update(server);
                    DebugLog.d("Timing out osprey: " + server.url );
                }

                // Only the last attempt's exception reaches the caller: with three servers, a
                // failure at i equal to 2 reports 3 urls tried out of 3, while earlier failures
                // are just logged.
                if( i >= serverListSize - 1 )
                {
                    throw new JSONRPCException( "Call failed: nr of urls tried: " + (i + 1) + ", total nr of urls: " + serverListSize, e );
                }

                DebugLog.e( "Call failed", e );
            }
        }

        // Reached only when the filtered list is empty, for example when every server is still
        // inside its timeout window, since the loop otherwise always returns or throws.
        throw new JSONRPCException( "No URLs available!", new IOException("simulated exception") );
    }

    /**
     * Method to perform a JSONRPC request.
     *
     * @param method The method name.
     * @param params The parameters; array parameters are sent as JSON arrays.
     * @return The JSONRPC response.
     */
    @Override
    protected JSONObject doRequest(String method, Object[] params) throws JSONRPCException
    {
        // Create JSON request
        JSONArray jsonParams = new JSONArray();
        // Every element must be non-null because getClass is called on it; object arrays are
        // nested as JSON arrays through the inherited getJSONArray.
        for( int i = 0; i < params.length; i++ )
        {
            if( params[i].getClass().isArray() )
            {
                Object[] list = (Object[])params[i];
                jsonParams.put( getJSONArray(list) );
            }
            else
            {
                jsonParams.put( params[i] );
            }
        }

        JSONObject jsonRequest = new JSONObject();
        try
        {
            // The id is the int hash of a random UUID, so it varies per call but is not guaranteed
            // unique.
            jsonRequest.put( "id", UUID.randomUUID().hashCode() );
            jsonRequest.put( "method", method );
            jsonRequest.put( "params", jsonParams );
        }
        catch( JSONException e )
        {
            throw new JSONRPCException( "Invalid JSON request", e );
        }

        // Receive the JSON-RPC response
        return doJSONRequest(jsonRequest);
    }

    /**
     * Call a remote method which returns a String.
     *
     * @param method The method name.
     * @param params the parameters, may be empty.
     * @return The result of the call, as a String.
     */
    @Override
    public String callString(String method, Object... params) throws JSONRPCException
    {
        try
        {
            // Any JSONRPCException from doRequest passes through unchanged; only a missing or
            // unconvertible result member is wrapped here.
            return doRequest( method, params ).getString( "result" );
        }
        catch( JSONException e )
        {
            throw new JSONRPCException( "Cannot convert result to String", e );
        }
    }

    /**
     * Call a remote method which returns a String, using a JSONObject as parameter.
     *
     * @param method The method name.
     * @param params the parameters, as a JSONObject.
     * @return The result of the call, as a String.
     */
    @Override
    public String callString(String method, JSONObject params) throws JSONRPCException
    {
        // Besides JSON conversion errors, any other runtime failure during the call is also
        // wrapped under the same message.
        try
        {
            return doRequest( method, params ).getString( "result" );
        }
        catch( JSONException e )
        {
            throw new JSONRPCException( "Cannot convert result to String", e );
        }
        catch( Exception e )
        {
            throw new JSONRPCException( "Cannot convert result to String", e );
        }
    }

    /**
     * Removes servers whose last timeout is still recent. With a configured period of 60000 ms, a
     * server stamped 20000 ms ago is removed, while one stamped 70000 ms ago stays. A stamp of
     * zero or less means the server was never timed out and it always stays.
     */
    private void removeTimedOutOspreysFromList( final List<OspreyServer> servers )
    {
        Iterator<OspreyServer> iterator = servers.iterator();
        OspreyServer tmpOspreyServer;

        while( iterator.hasNext() )
        {
            tmpOspreyServer = iterator.next();

            if( tmpOspreyServer.timeoutStartTime > 0 && System.currentTimeMillis() - tmpOspreyServer.timeoutStartTime < mContext.getResources().getInteger(R.integer.config_osprey_timeout) )
            {
                iterator.remove();
            }
        }
    }

    /**
     * Builds a new client for every request, with retry on connection failure and the connect
     * timeout taken from the inherited getConnectionTimeout; only the debug build adds the Stetho
     * network interceptor.
     */
    private OkHttpClient getHttpClient()
    {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setRetryOnConnectionFailure(true);
        okHttpClient.setConnectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS);

        if( isDebug() )
        {
            // Enable network inspection via Stetho
            okHttpClient.networkInterceptors().add(new StethoInterceptor());
        }

        return okHttpClient;
    }


    /**
     * POSTs the request to one server URL and parses the trimmed reply as a JSON object. Transport
     * and parse failures propagate to doJSONRequest, which decides whether to try another server.
     */
    protected JSONObject doJSONRequestInner(final String serviceUri, JSONObject jsonRequest) throws JSONRPCException, JSONException, IOException, SSLPeerUnverifiedException
    {
        OkHttpClient httpClient = getHttpClient();

        // build url
        Request.Builder requestBuilder = new Request.Builder().url( serviceUri );
        requestBuilder.addHeader(HTTP_HEADER_NAME, mClientVersion).addHeader(HTTP_HEADER_USER_AGENT, mClientVersion);

        DebugLog.d(DebugLog.CATEGORY_JSONRPCHTTPCLIENT, "Client version: " + mClientVersion);
        DebugLog.d(DebugLog.CATEGORY_JSONRPCHTTPCLIENT, "Request: " + jsonRequest.toString());
        long t = System.currentTimeMillis();
        Response response = httpClient.newCall(requestBuilder.post(RequestBody.create(JSON, jsonRequest.toString())).build())
                .execute();
        long l = System.currentTimeMillis() - t;

        // retrieve response
        String responseString = response.body().string();
        // Trimming drops surrounding whitespace so the JSONObject parser sees the object at the
        // start of the text.
        responseString = responseString.trim();

        DebugLog.d(DebugLog.CATEGORY_JSONRPCHTTPCLIENT, "Response: " + responseString);
        JSONObject jsonResponse = new JSONObject( responseString );

        // With org.json, a JSON null compares equal to null, so a reply carrying "error": null
        // counts as success.
        if( jsonResponse.has( "error" ) && !jsonResponse.get( "error" ).equals( null ) )
        {
            throw new JSONRPCException( jsonResponse.get( "error" ) );
        }

        return jsonResponse;
    }

}
