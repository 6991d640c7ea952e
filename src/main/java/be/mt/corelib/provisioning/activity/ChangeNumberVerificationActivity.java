/*
 * Verification screen for switching to a new identity number. It reads the number from the
 * launching intent and uses the registered ChangeNumberCheck to request SMS codes and to verify a
 * submitted code. Both network calls run in AsyncTasks whose doInBackground returns any caught
 * exception instead of throwing it. This lets onPostExecute, on the UI thread, choose a dialog,
 * toast or finish by the exception's type. A successful verification returns RESULT_OK with the
 * number under EXTRA_IDENTITY_NUMBER, while change-number and max-devices failures finish with
 * RESULT_CANCELED.
 */
package be.mt.corelib.provisioning.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.check.ChangeNumberCheck;
import be.mt.corelib.provisioning.check.VerificationCheck;
import be.mt.corelib.remote.exception.NackException;
import be.mt.corelib.util.DialogUtil;

import java.io.IOException;

public class ChangeNumberVerificationActivity extends BaseVarificationCodeActivity {

    /**
     * Key used both for the input number in the launching intent and for the verified number in
     * the result intent.
     */
    public static final String EXTRA_IDENTITY_NUMBER = "ChangeNumberVerificationActivity.EXTRA_IDENTITY_NUMBER";

    private String mIdentityNumber;

    private ChangeNumberCheck mChangeNumberCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mIdentityNumber = getIntent().getStringExtra(EXTRA_IDENTITY_NUMBER);

        // The number is mandatory; without it onCreate fails with an unchecked exception.
        if (mIdentityNumber == null) {
            throw new RuntimeException("EXTRA_IDENTITY_NUMBER required.");
        }

        // getCheck throws if no ChangeNumberCheck was registered with the application's
        // provisioning manager.
        mChangeNumberCheck = BaseApplication.App.ProvisioningManager.getCheck(ChangeNumberCheck.class);
    }

    @Override
    protected void submitCode(String code) {
        new VerificationTask().execute(code);
    }

    @Override
    protected void requestSms() {
        // Ignores taps while a request task is running, so this guard starts at most one
        // RequestCodeTask at a time.
        if (!mCodeRequestInProgress) {
            new RequestCodeTask().execute();
        }
    }

    @Override
    protected void doMaxAttemptsAction() {
        // finish activity
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Task to verify the entered code and validate the number's identity.
     */
    private class VerificationTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected void onPreExecute() {
            showSubmitCodeDialog();
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(String... params) {

            // get code
            String code = null;
            // An empty parameter list leaves the code null, and it is passed on unchanged.
            if (params.length > 0) {
                code = params[0];
            }

            // do verification
            try {

                // Each expected failure type is returned as the task result so onPostExecute can
                // branch on it; other exception types are not caught here.
                mChangeNumberCheck.verifyIdentity(mIdentityNumber, code);

                // everything worked fine, return null;
                return null;

            }
            catch (VerificationCheck.VerificationException e ) {
                return e;
            }
            catch (ChangeNumberCheck.ChangeNumberException e) {
                return e;
            }
            catch (IOException e1) {
                return e1;
            }
            catch (NackException e) {
                return e;
            }

        }

        @Override
        protected void onPostExecute(Exception result) {
            hideSubmitCodeDialog();

            if (result == null) {
                // everything is fine, the identity number was verified
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_IDENTITY_NUMBER, mIdentityNumber);
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            else if (result instanceof ChangeNumberCheck.ChangeNumberException) {
                // A ChangeNumberException ends the flow with a canceled result instead of a
                // message.
                setResult(RESULT_CANCELED);
                finish();
            }

            else if (result instanceof VerificationCheck.VerificationException) {
                handleVerificationException((VerificationCheck.VerificationException) result);
            }

            else if (result instanceof NackException) {
                NackException e = (NackException) result;
                showNackErrorDialog(e.getReason());
            }

            else if (result instanceof IOException) {
                showNetworkErrorMessage();
            }
        }

        public void handleVerificationException(VerificationCheck.VerificationException ex){
            // Maps the reason to a response. Max attempts shows a dialog whose OK leads to
            // doMaxAttemptsAction, and max devices finishes with a canceled result. Pending order
            // and NACK each show a message, and any other reason is treated as a wrong code.
            if (ex.getReason() == VerificationCheck.VerificationException.Reason.MAX_ATTEMPTS) {
                showMaxAttemptsMessage();
            }
            else if (ex.getReason() == VerificationCheck.VerificationException.Reason.MAX_DEVICES) {
                // finish activity
                setResult(RESULT_CANCELED);
                finish();
            }
            else if (ex.getReason() == VerificationCheck.VerificationException.Reason.PENDING_ORDER_EXISTS) {
                showPendingOrderExistsMessage();
            }
            else if (ex.getReason() == VerificationCheck.VerificationException.Reason.NACK_ERROR) {
                showNackErrorWhenChangingNumberMessage();
            }
            else {
                // default: show wrong code message
                showWrongCodeMessage();
            }
        }
    }

    /**
     * Task to request an SMS to verify identity
     */
    private class RequestCodeTask extends AsyncTask<Void, Void, Exception> {
        // keep track of the amount of requests
        int requestCount = 0;

        @Override
        protected void onPreExecute() {
            // The flag is set before toggleProgress so the spinner replaces the request link while
            // the request runs.
            mCodeRequestInProgress = true;
            toggleProgress();
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {

                mChangeNumberCheck.requestSmsCode(mIdentityNumber);
                return null;
            }
            catch (ChangeNumberCheck.ChangeNumberException e) {
                return e;
            }
            catch (ChangeNumberCheck.MaxCodeRequestsChangeNumberException e) {
                // Only the max-requests failure carries a count, which is kept for the dialog in
                // onPostExecute. Each new task starts again at 0.
                requestCount = e.getRequestsCount();
                return e;
            }
            catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {

            if (result == null) {
                // everything ok, toast code is sent
                Toast.makeText(ChangeNumberVerificationActivity.this, R.string.sending_sms,
                        Toast.LENGTH_LONG).show();
            }

            else if (result instanceof ChangeNumberCheck.ChangeNumberException) {
                // Finishes without setting a result, so the result stays as last set, which is
                // RESULT_CANCELED from creation unless changed.
                finish();
            }

            else if (result instanceof ChangeNumberCheck.MaxCodeRequestsChangeNumberException) {
                // provisioning not possible
                showMaxCodeRequestDialog(requestCount);
            }

            else if (result instanceof IOException) {
                // Not the string provisioning failed, but the dialog title is
                // the same as needed here
                Toast.makeText(ChangeNumberVerificationActivity.this,
                        R.string.request_sms_failed_title, Toast.LENGTH_LONG).show();
            }

            // toggle and notify that code request is finished
            mCodeRequestInProgress = false;
            // Runs in every branch, including after finish, so the link reappears and a later tap
            // can request again.
            toggleProgress();

        }

    }

    /**
     * Every "5" character in the loaded message is replaced by the count; with maxRequests 3, each
     * 5 becomes 3. The dialog is not cancelable, so its OK button, which finishes the activity, is
     * the only way to close it.
     */
    protected void showMaxCodeRequestDialog(int maxRequests) {
        String title = getString(R.string.maximum_sms_asked);
        String message = getString(R.string.maximum_sms_asked_reached);

        // replace 5 with actual count
        message = message.replace("5", maxRequests + "");

        AlertDialog.Builder builder = DialogUtil.getBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    protected void showNackErrorWhenChangingNumberMessage() {
        String title = getString(R.string.error_nack_title);
        String message = getString(R.string.error_nack_device_pending_order_change_number);
        DialogUtil.showOkDialog(this, title, message);
    }

    /**
     * Picks the message by NACK reason; the pending-order case reuses the change-number
     * pending-order text.
     */
    public void showNackErrorDialog(NackException.Reason nackReason) {
        String title = getString(R.string.error_nack_title);
        String message = null;

        switch (nackReason) {

            case PENDING_ORDER:
                message = getString(R.string.error_nack_device_pending_order_change_number);
                break;
            case DEVICE_NOT_PRESENT:
                message = getString(R.string.error_nack_device_not_present);
                break;
            case DEVICE_ALREADY_ADDED:
                message = getString(R.string.error_nack_device_already_added);
                break;
            default:
                break;
        }

        DialogUtil.showOkDialog(this, title, message);
    }
}
