/*
 * Base type for provisioning steps: it redeclares the three Provisionable hooks as abstract, so
 * every concrete check must implement them, each call receiving the ProvisioningManager driving
 * the flow.
 */
package be.mt.corelib.provisioning.check;

import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;

import java.io.IOException;

public abstract class ProvisioningCheck implements Provisionable {

	@Override
	public abstract void onProvisioning(ProvisioningManager provisioningManager) throws ProvisioningException, IOException;
	
	@Override
	public abstract void onProvisioningCheck(ProvisioningManager provisioningManager) throws ProvisioningException;
	
	@Override
	public abstract void onReset(ProvisioningManager provisioningManager);
	
}
