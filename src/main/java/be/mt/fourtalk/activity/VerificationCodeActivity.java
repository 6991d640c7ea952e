/*
 * After the base verification screen is set up, runs the verification check once more; when it
 * reports a first code request, an SMS is requested straight away, and other provisioning errors
 * are ignored.
 */
package be.mt.fourtalk.activity;

import android.os.Bundle;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.activity.SimpleVerificationCodeActivity;
import be.mt.fourtalk.provisioning.check.FourtalkVerificationCheck;

public class VerificationCodeActivity extends SimpleVerificationCodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mVerificationCheck.onProvisioningCheck(BaseApplication.App.ProvisioningManager);

        } catch (ProvisioningException e) {
            if (e instanceof FourtalkVerificationCheck.FirstCodeRequestException) {
                requestSms();
            }
        }
    }
}
