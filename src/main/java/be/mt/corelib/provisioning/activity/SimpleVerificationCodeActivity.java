/*
 * Drives the screen where a user confirms their phone with a code, by hand or through
 * auto-verification. While the screen is resumed it listens for an auto-verification outcome.
 * Typed codes go through VerificationTask and SMS requests through RequestCodeTask, both off the
 * UI thread; each stores its exception so the UI thread can react after the work ends. Any Intent
 * that comes back, whether a success or a ProvisioningException target, is started and the
 * activity finishes. getVerificationCheck is the single hook that picks the check, so subclasses
 * can swap it.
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
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.check.VerificationCheck;
import be.mt.corelib.provisioning.check.VerificationCheck.AlreadyVerifiedException;
import be.mt.corelib.provisioning.check.VerificationCheck.MaxCodeRequestsException;
import be.mt.corelib.provisioning.check.VerificationCheck.VerificationException;
import be.mt.corelib.util.AsyncTaskUtils;
import be.mt.corelib.util.DialogUtil;

import java.io.IOException;

public class SimpleVerificationCodeActivity extends BaseVarificationCodeActivity {

    /**
     * Set in onCreate and used by onResume and onPause; the background tasks fetch their own check
     * through getVerificationCheck instead.
     */
    protected VerificationCheck mVerificationCheck;


    /**
     * Registered only between onResume and onPause, so these callbacks run only while the screen
     * is in the foreground.
     */
    private VerificationCheck.AutoVerificationListener mAutoVerificationListener = new VerificationCheck.AutoVerificationListener() {

        @Override
        public void onAutoVerificationStarted() {
            // Blocks manual submission while an automatic check is already running.
            submitCodeButton.setEnabled(false);
            showSubmitCodeDialog();

        }

        @Override
        public void onAutoVerificationFailed() {
            hideSubmitCodeDialog();
            submitCodeButton.setEnabled(true);
        }

        @Override
        public void onAutoVerificationSucceeded(Intent result) {
            // Reuses the failure handler to hide the progress dialog and re-enable the button
            // before leaving the screen.
            onAutoVerificationFailed();
            startActivity(result);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProvisioningManager pm = BaseApplication.App.ProvisioningManager;
        mVerificationCheck = getVerificationCheck(pm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // An auto-verification may have finished while the screen was paused; if so, its result is
        // started at once and no listener is needed.
        Intent autoVerificationResult = mVerificationCheck.getAutoVerifiedResult();
        if (autoVerificationResult != null) {
            startActivity(autoVerificationResult);
            finish();
        } else {
            mVerificationCheck.setAutoVerificationListener(mAutoVerificationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching stops callbacks from touching this activity's views while it is not in the
        // foreground.
        mVerificationCheck.setAutoVerificationListener(null);
    }


    @Override
    protected void submitCode(String code) {
        AsyncTaskUtils.executeInParrallel(new VerificationTask(), code);
    }

    @Override
    protected void requestSms() {
        // The flag is set in RequestCodeTask.onPreExecute, which runs on the UI thread during
        // execution, and cleared in onPostExecute, so a second tap never starts a parallel
        // request.
        if (!mCodeRequestInProgress) {
            AsyncTaskUtils.executeInParrallel(new RequestCodeTask());
        }
    }
    
    protected void showMaxCodeRequestDialog(int maxRequests) {
        String title = getString(R.string.maximum_sms_asked);
        // Every literal "5" character in the resource text is replaced with the server's count;
        // for maxRequests 3 the text shows 3.
        String message = getString(R.string.maximum_sms_asked_reached).replace("5", "" + maxRequests);

        AlertDialog.Builder builder = DialogUtil.getBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK restarts provisioning with the Intent that reset returns and closes this
                // screen; the dialog cannot be cancelled, so this is the only exit.
                Intent intent = BaseApplication.getProvisioningManager().reset();
                startActivity(intent);
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void doMaxAttemptsAction() {
        Intent intent = BaseApplication.getProvisioningManager().reset();
        startActivity(intent);
        finish();
    }

    /**
     * Override to supply a different VerificationCheck; every lookup in this class goes through
     * here.
     */
    protected VerificationCheck getVerificationCheck(ProvisioningManager pm) {
        return pm.getCheck(VerificationCheck.class);
    }



    private class VerificationTask extends
            AsyncTask<String, Void, Intent> {

        /**
         * doInBackground cannot touch the UI, so failures are kept here for onPostExecute to act
         * on.
         */
        private VerificationException mVerificationException = null;
        private IOException mIOException = null;

        @Override
        protected void onPreExecute() {
            showSubmitCodeDialog();
        }

        @Override
        protected Intent doInBackground(String... params) {
            // With no argument the code stays null and is passed on to verifyCode unchanged.
            String code = null;
            if (params.length > 0) {
                code = params[0];
            }

            Intent result = null;
            try {
                ProvisioningManager pm = BaseApplication.getProvisioningManager();
                VerificationCheck verificationCheck = getVerificationCheck(pm);
                result = verificationCheck.verifyCode(pm, code);

            } catch (VerificationException e) {
                mVerificationException = e;
            } catch (ProvisioningException e) {
                // The exception carries the screen to go to, which onPostExecute starts like a
                // normal result.
                result = e.getIntent();
            } catch (IOException e) {
                mIOException = e;
            } catch (AlreadyVerifiedException e) {
                // The result stays null and neither field is set, so onPostExecute only hides the
                // dialog.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Intent result) {
            hideSubmitCodeDialog();

            // A result takes priority; otherwise a stored verification failure is shown, and then
            // a network failure.
            if (result != null) {
                startActivity(result);
                finish();
            } else if (mVerificationException != null) {
                handleVerificationException(mVerificationException);
            } else if (mIOException != null) {
                showNetworkErrorMessage();
            }
        }

        public void handleVerificationException(VerificationException ex) {
            // The reason picks the message: MAX_ATTEMPTS, PENDING_ORDER_EXISTS and NACK_ERROR each
            // have their own, and any other reason apart from MAX_DEVICES is shown as a wrong
            // code.
            if (ex.getReason() == VerificationException.Reason.MAX_ATTEMPTS) {
                showMaxAttemptsMessage();
            } else if (ex.getReason() == VerificationException.Reason.MAX_DEVICES) {
                // MAX_DEVICES is intentionally not shown to the user here.
            } else if (ex.getReason() == VerificationException.Reason.PENDING_ORDER_EXISTS) {
                showPendingOrderExistsMessage();
            } else if (ex.getReason() == VerificationException.Reason.NACK_ERROR) {
                showNackErrorMessage();
            } else {
                showWrongCodeMessage();
            }
        }
    }


    private class RequestCodeTask extends AsyncTask<Void, Void, Intent> {

        /**
         * Read in onPostExecute to choose the feedback; both stay null on success.
         */
        MaxCodeRequestsException mMaxCodeRequestsException;
        IOException mIOException;

        @Override
        protected void onPreExecute() {
            mCodeRequestInProgress = true;
            toggleProgress();
        }

        @Override
        protected Intent doInBackground(Void... params) {

            Intent result = null;
            try {
                ProvisioningManager pm = BaseApplication.getProvisioningManager();
                VerificationCheck verificationCheck = getVerificationCheck(pm);
                try {
                    verificationCheck.requestCode();
                } catch (AlreadyVerifiedException e) {
                    // A number that is already verified skips the SMS, and the manager's check
                    // returns the next screen.
                    result = pm.check();
                }
            } catch (MaxCodeRequestsException e) {
                mMaxCodeRequestsException = e;
            } catch (ProvisioningException e) {
                result = e.getIntent();
            } catch (IOException e) {
                mIOException = e;
                
            }
            return result;

        }

        @Override
        protected void onPostExecute(Intent result) {
            if (result != null) {
                startActivity(result);
                finish();
            } else if (mMaxCodeRequestsException != null) {
                 showMaxCodeRequestDialog(mMaxCodeRequestsException.getRequestsCount());
            } else if (mIOException != null) {
                Toast.makeText(SimpleVerificationCodeActivity.this, R.string.request_sms_failed_title, Toast.LENGTH_LONG)
                        .show();
            } else {
                // Reached only when requestCode returned normally, so the toast confirms the SMS
                // is on its way.
                Toast.makeText(SimpleVerificationCodeActivity.this, R.string.sending_sms, Toast.LENGTH_LONG).show();
            }

            // Clearing the flag here, after every outcome, lets requestSms start a new request.
            mCodeRequestInProgress = false;
            toggleProgress();
        }
    }
}
