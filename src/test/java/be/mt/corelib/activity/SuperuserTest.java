/*
 * Robolectric tests for the superuser and CPU screens: the first checks every way in, and the
 * second works the superuser toggles and buttons after one finished call. Dialled codes go through
 * dial, which clicks the keypad keys tagged with each character and then the dial button. Openings
 * are read from the started-activity queue, which is cleared first.
 */
package be.mt.corelib.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DebugLog;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The superuser and CPU screens, from the secret code, the dialler codes and the long press on '#'. */
@RunWith(RobolectricTestRunner.class)
public class SuperuserTest {

    @Test
    public void theSecretCodeTheDiallerCodesAndTheLongPressOpenTheSuperuserAndCpuScreens() {
        Host.grantCallAndContactPermissions();
        Activity main = Host.registerToMainScreen("root@example.org", "32470000831");
        shadowOf(Host.app()).clearNextStartedActivities();
        // The secret-code broadcast carries its code as the host of an android_secret_code URI.
        Host.broadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://4242")));
        assertEquals(SuperuserActivity.class.getName(), Host.waitForStartedActivity(2000).getComponent().getClassName());

        // The same code, wrapped in ## and typed on the keypad, opens the screen too.
        dial(main, "##4242##");
        assertEquals(SuperuserActivity.class.getName(), Host.waitForStartedActivity(2000).getComponent().getClassName());

        main.getWindow().getDecorView().findViewWithTag("#").performLongClick();
        assertEquals(SuperuserActivity.class.getName(), Host.waitForStartedActivity(2000).getComponent().getClassName());

        // After this code, the codec display preference must be on and the toast must say so.
        dial(main, "##26332##");
        assertTrue(Prefs.isDisplayCodecEnabled(main));
        assertEquals("Display codec: ON", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        dial(main, "##2785623##");
        // This code opens CpuActivity, whose list must have text both before and after an update.
        Activity cpu = Host.follow(2000);
        assertTrue(cpu instanceof CpuActivity);
        String before = ((TextView) cpu.findViewById(R.id.cpu_list)).getText().toString();
        assertFalse(before.isEmpty());
        Host.click(cpu, R.id.cpu_update);
        assertFalse(((TextView) cpu.findViewById(R.id.cpu_list)).getText().toString().isEmpty());
    }

    @Test
    public void theTogglesSetTheirPreferencesAndTheInfoSipCodesAndDatabaseExportShowWhatTheAppHolds() throws Exception {
        Host.grantCallAndContactPermissions();
        Activity main = Host.registerToMainScreen("admin@example.org", "32470000832");
        // There is no hold or hang-up: the loop waits up to ten seconds for the call to end by
        // itself, so its SIP code is on record later.
        BaseApplication.App.CallManager.makeCall("+3224000486");
        Call call = BaseApplication.App.CallManager.getCurrentCall();
        long end = System.currentTimeMillis() + 10000;
        while (call.getState() != Call.State.FINISHED && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        shadowOf(Host.app()).clearNextStartedActivities();
        main.getWindow().getDecorView().findViewWithTag("#").performLongClick();
        Activity su = Host.follow(2000);

        // Each toggle check reads the preference first and expects the opposite after one click,
        // so it holds whatever state earlier runs left.
        boolean nativeLogs = DebugLog.nativeLogsEnabled(su);
        su.findViewById(R.id.chkNativeLogs).performClick();
        assertEquals(!nativeLogs, DebugLog.nativeLogsEnabled(su));
        boolean androidLogs = DebugLog.androidLogsEnabled(su);
        su.findViewById(R.id.chkAndroidLogs).performClick();
        assertEquals(!androidLogs, DebugLog.androidLogsEnabled(su));

        CheckBox sips = (CheckBox) su.findViewById(R.id.chkSIPS);
        CheckBox srtp = (CheckBox) su.findViewById(R.id.chkSRTP);
        // Both boxes start checked. Clicking SIPS unchecks it and turns SRTP and both preferences
        // off with it; clicking SRTP then turns SIPS and both preferences back on.
        sips.setChecked(true);
        srtp.setChecked(true);
        sips.performClick();
        assertFalse(srtp.isChecked());
        assertFalse(Prefs.isSIPSEnabled(su) || Prefs.isSRTPEnabled(su));
        srtp.performClick();
        assertTrue(sips.isChecked() && Prefs.isSIPSEnabled(su) && Prefs.isSRTPEnabled(su));

        CheckBox fetch = (CheckBox) su.findViewById(R.id.chkFetchDeviceSettings);
        fetch.setChecked(false);
        // Turning on device-settings fetching greys out the AEC box; turning it off again enables
        // the box, so its own toggle can be checked.
        fetch.performClick();
        assertTrue(Prefs.isFetchDeviceSettingsEnabled(su));
        assertFalse(su.findViewById(R.id.chkAEC).isEnabled());
        fetch.performClick();
        assertTrue(su.findViewById(R.id.chkAEC).isEnabled());
        boolean aec = Prefs.isAECEnabled(su);
        su.findViewById(R.id.chkAEC).performClick();
        assertEquals(!aec, Prefs.isAECEnabled(su));
        boolean roaming = Prefs.isHandoverRoamingAllowed(su);
        su.findViewById(R.id.chkHandoverRoaming).performClick();
        assertEquals(!roaming, Prefs.isHandoverRoamingAllowed(su));

        Host.click(su, R.id.showInfoButton);
        String info = Host.screen(su);
        String euid = Host.backend().state.byLogin("admin@example.org").euid;
        // The info dialog must show the backend's enduser id for this login, the displayed version
        // and at least one configured entry.
        assertTrue(info, info.contains("enduser_id: " + euid) && info.contains("displayed version: 5.1.9.4")
                && info.contains("Configured spears:\n - "));
        Host.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        Host.click(su, R.id.lastSipCodesButton);
        String codes = Host.screen(su);
        // Expected after the call placed at the start, whose number ends in the same digits.
        assertTrue(codes, codes.contains("486 "));
        Host.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        Host.click(su, R.id.exportDbButton);
        // The export finishes asynchronously, so the screen is polled for up to five seconds for
        // its result dialog.
        end = System.currentTimeMillis() + 5000;
        while (!Host.screen(su).contains("Db info") && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        String db = Host.screen(su);
        assertTrue(db, db.contains("Osprey:") && db.contains("Sonar:"));
        // The same export is written to a text file in the app's files directory and read back
        // here as UTF-8.
        File export = new File(su.getFilesDir(), "acme_db.txt");
        String saved = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Osprey:") && saved.contains("FAQ:"));
    }

    private static void dial(Activity main, String code) {
        View root = main.getWindow().getDecorView();
        for (char c : code.toCharArray()) {
            // A character with no key tagged with it makes findViewWithTag return null and fails
            // the test.
            root.findViewWithTag(String.valueOf(c)).performClick();
        }
        Host.click(main, R.id.dialButton);
    }
}
