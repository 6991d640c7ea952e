/*
 * Robolectric tests check that the address-book tag sync marks contacts whose numbers belong to
 * accounts on the test backend, and that the app-users tab lists them under letter headers. They
 * also check that a system notification, a dialer code and a late contacts-permission grant each
 * start a sync. The sticky TaggingManager.Status on the default EventBus is the shared signal. A
 * test removes it before each trigger so that waitForTagSync waits for a new COMPLETED value and
 * not a stale one. The list helpers move the pager to a tab, then collect the visible texts of its
 * rows depth-first, polling until enough appear.
 */
package be.mt.corelib.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.mt.cherry.R;
import be.mt.corelib.fragment.HostProviders;
import be.mt.fourtalk.Host;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Address-book tagging: which contacts use the app, for the app-users tab. */
@RunWith(RobolectricTestRunner.class)
public class TaggingTest {

    /**
     * Pager positions, passed to setCurrentItem and built into the pager fragment tag that
     * listView looks up.
     */
    public static final int TAB_DIALER = 0;
    public static final int TAB_CONTACTS = 1;
    public static final int TAB_APP_USERS = 3;

    @Before
    public void setUp() {
        // The default bus is a process-wide singleton, so a COMPLETED status left over from an
        // earlier test would make the first waitForTagSync return at once.
        EventBus.getDefault().removeAllStickyEvents();
        Host.prosody();
        HostProviders.install();
        Host.grantCallAndContactPermissions();
    }

    @After
    public void tearDown() {
        Host.freshDatabase();
    }

    @Test
    public void theSyncAtLaunchMarksTheContactsThatUseTheAppAndTheAppUsersTabListsThem() {
        // The number 32470710001 matches both Bea contacts below, written as "+32 470 71 00 01",
        // so two address-book entries map to one account.
        Host.backend().state.createEnduser("tag.bea@example.org", "pw", "32470710001", "d");
        // a full first batch of contacts comes before Bea's
        for (int i = 0; i <= 1000; i++) {
            Host.insertContact("Zed " + i, "0470 72 " + (1000 + i));
        }
        Host.insertContact("Bea Tagged", "+32 470 71 00 01");
        Host.insertContact("Bea Home", "+32 470 71 00 01");
        Host.insertContact("Carl Plain", "0470 71 00 02");
        Activity main = Host.registerToMainScreen("tag.main@example.org", "32470710000");
        waitForTagSync();
        // The expected rows are the header "B" followed by both Bea entries in name order. Carl
        // has no account, so he appears only in the contacts tab. An atLeast of 3 makes list poll
        // until three texts show.
        assertEquals(Arrays.asList("B", "Bea Home", "Bea Tagged"), list(main, TAB_APP_USERS, 3));
        // An atLeast of 0 reads the list once, and containsAll tolerates rows that are off screen.
        assertTrue(list(main, TAB_CONTACTS, 0).containsAll(Arrays.asList("Bea Tagged", "Carl Plain")));

        // the next sync keeps both: the server's answer to the last batch covers the whole book
        EventBus.getDefault().removeStickyEvent(TaggingManager.Status.class);
        Host.sendSystemMessage(Host.backend().state.byLogin("tag.main@example.org").euid, "notification", "new_tagging_updates");
        waitForTagSync();
        // A fresh main activity rebuilds the tab from what the second sync left stored.
        main = Host.start(new Intent(Host.app(), be.mt.fourtalk.activity.MainActivity.class));
        assertEquals(Arrays.asList("B", "Bea Home", "Bea Tagged"), list(main, TAB_APP_USERS, 3));
    }

    @Test
    public void theNotificationMessageAndTheDiallerCodeEachStartATagSync() {
        Activity main = Host.registerToMainScreen("tag.triggers@example.org", "32470710010");
        waitForTagSync();
        String euid = Host.backend().state.byLogin("tag.triggers@example.org").euid;

        Host.backend().state.createEnduser("tag.dan@example.org", "pw", "32470710011", "d");
        Host.insertContact("Dan", "0470 71 00 11");
        EventBus.getDefault().removeStickyEvent(TaggingManager.Status.class);
        Host.sendSystemMessage(euid, "notification", "new_tagging_updates");
        waitForTagSync();
        assertEquals(Arrays.asList("D", "Dan"), list(main, TAB_APP_USERS, 2));

        Host.backend().state.createEnduser("tag.eve@example.org", "pw", "32470710012", "d");
        Host.insertContact("Eve", "0470 71 00 12");
        EventBus.getDefault().removeStickyEvent(TaggingManager.Status.class);
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(TAB_DIALER);
        Host.idle(300);
        dial(main, "##426##");
        waitForTagSync();
        assertEquals(Arrays.asList("D", "Dan", "E", "Eve"), list(main, TAB_APP_USERS, 4));
        // The code only syncs: no call and no error dialog.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void grantingTheContactsPermissionAfterTheFirstLaunchSyncsTheAddressBook() {
        Host.backend().state.createEnduser("tag.fay@example.org", "pw", "32470710021", "d");
        Host.insertContact("Fay", "0470 71 00 21");
        // Denied before registration, so the launch sync cannot read the book; the first wait
        // still needs that sync to reach COMPLETED.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Activity main = Host.registerToMainScreen("tag.late@example.org", "32470710020");
        waitForTagSync();
        EventBus.getDefault().removeStickyEvent(TaggingManager.Status.class);
        Host.answerPermissions(main, true);
        waitForTagSync();
        assertEquals(Arrays.asList("F", "Fay"), list(main, TAB_APP_USERS, 2));
    }

    /** Waits for the tag sync under way (or the next one) to complete. */
    public static void waitForTagSync() {
        // Polls for up to 10 seconds, idling 50 ms each pass. On COMPLETED it idles a further 300
        // ms so the lists can refresh before callers read them.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (EventBus.getDefault().getStickyEvent(TaggingManager.Status.class) == TaggingManager.Status.COMPLETED) {
                Host.idle(300);
                return;
            }
            Host.idle(50);
        }
        throw new AssertionError("no tag sync completed");
    }

    /** Types the keys on the main screen's dialer and presses its call button. */
    public static void dial(Activity main, String keys) {
        View dialer = main.findViewById(R.id.dialer);
        for (char c : keys.toCharArray()) {
            // Each key is found by a view tag equal to its character. A key with no such view
            // makes findViewWithTag return null and the test fail.
            assertTrue("key " + c, dialer.findViewWithTag(String.valueOf(c)).performClick());
        }
        assertTrue(main.findViewById(R.id.dialButton).performClick());
        Host.idle(300);
    }

    /** The list of one tab of the main screen, shown. */
    public static ListView listView(Activity main, int tab) {
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(tab);
        Host.idle(300);
        Fragment f = ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + tab);
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** The texts of the rows that the list of one tab of the main screen shows, once it shows at least that many. */
    public static List<String> list(Activity main, int tab, int atLeast) {
        // Gives up after 5 seconds and returns whatever rows it saw, so the caller's assertion
        // reports the shortfall. Each pass navigates to the tab again and rebuilds the list from
        // scratch.
        long end = System.currentTimeMillis() + 5000;
        List<String> texts;
        do {
            ListView list = listView(main, tab);
            texts = new ArrayList<String>();
            // Only rows currently laid out are children, so rows scrolled out of view are never
            // read.
            for (int i = 0; i < list.getChildCount(); i++) {
                texts(list.getChildAt(i), texts);
            }
        } while (texts.size() < atLeast && System.currentTimeMillis() < end);
        return texts;
    }

    private static void texts(View v, List<String> texts) {
        // A hidden row or view drops its whole subtree. Empty texts are skipped, and the
        // depth-first walk keeps a header ahead of the names under it.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
