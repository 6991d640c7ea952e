/*
 * Sends the app's platform, version, device and locale details to the server, using the
 * credentials in the stored Osprey token, both as a provisioning step and during the app-launch
 * sync. Both entry points share report(), which reads the token from the AuthManager given at
 * construction and calls GlobalApi.reportClientVersionEx. They differ only in how they handle a
 * CredentialsException. Provisioning resets the ProvisioningManager and rethrows with the Intent
 * that reset returns, while the launch sync only invalidates the cached token. The check, reset
 * and plain sync hooks do nothing.
 */
package be.mt.corelib.provisioning.provisionable;

import android.content.Intent;

import be.mt.corelib.model.AppInfo;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.GlobalApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.sync.Syncable;

import java.io.IOException;

public class ClientVersionReporter implements Provisionable, Syncable {
  private final AuthManager mAuthManager;
  private final RemoteApiProvider mRemote;
  private final AppInfo mAppInfo;

  public ClientVersionReporter(AuthManager authManager, RemoteApiProvider remote, AppInfo appInfo) {
    mAuthManager = authManager;
    mRemote = remote;
    mAppInfo = appInfo;
  }

  @Override
  public void onProvisioningCheck(ProvisioningManager provisioningManager) throws ProvisioningException { }

  @Override
  public void onProvisioning(ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
    try {
      report();
    }
    catch(CredentialsException e) {
      // Rejected credentials leave the stored login unusable, so provisioning is reset, and the
      // Intent it returns travels in the exception for the caller to act on.
      Intent action = provisioningManager.reset();
      throw new ProvisioningException(action, e);
    }
  }

  @Override
  public void onReset(ProvisioningManager provisioningManager) { }

  @Override
  public void sync(AuthManager authManager) throws ProvisioningException, IOException { }

  @Override
  public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
    try {
      report();
    }
    catch(CredentialsException e) {
      // Here the failure is swallowed: only the cached OspreyToken is invalidated, and the launch
      // sync returns without error.
      authManager.invalidateAuthToken(OspreyToken.class);
    }
  }

  /**
   * Uses the AuthManager given at construction, not the one passed to the sync methods. An
   * IOException from the network call propagates unchanged to either entry point.
   */
  private void report() throws ProvisioningException, IOException, CredentialsException {
    OspreyToken ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);

    GlobalApi api = mRemote.getGlobalApi();

    api.reportClientVersionEx(ospreyToken.getUsername(),
                              ospreyToken.getPasswordHash(),
                              mAppInfo.platform,
                              mAppInfo.versionName,
                              mAppInfo.manufacturer,
                              mAppInfo.model,
                              mAppInfo.osVersion,
                              mAppInfo.locale);
  }
}
