/*
 * Shows two buttons that start the login and registration screens for result, and closes itself
 * once either reports RESULT_OK. onCreate also lets LogoutUtils inspect the launching intent.
 */
package be.mt.fourtalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import be.mt.cherry.util.LogoutUtils;
import be.mt.corelib.activity.BaseActivity;
import be.mt.fourtalk.R;

/**
 * Screen for a user without an account: it leads to the login and registration screens.
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * The two request codes are distinct, though onActivityResult does not look at them.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_REGISTER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        findViewById(R.id.welcome_button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(WelcomeActivity.this, LoginActivity.class), REQUEST_LOGIN);
            }
        });

        findViewById(R.id.welcome_button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(WelcomeActivity.this, RegisterActivity.class), REQUEST_REGISTER);
            }
        });

        // A logout for an account status change says why.
        LogoutUtils.checkLogoutIntent(this);
    }

    /**
     * Login and registration return RESULT_OK once they have started the next screen, so this one
     * is no longer needed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts; a cancelled result keeps this screen open so the user can
        // choose again.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
