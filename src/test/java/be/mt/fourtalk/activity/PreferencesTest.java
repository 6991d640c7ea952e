/*
 * Exercises the settings screens reached from the main screen's menu against the shared backend.
 * It checks both the local preference values and the backend user's fields they are meant to
 * change. Each test registers its own user, opens PreferencesActivity, and steps into sub-screens
 * whose activity is picked up with Host.follow. The helper click finds a row by preference key in
 * the list adapter. waitUntilEnabled polls until a row that goes disabled after a change is
 * enabled again, and only then do the tests read the backend user. The tests also make calls
 * through BaseApplication.App.CallManager to check that the chosen settings take effect.
 */
package be.mt.fourtalk.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import backend.State;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.activity.SelectForwardContactActivity;
import be.mt.corelib.activity.VoipPreferencesActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.messaging.MessageManager;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.widget.preference.CodecPreference;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preference screens from the main screen's Settings menu, with their custom preferences. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void settingsSetPresenceAndPromoCodesWithTheirMessagesAndTheOutgoingAndVoipScreensKeepTheirChoices() throws Exception {
        // Registration runs with call and contact permissions already granted; this user has no
        // kazoo flag, so the incoming-calls row must be absent.
        Host.grantCallAndContactPermissions();
        Activity main = Host.registerToMainScreen("settler@example.org", "32470000841");
        State.User user = Host.backend().state.byLogin("settler@example.org");
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        PreferencesActivity prefs = (PreferencesActivity) Host.followTo(PreferencesActivity.class, 5000);
        assertNull("no incoming settings without Kazoo", prefs.findPreference("main.incoming_calls"));

        click(prefs, "main.presence");
        // Item 1 of the presence list is expected to be Busy; the row's summary then shows the
        // same status.
        clickListDialogItem(1);
        assertEquals(MessageManager.Status.BUSY, BaseApplication.App.MessageManager.getPresenceStatus());
        assertEquals(prefs.getString(R.string.presence_status_busy), prefs.findPreference("main.presence").getSummary());

        // The unknown code is refused. "welcome" in lower case succeeds and is recorded on the
        // user as "WELCOME", and entering "WELCOME" again is reported as already used, so the code
        // is matched without regard to case.
        assertEquals(prefs.getString(R.string.dialog_message_no_such_promo), promoCode(prefs, "NOSUCHCODE"));
        assertEquals(prefs.getString(R.string.dialog_message_promo_success), promoCode(prefs, "welcome"));
        assertTrue(user.usedPromoCodes.contains("WELCOME"));
        assertEquals(prefs.getString(R.string.dialog_message_promo_already_used), promoCode(prefs, "WELCOME"));

        click(prefs, "main.outgoing_calls");
        // The click starts the outgoing-calls screen, and Host.follow returns that new activity.
        PreferenceActivity outgoing = (PreferenceActivity) Host.follow(2000);
        assertTrue(outgoing instanceof OutgoingCallPreferencesActivity);

        // Calls over 3G start on and this click turns them off. The call attempt further down
        // relies on this, and the later click turns them back on.
        assertTrue(Prefs.use3GForCalls(outgoing));
        click(outgoing, "outgoing.call_on_3g");
        assertFalse(Prefs.use3GForCalls(outgoing));

        Preference hide = outgoing.findPreference("outgoing.privacy_bit");
        // The privacy row is read only once enabled, and after the click it is awaited again
        // before the backend user's privacyBit is checked.
        waitUntilEnabled(hide);
        assertEquals(outgoing.getString(R.string.cf_hide_number), hide.getTitle());
        assertFalse(((TwoStatePreference) hide).isChecked());
        click(outgoing, "outgoing.privacy_bit");
        waitUntilEnabled(hide);
        assertTrue(user.privacyBit);
        assertTrue(((TwoStatePreference) hide).isChecked());

        // Each click flips the handover type, starting from a value whose next state is "Enabled".
        click(outgoing, "outgoing.handover");
        assertEquals("Enabled", Prefs.getHandoverType(outgoing));
        click(outgoing, "outgoing.handover");
        assertEquals("Disabled", Prefs.getHandoverType(outgoing));

        Preference dualRing = outgoing.findPreference("integration.allowIncomingVoip");
        click(outgoing, "integration.allowIncomingVoip");
        // The dual-ring row goes disabled while the change is applied; once it is enabled again
        // the backend user's incomingCalls has been turned off.
        waitUntilEnabled(dualRing);
        assertFalse(user.incomingCalls);

        click(outgoing, "integration.showcallrating");
        assertFalse(Prefs.isCallRatingEnabled(outgoing));
        // The starting VQI value is read rather than assumed, so only the toggle is checked.
        boolean vqi = Prefs.isVqiAlertEnabled(outgoing);
        click(outgoing, "key.vqi.alert");
        assertEquals(!vqi, Prefs.isVqiAlertEnabled(outgoing));

        click(prefs, "main.voip");
        PreferenceActivity voip = (PreferenceActivity) Host.follow(2000);
        assertTrue(voip instanceof VoipPreferencesActivity);
        ListPreference codec = (ListPreference) voip.findPreference("voip.codec");
        // Item 2 of these entries is PCMU. After it is picked, the cached order puts PCMU first
        // and keeps the other three in their original order.
        assertArrayEquals(new CharSequence[]{"ISAC/16000/1", "G722/16000/1", "PCMU/8000/1", "PCMA/8000/1"}, codec.getEntries());
        click(voip, "voip.codec");
        clickListDialogItem(2);
        assertEquals("PCMU/8000/1", codec.getSummary());
        assertArrayEquals(new String[]{"PCMU/8000/1", "ISAC/16000/1", "G722/16000/1", "PCMA/8000/1"}, CodecPreference.getCachedCodecs(voip));

        // On mobile data with calls over 3G off, a call is refused with the offer of a GSM call.
        try {
            // The AssertionError is not a CallException, so it escapes the catch if makeCall
            // returns normally.
            BaseApplication.App.CallManager.makeCall("+3224000001");
            throw new AssertionError("called over mobile data");
        } catch (be.mt.corelib.call.CallException e) {
            // The refusal carries an intent for DialogActivity, which is the screen that offers
            // the GSM call.
            assertEquals(DialogActivity.class.getName(), e.getIntent().getComponent().getClassName());
        }
        click(outgoing, "outgoing.call_on_3g");
        assertTrue(Prefs.use3GForCalls(outgoing));
        // Turning calls over 3G back on shows a mobile-data warning dialog, which must be
        // dismissed before the next call.
        assertTrue(Host.screen(outgoing).contains(outgoing.getString(R.string.mobilevoip_warning_popup_message)));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The next call hands the chosen codec order to the SIP stack.
        BaseApplication.App.CallManager.makeCall("+3224000001");
        be.mt.corelib.call.Call call = BaseApplication.App.CallManager.getCurrentCall();
        // The call is polled for up to 10 s until it rings. The codec order is then read from
        // CallManager, and the call is stopped so no call outlives the test.
        long end = System.currentTimeMillis() + 10000;
        while (call.getState() != be.mt.corelib.call.Call.State.RINGING && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        assertEquals("PCMU/8000/1", BaseApplication.App.CallManager.getAvailableCodecs()[0]);
        call.stop();
    }

    @Test
    public void withKazooTheIncomingScreenForwardsToAChosenNumberSetsVoicemailAndRefusesForwardingWithoutANumber() {
        // The listener marks only the user created during this registration as a kazoo user. The
        // finally block restores the previous listener even if registration fails, so other tests
        // keep the default.
        Backend.UserListener before = Host.backend().onUserCreated;
        Host.backend().onUserCreated = new Backend.UserListener() {
            @Override
            public void onUserCreated(String euid, String xmppPassword) {
                Host.backend().state.byEuid(euid).kazoo = true;
            }
        };
        Host.grantCallAndContactPermissions();
        Activity main;
        try {
            main = Host.registerToMainScreen("kazoo@example.org", "32470000842");
        } finally {
            Host.backend().onUserCreated = before;
        }
        State.User user = Host.backend().state.byLogin("kazoo@example.org");
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        PreferencesActivity prefs = (PreferencesActivity) Host.followTo(PreferencesActivity.class, 5000);
        click(prefs, "main.incoming_calls");
        PreferenceActivity incoming = (PreferenceActivity) Host.follow(2000);
        assertTrue(incoming instanceof IncomingCallPreferencesActivity);

        TwoStatePreference forward = (TwoStatePreference) incoming.findPreference("incoming.forward.switch");
        // With no forwarding number chosen yet, switching forwarding on is refused: the switch
        // stays off and a toast explains why.
        click(incoming, "incoming.forward.switch");
        waitUntilEnabled(forward);
        assertFalse(forward.isChecked());
        assertEquals(incoming.getString(R.string.toast_empty_forward_number), ShadowToast.getTextOfLatestToast());

        // the e-mail row is used only while voicemail is on
        assertFalse(incoming.findPreference("incoming.voicemail.allowed").isEnabled());
        // Voicemail is switched on first because the e-mail row stays disabled until then.
        click(incoming, "incoming.voicemail.switch");
        waitUntilEnabled(incoming.findPreference("incoming.voicemail.switch"));
        assertTrue(user.voiceMail);
        click(incoming, "incoming.voicemail.allowed");
        AlertDialog email = (AlertDialog) Host.dialog(2000);
        ((android.widget.EditText) email.findViewById(R.id.input)).setText("not an address");
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // An invalid address is refused with this literal English toast, and the row's summary
        // stays unchanged.
        assertEquals("Email is not in the correct format.", ShadowToast.getTextOfLatestToast());
        click(incoming, "incoming.voicemail.allowed");
        email = (AlertDialog) Host.dialog(2000);
        ((android.widget.EditText) email.findViewById(R.id.input)).setText("voicemail@example.org");
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("voicemail@example.org", incoming.findPreference("incoming.voicemail.allowed").getSummary());

        // OneContact is registered as the contacts provider before the picker opens, so the picker
        // lists only its one contact.
        Robolectric.setupContentProvider(OneContact.class, ContactsContract.AUTHORITY);
        click(incoming, "incoming.forward.allowed");
        Activity picker = Host.follow(2000);
        assertTrue(picker instanceof SelectForwardContactActivity);
        ListView contacts = (ListView) picker.findViewById(android.R.id.list);
        long end = System.currentTimeMillis() + 5000;
        // The picker fills its list asynchronously, so the loop waits up to 5 s for rows before
        // reading the screen.
        while ((contacts.getAdapter() == null || contacts.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        assertTrue(Host.screen(picker), Host.screen(picker).contains("Alice Forward"));
        contacts.performItemClick(null, 1, 1);
        Host.idle(50);
        // The picker is brought to the front with an intent that asks it to close.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(picker, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent.class, Host.waitForStartedActivity(2000)));
        // onNewIntent is called by reflection with the intent the app started after the pick,
        // because Robolectric does not deliver it to the running picker by itself.
        assertTrue(picker.isFinishing());
        end = System.currentTimeMillis() + 5000;
        // The picked number "0470 12 34 56" reaches the server as "32470123456": the spaces are
        // dropped and the leading 0 is replaced by 32.
        while (user.forwardingNumber == null && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        assertEquals("32470123456", user.forwardingNumber);
        Host.backTo(incoming);
        assertEquals("32470123456", incoming.findPreference("incoming.forward.allowed").getSummary());

        // The switch now sends the number picked (the server's copy is cleared to see it arrive again).
        user.forwardingNumber = null;
        // Now that a number is set, the switch turns on and sends that number; the next click
        // turns forwarding off and clears the server's number to null.
        click(incoming, "incoming.forward.switch");
        waitUntilEnabled(forward);
        assertTrue(forward.isChecked());
        assertEquals("32470123456", user.forwardingNumber);
        click(incoming, "incoming.forward.switch");
        waitUntilEnabled(forward);
        assertNull(user.forwardingNumber);
    }

    /** The address book with one contact and one mobile number. */
    public static class OneContact extends ContentProvider {
        /**
         * Returning true reports the provider as created; it keeps no state.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the columns the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            Map<String, Object> row = new HashMap<String, Object>();
            // Only the /contacts and /data/phones paths return a row; any other path returns an
            // empty cursor with the requested columns.
            if (path.equals("/contacts")) {
                row.put(ContactsContract.Contacts._ID, 1);
                row.put(ContactsContract.Contacts.DISPLAY_NAME, "Alice Forward");
                row.put(ContactsContract.Contacts.LOOKUP_KEY, "alice");
            } else if (path.equals("/data/phones")) {
                row.put(ContactsContract.CommonDataKinds.Phone._ID, 10);
                row.put(ContactsContract.CommonDataKinds.Phone.DATA1, "0470 12 34 56");
                row.put(ContactsContract.CommonDataKinds.Phone.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            } else {
                return cursor;
            }
            // Values are placed in projection order, and requested columns this row lacks get
            // null; for example, a projection of {_ID, PHOTO_ID} on /contacts gives {1, null}.
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: getType and insert return null, and delete and update
            // report 0 rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aCallRefusedForLackOfCreditOffersThePromoCodeInTheAppsOwnSettings() throws Exception {
        Host.grantCallAndContactPermissions();
        Host.registerToMainScreen("broke@example.org", "32470000843");
        // Clearing the queue means the waits below see only activities started after the call
        // attempt.
        shadowOf(Host.app()).clearNextStartedActivities();
        BaseApplication.App.CallManager.makeCall("+3224000454");
        android.content.Intent callScreen = Host.waitForStartedActivity(10000);
        // Started intents are skipped until one carries the wrapped launch intent. Each wait is
        // bounded, but the loop itself has no overall limit.
        while (!callScreen.hasExtra("CallActivity.EXTRA_LAUNCH_INTENT")) {
            callScreen = Host.waitForStartedActivity(10000);
        }
        // The wrapped intent is started directly; it is expected to show the credit dialog with
        // its add-promo-code button.
        Activity dialog = Host.start((android.content.Intent) callScreen.getParcelableExtra("CallActivity.EXTRA_LAUNCH_INTENT"));
        assertTrue(Host.screen(dialog), Host.screen(dialog).contains(dialog.getString(R.string.dialog_button_add_promo_code)));
        // The negative button is the one that opens the app's own PreferencesActivity with the
        // promo code row.
        Host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        PreferenceActivity prefs = (PreferenceActivity) Host.follow(2000);
        assertTrue(prefs instanceof PreferencesActivity);
        assertTrue(prefs.findPreference("main.promo_code") != null);
    }

    /** Clicks a preference's row as a user would. */
    static void click(PreferenceActivity activity, String key) {
        // The idle lets the list adapter fill before searching. The first row whose Preference key
        // matches is clicked, and an AssertionError naming the key is thrown when none matches.
        Host.idle(50);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                Host.idle(50);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void clickListDialogItem(int position) {
        // The latest dialog must be a framework AlertDialog with a list; the item's view is built
        // from the adapter so the click carries a real view, and the position doubles as the id.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        Host.idle(50);
    }

    /** Types a promo code into its dialog, confirms it and returns the message the app then shows. */
    private static String promoCode(PreferencesActivity prefs, String code) {
        // Clicking the row opens the EditTextPreference's dialog; the positive button is pressed
        // on that dialog directly.
        click(prefs, "main.promo_code");
        EditTextPreference promo = (EditTextPreference) prefs.findPreference("main.promo_code");
        promo.getEditText().setText(code);
        ((android.app.AlertDialog) promo.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app reports the result in a DialogActivity. The first line longer than 20 characters
        // is taken as the message, and the whole screen is returned when no line is that long.
        Activity message = Host.follow(10000);
        assertTrue(message instanceof DialogActivity);
        String shown = Host.screen(message);
        String[] lines = shown.split("\n");
        for (String line : lines) {
            if (line.length() > 20) {
                return line;
            }
        }
        return shown;
    }

    private static void waitUntilEnabled(Preference preference) {
        // The row is polled for up to 10 s; on timeout the failure names the preference's key.
        long end = System.currentTimeMillis() + 10000;
        while (!preference.isEnabled() && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        assertTrue(preference.getKey() + " stays disabled", preference.isEnabled());
    }
}
