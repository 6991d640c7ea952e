/*
 * Blocks the app while its version is deprecated and sends the user to the store. onCreate runs
 * the provisioning check synchronously: a deprecation exception shows a loading layout and starts
 * CheckDeprecatedTask, a ProvisioningException jumps to its Intent, and a pass just finishes. The
 * task refreshes the provider data and checks again. It then leads to an update dialog, a retry
 * dialog on network failure, another screen, or finishing.
 */
package be.mt.corelib.provisioning.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import be.mt.cherry.R;
import be.mt.corelib.activity.BaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.util.DialogUtil;

import java.io.IOException;

public class VersionDeprecatedActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            BaseApplication.App.ProvisioningManager.check();
        } catch (OspreyProvider.VersionDeprecatedException e) {
            setContentView(R.layout.base_init);
            // Re-checks in the background after a refresh, as the synchronous check may rest on
            // stale data.
            new CheckDeprecatedTask().execute();
            return;
        } catch (ProvisioningException e) {
            startActivity(e.getIntent());
            finish();
            return;
        }
        finish();
    }
    
    private void showUpdateDialog() {
        AlertDialog.Builder builder = DialogUtil.getBuilder(this);
        builder.setTitle(getString(R.string.dialog_upgrade_client_title));
        builder.setMessage(getString(R.string.dialog_upgrade_client_message));
        builder.setPositiveButton(getString(R.string.dialog_version_deprecated_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity finishes even when no store app can take the Intent, since
                // launchMarketIntent ignores that failure.
                launchMarketIntent();
                finish();
            }

        });

        // Any other way of closing the dialog also ends the activity, so the user cannot go on
        // past the notice.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        builder.show();
    }

    public void showFailDialog() {
        AlertDialog.Builder builder = DialogUtil.getBuilder(this);
        builder.setTitle(getString(R.string.dialog_unexpected_error_title));
        builder.setMessage(getString(R.string.dialog_unexpected_error_message));
        builder.setPositiveButton(getString(R.string.action_retry), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A fresh task is needed because an AsyncTask instance can run only once;
                // dismissing here does not finish the activity, as only cancel does.
                new CheckDeprecatedTask().execute();
                dialog.dismiss();
                
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }
    
    private void launchMarketIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            // NO_HISTORY keeps the store screen out of the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }
    
    private class CheckDeprecatedTask extends AsyncTask<Void, Void, Intent>{
        private OspreyProvider.VersionDeprecatedException mDeprecatedException;
        private IOException mIOException;

        @Override
        protected Intent doInBackground(Void... arg0) {
            Intent i = null;
            try {
                // The refresh needs network and may throw IOException, which leads to the retry
                // dialog.
                OspreyProvider provider = BaseApplication.App.Data.getListProvider( OspreyProvider.class);
                provider.refresh();
                BaseApplication.App.ProvisioningManager.check();
            } catch (OspreyProvider.VersionDeprecatedException e) {
                mDeprecatedException = e;
            } catch (ProvisioningException e) {
                i = e.getIntent();
            } catch (IOException e) {
                mIOException = e;
            }
            return i;
        }
        
        @Override
        protected void onPostExecute(Intent result) {
            
            // Outcomes in order: go to another screen, offer a retry, ask for the update, or
            // finish when the version is accepted again.
            if (result != null) {
                startActivity(result);
                finish();
            } else if (mIOException != null) {
                showFailDialog();
            } else if  (mDeprecatedException != null) {
                showUpdateDialog();
            } else {
                finish();
            }
             
        }
    }


}
