/*
 * Collects a username and password, checks that both are non-blank, then exchanges them for a
 * follow-up Intent in a background task. doLogin is called by the login button and by the
 * keyboard's go, send or done actions. It validates the fields and starts LoginAsyncTask, which
 * shows a progress dialog and calls the provisioning manager. When an Intent comes back, the task
 * marks the result OK, starts the Intent and closes this screen. Too many devices, an unknown user
 * or no network each map to a title and message shown in an OK dialog.
 */
package be.mt.fourtalk.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.exception.LoginException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.util.AsyncTaskUtils;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogUtil;
import be.mt.fourtalk.R;
import be.mt.fourtalk.provisioning.FourTalkProvisioningManager;

import java.io.IOException;
import java.util.Locale;

public class LoginActivity extends BaseActivity {

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private TextInputLayout mInputLayoutUsername;
    private TextInputLayout mInputLayoutPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is set before anything else, so leaving the screen by any route other than a
        // returned Intent reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginactivity);

        mUsernameEditText = (EditText) findViewById(R.id.edit_username);
        mPasswordEditText = (EditText) findViewById(R.id.edit_password);

        mInputLayoutUsername = (TextInputLayout) findViewById(R.id.edit_username_layout);
        mInputLayoutPassword = (TextInputLayout) findViewById(R.id.edit_password_layout);

        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_DONE:
                        doLogin();
                        break;
                }
                // Returning false lets the editor's default handling of the action run as well.
                return false;
            }
        });

        Button loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_password);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checked, the transformation is removed so the password shows as plain text;
                // when unchecked, it is masked again.
                PasswordTransformationMethod method = (isChecked) ? null : new PasswordTransformationMethod();
                mPasswordEditText.setTransformationMethod(method);
            }
        });
    }

    protected void doLogin() {

        // Short-circuit order: a blank username is reported and focused first, and the password is
        // checked only after the username passes.
        if (!validateUsername() || !validatePassword()) {
            return;
        }

        AsyncTaskUtils.executeInParrallel(new LoginAsyncTask(), new Void[0]);
    }

    private boolean validateUsername() {
        if (mUsernameEditText.getText().toString().trim().isEmpty()) {
            // Reuses the email-length message with the phrase "Email address" swapped for "Login";
            // a translation without that exact phrase is shown unchanged.
            String error = getString(R.string.error_email_too_short).replaceAll("Email address", "Login");
            mInputLayoutUsername.setError(error);
            requestFocus(mUsernameEditText);
            return false;
        } else {
            // Clears a previous error once the field is non-blank.
            mInputLayoutUsername.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        // Only the emptiness check trims; the password itself is sent untrimmed.
        if (mPasswordEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutPassword.setError(getString(R.string.error_password_too_short));
            requestFocus(mPasswordEditText);
            return false;
        } else {
            mInputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    private void requestFocus(View view) {
        if (view.requestFocus()) {
            // The keyboard is forced open only if the field actually took focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private AlertDialog loginDialog;

    private void showLoginDialog() {
        // The title is the busy string, a space, then the app's flavour name.
        String title = getString(R.string.login_1_1_alert_title_busy) + " " + BaseApplication.App.AppInfo.flavour;
        String message = getString(R.string.login_1_1_alert_message_busy);

        loginDialog = DialogUtil.showProgressDialog(LoginActivity.this, title, message);
    }

    private void hideLoginDialog() {
        if (loginDialog != null) {
            loginDialog.hide();
        }
    }

    private void showErrorDialog(String title, String message) {
        DialogUtil.showOkDialog(LoginActivity.this, title, message);
    }

    private class LoginAsyncTask extends AsyncTask<Void, Void, Intent> {

        private String errorMessage = null;
        private String errorTitle = null;

        /**
         * Field initialisers run when doLogin constructs the task on the UI thread, so the inputs
         * are captured before background work starts. Lower-casing with the English locale keeps
         * the username independent of the device language.
         */
        private final String username = mUsernameEditText.getText().toString().trim().toLowerCase(Locale.ENGLISH);
        private final String password = mPasswordEditText.getText().toString();

        @Override
        protected void onPreExecute() {
            showLoginDialog();
        }

        @Override
        protected Intent doInBackground(Void... params) {
            try {
                FourTalkProvisioningManager manager = (FourTalkProvisioningManager) BaseApplication.App.ProvisioningManager;
                // A non-null Intent here is the success path handled in onPostExecute.
                return manager.updateCredentials(username, password);
            } catch (MaxDevicesException e) {
                errorMessage = getString(R.string.login_1_1_alert_api_provisioning_message_max_devices);
                errorTitle = getString(R.string.login_1_1_alert_api_provisioning_title_max_devices);

            } catch (LoginException e) {
                errorMessage = getString(R.string.login_1_1_alert_api_provisioning_unknown_user);
                errorTitle = getString(R.string.login_1_1_alert_api_provisioning_title_unknown_user);

            } catch (ProvisioningException e) {
                // This exception carries its own Intent, which onPostExecute handles exactly like
                // a successful one: result OK, start it, finish.
                return e.getIntent();

            } catch (IOException e) {
                DebugLog.e("IOException in LoginAsyncTask", e);
                errorMessage = getString(R.string.login_1_1_alert_message_no_network);
                errorTitle = getString(R.string.login_1_1_alert_title_no_network);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Intent result) {
            hideLoginDialog();
            // Any Intent, whether from success or from a ProvisioningException, closes this
            // screen; otherwise the stored error is shown.
            if (result != null) {
                setResult(RESULT_OK);
                startActivity(result);
                finish();
            } else {
                showErrorDialog(errorTitle, errorMessage);
            }
        }
    };
}
