/*
 * Runs the app end to end under Robolectric through its jobs outside registration and ordinary
 * calling: logouts, changing the calling number, special and handover numbers, device settings,
 * push tags, the network re-test service and the manifest receivers. Host supplies the app, a
 * backend whose state the tests read and seed, and screen helpers. Each test first registers a
 * fresh user to the main screen, then acts through menus, dialled numbers, dialogs or broadcasts.
 * It then checks the account, preferences, backend state and the activities and services the app
 * started. Several steps read the application's queues of started activities and services, which
 * are shared across steps, so helpers and loops empty those queues before a step whose output is
 * checked.
 */
package be.mt.fourtalk;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import backend.State;
import be.mt.cherry.provisioning.HandoverNumberProvider;
import be.mt.cherry.provisioning.HandoverNumbers;
import be.mt.cherry.util.LogoutUtils;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.activity.PushWooshTagsService;
import be.mt.corelib.activity.SuperuserActivity;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.call.activity.SpecialNumberDialogActivity;
import be.mt.corelib.dao.provider.RatingReasonProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.manager.NetworkManager;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.model.RatingReasonStructure;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.provisioning.activity.ChangeNumberVerificationActivity;
import be.mt.corelib.service.KeepAliveService;
import be.mt.corelib.service.NetworkTestService;
import be.mt.fourtalk.activity.PreferencesActivity;
import be.mt.fourtalk.activity.WelcomeActivity;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logout, change of calling number, special numbers, handover numbers, device settings, push, the network
 * re-test service and the broadcast receivers, each from the app's start or from the broadcast that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainingJobsTest {

    /**
     * Package of the dialer registered in phone(); nextStartedOutside compares a started intent's
     * package with it to tell the phone's dialer from the app's own activities.
     */
    private static final String DIALER = "com.android.dialer";

    /** This device's settings on the backend, set before the first application of this class starts. */
    @BeforeClass
    public static void backend() {
        // Keyed by device(), the same key the device-settings test later uses to read
        // deviceSettingsFetches, so the fetch the app makes at start finds settings for this
        // device.
        Host.backend().state.deviceSettings.put(device(), new boolean[] {true, false});
    }

    /**
     * Removes this class's entry so the backend does not keep settings for this device after these
     * tests.
     */
    @AfterClass
    public static void forgetDevice() {
        Host.backend().state.deviceSettings.remove(device());
    }

    /**
     * Setup, teardown and the fetch counter must all build the key the same way; a manufacturer
     * "X" with model "Y" gives "X:Y".
     */
    private static String device() {
        return Build.MANUFACTURER + ":" + Build.MODEL;
    }

    /** On Wi-Fi, with the permissions a user grants on the way and the system dialer that answers tel: calls. */
    @Before
    public void phone() {
        // Sticky events left by an earlier test, such as the ConnectionState the receivers test
        // reads, would otherwise be seen by this one.
        EventBus.getDefault().removeAllStickyEvents();
        // Every test starts on a connected Wi-Fi network; the receivers test later sets it to null
        // and then back to Wi-Fi.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Granting these up front keeps permission prompts out of the registration, call and
        // contact flows.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE);
        // A dialer activity is added to the shadow package manager so tel: intents resolve to
        // something outside the app.
        ComponentName dialer = new ComponentName(DIALER, DIALER + ".DialtactsActivity");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        // The system's call activity comes before any app's (priority is honoured for system apps only).
        filter.setPriority(1000);
        // The shadow call declares a checked exception; wrapping it in AssertionError fails the
        // setup without a throws clause on every test.
        try {
            shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(dialer, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null unless exactly one account of the app's configured type exists, so tests can
     * assert presence after registration and absence after logout.
     */
    private static Account account() {
        Application app = Host.app();
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.config_account_type));
        return accounts.length == 1 ? accounts[0] : null;
    }

    /**
     * Looks the user up in the backend state by login; tests read its verification flag and
     * current calling number from it.
     */
    private static State.User user(String email) {
        return Host.backend().state.byLogin(email);
    }

    /** The next activity started that is not one of the app's own, e.g. the system dialer. */
    private static Intent nextStartedOutside(long timeoutMillis) {
        // Polls until the timeout. Each poll takes one intent off the started-activity queue, so
        // anything taken that is not the dialer's is consumed and only kept for the failure
        // message.
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Intent> others = new ArrayList<Intent>();
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            // An intent with no component is not treated as the dialer's and goes to the others
            // list.
            if (next != null && next.getComponent() != null && DIALER.equals(next.getComponent().getPackageName())) {
                return next;
            } else if (next != null) {
                others.add(next);
            }
            Host.idle(50);
        }
        throw new AssertionError("nothing started outside the app, only " + others);
    }

    /** Delivers a broadcast to the manifest's receivers whose filters match it, as the system does. */
    private static void broadcast(Intent intent) {
        // Resolves receivers from the manifest filters known to the package manager and builds a
        // fresh instance of each by reflection with its no-argument constructor, as the system
        // would. No matching receiver means nothing runs.
        for (ResolveInfo info : Host.app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(Host.app(), intent);
            } catch (ReflectiveOperationException e) {
                // A receiver class that cannot be loaded or built fails the test rather than being
                // skipped.
                throw new AssertionError(e);
            }
        }
        // Lets work the receivers posted run before the caller checks its effects.
        Host.idle(50);
    }

    /** Lets what the last step started settle and forgets the activities it started. */
    private static void drain() {
        // After idling, empties the started-activity queue so the next waitForStartedActivity or
        // nextStartedOutside sees only what the following step starts.
        Host.idle(300);
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    private static void hangUp() {
        // Ends a call still running so a later dial in the same test does not find one in
        // progress; with no current call it does nothing.
        if (App.CallManager.getCurrentCall() != null) {
            App.CallManager.getCurrentCall().stop();
        }
    }

    @Test
    public void logoutByDiallerCodeLeavesNoAccountAndTheNextStartShowsTheWelcomeScreen() {
        // Each test uses its own login and number, so backend users created by different tests do
        // not collide.
        Activity main = Host.registerToMainScreen("logout.code@example.org", "32470100001");
        assertNotNull(account());
        // Dialling this code from the main screen is the logout the test name describes; the app
        // must then land on the welcome screen.
        Host.dial(main, "###7446688###");
        Host.followTo(WelcomeActivity.class, 5000);
        assertNull(account());
        // The logout must have stopped the keep-alive service, which is the next stopped service
        // recorded.
        assertEquals(KeepAliveService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // A fresh start must again reach the welcome screen, so nothing from the logged-out
        // account survives the restart.
        Host.launch();
        Host.followTo(WelcomeActivity.class, 10000);
    }

    @Test
    public void logoutFromTheMenuAsksFirstAndTheNextAccountVerifiesItsOwnNumber() {
        Activity main = Host.registerToMainScreen("logout.menu@example.org", "32470100002");
        shadowOf(main).clickMenuItem(R.id.main_menu_logout);
        // Declining the confirmation must keep the account, which shows the menu logout waits for
        // the user's answer.
        Host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(account());
        shadowOf(main).clickMenuItem(R.id.main_menu_logout);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity welcome = Host.followTo(WelcomeActivity.class, 5000);
        assertNull(account());
        // Logout must also empty the locally stored OspreyServer rows, not just remove the
        // account.
        assertTrue(new DatabaseAccess<OspreyServer>(Host.app(), OspreyServer.class).getAll().isEmpty());

        // The next person on this device logs in to their own account and must verify their own number.
        Host.backend().state.createEnduser("logout.next@example.org", "secret123", "32470100010", "tablet");
        Host.click(welcome, R.id.welcome_button_login);
        Activity login = Host.followTo(be.mt.fourtalk.activity.LoginActivity.class, 5000);
        Host.type(login, R.id.edit_username, "logout.next@example.org");
        Host.type(login, R.id.edit_password, "secret123");
        Host.click(login, R.id.button_login);
        Host.followTo(be.mt.fourtalk.activity.TermsAndConditionsActivity.class, 20000);
        // Accepts the terms dialog on the terms screen before verification starts.
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity verification = Host.followTo(be.mt.fourtalk.activity.VerificationCodeActivity.class, 10000);
        // The code is the one the backend sent to the new user's number, so verification applies
        // to this account and not the previous one.
        Host.type(verification, R.id.code_field, Host.waitForCode("32470100010"));
        Host.click(verification, R.id.submit_code);
        Host.followTo(be.mt.fourtalk.activity.MainActivity.class, 10000);
        // The backend's verified flag confirms the new account verified its own number.
        assertTrue(user("logout.next@example.org").isVerified());
    }

    @Test
    public void aLogoutForAnAccountStatusSaysWhyOnTheWelcomeScreen() {
        // keys and titles are parallel: the logout reason at index i must produce the dialog title
        // at the same index.
        String[] keys = {LogoutUtils.ENDUSER_ARCHIVED_OR_DELETED, LogoutUtils.DEVICE_DELETED, LogoutUtils.DEVICE_DISABLED};
        int[] titles = {R.string.dialog_enduser_status_archived_or_deleted_title, R.string.dialog_subscriber_status_deleted_title,
                R.string.dialog_subscriber_status_disabled_title};
        for (int i = 0; i < keys.length; i++) {
            // The loop index makes each login and number distinct; i = 1 gives the number
            // 32470100021.
            Activity main = Host.registerToMainScreen("logout.status" + i + "@example.org", "3247010002" + i);
            LogoutUtils.logoutWithDialog(main, keys[i]);
            Activity welcome = Host.followTo(WelcomeActivity.class, 5000);
            assertNull(account());
            // The screen text must show a dialog marker followed by the expected title; the full
            // text is the failure message.
            assertTrue(Host.screen(welcome), Host.screen(welcome).contains("[dialog]\n" + Host.app().getString(titles[i])));
            // Dismisses the dialog before the next round registers another user.
            Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void anUnauthorizedCallLogsOutAndSaysWhy() {
        Activity main = Host.registerToMainScreen("logout.forced@example.org", "32470100003");
        // The test expects the backend to refuse this call as unauthorized, which makes the app
        // log out and show the text of sip_status_401.
        Host.dial(main, "32470190401");
        Activity dialog = Host.followTo(DialogActivity.class, 10000);
        assertNull(account());
        assertTrue(Host.screen(dialog), Host.screen(dialog).contains(Host.app().getString(R.string.sip_status_401)));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.followTo(WelcomeActivity.class, 5000);
    }

    @Test
    public void changeNumberFromThePreferencesVerifiesTheNewNumberBySmsCodeAndCallsWithIt() {
        Activity main = Host.registerToMainScreen("change.number@example.org", "32470100004");
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        PreferenceActivity prefs = (PreferenceActivity) Host.followTo(PreferencesActivity.class, 5000);
        ListView list = prefs.getListView();
        Preference entry = prefs.findPreference("main.change_number");
        // Searches the list adapter for the preference by identity; the last match wins, and if
        // none is found position stays -1 and getView fails the test.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == entry) {
                position = i;
            }
        }
        // The click opens the number preference's edit dialog; the new number is then typed into
        // its field and confirmed.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ((android.preference.EditTextPreference) entry).getEditText().setText("32470100005");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming the new number starts the verification activity for a result; the intent is
        // caught here and started by Host.start.
        Intent verify = Host.waitForStartedActivity(10000);
        assertEquals(ChangeNumberVerificationActivity.class.getName(), verify.getComponent().getClassName());
        Activity verification = Host.start(verify);
        Host.click(verification, R.id.request_sms);
        String code = Host.waitForCode("32470100005");
        // Submits a wrong code first: whichever of "0000" and "1111" differs from the real one, so
        // a real "0000" leads to "1111" being typed.
        Host.type(verification, R.id.code_field, code.equals("0000") ? "1111" : "0000");
        Host.click(verification, R.id.submit_code);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the error dialog is dismissed the verification screen must still be open for
        // another try.
        assertFalse(verification.isFinishing());
        Host.type(verification, R.id.code_field, code);
        Host.click(verification, R.id.submit_code);
        // Waits at most 100 rounds of Host.idle(50) for the correct code to finish the activity.
        for (int i = 0; i < 100 && !verification.isFinishing(); i++) {
            Host.idle(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
        // Verification alone must not change the backend; the old number stays until the
        // preferences screen handles the result.
        assertEquals("32470100004", user("change.number@example.org").currentCallWith.value);

        // Hands the verification result back to the preferences screen, as the system would when
        // the activity finishes.
        shadowOf(prefs).receiveResult(verify, Activity.RESULT_OK, shadowOf(verification).getResultIntent());
        Host.followTo(DialogActivity.class, 10000);
        // Only now must the backend call with the new number and the preference summary show it.
        assertEquals("32470100005", user("change.number@example.org").currentCallWith.value);
        assertEquals("32470100005", entry.getSummary());
    }

    @Test
    public void specialNumbersSyncedAtLoginAreConfirmedOrRedirectedAtDialTime() {
        Activity main = Host.registerToMainScreen("special.numbers@example.org", "32470100006");

        // CALL_POPUP: asked first; confirmed, the call goes through the app.
        Host.dial(main, "1207");
        // The confirmation screen must name the number being dialled.
        Activity confirm = Host.followTo(SpecialNumberDialogActivity.class, 5000);
        assertTrue(Host.screen(confirm).contains("1207"));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Once confirmed, the number is called through the app's own call screen.
        assertEquals(CallActivity.class.getName(), Host.waitForStartedActivity(5000).getComponent().getClassName());
        hangUp();
        // Hanging up and draining keeps this call's leftover activities from being taken as the
        // redirect results below.
        drain();

        // REDIRECT: straight to the phone's own dialer.
        Host.dial(main, "1307");
        // The redirect goes straight to the dialer registered in phone(), carrying the number as a
        // tel: URI.
        assertEquals("tel:1307", nextStartedOutside(5000).getDataString());

        // REDIRECT_POPUP: asked; declined nothing is called, accepted the dialer gets it.
        Host.dial(main, "1407");
        Host.followTo(SpecialNumberDialogActivity.class, 5000);
        Host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Declining must leave nothing started, neither the app's call screen nor the dialer.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        Host.dial(main, "1407");
        Host.followTo(SpecialNumberDialogActivity.class, 5000);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting hands the same number to the dialer.
        assertEquals("tel:1407", nextStartedOutside(5000).getDataString());

        // Not a special number: an ordinary call.
        Host.dial(main, "32470190000");
        // A number not in the synced special list takes the ordinary call path.
        assertEquals(CallActivity.class.getName(), Host.waitForStartedActivity(5000).getComponent().getClassName());
        hangUp();
    }

    @Test
    public void handoverNumbersFetchedAfterLoginFillTheProviderAndContactAndAreDialledForAHandover() {
        Activity main = Host.registerToMainScreen("handover@example.org", "32470100007");
        // The fetch after login ran; the one at launch may still be writing.
        long fetched = HandoverNumberProvider.getHandoverNumbersLastFetched(Host.app());
        for (int i = 0; i < 60 && HandoverNumberProvider.getHandoverNumbersLastFetched(Host.app()) == fetched; i++) {
            Host.idle(50);
        }
        // Rows are sorted by number and formatted as mcc:number for a single string comparison.
        Cursor c = Host.app().getContentResolver().query(HandoverNumbers.getContentUri(Host.app()),
                new String[] {"mcc", "number"}, null, null, "number");
        java.util.List<String> rows = new java.util.ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getInt(0) + ":" + c.getString(1));
        }
        c.close();
        // Each fetch (after login, then at launch) replaces the list with the server's.
        assertEquals("[206:3225550101, 206:3225550110]", rows.toString());
        boolean contact = false;
        // Scans every insert the content resolver recorded; the flag becomes true if any raw
        // contact was inserted with account type "mmc", and |= keeps it true.
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(Host.app().getContentResolver()).getInsertStatements()) {
            contact |= insert.getUri().equals(ContactsContract.RawContacts.CONTENT_URI)
                    && "mmc".equals(insert.getContentValues().getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        }
        assertTrue(contact);

        Host.dial(main, "32470190001");
        Activity call = Host.followTo(CallActivity.class, 5000);
        // Idles so the call screen is set up before the handover button is pressed.
        Host.idle(500);
        Host.click(call, R.id.handover_button);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the handover must hand the call to the dialer with this fetched number.
        assertEquals("tel:3225550110", nextStartedOutside(10000).getDataString());
        hangUp();
    }

    @Test
    public void deviceSettingsAreFetchedAtStartUnlessTheSuperuserTurnsTheFetchOff() {
        Application app = Host.app();
        // Waits up to 100 rounds for the device-settings fetch at start to turn AEC on.
        for (int i = 0; i < 100 && !Prefs.isAECEnabled(app); i++) {
            Host.idle(50);
        }
        assertTrue(Prefs.isAECEnabled(app));

        // The secret-code broadcast is how a user reaches the superuser screen; broadcast()
        // delivers it to the matching manifest receiver.
        broadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://4242")));
        Activity superuser = Host.followTo(SuperuserActivity.class, 5000);
        CheckBox fetch = (CheckBox) superuser.findViewById(R.id.chkFetchDeviceSettings);
        CheckBox aec = (CheckBox) superuser.findViewById(R.id.chkAEC);
        assertTrue(fetch.isChecked());
        // While fetching is on, the AEC checkbox is disabled, since fetched settings decide it.
        assertFalse(aec.isEnabled());
        // Turning fetching off must be stored at once and unlock the AEC checkbox, which is then
        // turned off by hand.
        fetch.performClick();
        assertFalse(Prefs.isFetchDeviceSettingsEnabled(app));
        assertTrue(aec.isEnabled());
        aec.performClick();
        assertFalse(Prefs.isAECEnabled(app));

        // The next start fetches nothing and keeps the superuser's choice.
        int fetches = Host.backend().state.deviceSettingsFetches.get(device());
        // Calling onCreate again stands for a new start; an unchanged fetch count and AEC still
        // off show the superuser's choices held.
        app.onCreate();
        Host.idle(1000);
        assertEquals(fetches, (int) Host.backend().state.deviceSettingsFetches.get(device()));
        assertFalse(Prefs.isAECEnabled(app));
    }

    @Test
    public void pushRegistersAndSendsItsTagsThroughAServiceThatSendsNothing() throws Exception {
        Host.registerToMainScreen("push@example.org", "32470100008");
        Host.idle(500);
        // The log is read after idling so the registration and tag sends made after login are in
        // it.
        String log = pushLog();
        assertTrue(log, log.contains("registerForPushNotifications"));
        assertTrue(log, log.contains("sendTags [Last Push Received Date, Last Push Received Date - id1, "));
        assertTrue(log, log.contains("sendTags [Platform]"));
        // The seed tags failed, so they are sent again on the next start.
        assertFalse(Prefs.getPrefs(Host.app()).contains("pushwoosh.autopush_date_sent"));

        // A push intent whose u extra carries the autopush id 42 in JSON; the tag service is
        // started with it as the push receiver would.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("u", "{\"autopush-id\":\"42\"}");
        Robolectric.buildService(PushWooshTagsService.class, push).create().startCommand(0, 1);
        // Waits up to 40 rounds for a log entry naming the tag for id 42.
        for (int i = 0; i < 40 && !pushLog().contains("Date - 42"); i++) {
            Host.idle(50);
        }
        // The test expects the service to log the tags for id 42 as not sent.
        assertTrue(pushLog().contains("sendTags [Last Push Received Date, Last Push Received Date - 42]: not sent"));
    }

    /**
     * Joins the PushManager log messages one per line so a single contains check can span all
     * entries.
     */
    private static String pushLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushManager")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void networkTestServiceReportsTheNetworkAndSchedulesTheNextTestUntilCancelled() {
        // Collects every result the service broadcasts locally, in order of arrival.
        final List<Boolean> results = new ArrayList<Boolean>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra(NetworkTestService.EXTRA_RESULT_NETWORK_OK, false));
            }
        }, new IntentFilter(NetworkTestService.ACTION_RESULT));
        Intent run = new Intent(Host.app(), NetworkTestService.class).setAction(NetworkTestService.ACTION_RUN);
        // get() returns the service instance so its alarm manager can be inspected.
        NetworkTestService service = Robolectric.buildService(NetworkTestService.class, run).create().startCommand(0, 1).get();
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Host.idle(50);
        }
        // Setup put the phone on connected Wi-Fi, so the first reported result must be true.
        assertEquals(Boolean.TRUE, results.get(0));
        // The next alarm's pending intent carries ACTION_RUN, so when it fires the service runs
        // again.
        assertEquals(NetworkTestService.ACTION_RUN,
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        // each re-test, run when its alarm is due, schedules the next until the last interval
        for (int test = 1; test < Host.app().getResources().getIntArray(R.array.udp_test_interval).length; test++) {
            Intent due = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
            alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);
            Robolectric.buildService(NetworkTestService.class, due).create().startCommand(0, 1 + test);
            Host.idle(200);
        }
        // After the loop exactly one alarm must remain scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        Intent cancel = new Intent(Host.app(), NetworkTestService.class).setAction(NetworkTestService.ACTION_CANCEL);
        // A cancel request must remove every scheduled re-test alarm.
        Robolectric.buildService(NetworkTestService.class, cancel).create().startCommand(0, 2);
        Host.idle(200);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void receiversActOnLocaleConnectivityWifiBootAndSecretCodeBroadcasts() {
        Application app = Host.app();
        Host.registerToMainScreen("receivers@example.org", "32470100009");
        Account account = account();
        String authority = app.getString(R.string.config_sync_authority);

        // Locale: the rating reasons are fetched again, in the new language.
        RatingReasonProvider reasons = (RatingReasonProvider) App.Data.getProviderForData(RatingReasonStructure.class);
        // A nonzero cached timestamp makes its reset to 0 by the locale change visible.
        reasons.setLastCachedTimestamp(12345L);
        Locale before = Locale.getDefault();
        // The finally block restores the default locale so later tests keep their own language.
        try {
            Locale.setDefault(new Locale("nl", "BE"));
            broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // The app's recorded locale follows the new default as language_country.
            assertEquals("nl_BE", App.AppInfo.locale);
            assertEquals(0L, android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                    .getLong("CallRatingManager.lastCachedTimestamp", -1));
        } finally {
            Locale.setDefault(before);
        }

        // Connectivity lost: the dialler learns there is no connection; nothing is synced.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Sync count before the broadcasts; each later assertion compares against it.
        int syncs = ShadowContentResolver.getStatus(account, authority, true).syncRequests;
        // Empties the started-service queue so only services started by the broadcasts below are
        // seen.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services started on the way
        }
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(NetworkManager.ConnectionState.CONNECTION_NOT_AVAILABLE,
                EventBus.getDefault().getStickyEvent(NetworkManager.ConnectionState.class));
        // With no connection, no sync may be requested.
        assertEquals(syncs, ShadowContentResolver.getStatus(account, authority, true).syncRequests);

        // Wi-Fi connected: a sync is requested and provisioning is checked again (which keeps the service alive).
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        // One Wi-Fi state change must request exactly one sync and start the keep-alive service.
        assertEquals(syncs + 1, ShadowContentResolver.getStatus(account, authority, true).syncRequests);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits up to 100 rounds for the sticky connection state to become available.
        for (int i = 0; i < 100 && EventBus.getDefault().getStickyEvent(NetworkManager.ConnectionState.class)
                != NetworkManager.ConnectionState.CONNECTION_AVAILABLE; i++) {
            Host.idle(50);
        }
        assertEquals(NetworkManager.ConnectionState.CONNECTION_AVAILABLE,
                EventBus.getDefault().getStickyEvent(NetworkManager.ConnectionState.class));

        // Boot: the keep-alive service starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // drained
        }
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot completion must start the keep-alive service; the queue was emptied just before, so
        // this is the boot's own start.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Secret code *#*#4242#*#*: the superuser screen.
        broadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://4242")));
        Host.followTo(SuperuserActivity.class, 5000);
    }
}
