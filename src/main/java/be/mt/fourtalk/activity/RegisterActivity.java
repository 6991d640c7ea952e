/*
 * Runs the sign-up screen: it checks email, password and phone input, then sends them to the
 * provisioning manager on a worker thread while a progress dialog shows. Both the register button
 * and the keyboard action on the phone field lead to doRegister. The result comes back to
 * onPostExecute: an Intent means success, and null means failure with a title and message stored
 * by the background step. A successful registration reports RESULT_OK, opens the returned screen
 * and closes this one.
 */
package be.mt.fourtalk.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.remote.exception.TelNotAcceptableException;
import be.mt.corelib.remote.exception.UserAlreadyExistsException;
import be.mt.corelib.util.AsyncTaskUtils;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogUtil;
import be.mt.fourtalk.R;
import be.mt.fourtalk.provisioning.FourTalkProvisioningManager;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private EditText mEmailEditText, mPasswordEditText, mPhoneEditText;
    private TextInputLayout mInputLayoutEmail, mInputLayoutPassword, mInputLayoutPhone;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting the cancelled result first means every exit except the success path in
        // onPostExecute reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.registeractivity);

        mEmailEditText = (EditText) findViewById(R.id.edit_email);
        mPasswordEditText = (EditText) findViewById(R.id.edit_password);
        mPhoneEditText = (EditText) findViewById(R.id.edit_mobile_number);

        // Get the TextInputLayouts to show errors
        mInputLayoutEmail = (TextInputLayout) findViewById(R.id.edit_email_layout);
        mInputLayoutPassword = (TextInputLayout) findViewById(R.id.edit_password_layout);
        mInputLayoutPhone = (TextInputLayout) findViewById(R.id.edit_mobile_number_layout);


        // The phone field is the last input, so Go, Send and Done on the keyboard act like the
        // register button; returning false leaves the action unconsumed, so the keyboard's default
        // handling still runs.
        mPhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_DONE:
                        doRegister();
                        break;
                }
                return false;
            }
        });

        findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
    }

    protected void doRegister() {
        // The checks short-circuit, so only the first invalid field gets an error and focus; later
        // fields are not checked until earlier ones pass.
        if (validateEmail() && validatePassword() && validatePhoneNumber())
            AsyncTaskUtils.executeInParrallel(new RegisterAsyncTask());
    }

    private boolean validateEmail() {
        String email = mEmailEditText.getText().toString().trim();

        // Emptiness is tested before the format check, so a blank field gets the "too short"
        // message rather than the format message.
        if (email.isEmpty()) {
            mInputLayoutEmail.setError(getString(R.string.error_email_too_short));
            requestFocus(mEmailEditText);
            return false;
        } else if (!isValidEmail(email)) {
            mInputLayoutEmail.setError("Email address not in the correct format.");
            requestFocus(mEmailEditText);
            return false;
        } else {
            // Disabling the error clears any message left from an earlier failed attempt.
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        if (mPasswordEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutPassword.setError(getString(R.string.error_password_too_short));
            requestFocus(mPasswordEditText);
            return false;
        } else {
            mInputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePhoneNumber() {
        if (mPhoneEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutPhone.setError("Please enter a phone number");
            requestFocus(mPhoneEditText);
            return false;
        } else {
            mInputLayoutPhone.setErrorEnabled(false);
        }

        return true;
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void showRegisterDialog() {
        // The busy title is the string resource followed by a space and the app flavour.
        String title = getString(R.string.login_1_1_alert_title_busy) + " " + BaseApplication.App.AppInfo.flavour;
        String message = getString(R.string.login_1_1_alert_message_busy);
        mDialog = DialogUtil.showProgressDialog(this, title, message);
    }

    private void hideRegisterDialog() {
        // mDialog is null until a dialog has been shown; it may also hold the error dialog, which
        // this would dismiss too.
        if (mDialog != null)
            mDialog.dismiss();

    }

    private void showErrorDialog(String title, String message) {
        mDialog = DialogUtil.showOkDialog(this, title, message);
    }

    private class RegisterAsyncTask extends AsyncTask<Void, Void, Intent> {

        /**
         * Input is copied here so the background step never reads the views; errorTitle and
         * errorMessage pass failure details from doInBackground to onPostExecute.
         */
        private String phone, email, password;
        private String errorTitle, errorMessage;

        protected void onPreExecute() {
            phone = mPhoneEditText.getText().toString();
            // Lowercasing with a fixed English locale gives the same email on every device,
            // whatever its language setting.
            email = mEmailEditText.getText().toString().trim().toLowerCase(Locale.ENGLISH);
            password = mPasswordEditText.getText().toString();

            showRegisterDialog();
        }

        protected Intent doInBackground(Void... params) {
            try {
                // If phone starts with + or 00, remove it
                if (phone.startsWith("+"))
                    phone = phone.substring(1);
                // The two checks run in order, so "+0032470" loses "+" and then "00", giving
                // "32470"; a number with one leading "0" keeps it.
                if (phone.startsWith("00"))
                    phone = phone.substring(2);

                // The cast holds because the application class creates the provisioning manager as
                // a FourTalkProvisioningManager.
                FourTalkProvisioningManager manager = (FourTalkProvisioningManager) BaseApplication.App.ProvisioningManager;

                // Success returns the Intent straight away; every catch branch below falls through
                // to return null.
                return manager.register(email, password, phone);

            } catch (IOException e) {
                DebugLog.e("IOException in RegisterAsyncTask", e);
                // Any IO failure is reported as a network problem.
                errorMessage = getString(R.string.login_1_1_alert_message_no_network);
                errorTitle = getString(R.string.login_1_1_alert_title_no_network);
            } catch (UserAlreadyExistsException e) {
                DebugLog.e("UserAlreadyExistsException in RegisterAsyncTask", e);
                errorTitle = getString(R.string.dialog_error_title);

                try {
                    // The exception message is read as JSON, and only the text after its last
                    // colon is shown, so {"message":"Error: email taken"} becomes "email taken";
                    // unparsable JSON falls back to the no-network text.
                    JSONObject jsonObject = new JSONObject(e.getMessage());
                    String string = (String) jsonObject.get("message");
                    String[] msgA = string.split(":");

                    errorMessage = msgA[msgA.length - 1].trim();

                } catch (JSONException e1) {
                    errorMessage = getString(R.string.login_1_1_alert_message_no_network);
                }
            } catch (TelNotAcceptableException e) {
                DebugLog.e("TelNotAcceptableException in RegisterAsyncTask", e);
                errorTitle = getString(R.string.dialog_error_title);

                errorMessage = getString(R.string.dialog_msg_tel_not_acceptable);
            }

            return null;
        }

        protected void onPostExecute(Intent result) {
            // This runs on the UI thread, so it can close the progress dialog before either
            // branch.
            hideRegisterDialog();

            if (result != null) {
                setResult(RESULT_OK);
                // The returned screen is started before finish, so the user lands on it rather
                // than on the previous activity.
                RegisterActivity.this.startActivity(result);
                finish();

            } else {
                showErrorDialog(errorTitle, errorMessage);
            }
        }
    }
}
