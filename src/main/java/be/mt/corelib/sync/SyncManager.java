/*
 * Keeps a list of Syncable objects and runs each one with the shared AccountAuthManager, either
 * through sync() or, at most once per ten seconds, through syncOnAppLaunch(). Both run paths first
 * pass the application's provisioning check. As a Provisionable it turns on periodic platform sync
 * for the account and authority during provisioning, and removes it on reset. Construction also
 * clears stored pull timestamps whenever the installed version code differs from the last saved
 * one.
 */
package be.mt.corelib.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AccountAuthManager;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sync manager
 */
public class SyncManager implements Provisionable {

	public static final String KEY_VERSION_CODE = "Prefs.VersionCode";

	/**
	 * Ten seconds; syncOnAppLaunch does nothing when its last completed run is more recent than
	 * this.
	 */
	private static final long MIN_APP_LAUNCH_SYNC_MILLIS = 10000;

	private final List<Syncable> mSyncables;
	private final String mAuthority;
	private final long mSyncInterval;
	private final AccountAuthManager mAuthManager;

	/**
	 * Starting at 0 makes the first syncOnAppLaunch call always run, since the current time minus
	 * 0 far exceeds 10000 ms.
	 */
	private long mAppLaunchSyncTimestamp = 0;

	public SyncManager(Context context, final AccountAuthManager authManager) {
		mAuthManager = authManager;
		mSyncables = new ArrayList<Syncable>();
		mAuthority = context.getString(R.string.config_sync_authority);
		// Read as seconds and passed unchanged to addPeriodicSync, whose period is also in
		// seconds.
		mSyncInterval = context.getResources().getInteger(R.integer.config_sync_interval_seconds);

		int versionCode = getCurrentVersionCode(context);
		int lastVersionCode = Prefs.getPrefs(context).getInt(KEY_VERSION_CODE, 0);
		// On a first install the stored code defaults to 0, so any nonzero version code takes this
		// branch.
		if (versionCode != lastVersionCode) {
			// Clear the stored last pull timestamps when the version code changes
			context.getSharedPreferences("DataPullHelper.preferences", Context.MODE_PRIVATE).edit().clear().commit();
			// Saving the new code means the clearing happens once per version change, not on every
			// construction.
			Prefs.getPrefs(context).edit().putInt(KEY_VERSION_CODE, versionCode).commit();
		}
	}

	private int getCurrentVersionCode(Context context) {
		int versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.e("NameNotFoundException", e);
			// -1 marks an unknown version, but it is still compared and stored like a real code.
			versionCode = -1;
		}
		return versionCode;
	}

	/**
	 * Adds an object to be synced on {@link #sync()}
	 *
	 * @param syncable
	 */
	public void addSyncable(Syncable syncable) {
		mSyncables.add(syncable);
	}

	/**
	 * Syncs all the {@link Syncable}-objects of this {@link SyncManager}.
	 */
	synchronized void sync() {
		DebugLog.i(DebugLog.CATEGORY_TESTING, "----------------- Now syncincg!");
		try {
			// A ProvisioningException here, or from any syncable, silently ends the whole run and
			// skips the remaining syncables.
			BaseApplication.App.ProvisioningManager.check();
			for (Syncable s : mSyncables) {
				try {
					s.sync(mAuthManager);
				} catch (IOException e) {
					// An IOException skips only the failing syncable, and the loop goes on with
					// the next one.
					continue;
				}
			}
		} catch (ProvisioningException e) {
			return;
		}
	}

	/**
	 * Requests a sync for the account and authority.
	 *
	 * @throws ProvisioningException
	 */
	public void requestSync() throws ProvisioningException {
		// getAccount may throw ProvisioningException, which is passed on to the caller.
		Account account = mAuthManager.getAccount();
		ContentResolver.requestSync(account, mAuthority, new Bundle());
	}

	/**
	 * Lets all {@link Syncable}-objects sync on app launch, at most once per
	 * {@link #MIN_APP_LAUNCH_SYNC_MILLIS}.
	 */
	public void syncOnAppLaunch() throws ProvisioningException {
		if (System.currentTimeMillis() - mAppLaunchSyncTimestamp >= MIN_APP_LAUNCH_SYNC_MILLIS) {
			BaseApplication.App.ProvisioningManager.check();

			for (Syncable s : mSyncables) {
				try {
					s.syncOnAppLaunch(mAuthManager);
				} catch (IOException e) {
					continue;
				}
			}
			// Set only after the loop completes, so a ProvisioningException leaves the old time in
			// place and the next call tries again.
			mAppLaunchSyncTimestamp = System.currentTimeMillis();
		}
	}

	@Override
	public void onProvisioningCheck(ProvisioningManager manager) throws ProvisioningException {
		// not used
	}

	@Override
	public void onProvisioning(ProvisioningManager manager) throws ProvisioningException, IOException {
		Account account = mAuthManager.getAccount();

		// Set periodic sync to the interval specified in resources
		ContentResolver.setIsSyncable(account, mAuthority, 1);
		ContentResolver.setSyncAutomatically(account, mAuthority, true);
		ContentResolver.addPeriodicSync(account, mAuthority, new Bundle(), mSyncInterval);
	}

	@Override
	public void onReset(ProvisioningManager manager) {
		try {
			Account account = mAuthManager.getAccount();
			// The empty Bundle matches the extras used in addPeriodicSync, because the platform
			// identifies a periodic sync by account, authority and extras.
			ContentResolver.removePeriodicSync(account, mAuthority, new Bundle());
		} catch (ProvisioningException e) {
			// no account, nothing to clean up
		}
	}
}
