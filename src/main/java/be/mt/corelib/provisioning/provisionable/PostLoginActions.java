/*
 * Runs during provisioning and, only when the config_feature_handover boolean resource is true,
 * fetches handover numbers from the server through HandoverNumberProvider using the stored
 * Context. The check and reset hooks are empty, so there is nothing to undo on reset.
 */
package be.mt.corelib.provisioning.provisionable;

import android.content.Context;

import be.mt.cherry.R;
import be.mt.cherry.provisioning.HandoverNumberProvider;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;

import java.io.IOException;

public class PostLoginActions implements Provisionable {
  private final Context mContext;

  public PostLoginActions(Context context) {
    mContext = context;
  }

  @Override
  public void onProvisioningCheck(ProvisioningManager provisioningManager) throws ProvisioningException { }

  @Override
  public void onProvisioning(ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
    
    if (mContext.getResources().getBoolean(R.bool.config_feature_handover)) {
      HandoverNumberProvider.fetchHandoverNumbersFromServer(mContext);
    }
  }

  @Override
  public void onReset(ProvisioningManager provisioningManager) { }
}
