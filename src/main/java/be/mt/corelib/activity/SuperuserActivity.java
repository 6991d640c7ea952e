/*
 * Builds a hidden diagnostics screen. Its buttons show platform and provisioning details, show the
 * recent SIP codes kept on the application object, or dump several database tables to a text file
 * and a dialog. Its checkboxes read and write call and logging preferences through Prefs and
 * DebugLog. Each checkbox is set from its stored value before its listener is attached. Some
 * listeners change other checkboxes, and those checkboxes' own listeners then store the change
 * too. The database dump runs on a background AsyncTask and reports back on the UI thread.
 */
package be.mt.corelib.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import be.mt.cherry.CherryLocationManager;
import be.mt.cherry.R;
import be.mt.cherry.provisioning.HandoverNumberProvider;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.SipCore;
import be.mt.corelib.dao.provider.KeyholeProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.ContactIdentity;
import be.mt.corelib.model.FaqItem;
import be.mt.corelib.model.JacksonModel;
import be.mt.corelib.model.KeyholeServer;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.model.SapperServer;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SuperuserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.superuser);

        Button showPlatformInfoButton = (Button) findViewById(R.id.showInfoButton);
        showPlatformInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlatformInfo();
            }
        });

        Button lastSipCodesButton = (Button) findViewById(R.id.lastSipCodesButton);
        lastSipCodesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLastSipCodes();
            }
        });

        Button exportDbButton = (Button) findViewById(R.id.exportDbButton);
        exportDbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new WriteDbTask is created on every click because an AsyncTask instance can
                // only be executed once; repeated clicks start independent dumps that all write
                // the same file.
                new WriteDbTask().execute();
            }
        });

        CheckBox checkBoxShowNativeLogs = (CheckBox)findViewById(R.id.chkNativeLogs);
        // The stored state is applied before the listener is attached, so restoring it here does
        // not call toggleNativeLogs again; every checkbox below follows the same order.
        checkBoxShowNativeLogs.setChecked(DebugLog.nativeLogsEnabled(getApplicationContext()));
        checkBoxShowNativeLogs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.toggleNativeLogs(SuperuserActivity.this.getApplicationContext(),isChecked);
            }
        });

        CheckBox checkBoxShowAndroidLogs = (CheckBox)findViewById(R.id.chkAndroidLogs);
        checkBoxShowAndroidLogs.setChecked(DebugLog.androidLogsEnabled(getApplicationContext()));
        checkBoxShowAndroidLogs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.toggleAndroidLogs(SuperuserActivity.this.getApplicationContext(),isChecked);
            }
        });

        CheckBox checkBoxHandhoverRoaming = (CheckBox)findViewById(R.id.chkHandoverRoaming);
        checkBoxHandhoverRoaming.setChecked(Prefs.isHandoverRoamingAllowed(this));
        checkBoxHandhoverRoaming.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setHandoverRoamingAllowed(SuperuserActivity.this,isChecked);
            }
        });

        final CheckBox checkSIPS = (CheckBox)findViewById(R.id.chkSIPS);
        final CheckBox checkSRTP = (CheckBox)findViewById(R.id.chkSRTP);

        checkSIPS.setChecked(Prefs.isSIPSEnabled(this));
        checkSRTP.setChecked(Prefs.isSRTPEnabled(this));

        // SRTP is never left checked while SIPS is unchecked. Unchecking SIPS calls
        // setChecked(false) on SRTP, which fires the SRTP listener and stores SRTP as off too. The
        // SRTP listener only touches SIPS when SRTP is being checked, so the two listeners never
        // bounce back and forth.
        checkSIPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setSIPS(SuperuserActivity.this,isChecked);
                if(!isChecked && checkSRTP.isChecked()) {
                    checkSRTP.setChecked(false);
                }
            }
        });
        // Checking SRTP forces SIPS on, which runs the SIPS listener and saves SIPS as enabled;
        // for example, with both off, ticking SRTP leaves both stored as true.
        checkSRTP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setSRTP(SuperuserActivity.this,isChecked);
                if(isChecked && !checkSIPS.isChecked()) {
                    checkSIPS.setChecked(true);
                }
            }
        });

        final CheckBox checkFetchDeviceSettings = (CheckBox)findViewById(R.id.chkFetchDeviceSettings);
        final CheckBox checkAEC = (CheckBox)findViewById(R.id.chkAEC);
        final CheckBox checkBraroLor = (CheckBox) findViewById(R.id.chkBraroLor);

        checkFetchDeviceSettings.setChecked(Prefs.isFetchDeviceSettingsEnabled(this));
        // While device settings are fetched, the AEC and BraroLor boxes are greyed out; only their
        // enabled state changes, and their stored values stay as they are.
        checkFetchDeviceSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setFetchDeviceSettings(SuperuserActivity.this,isChecked);
                checkAEC.setEnabled(!isChecked);
                checkBraroLor.setEnabled(!isChecked);
            }
        });

        // The initial enabled state mirrors the fetch-device-settings box, so the same rule holds
        // on first display as after a toggle.
        checkAEC.setEnabled(checkFetchDeviceSettings.isChecked() ? false : true);
        checkAEC.setChecked(Prefs.isAECEnabled(this));
        checkAEC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setAEC(SuperuserActivity.this, isChecked);
            }
        });

        checkBraroLor.setEnabled(checkFetchDeviceSettings.isChecked() ? false : true);
        // When SipCore reports BraroLor unavailable, the box is hidden and gets neither a stored
        // value nor a listener, so its preference cannot be changed from this screen.
        if(SipCore.isBraroLorAvailable()){
            checkBraroLor.setChecked(Prefs.isBraroLorEnabled(this));
            checkBraroLor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Prefs.setBraroLor(SuperuserActivity.this, isChecked);
                    // BraroLor and AEC exclude each other. Turning BraroLor on clears AEC, whose
                    // listener then stores AEC as off, and AEC stays disabled until BraroLor is
                    // turned off again.
                    if(isChecked && checkAEC.isChecked()){
                        checkAEC.setChecked(false);
                    }
                    checkAEC.setEnabled(!isChecked);
                }
            });
        }else{
            checkBraroLor.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the provisioning identity, the configured server lists from providers and the local
     * database, the current handover number and the time handover numbers were last fetched into
     * one text shown in an OK dialog. Everything runs on the UI thread, including the database
     * reads.
     */
    private void showPlatformInfo() {
        StringBuilder builder = new StringBuilder();

        String pwd = BaseApplication.App.ProvisioningManager.getPasswordHash();
        // Only the first eight characters of a non-empty hash are kept and shown followed by
        // "..."; an empty or null hash is printed as it is.
        if (!TextUtils.isEmpty(pwd)) pwd = pwd.substring(0, 8);
        builder.append("version: " + BaseApplication.App.AppInfo.prefixedVersion + "\n");
        builder.append("displayed version: " + getString(R.string.config_displayed_version) + "\n\n");
        builder.append("username: " + BaseApplication.App.ProvisioningManager.getUsername() + "\n");
        builder.append("pw_hash: " + pwd + "...\n");
        builder.append("enduser_id: " + BaseApplication.App.ProvisioningManager.getEndUserId() + "\n\n");

        List<String> spears = BaseApplication.App.Data.getListProvider(SpearProvider.class).getData();
        List<String> keyholes = new ArrayList<>();
        // If the provider throws a RuntimeException, the preset empty list stays in place and the
        // keyhole section prints with no entries.
        try {
            keyholes = BaseApplication.App.Data.getListProvider(KeyholeProvider.class).getData();
        } catch (RuntimeException e) {
            // No keyholes available, show an empty list
        }

        DatabaseAccess<OspreyServer> ospreyDatabase = new DatabaseAccess<>(getApplicationContext(), OspreyServer.class);
        List<OspreyServer> ospreys = ospreyDatabase.getAll();

        DatabaseAccess<SonarServer> sonarDb = new DatabaseAccess<>(getApplicationContext(), SonarServer.class);
        List<SonarServer> sonars = sonarDb.getAll();

        builder.append("Configured ospreys:\n");
        for (OspreyServer ospreyServer : ospreys)
            builder.append(" - " + ospreyServer.toString() + "\n");

        builder.append("\nConfigured spears:\n");
        for (String spear : spears)
            builder.append(" - " + spear + "\n");

        builder.append("\nConfigured keyholes:\n");
        for (String keyhole : keyholes)
            builder.append(" - " + keyhole + "\n");

        builder.append("\nConfigured sonars:\n");
        // Sonars print only their url field, whereas ospreys above print their full toString.
        for (SonarServer sonar : sonars)
            builder.append(" - " + sonar.url + "\n");

        CherryLocationManager lm = new CherryLocationManager(getApplicationContext());
        // A new CherryLocationManager is built on each call, so the mcc and handover number shown
        // are whatever it reports at that moment.
        builder.append("\nCurrent Handover Nbr (mcc: " + lm.getMCC() + "):\n" + lm.getHandoverNumberToGSM() + "\n");

        long millis = HandoverNumberProvider.getHandoverNumbersLastFetched(this);
        // A value of -1 or below means the numbers were never fetched; any other value is treated
        // as epoch milliseconds and printed with Date.toString in the device's default time zone.
        if (millis > -1) {
            String dateString = new Date(millis).toString();
            builder.append("\nHandover nr last fetched at: " + dateString);
        } else {
            builder.append("\nHandover nr not fetched!");
        }

        DialogUtil.showOkDialog(SuperuserActivity.this, "Platform Info", builder.toString());
    }

    /**
     * Lists mLastSipCodes from the application instance, one code per line in iteration order; an
     * empty collection gives an empty dialog.
     */
    private void showLastSipCodes() {
        StringBuilder builder = new StringBuilder();

        BaseApplication myApp = BaseApplication.getInstance(getApplicationContext());

        for (String code : myApp.mLastSipCodes) {
            builder.append(code).append("\n");
        }

        DialogUtil.showOkDialog(SuperuserActivity.this, "Last SIP codes", builder.toString());
    }

    /**
     * Reads each model table on a worker thread, writes the combined text to a file in the app's
     * private files directory, then shows the same text in a dialog. The builder field carries the
     * text from doInBackground to onPostExecute, which AsyncTask runs on the UI thread only after
     * the background work returns.
     */
    private class WriteDbTask extends AsyncTask<Void, Void, Void> {
        StringBuilder builder;

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh builder is created per run, so each task holds only its own dump.
            builder = new StringBuilder();
            DatabaseAccess<FaqItem> faqDbAccess;
            DatabaseAccess<KeyholeServer> keyHoleDbAccess;
            DatabaseAccess<OspreyServer> ospreyDbAccess;
            DatabaseAccess<SapperServer> sapperDbAccess;
            DatabaseAccess<SipServer> sipDbAccess;
            DatabaseAccess<SonarServer> sonarDbAccess;
            DatabaseAccess<OrganizationUrls> orgUrlsDbAccess;
            DatabaseAccess<CallSummary> callSummaryDbAccess;
            DatabaseAccess<SpecialNumber> specialNumbersDbAccess;
            DatabaseAccess<ContactIdentity> contactIdentityDatabaseAccess;

            // One wildcard list variable is reused for every table, because addRepoToBuilder needs
            // only each row's toString.
            List<? extends JacksonModel> list;
            faqDbAccess = new DatabaseAccess<>(getApplicationContext(), FaqItem.class);
            list = faqDbAccess.getAll();
            addRepoToBuilder("FAQ", builder, list);

            keyHoleDbAccess = new DatabaseAccess<>(getApplicationContext(), KeyholeServer.class);
            list = keyHoleDbAccess.getAll();
            addRepoToBuilder("Keyhole", builder, list);

            ospreyDbAccess = new DatabaseAccess<>(getApplicationContext(), OspreyServer.class);
            list = ospreyDbAccess.getAll();
            addRepoToBuilder("Osprey", builder, list);

            sapperDbAccess = new DatabaseAccess<>(getApplicationContext(), SapperServer.class);
            list = sapperDbAccess.getAll();
            addRepoToBuilder("Sapper", builder, list);

            sipDbAccess = new DatabaseAccess<>(getApplicationContext(), SipServer.class);
            list = sipDbAccess.getAll();
            addRepoToBuilder("Sip", builder, list);

            sonarDbAccess = new DatabaseAccess<>(getApplicationContext(), SonarServer.class);
            list = sonarDbAccess.getAll();
            addRepoToBuilder("Sonar", builder, list);

            orgUrlsDbAccess = new DatabaseAccess<>(getApplicationContext(), OrganizationUrls.class);
            list = orgUrlsDbAccess.getAll();
            addRepoToBuilder("OrganizationUrls", builder, list);

            callSummaryDbAccess = new DatabaseAccess<>(getApplicationContext(), CallSummary.class);
            list = callSummaryDbAccess.getAll();
            addRepoToBuilder("CallSummarry", builder, list);

            specialNumbersDbAccess = new DatabaseAccess<>(getApplicationContext(), SpecialNumber.class);
            list = specialNumbersDbAccess.getAll();
            addRepoToBuilder("SpecialNumber", builder, list);

            contactIdentityDatabaseAccess = new DatabaseAccess<>(getApplicationContext(), ContactIdentity.class);
            // ContactIdentity is the only table read with getAllGreaterThan, filtered on
            // end_user_id against -1, instead of with getAll.
            list = contactIdentityDatabaseAccess.getAllGreaterThan("end_user_id", -1);
            addRepoToBuilder("ContactIdentity", builder, list);

            // The file name is fixed, so each export replaces the file written by the one before.
            File f = new File(getFilesDir().getAbsolutePath() + "/acme_db.txt");

            try {
                // FileWriter truncates any existing file. An IOException is only printed, the task
                // still returns normally, and onPostExecute runs in either case.
                FileWriter fwriter = new FileWriter(f);
                BufferedWriter bwriter = new BufferedWriter(fwriter);

                bwriter.write(builder.toString());
                bwriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The path shown is rebuilt from getFilesDir and must match the name used in
            // doInBackground.
            Toast.makeText(getApplicationContext(), "File saved: " + Uri.parse(getFilesDir().getAbsolutePath() + "/acme_db.txt").toString(), Toast.LENGTH_LONG).show();

            DialogUtil.showOkDialog(SuperuserActivity.this, "Db info", builder.toString());
        }

        /**
         * Appends a title line, one toString line per model, then two blank lines. A null list
         * still produces the title and the spacing, so every table appears in the dump even when
         * it has no rows.
         */
        private void addRepoToBuilder(String title, StringBuilder builder, List<? extends JacksonModel> list) {
            builder.append(title + ":\n");
            if (list != null) {
                for (JacksonModel model : list) {
                    builder.append(model.toString() + "\n");
                }
            }
            builder.append("\n\n");
        }
    }
}
