package be.mt.corelib.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import be.mt.corelib.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tracks connectivity, including whether the active network is behind a captive portal, and posts
 * each published state as a sticky EventBus event.
 */
public class NetworkManager {
	
    private static EventBus mEventBus = EventBus.getDefault(); 	

    private static final String[] CAPTIVE_TEST_URLS = new String[] {
            "http://clients3.google.com/generate_204",
    };
    
    public static enum ConnectionState {
        NO_RESULT_YET,
        CONNECTION_NOT_AVAILABLE,
        RUNNING_CAPTIVE_PORTAL_CHECK,
        BEHIND_CAPTIVE_PORTAL,
        CONNECTION_AVAILABLE,
    };    
    
    private ConnectivityManager mConnectivityManager;
    private ConnectionState mCurrentState = ConnectionState.NO_RESULT_YET;    
    private ConnectionState mPreviousState = ConnectionState.NO_RESULT_YET;
    
    /**
     * -1 until a network has been seen. Once set, it keeps the last active type even after the
     * connection is lost.
     */
    protected int mNetworkType = -1;
    
    private static final int RUN_CAPTIVE_CHECK = 1;

    private static final int SOCKET_TIMEOUT = 5000;
    
    // handler for polling in captive network
    private Handler mHandler = new Handler() {
    	
        @Override public void handleMessage(Message msg) {
        	
            switch (msg.what) {
            	case RUN_CAPTIVE_CHECK:
                    // Not published, so subscribers do not see an extra RUNNING event on every 2
                    // second poll while behind a portal.
                    updateState(ConnectionState.RUNNING_CAPTIVE_PORTAL_CHECK, false);
            		
                    DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER,
                            "NetworkManager::" + "RUN_CAPTIVE_CHECK()");

                    new AsyncCheckCaptivePortalTask().execute();
                    break;

            }
        }
    };    

    public NetworkManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	update();
    }
        
    /**
    * check current observable state.
    * must be executed from main
    */
    public void update() {
        DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER,
                "NetworkManager::update()");

        mHandler.removeMessages(RUN_CAPTIVE_CHECK);

        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) {
            mNetworkType = activeNetwork.getType();

            if (activeNetwork.isConnected()) {
                // Start Async check for current state if connected
                updateState(ConnectionState.RUNNING_CAPTIVE_PORTAL_CHECK, true);
                
                // The check runs through the handler and then an AsyncTask, because the HTTP
                // request must not run on the main thread.
                mHandler.sendEmptyMessage(RUN_CAPTIVE_CHECK);
            } else {
                updateState(ConnectionState.CONNECTION_NOT_AVAILABLE, true);
            }
        } else {
            updateState(ConnectionState.CONNECTION_NOT_AVAILABLE, true);
        }

        DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER,
                "NetworkManager::update()::State:" + mCurrentState);

        DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER,
                "NetworkManager::update()::Type:" + mNetworkType);
    }

    /**
     * get network type of current active network
     * @return type of current active network or -1 if not connected
     */
    public int getNetworkType() {
        return mNetworkType;
    }

    /**
     * get cached current state
     * @return cached ConnectionState
     */
    public ConnectionState getAsyncCurrentState() {
        DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER,
                "NetworkManager::getAsyncCurrentState(): " + mCurrentState + " on " + mNetworkType);

        return mCurrentState;
    }

    /**
     * get cached previous state
     * @return cached previous ConnectionState which is not same as current CONNECTION_STATE
     */
    public ConnectionState getAsyncPreviousState() {
        DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER,
                "NetworkManager::getAsyncPreviousState(): " + mPreviousState + " on " + mNetworkType);

        return mPreviousState;
    }

    /**
     * get state at call time. must be called on background thread
     * @return ConnectionState at current time
     */
    public ConnectionState getSyncCurrentState() {
        // Runs the HTTP check on the calling thread and blocks for up to the connect and read
        // timeouts (5000 ms each).
        DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER, "-----     START NetworkManager::getSyncCurrentState()");
        
        // get current connectivity   
        if (check()) {
            updateState(ConnectionState.BEHIND_CAPTIVE_PORTAL, true);

            // Behind a portal, polling continues every 2000 ms until the probe returns 204.
            mHandler.sendEmptyMessageDelayed(RUN_CAPTIVE_CHECK, 2000);
        } else {
            updateState(ConnectionState.CONNECTION_AVAILABLE, true);
        }

        DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER,
                "-----     NetworkManager::getSyncCurrentState(): " + mCurrentState + " on " + mNetworkType);        

        return mCurrentState;
    }

    private class AsyncCheckCaptivePortalTask extends AsyncTask<Void, Void, Boolean> {

        @Override protected Boolean doInBackground(Void... params) {
            return check();
        }

        @Override protected void onPostExecute(Boolean walledGarden) {
            if (walledGarden) {
                updateState(ConnectionState.BEHIND_CAPTIVE_PORTAL, true);

                mHandler.sendEmptyMessageDelayed(RUN_CAPTIVE_CHECK, 2000);
            } else {
                updateState(ConnectionState.CONNECTION_AVAILABLE, true);
            }

            DebugLog.i(DebugLog.CATEGORY_NETWORK_MANAGER,
                    "NetworkManager::AsyncCheckCaptivePortalTask::onPostExecute(): " + mCurrentState + " on " + mNetworkType);
        }
    }

    // only set cached value if real changed
    
    private synchronized void updateState(ConnectionState state, boolean publish) {
        if (mCurrentState != state) {
            mPreviousState = mCurrentState;      
            mCurrentState = state;
        }
                
        if (publish) {
        	mEventBus.postSticky(mCurrentState);
        }
    }

    /**
     * checks whether the network is behind a captive portal
     * @return true if the test url answers with anything other than 204, false if it answers 204 or fails
     */
    
    private synchronized boolean check() {
        // A failed request counts as not walled, so being offline or hitting a timeout reports
        // CONNECTION_AVAILABLE.
        boolean walledGarden = false;

        // stop at the first url that answers; anything other than "no content"
        // means it's behind a captive portal
        for (String address : CAPTIVE_TEST_URLS) {
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(address);

                urlConnection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a portal's redirect shows up as a non-204 code
                // instead of the landing page's 200.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setConnectTimeout(SOCKET_TIMEOUT);
                urlConnection.setReadTimeout(SOCKET_TIMEOUT);
                urlConnection.setUseCaches(false);

                urlConnection.getInputStream();
                // we got a valid response, but not the expected one -- walled garden

                if (urlConnection.getResponseCode() != 204) walledGarden = true;
                // Stops at the first URL that answers; only failures move on to the next URL.
                break;
            } catch (IOException e) {
                walledGarden = false;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return walledGarden;
    }
}
