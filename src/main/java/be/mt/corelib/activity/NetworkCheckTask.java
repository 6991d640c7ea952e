/*
 * Runs a connectivity check on a background thread and hands the boolean result to an optional
 * listener on the main thread when the task completes.
 */
package be.mt.corelib.activity;

import android.content.Context;
import android.os.AsyncTask;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.manager.NetworkManager;

public class NetworkCheckTask extends AsyncTask<String, Void, Boolean> {
  
  private boolean mCheckOnlyWifi = false;
  
  private NetworkCheckListener mListener;

  public NetworkCheckTask(Context c, NetworkCheckListener listener) {
    mListener = listener;
  }

  public void setCheckOnlyWifi(boolean checkOnlyWifi) {
    mCheckOnlyWifi = checkOnlyWifi;
  }
  
  @Override
  protected Boolean doInBackground(String... params) {
    // Only CONNECTION_AVAILABLE counts as connected; every other state yields false.
    if (BaseApplication.App.ConnectivityManager.getSyncCurrentState() == NetworkManager.ConnectionState.CONNECTION_AVAILABLE) {
      return true;
    }
    else {
      return false;
    }
  }
  
  @Override
  protected void onPostExecute(Boolean result) {
    super.onPostExecute(result);
    // With no listener, the result is simply dropped.
    if (mListener != null) {
      mListener.onResult(result);
    }
  }
  
  public interface NetworkCheckListener {
    public void onResult(boolean result);
  }
}
