/*
 * Exercises the main screen's five tabs, its options menu, the contact detail screen, the dialer
 * and the call-type choice, on contacts and call-log rows written into HostProviders. setUp clears
 * the app's stored tags and recent-call origins, installs the providers, sets a Belgian network
 * country and grants the permissions for the test's own writes. openMainScreen then denies those
 * permissions again, registers a new account and answers the screen's permission request. Helpers
 * drive tabs, menus and row clicks by idling the looper and polling for up to 10 s until the
 * expected text shows. assertCallScreen follows each call to the call screen, waits for it to end
 * and drains the started activities, so the next check starts from an empty queue.
 */
package be.mt.corelib.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import be.mt.cherry.R;
import be.mt.corelib.activity.ContactDetailActivity;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.activity.InfoActivity;
import be.mt.corelib.activity.StartCallActivity;
import be.mt.corelib.activity.TourActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.doctor.DoctorActivity;
import be.mt.corelib.manager.TaggingManager;
import be.mt.corelib.model.ContactIdentity;
import be.mt.corelib.model.RecentCallOrigin;
import be.mt.corelib.prefs.Prefs;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.activity.PreferencesActivity;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the app opens it after provisioning, on contacts and call-log rows inserted
 * through the host's providers (HostProviders).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * ViewPager positions of the tabs, in the order tabsAndOptionsMenu asserts their titles.
     */
    private static final int DIALER = 0, CONTACTS = 1, FAVOURITES = 2, APP_USERS = 3, RECENTS = 4;
    private static int sAccount = 0;
    private FragmentActivity mMain;

    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @Before
    public void setUp() {
        // Sticky events outlive a test; a COMPLETED tag-sync status left by an earlier test would
        // let waitForTagSync return before this screen's own sync.
        EventBus.getDefault().removeAllStickyEvents();
        // The app keeps its database helper in a static, so the previous test's tags and recent call
        // origins would still be there; a fresh install has none.
        new DatabaseAccess<ContactIdentity>(Host.app(), ContactIdentity.class).deleteAll();
        new DatabaseAccess<RecentCallOrigin>(Host.app(), RecentCallOrigin.class).deleteAll();
        HostProviders.install();
        // a Belgian SIM on a Belgian network
        shadowOf((TelephonyManager) Host.app().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setNetworkCountryIso("be");
        // Rows are written as the host's contacts and phone apps would; the app asks for itself.
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    @Test
    public void tabsAndOptionsMenu() {
        // true answers the screen's request for contacts and call log with a grant.
        openMainScreen(true);
        assertEquals("Dialer\nContacts\nFavourites\nOn 4talk\nRecents\n",
                Host.shown(mMain.findViewById(R.id.main_tabs)));

        // Only visible items count: the shown tab's fragment adds its own items after the
        // activity's five, such as Search and Add contact on Contacts.
        assertEquals(Arrays.asList("Settings", "Info", "Doctor", "Tour", "Log out"), menu(mMain));
        showTab(CONTACTS);
        assertEquals(Arrays.asList("Settings", "Info", "Doctor", "Tour", "Log out", "Search", "Add contact"), menu(mMain));
        showTab(RECENTS);
        assertEquals(Arrays.asList("Settings", "Info", "Doctor", "Tour", "Log out", "Clear recent calls"), menu(mMain));

        int[] items = {R.id.main_menu_settings, R.id.main_menu_info, R.id.main_menu_doctor, R.id.main_menu_tour};
        Class<?>[] screens = {PreferencesActivity.class, InfoActivity.class, DoctorActivity.class, TourActivity.class};
        // items[i] must start screens[i]; waitForStartedActivity takes started activities in
        // order, so each item is checked against the one it started.
        for (int i = 0; i < items.length; i++) {
            select(mMain, items[i]);
            assertEquals(screens[i].getName(), Host.waitForStartedActivity(2000).getComponent().getClassName());
        }
        // Log out first shows a confirmation with dialog_msg_signout, which the test dismisses
        // with the negative button.
        select(mMain, R.id.main_menu_logout);
        Host.dialog(2000);
        assertTrue(Host.screen(mMain).contains(mMain.getString(R.string.dialog_msg_signout)));
        Host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // the missed-call notification opens the recents
        showTab(DIALER);
        // callActivityOnNewIntent hands the intent to the running activity; EXTRA_GO_TO_RECENTS
        // must move the pager to RECENTS.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(mMain,
                new Intent(mMain, mMain.getClass()).putExtra("EXTRA_GO_TO_RECENTS", true));
        assertEquals(RECENTS, ((ViewPager) mMain.findViewById(R.id.main_pager)).getCurrentItem());
    }

    @Test
    public void contactsAreListedSearchedAndAdded() {
        insertContact("Bob Baker", "+32 470 44 55 66");
        insertContact("Alice Archer", "0470 11 20 00");
        // Carl has no phone number and must not be listed; only the contacts with one appear,
        // under their initials.
        insertContact("Carl NoPhone", null);
        openMainScreen(true);

        Fragment contacts = showTab(CONTACTS);
        assertShown("Add contact\nA\nAlice Archer\nB\nBob Baker\nH\nHandover\n", contacts.getView());

        // menu() fills mMenu, which the next line needs in order to find the SearchView.
        menu(mMain);
        SearchView search = (SearchView) MenuItemCompat.getActionView(mMenu.findItem(R.id.search_contacts));
        search.setIconified(false);
        // The list follows the query as typed, and an empty query brings the full list back.
        search.setQuery("bob", false);
        assertShown("Add contact\nB\nBob Baker\n", contacts.getView());
        search.setQuery("", false);
        assertShown("Add contact\nA\nAlice Archer\nB\nBob Baker\nH\nHandover\n", contacts.getView());

        select(mMain, R.id.add_contact);
        // The menu item and the list's own Add contact button both start ACTION_INSERT; the second
        // is also checked for the Contacts URI.
        assertEquals(Intent.ACTION_INSERT, Host.waitForStartedActivity(2000).getAction());
        contacts.getView().findViewById(R.id.button_add_contact).performClick();
        Intent add = Host.waitForStartedActivity(2000);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, add.getData());
        // the contacts app adds the contact; the list, which has opened a contact's detail meanwhile, shows it
        clickRow(contacts, "Alice Archer");
        Host.waitForStartedActivity(2000);
        insertContact("Dave Dunn", "0470 66 77 88");
        // row() waits up to 10 s, so Dave Dunn is found once the insert's change notification has
        // reloaded the list's cursor.
        assertEquals(5, ((ListView) contacts.getView().findViewById(android.R.id.list)).getPositionForView(row(contacts, "Dave Dunn")));
    }

    @Test
    public void contactDetailShowsNumbersMapMailEditStarAndCalls() {
        grant(Manifest.permission.RECORD_AUDIO);
        // Postal and email rows are data of the same raw contact, with their Home and Work types
        // in data2.
        long alice = insertContact("Alice Archer", "0470 11 20 00");
        insertData(alice, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "Rue Haute 1, Brussels", CommonDataKinds.StructuredPostal.TYPE_HOME);
        insertData(alice, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "alice@example.org", CommonDataKinds.Email.TYPE_WORK);
        openMainScreen(true);

        clickRow(showTab(CONTACTS), "Alice Archer");
        Intent open = Host.waitForStartedActivity(2000);
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(alice)).build();
        assertEquals(contactUri.toString(), open.getStringExtra(ContactDetailActivity.INTENT_CONTACT_URI));
        // Host.start builds the detail activity from the intent the list started, so the test can
        // read its views.
        FragmentActivity detail = (FragmentActivity) Host.start(open);
        assertShown("Alice Archer\nPhone numbers\n0470 11 20 00\nMobile\nAddresses\nRue Haute 1, Brussels\nHome\nEmail\nalice@example.org\nWork\n",
                detail.findViewById(android.R.id.content));

        // no maps app on the host, then one
        detail.getWindow().getDecorView().findViewWithTag("Rue Haute 1, Brussels").performClick();
        // With no activity to resolve the map intent, the app shows a toast instead of starting
        // one.
        assertEquals("No intent found", ShadowToast.getTextOfLatestToast());
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode("Rue Haute 1, Brussels")));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new android.content.pm.ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.Map";
        // A resolver for exactly this geo intent, with the address URI-encoded into q, makes the
        // same click start it.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(map, maps);
        detail.getWindow().getDecorView().findViewWithTag("Rue Haute 1, Brussels").performClick();
        assertEquals(map.getData(), Host.waitForStartedActivity(2000).getData());

        detail.getWindow().getDecorView().findViewWithTag("alice@example.org").performClick();
        // The mail click starts a chooser: the ACTION_SENDTO intent is its EXTRA_INTENT, with a
        // mailto URI of the address.
        Intent mail = Host.waitForStartedActivity(2000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:alice@example.org", mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart());

        // The detail's own menu, built into mMenu, which select and the checks below reuse.
        assertEquals(Arrays.asList("Favourite", "Edit contact"), menu(detail));
        select(detail, R.id.menu_edit_contact);
        Intent edit = Host.waitForStartedActivity(2000);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(contactUri, edit.getData());

        // starred, the contact is in the favourites tab at once; unstarred, it leaves
        select(detail, R.id.menu_fav_contact);
        // mMenu holds the item that select built and then selected, so isChecked reads that item's
        // state after the click.
        assertTrue(mMenu.findItem(R.id.menu_fav_contact).isChecked());
        // The star is written to the provider's contacts row and read back by starred().
        assertEquals(1, starred(alice));
        Fragment favourites = showTab(FAVOURITES);
        assertShown("A\nAlice Archer\n", favourites.getView());
        select(detail, R.id.menu_fav_contact);
        assertFalse(mMenu.findItem(R.id.menu_fav_contact).isChecked());
        assertEquals(0, starred(alice));
        // Unstarring empties the favourites tab without reopening it, through the provider's
        // change notification.
        assertShown("No contacts\n", favourites.getView());

        detail.getWindow().getDecorView().findViewWithTag("0470 11 20 00").performClick();
        // A tap on the number calls it; assertCallScreen compares the numbers with spaces removed.
        assertCallScreen("0470 11 20 00");
    }

    @Test
    public void favouritesListOnlyStarredContacts() {
        insertContact("Alice Archer", "0470 11 20 00");
        long bob = insertContact("Bob Baker", "0470 44 55 66");
        ContentValues star = new ContentValues();
        star.put(ContactsContract.Contacts.STARRED, 1);
        // The star goes in through an update on the Contacts URI, the only update HostProviders
        // accepts, before the screen opens.
        Host.app().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, star, "_id = " + bob, null);
        openMainScreen(true);

        Fragment favourites = showTab(FAVOURITES);
        assertShown("B\nBob Baker\n", favourites.getView());
        clickRow(favourites, "Bob Baker");
        assertEquals(ContactDetailActivity.class.getName(), Host.waitForStartedActivity(2000).getComponent().getClassName());
    }

    @Test
    public void appUsersListTaggedContacts() {
        long alice = insertContact("Alice Archer", "0470 11 20 00");
        insertContact("Bob Baker", "0470 44 55 66");
        openMainScreen(true);
        // Tags are written only after the launch sync, since that sync rewrites the stored tags
        // and would replace one written earlier.
        waitForTagSync();
        // Alice is tagged as end user 7000 with her E.164 number; Bob stays untagged and must not
        // appear in the app-users tab.
        tag(alice, "32470112000", "0470 11 20 00", 7000);

        Fragment appUsers = showTab(APP_USERS);
        assertShown("A\nAlice Archer\n", appUsers.getView());
        View row = row(appUsers, "Alice Archer");
        assertEquals(View.VISIBLE, row.findViewById(R.id.call_icon).getVisibility());
        // The tagged row shows the offline presence icon.
        assertEquals(R.drawable.ic_presencing_offline, shadowOf(((android.widget.ImageView) row.findViewById(R.id.call_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recentsShowOriginsCallAndClear() {
        grant(Manifest.permission.RECORD_AUDIO);
        long alice = insertContact("Alice Archer", "0470 11 20 00");
        // Calls from one hour, half an hour and one minute ago; the newest, the incoming one, gets
        // an IP2IP origin for end user 7000 below.
        insertCall("0470 11 20 00", CallLog.Calls.OUTGOING_TYPE, 3600000, 65);
        insertCall("0470 99 9000", CallLog.Calls.MISSED_TYPE, 1800000, 0);
        long app = insertCall("0470 11 20 00", CallLog.Calls.INCOMING_TYPE, 60000, 5);
        openMainScreen(true);
        waitForTagSync();
        tag(alice, "32470112000", "0470 11 20 00", 7000);
        // The origin row links the call-log id returned by insertCall to a call made through the
        // app.
        new DatabaseAccess<RecentCallOrigin>(Host.app(), RecentCallOrigin.class).create(new RecentCallOrigin(app, "IP2IP|7000"));

        // newest first; the call made through the app shows the app's logo, names come from the contacts
        Fragment recents = showTab(RECENTS);
        ListView list = (ListView) recents.getView().findViewById(android.R.id.list);
        // The app call's row text starts with a space before the name; row() matches a prefix plus
        // newline, so " Alice Archer" and "Alice Archer" find different rows.
        assertTrue(Host.shown(row(recents, " Alice Archer")).startsWith(" Alice Archer\n0470 11 20 00\nMobile\n"));
        // The stored 0470 99 9000 is shown regrouped as 0470 99 90 00, and with no contact behind
        // it the name and type both read Unknown.
        assertTrue(Host.shown(row(recents, "0470 99 90 00")).startsWith("0470 99 90 00\nUnknown\nUnknown\n"));
        assertTrue(Host.shown(row(recents, "Alice Archer")).startsWith("Alice Archer\n0470 11 20 00\nMobile\n"));
        // Positions 0 to 2 confirm newest first: the minute-old app call, then the missed call,
        // then the hour-old outgoing call.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(list.getPositionForView(row(recents, " Alice Archer")),
                list.getPositionForView(row(recents, "0470 99 90 00")), list.getPositionForView(row(recents, "Alice Archer"))));
        // Only the app call has a left compound drawable on its name.
        assertNotNull(((TextView) row(recents, " Alice Archer").findViewById(R.id.call_info_name)).getCompoundDrawables()[0]);
        assertEquals(null, ((TextView) row(recents, "Alice Archer").findViewById(R.id.call_info_name)).getCompoundDrawables()[0]);

        // a number with no app user behind it is called directly
        clickRow(recents, "0470 99 90 00");
        // The call screen's number is checked against the stored form, spaces ignored.
        assertCallScreen("0470 99 9000");

        // an app user's call asks for the call type, and the answer reaches the main screen
        clickRow(recents, " Alice Archer");
        // The choice screen is started for a result; answer() later hands its result back to
        // mMain.
        Intent ask = Host.waitForStartedActivity(2000);
        assertEquals(StartCallActivity.class.getName(), ask.getComponent().getClassName());
        Activity start = Host.start(ask);
        start.findViewById(R.id.button_ip2ip).performClick();
        answer(start);
        Call call = assertCallScreen("0470 11 20 00");
        // An IP2IP call to end user 7000 uses enduser_7000 as its SIP number.
        assertEquals("enduser_7000", call.getSipNumber());

        select(mMain, R.id.menu_clear_recents);
        // The positive button confirms clearing; the provider's calls table must then be empty and
        // the list must show its empty text.
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.idle(500);
        Cursor c = Host.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertShown("No recent calls\n", recents.getView());
    }

    @Test
    public void callTypeChoiceIsRememberedAndWithoutNetworkARegularCallIsOffered() {
        grant(Manifest.permission.RECORD_AUDIO);
        long alice = insertContact("Alice Archer", "0470 11 20 00");
        long app = insertCall("0470 11 20 00", CallLog.Calls.OUTGOING_TYPE, 60000, 5);
        openMainScreen(true);
        waitForTagSync();
        tag(alice, "32470112000", "0470 11 20 00", 7000);
        new DatabaseAccess<RecentCallOrigin>(Host.app(), RecentCallOrigin.class).create(new RecentCallOrigin(app, "IP2GSM|0470 11 20 00"));
        Fragment recents = showTab(RECENTS);

        // the number belongs to an app user: the user picks a regular call and has it remembered
        clickRow(recents, " Alice Archer");
        Activity start = Host.start(Host.waitForStartedActivity(2000));
        ((android.widget.CheckBox) start.findViewById(R.id.checkbox_remember)).setChecked(true);
        // Remember plus IP2GSM stores the choice, and the call goes out as +32470112000, the E.164
        // form with a plus.
        start.findViewById(R.id.button_ip2gsm).performClick();
        answer(start);
        assertEquals("+32470112000", assertCallScreen("0470 11 20 00").getSipNumber());
        // The remembered type is read from Prefs; the next tap must not ask again.
        assertEquals(Call.Type.IP2GSM, Prefs.getAutoCallType(mMain));

        // next time the choice is not asked again
        clickRow(recents, " Alice Archer");
        start = Host.start(Host.waitForStartedActivity(2000));
        // With a remembered type, StartCallActivity finishes at once, yet its result must still be
        // handed back through answer().
        assertTrue(start.isFinishing());
        answer(start);
        assertEquals(Call.Type.IP2GSM, assertCallScreen("0470 11 20 00").getType());

        // without any network a regular call is offered instead
        network(null);
        clickRow(recents, " Alice Archer");
        start = Host.start(Host.waitForStartedActivity(2000));
        // Without a network, the choice screen cancels and the main screen then opens a
        // DialogActivity offering a regular call.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start).getResultCode());
        Activity offer = Host.start(Host.waitForStartedActivity(2000));
        assertEquals(DialogActivity.class, offer.getClass());
        assertTrue(Host.screen(offer).contains("No internet connection\n"));
        assertTrue(Host.screen(offer).contains("Regular call"));
    }

    @Test
    public void refusedPermissionsAndTheMicrophoneRequest() {
        insertContact("Alice Archer", "0470 11 20 00");
        insertCall("0470 11 20 00", CallLog.Calls.OUTGOING_TYPE, 3600000, 65);
        // false refuses the contacts and call-log request, and the tabs still open.
        openMainScreen(false);

        // the tabs are there, with empty lists
        assertShown("Add contact\nNo contacts\n", showTab(CONTACTS).getView());
        assertShown("No recent calls\n", showTab(RECENTS).getView());

        // redial on the empty dialer asks for the call log; refused, the dialer stays empty
        Fragment dialer = showTab(DIALER);
        dialer.getView().findViewById(R.id.dialButton).performClick();
        // Redial on an empty dialer requests both call-log permissions, read then write.
        assertEquals(Arrays.asList(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG),
                Arrays.asList(shadowOf(mMain).getLastRequestedPermission().requestedPermissions));
        Host.answerPermissions(mMain, false);
        assertEquals("", dialled(dialer));

        // without the microphone, the app's own dialog explains and sends the number back to the main
        // screen, which asks for the microphone: refused, no call; granted, the held-back call starts
        for (boolean grant : new boolean[]{false, true}) {
            // Each round types the number again, because a round's dial goes through the
            // explanation dialog first.
            typeDigits(dialer, "0470123000");
            dialer.getView().findViewById(R.id.dialButton).performClick();
            Intent explain = Host.waitForStartedActivity(2000);
            assertEquals(DialogActivity.class.getName(), explain.getComponent().getClassName());
            Activity dialog = Host.start(explain);
            assertTrue(Host.screen(dialog).contains("To make calls, the app needs access to your microphone."));
            Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            Intent back = Host.waitForStartedActivity(2000);
            // the main screen is singleTask: the running one gets the intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(mMain, back);
            assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                    Arrays.asList(shadowOf(mMain).getLastRequestedPermission().requestedPermissions));
            Host.answerPermissions(mMain, grant);
        }
        // assertCallScreen takes the next started activity, so it must be the call screen of the
        // granted round.
        assertCallScreen("0470123000");
    }

    @Test
    public void dialerRedialsAndLongPressHelpersThenCalls() {
        grant(Manifest.permission.RECORD_AUDIO);
        // Placed 2 h, 1 h and 1 min ago. Redial must pick 0470555000, shown as 0470 55 50 00, over
        // the newer incoming call and the newest, a handover number.
        insertCall("0470555000", CallLog.Calls.OUTGOING_TYPE, 7200000, 65);
        insertCall("0470777000", CallLog.Calls.INCOMING_TYPE, 3600000, 65);
        insertCall("3225550101", CallLog.Calls.OUTGOING_TYPE, 60000, 65); // a handover number
        openMainScreen(true);
        Fragment dialer = showTab(DIALER);

        dialer.getView().findViewById(R.id.dialButton).performClick();
        assertEquals("0470 55 50 00", dialled(dialer));
        clearDialer(dialer);

        // A long press on 0 enters +, and with 3247 typed after it the field reads +32 47.
        keypad(dialer, "0").performLongClick();
        typeDigits(dialer, "3247");
        assertEquals("+32 47", dialled(dialer));

        // A long press on 1 fills in the voicemail number; with none set it leaves the field empty
        // and shows a toast.
        shadowOf((TelephonyManager) Host.app().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setVoiceMailNumber("+32 475 00 00 00");
        keypad(dialer, "1").performLongClick();
        assertEquals("+32 475 00 00 00", dialled(dialer));
        shadowOf((TelephonyManager) Host.app().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setVoiceMailNumber(null);
        keypad(dialer, "1").performLongClick();
        assertEquals("", dialled(dialer));
        assertEquals("No voicemail number is set.", ShadowToast.getTextOfLatestToast());

        typeDigits(dialer, "0470123000");
        dialer.getView().findViewById(R.id.dialButton).performClick();
        assertCallScreen("0470123000");
        // Once the call starts, the dialer field is cleared.
        assertEquals("", dialled(dialer));
    }

    @Test
    public void callButtonFollowsConnectivity() throws Exception {
        // the network's side: it answers the app's captive-portal probe, which never leaves this machine
        Portal probe = new Portal();
        try {
            // Every probe request gets this status until the field is changed; 204 is what a
            // network without a login page answers.
            probe.answer = "204 No Content";
            openMainScreen(true);
            Fragment dialer = showTab(DIALER);
            TextView text = (TextView) dialer.getView().findViewById(R.id.dialButtonTxt);

            network(null);
            // With no active network, the text reads No network and is visible.
            assertShownText("No network", text);
            assertEquals(View.VISIBLE, text.getVisibility());

            network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            // On mobile data with mobile-data calls allowed, the text is empty and hidden.
            assertShownText("", text);
            assertEquals(View.GONE, text.getVisibility());
            // Turning mobile-data calls off shows only once connectivity is announced again, hence
            // the second network() call.
            Prefs.set3GEnabled(mMain, false);
            network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            assertShownText("Mobile data calls off", text);

            // a Wi-Fi network that answers the probe with its login page
            probe.answer = "302 Found\r\nLocation: http://login.example/";
            // A Wi-Fi network that answers the probe with a redirect must give Log in to Wi-Fi.
            network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            assertShownText("Log in to Wi-Fi", text);
            // The first request the proxy saw is the probe, sent through the proxy as an
            // absolute-URI GET.
            assertTrue(probe.requests.get(0).startsWith("GET http://clients3.google.com/generate_204 "));
            // after the user logs in, the next probe (every 2 s) gets 204
            probe.answer = "204 No Content";
            // No connectivity broadcast is sent here: the text clears only through the app's own
            // repeated probe, within assertShownText's 10 s.
            assertShownText("", text);
            assertEquals(R.drawable.ic_dial_action_call, shadowOf(((android.widget.ImageView) dialer.getView().findViewById(R.id.dialButtonImg)).getDrawable()).getCreatedFromResId());
        } finally {
            // Closing clears the proxy properties, so later HTTP in the same JVM goes out without
            // this proxy.
            probe.close();
        }
    }

    // ------------------------------------------------------------------------------------------

    private MenuBuilder mMenu;

    /** Opens a new account's main screen, which asks for the contacts and the call log, and answers. */
    private void openMainScreen(boolean grant) {
        // The permissions granted in setUp are denied again, so the screen's own request decides;
        // answerPermissions then answers it with grant.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        sAccount++;
        // Each call registers a new account with sAccount's login and number.
        mMain = (FragmentActivity) Host.registerToMainScreen("main" + sAccount + "@example.org", "324961000" + (10 + sAccount));
        Host.answerPermissions(mMain, grant);
        Host.idle(300);
    }

    private static void grant(String... permissions) {
        shadowOf(Host.app()).grantPermissions(permissions);
    }

    private Fragment showTab(int tab) {
        ((ViewPager) mMain.findViewById(R.id.main_pager)).setCurrentItem(tab);
        // 600 ms of idling lets the pager settle; the fragment is then found by the tag
        // FragmentPagerAdapter gives it, android:switcher:<pager id>:<position>.
        Host.idle(600);
        return mMain.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + tab);
    }

    /** The options menu as the activity and its visible fragments make it: the titles of the visible items. */
    private List<String> menu(FragmentActivity activity) {
        // A new MenuBuilder each time, kept in mMenu for select and for checks on items; creating
        // and then preparing the panel lets fragments hide items as the system would.
        mMenu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, mMenu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, mMenu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < mMenu.size(); i++) {
            if (mMenu.getItem(i).isVisible()) {
                titles.add(mMenu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private void select(FragmentActivity activity, int id) {
        menu(activity);
        MenuItem item = mMenu.findItem(id);
        // Going through onMenuItemSelected lets the activity's fragments see the item as well.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Host.idle(100);
    }

    /** Waits up to 10 s for the view to show those texts. */
    private static void assertShown(String expected, View v) {
        long end = System.currentTimeMillis() + 10000;
        // Polls in 100 ms steps; the final assertEquals reports the last shown text if it never
        // matched.
        while (!expected.equals(Host.shown(v)) && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertEquals(expected, Host.shown(v));
    }

    private static void assertShownText(String expected, TextView v) {
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(v.getText().toString()) && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertEquals(expected, v.getText().toString());
    }

    /** The list row that starts with that text, waiting up to 10 s for it. */
    private static View row(Fragment fragment, String text) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The newline after the text makes the match a whole line, so "Alice Archer"
                // matches neither " Alice Archer" nor "Alice Archerson".
                if (Host.shown(list.getChildAt(i)).startsWith(text + "\n")) {
                    return list.getChildAt(i);
                }
            }
            Host.idle(100);
        }
        // The message carries the whole list's text, so a failure shows what was there.
        throw new AssertionError("no row " + text + " in\n" + Host.shown(list));
    }

    private static void clickRow(Fragment fragment, String text) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        View row = row(fragment, text);
        int position = list.getPositionForView(row);
        // performItemClick is given the adapter's id for the position, as a real tap would be.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        Host.idle(100);
    }

    /** Hands the result of a finished StartCallActivity to the main screen that started it for a result. */
    private void answer(Activity start) {
        assertTrue(start.isFinishing());
        // The next activity mMain started for a result must be StartCallActivity; the result code
        // and intent are taken from the finished start activity.
        ShadowActivity.IntentForResult forResult = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(StartCallActivity.class.getName(), forResult.intent.getComponent().getClassName());
        shadowOf(mMain).receiveResult(forResult.intent, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
    }

    private static View keypad(Fragment dialer, String key) {
        // Keypad keys are found by their view tag, which is the digit itself.
        return dialer.getView().findViewById(R.id.KeypadView).findViewWithTag(key);
    }

    private static void typeDigits(Fragment dialer, String digits) {
        for (char c : digits.toCharArray()) {
            keypad(dialer, String.valueOf(c)).performClick();
        }
    }

    private static void clearDialer(Fragment dialer) {
        // A long press on delete clears the whole number.
        dialer.getView().findViewById(R.id.deleteButton).performLongClick();
    }

    private static String dialled(Fragment dialer) {
        return ((TextView) dialer.getView().findViewById(R.id.dialerNumber)).getText().toString();
    }

    /** The call screen is started for a call to that number; the test waits for the stand-in to end the call. */
    private static Call assertCallScreen(String number) {
        // Takes the next started activity, so anything started earlier and not consumed makes this
        // check fail.
        Intent screen = Host.waitForStartedActivity(5000);
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        Call call = BaseApplication.App.CallManager.getCurrentCall();
        // Numbers are compared with all spaces removed, so 0470 11 20 00 matches 0470112000.
        assertEquals(number.replace(" ", ""), call.getNumber().replace(" ", ""));
        long end = System.currentTimeMillis() + 15000;
        // Polls up to 15 s for the call to end.
        while (BaseApplication.App.CallManager.inCall() && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertFalse("the call did not end", BaseApplication.App.CallManager.inCall());
        Host.idle(300);
        // Drains the started-activities queue, so the next waitForStartedActivity sees only what
        // comes later.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // screens the ended call opened
        }
        return call;
    }

    private static long insertContact(String name, String phone) {
        ContentResolver cr = Host.app().getContentResolver();
        // The raw contact's id is the last segment of the URI that insert returns.
        long id = Long.parseLong(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        // The name goes in first, then the optional phone; HostProviders copies these into
        // display_name and has_phone_number.
        insertData(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null);
        if (phone != null) {
            insertData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, CommonDataKinds.Phone.TYPE_MOBILE);
        }
        return id;
    }

    private static void insertData(long rawId, String mime, String data1, Integer type) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, mime);
        v.put(ContactsContract.Data.DATA1, data1);
        if (type != null) {
            // DATA2 holds the type and is left out for the name row.
            v.put(ContactsContract.Data.DATA2, type);
        }
        Host.app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    private static long insertCall(String number, int type, long ago, int duration) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        // DATE is now minus ago in milliseconds, so a larger ago means an older call.
        v.put(CallLog.Calls.DATE, System.currentTimeMillis() - ago);
        v.put(CallLog.Calls.DURATION, duration);
        return Long.parseLong(Host.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v).getLastPathSegment());
    }

    private static int starred(long contact) {
        Cursor c = Host.app().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, "_id = " + contact, null, null);
        // The contact must exist: the cursor is read at its first row without a check.
        c.moveToFirst();
        int starred = c.getInt(0);
        c.close();
        return starred;
    }

    /** Waits for the tag sync that the main screen starts at launch; it rewrites the stored tags. */
    private static void waitForTagSync() {
        long end = System.currentTimeMillis() + 10000;
        // Done when the sticky TaggingManager.Status is COMPLETED or after 10 s; SYNC_IN_PROGRESS
        // must then be false.
        while (EventBus.getDefault().getStickyEvent(TaggingManager.Status.class) != TaggingManager.Status.COMPLETED
                && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertFalse(TaggingManager.SYNC_IN_PROGRESS);
    }

    /** Stores an identity of the contact as tagged with that end user, as TaggingManager does after a sync. */
    private static void tag(long contact, String e164, String raw, long endUserId) {
        // The identity stores the contact id as a string, with the E.164 and raw forms of the
        // number.
        ContactIdentity identity = new ContactIdentity(String.valueOf(contact), ContactIdentity.IdentityType.TEL, e164, raw);
        identity.endUserId = endUserId;
        new DatabaseAccess<ContactIdentity>(Host.app(), ContactIdentity.class).create(identity);
    }

    /** Makes a network the active one and tells the app, as the system does. */
    private void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // setActiveNetworkInfo changes only what ConnectivityManager returns; the
        // CONNECTIVITY_ACTION broadcast is what tells the app.
        shadowOf(cm).setActiveNetworkInfo(info);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(500);
        Host.idle(300);
    }

    /**
     * The network's side of the captive-portal probe: an HTTP proxy on this machine that answers every
     * request with the given status line and headers.
     */
    private static class Portal implements Runnable {
        /**
         * volatile because the test thread sets it and the server thread reads it for each
         * response.
         */
        volatile String answer;
        /**
         * The server thread appends under the list's own lock; the test reads index 0 after the
         * first probe.
         */
        final List<String> requests = new ArrayList<String>();
        /**
         * Port 0 lets the system pick a free port, which the constructor publishes as
         * http.proxyPort.
         */
        private final ServerSocket mSocket = new ServerSocket(0);

        Portal() throws java.io.IOException {
            // The JVM-wide proxy properties send plain HTTP through this socket, so the probe is
            // answered here.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(mSocket.getLocalPort()));
            // The server thread starts in the constructor; close() ends it by closing the socket,
            // after which accept throws and the isClosed check stops the loop.
            new Thread(this).start();
        }

        @Override
        public void run() {
            while (!mSocket.isClosed()) {
                try (Socket s = mSocket.accept()) {
                    InputStream in = s.getInputStream();
                    StringBuilder request = new StringBuilder();
                    int c;
                    // Reads one byte at a time until the blank line that ends the headers or the
                    // end of the stream; any body is left unread.
                    while (!request.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
                        request.append((char) c);
                    }
                    synchronized (requests) {
                        requests.add(request.toString());
                    }
                    OutputStream out = s.getOutputStream();
                    // Every response has an empty body and closes the connection; answer supplies
                    // the status and any extra headers, e.g. 302 Found with its Location line.
                    out.write(("HTTP/1.1 " + answer + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                    out.flush();
                } catch (java.io.IOException e) {
                    // closed
                }
            }
        }

        void close() throws java.io.IOException {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            mSocket.close();
        }
    }
}
