package be.mt.corelib.sync;

import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;

import java.io.IOException;

/**
 * Base for an object that is capable of syncing.
 */
public interface Syncable {

	/**
	 * Perform the sync action
	 */
	void sync(AuthManager am) throws ProvisioningException, IOException;

	/**
	 * Synchronizes on launch of app
	 */
	void syncOnAppLaunch(AuthManager am) throws ProvisioningException, IOException;
}
