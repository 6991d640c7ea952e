/*
 * Callback contract for components the provisioning manager drives through check, provisioning and
 * reset phases.
 */
package be.mt.corelib.provisioning;

import java.io.IOException;

public interface Provisionable {
	
	void onProvisioningCheck(ProvisioningManager mgr) throws ProvisioningException;
	void onProvisioning(ProvisioningManager mgr) throws ProvisioningException, IOException;
	void onReset(ProvisioningManager mgr);
}
