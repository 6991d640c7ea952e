/*
 * Checked exception that carries an Intent alongside the usual message and cause. A caller that
 * catches a provisioning failure can start the screen that getIntent() points to, as
 * FirstCodeRequestActivity does. Every constructor stores the given intent as passed.
 */
package be.mt.corelib.provisioning;

import android.content.Intent;

public class ProvisioningException extends Exception {
   
    private static final long serialVersionUID = 1L;

    private Intent mIntent;

    public ProvisioningException(Intent intent) {
        super();
        mIntent = intent;
    }

    public ProvisioningException(Intent intent, String message) {
        super(message);
        mIntent = intent;
    }

    public ProvisioningException(Intent intent, Throwable cause) {
        super(cause);
        mIntent = intent;
    }

    public ProvisioningException(Intent intent, String message, Throwable cause) {
        super(message, cause);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }

}
