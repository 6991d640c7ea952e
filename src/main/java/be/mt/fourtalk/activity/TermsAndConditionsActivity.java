/*
 * Shows the terms-and-conditions dialog as soon as it is created, and handles the dialog's button
 * clicks itself. Accepting records the acceptance and moves on to the next provisioning screen.
 * Declining starts the provisioning reset screen. The activity closes after any click.
 */
package be.mt.fourtalk.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.check.TermsAndConditionsCheck;
import be.mt.corelib.util.DialogUtil;

public class TermsAndConditionsActivity extends BaseActivity implements android.content.DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogUtil.showTermsAndConditionsDialog(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Makes the window visible each time the activity starts.
        setVisible(true);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    TermsAndConditionsCheck check = BaseApplication.App.ProvisioningManager.getCheck(TermsAndConditionsCheck.class);
                    try {
                        check.accept(BaseApplication.App.ProvisioningManager);
                        startActivity(BaseApplication.App.ProvisioningManager.check());

                    } catch (ProvisioningException e) {
                        // A failing check supplies its own Intent for the screen to show instead.
                        startActivity(e.getIntent());
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    startActivity(BaseApplication.App.ProvisioningManager.reset());
                    break;
            }
        } finally {
            // The finally block closes the activity after either button, after any other button
            // value and when an exception escapes.
            finish();
        }
    }
}
