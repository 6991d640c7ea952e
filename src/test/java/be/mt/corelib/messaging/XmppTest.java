package be.mt.corelib.messaging;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.State;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.CallService;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.fragment.HostProviders;
import be.mt.corelib.manager.TaggingTest;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.widget.preference.PresencePreference;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.activity.MainActivity;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Over XMPP: the wake-up message from the system account rings the app; presence between app users. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {

    /**
     * The CallService that runCallService built from the app's start intent, or null once the app
     * stopped it; waitFor treats null as the sign of a finished call.
     */
    private ServiceController<CallService> mCallService;

    @Before
    public void setUp() {
        // The default EventBus is static and outlives each test's application, so a sticky event
        // left by an earlier test would reach this test's subscribers as soon as they register.
        EventBus.getDefault().removeAllStickyEvents();
        // The XMPP server and its account-creation hook must be in place before register creates
        // the account, so that the new user gets an XMPP login.
        Host.prosody();
        HostProviders.install();
        // Granted in advance so that calls and the contacts list never stop on a permission
        // request.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // Without this, the next test's application would reuse this test's database through the
        // static helper.
        Host.freshDatabase();
    }

    @Test
    public void wakeUpRingsAndTheCallIsAnsweredOnTheGlowPadThenHungUp() {
        String euid = register("xmpp.answer@example.org", "32470700001");
        Activity call = ring(euid, "32470700099");
        String screen = Host.screen(call);
        // The whole screen text is the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(screen, screen.contains("32470700099") && screen.contains("Incoming call"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.incoming_action_layout).getVisibility());

        // Passing true touches the left quarter of the widget, which is the answer side.
        touch(call.findViewById(R.id.incoming_action_widget), true);
        waitFor(Call.State.INCALL);
        // Once the call is answered, the incoming controls must be gone.
        assertEquals(View.GONE, call.findViewById(R.id.incoming_action_layout).getVisibility());
        Host.click(call, R.id.hangup);
        // FINISHED is only accepted after the app has also stopped the call service.
        waitFor(Call.State.FINISHED);
        assertTrue(Host.screen(call).contains("Call ended"));
    }

    @Test
    public void theNotificationsAnswerActionAnswersTheCall() {
        String euid = register("xmpp.notification@example.org", "32470700002");
        ring(euid, "32470700098");
        // notification() asserts that exactly one notification is showing, the call service's; its
        // first action must be Answer.
        Notification.Action answer = notification().actions[0];
        assertEquals("Answer", answer.title.toString());
        // The PendingIntent is not fired. Its saved intent is started as an activity, as a tap
        // would do, so this step holds only while Answer wraps an activity intent.
        Host.start(shadowOf(answer.actionIntent).getSavedIntent());
        waitFor(Call.State.INCALL);
        // Ends the call on the call object rather than through the UI, because only the
        // notification path is under test here.
        BaseApplication.App.CallManager.getCurrentCall().stopAsync();
        waitFor(Call.State.FINISHED);
    }

    @Test
    public void aDeclinedCallLeavesNoNotificationAndOneNotAnsweredAMissedCallNotificationThatOpensTheRecents() {
        String euid = register("xmpp.missed@example.org", "32470700003");
        Activity declined = ring(euid, "32470703001");
        // Passing false touches the right quarter, which declines the call.
        touch(declined.findViewById(R.id.incoming_action_widget), false);
        waitFor(Call.State.FINISHED);
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A declined call must leave nothing behind: no missed-call notice and no service
        // notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // The second ring is left untouched until it finishes by itself within waitFor's five
        // seconds.
        ring(euid, "32470703000");
        waitFor(Call.State.FINISHED);
        Notification missed = notification();
        assertEquals("Missed call", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        PendingIntent open = missed.contentIntent;
        Activity main = Host.start(shadowOf(open).getSavedIntent());
        // Gives the started activity time to move its pager before the page is read.
        Host.idle(500);
        assertTrue(main instanceof MainActivity);
        // The content intent must open the main pager on page 4, and that page must list the
        // missed number.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
        assertTrue(Host.screen(main), Host.screen(main).contains("32470703000"));
    }

    @Test
    public void presenceSetInThePreferencesReachesOtherUsersAndTheirsShowsInTheContactsList() throws Exception {
        State.User bea = Host.backend().state.createEnduser("xmpp.bea@example.org", "pw", "32470700010", "d");
        // The listener that prosody() installed is called by hand, so that Bea has an XMPP account
        // before logging in with it below.
        Host.backend().onUserCreated.onUserCreated(bea.euid, bea.xmppPassword);
        XMPPConnection beasApp = Host.xmppLogin("enduser_" + bea.euid, bea.xmppPassword);
        // accept_all makes Bea's connection accept the app's subscription request without a
        // handler.
        beasApp.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // The address-book number is Bea's registered number in another format, so tagging must
        // match the two to mark her as an app user.
        Host.insertContact("Bea", "+32 470 70 00 10");
        String euid = register("xmpp.presence@example.org", "32470700011");
        TaggingTest.waitForTagSync();
        // mMain is the main screen that register just stored.
        Activity main = mMain;

        // Tagged contacts join the roster at a login at most once an hour: an hour later, the
        // dialler code that reconnects XMPP brings Bea in, and her presence follows.
        Object listener = field(BaseApplication.App.MessageManager, "mConnectionListener");
        // Reflection is used because the field is private; the new value is a Long holding now
        // minus 3,600,000 ms, which is exactly one hour.
        field(listener, "mLastRosterUpdateMillis", System.currentTimeMillis() - 3600 * 1000L);
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(TaggingTest.TAB_DIALER);
        Host.idle(300);
        TaggingTest.dial(main, "##4343##");
        int icon = presenceIcon(main, "Bea", R.drawable.ic_presencing_online);
        // The message includes the presence the app holds for Bea's address, to help diagnose a
        // failure.
        assertEquals("presence " + BaseApplication.App.MessageManager.getPresence("enduser_" + bea.euid + "@messaging.example"),
                R.drawable.ic_presencing_online, icon);
        Presence busy = new Presence(Presence.Type.available);
        // An available presence with mode dnd is how busy is sent; the contacts list must show it
        // with the busy icon.
        busy.setMode(Presence.Mode.dnd);
        beasApp.sendPacket(busy);
        assertEquals(R.drawable.ic_presencing_busy, presenceIcon(main, "Bea", R.drawable.ic_presencing_busy));

        // Bea's app has this user in its roster too; it sees the status set in the preferences.
        String me = "enduser_" + euid + "@messaging.example";
        // Bea's roster needs an entry for this user before getPresence below can report its mode.
        beasApp.getRoster().createEntry(me, me, null);
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        Activity prefs = Host.followTo(be.mt.fourtalk.activity.PreferencesActivity.class, 5000);
        ((PresencePreference) ((PreferenceActivity) prefs).findPreference("main.presence")).show();
        android.app.AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms that item 1 is Busy, so the click below picks the intended status.
        assertEquals("Busy", choices.getListView().getAdapter().getItem(1).toString());
        shadowOf(choices).clickOnItem(1);
        // The preference dismisses its dialog through a post to the dialog's window, which the host does not run.
        choices.dismiss();
        Host.idle(200);
        // The choice must be stored in the preferences, not only sent.
        assertEquals(MessageManager.Status.BUSY, Prefs.getPresenceStatus(Host.app()));
        // Polls for up to five seconds, idling between reads, until Bea's roster sees mode dnd.
        long end = System.currentTimeMillis() + 5000;
        Presence seen = beasApp.getRoster().getPresence(me);
        while (seen.getMode() != Presence.Mode.dnd && System.currentTimeMillis() < end) {
            Host.idle(100);
            seen = beasApp.getRoster().getPresence(me);
        }
        assertEquals(Presence.Mode.dnd, seen.getMode());
        // The XMPP server lives for the whole JVM, so Bea's session is closed here to keep it out
        // of later tests.
        beasApp.disconnect();
    }

    /** The one notification on show: the call service's while it runs, or what it left. */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Requiring exactly one means a leftover or extra notification fails here instead of being
        // taken for the expected one.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * The main screen from the latest register call, stored as a side effect so that register can
     * return the euid.
     */
    private Activity mMain;

    /** The icon that the contacts list shows beside the contact, once it is the expected one. */
    private static int presenceIcon(Activity main, String name, int expected) {
        // The presence arrives some seconds after the reconnect.
        long end = System.currentTimeMillis() + 30000;
        // 0 means the contact was not found or its icon is hidden.
        int icon = 0;
        while (System.currentTimeMillis() < end) {
            // The list is fetched again each round, because rows are rebuilt as presence changes;
            // only the current child views, the rows laid out, are searched.
            ListView list = TaggingTest.listView(main, TaggingTest.TAB_CONTACTS);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView label = (TextView) row.findViewById(R.id.call_info_name);
                if (label != null && name.equals(label.getText().toString())) {
                    ImageView view = (ImageView) row.findViewById(R.id.call_icon);
                    // The resource id the drawable was created from, which is compared with the
                    // R.drawable ids.
                    icon = view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
                }
            }
            // Returns as soon as the expected icon shows; after 30 s it returns the last icon
            // seen, so the caller's assertEquals reports the actual value.
            if (icon == expected) {
                break;
            }
            Host.idle(100);
        }
        return icon;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, so the owner's own class must declare
        // the field; inherited fields are not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void field(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private String register(String email, String phone) {
        // Waits up to 10 s for the app to report XMPP enabled, then returns the euid the backend
        // state holds for that login.
        mMain = Host.registerToMainScreen(email, phone);
        long end = System.currentTimeMillis() + 10000;
        while (!BaseApplication.App.MessageManager.getEnabled() && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertTrue("connected to XMPP", BaseApplication.App.MessageManager.getEnabled());
        return Host.backend().state.byLogin(email).euid;
    }

    private Activity ring(String euid, String caller) {
        // The caller number is passed both as a JVM system property and as the wake-up message
        // body; the call screen is then expected to show it.
        System.setProperty("sipcore.standin.incoming", caller);
        Host.sendSystemMessage(euid, "wakeup", caller);
        // Follows every activity the app starts, for up to 15 s, until CallActivity appears.
        Activity call = Host.followTo(CallActivity.class, 15000);
        waitFor(Call.State.RINGING);
        return call;
    }

    /** Waits for the current call to reach the state, running the call service as the system would. */
    private void waitFor(Call.State state) {
        // Each round over the five seconds first runs any service start or stop, so that state
        // changes made by the service take effect before the state is read.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            runCallService();
            Call call = BaseApplication.App.CallManager.getCurrentCall();
            if (call != null && call.getState() == state
                    && (state == Call.State.FINISHED ? mCallService == null : mCallService != null)) {
                // One more idle after a match lets posted UI updates run before the caller
                // asserts.
                Host.idle(100);
                return;
            }
            Host.idle(50);
        }
        // On timeout these asserts report the actual call state and service state.
        assertEquals(state, BaseApplication.App.CallManager.getCurrentCall().getState());
        assertEquals("call service running", state != Call.State.FINISHED, mCallService != null);
    }

    private void runCallService() {
        Intent started;
        // Drains every queued start intent; only CallService ones build a controller, and the
        // others are discarded.
        while ((started = shadowOf(Host.app()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(CallService.class.getName())) {
                // Creates the service and delivers its start command with flags 0 and startId 1,
                // as the system would.
                mCallService = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
            }
        }
        Intent stopped;
        while ((stopped = shadowOf(Host.app()).getNextStoppedService()) != null) {
            // A stop only acts on a service that was built; it is destroyed and then forgotten.
            if (stopped.getComponent().getClassName().equals(CallService.class.getName()) && mCallService != null) {
                mCallService.destroy();
                mCallService = null;
            }
        }
    }

    /** Touches the GlowPad stand-in on its answer (left) or decline (right) half. */
    private static void touch(View glowPad, boolean answer) {
        // For a widget 400 px wide, answer touches x = 100 and decline touches x = 300, both at
        // half height.
        float x = glowPad.getWidth() * (answer ? 0.25f : 0.75f);
        float y = glowPad.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        glowPad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart make a tap, not a drag.
        glowPad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
    }
}
