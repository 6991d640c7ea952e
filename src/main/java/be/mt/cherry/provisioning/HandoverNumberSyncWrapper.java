/*
 * Adapts handover number retrieval to the Syncable contract. Both a regular sync and an app-launch
 * sync call the same static fetch with the stored context, and neither uses the AuthManager
 * argument.
 */
package be.mt.cherry.provisioning;

import android.content.Context;

import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.sync.Syncable;

import java.io.IOException;

public class HandoverNumberSyncWrapper implements Syncable {
	private final Context mContext;

	public HandoverNumberSyncWrapper(Context context) {
		this.mContext = context;
	}

	@Override
	public void sync(AuthManager authManager) throws ProvisioningException, IOException {
		HandoverNumberProvider.fetchHandoverNumbersFromServer(mContext);
	}

	@Override
	public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
		HandoverNumberProvider.fetchHandoverNumbersFromServer(mContext);
	}
	
}
