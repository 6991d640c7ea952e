/*
 * Drives outgoing calls end to end on Robolectric. Each test gets a new account on the main
 * screen, dials through the UI, follows the app to CallActivity, and then asserts on screen texts,
 * call state, audio mode, notifications, call-log inserts, recent-call origins and the activities
 * started afterwards. The dialled number chooses the call's scripted behaviour, so each test picks
 * one that stays calling, rings, drops or changes voice quality. The backend is prepared once per
 * class. After each test, endCall hangs up and waits for the call thread, because call state lasts
 * for the whole JVM.
 */
package be.mt.corelib.call;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import be.mt.cherry.R;
import be.mt.fourtalk.activity.CallSummaryActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.call.activity.CallStarterActivity;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.RecentCallOrigin;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.widget.DialerView;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.activity.MainActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @After
    public void noCallLeft() {
        // Runs even when a test fails, so a live call never spills into the next test.
        CallHost.endCall();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls the view for up to 5 s. The error message shows both the expected text and the text
     * last displayed.
     */
    private static void awaitText(Activity a, int id, String expected) {
        long end = System.currentTimeMillis() + 5000;
        while (!text(a, id).equals(expected)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected \"" + expected + "\", shows \"" + text(a, id) + "\"");
            }
            Host.idle(20);
        }
    }

    @Test
    public void dialledCallShowsItsStatesTimerAndActionsAndGoesToRecents() {
        Activity main = CallHost.mainScreen();
        // slower events, so that each state stays on screen a while (read by init0 on the call thread)
        System.setProperty("sipcore.standin.stepMs", "200");
        final Activity screen;
        final Call call;
        // LinkedHashSet keeps each distinct status once, in the order it first appeared. The
        // condition records the status on every poll, so short-lived states such as Ringing are
        // caught.
        final Set<String> statuses = new LinkedHashSet<String>();
        try {
            CallHost.dial(main, "0470123456");
            screen = Host.followTo(CallActivity.class, 5000);
            call = CallHost.call();
            CallHost.await("in call", 5000, new CallHost.Condition() {
                public boolean holds() {
                    statuses.add(text(screen, R.id.status));
                    return call.getState() == Call.State.INCALL;
                }
            });
        } finally {
            System.clearProperty("sipcore.standin.stepMs");
        }
        // The message prints every status seen, so a missing state shows what appeared instead.
        assertTrue(statuses.toString(), statuses.contains("Connecting…") && statuses.contains("Ringing…"));
        // The local number 0470123456 is expected to become +32470123456 for the SIM country set
        // in device(): the leading 0 gives way to +32.
        assertEquals("+32470123456", call.getSipNumber());
        assertTrue(text(screen, R.id.number).contains("470"));
        // Waits until the connection timer reads one second, which shows that it runs once the
        // call is in progress.
        awaitText(screen, R.id.connectiontimer, "00:01");

        Host.click(screen, R.id.mute_button);
        assertTrue(call.getMicroMuted());
        Host.click(screen, R.id.speaker_button);
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        // Speakerphone and MODE_IN_COMMUNICATION are expected while in the call, and MODE_NORMAL
        // after it ends.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        Host.click(screen, R.id.hold_button);
        // Read right after the click, before the hold is confirmed, so the interim text must
        // already be showing.
        assertEquals("Putting on hold…", text(screen, R.id.status));
        awaitText(screen, R.id.status, "On hold");
        assertTrue(call.getHoldActive());
        Host.click(screen, R.id.hold_button);
        // Resuming clears the status line to an empty string.
        awaitText(screen, R.id.status, "");
        assertFalse(call.getHoldActive());

        Host.click(screen, R.id.dialer_button);
        // Child index 1 of the switcher is the in-call keypad.
        assertEquals(1, ((ViewSwitcher) screen.findViewById(R.id.contentViewSwitcher)).getDisplayedChild());
        DialerView keypad = (DialerView) screen.findViewById(R.id.dialerView);
        Host.idle(50);
        // every key shows on the host's default screen, at least as tall as its digit
        for (char c : "123456789*0#".toCharArray()) {
            android.graphics.Rect shown = new android.graphics.Rect();
            View key = keypad.findViewWithTag(String.valueOf(c));
            assertTrue("key " + c + " shows " + shown, key.getGlobalVisibleRect(shown)
                    && shown.height() >= key.getResources().getDisplayMetrics().scaledDensity * 26);
        }
        CallHost.press(keypad, "12#");
        assertEquals("12#", keypad.getDialledNumber());
        // The same three keys must reach both the keypad's text and the call's DTMF digits.
        assertEquals("12#", CallHost.dtmf0());

        // hanging up a held call releases the hold first (it used to stall 5 s on the call's lock)
        Host.click(screen, R.id.hold_button);
        awaitText(screen, R.id.status, "On hold");
        // Timed from the hang-up click until the call thread is gone, and the whole span must stay
        // under 4 s.
        long hangup = System.currentTimeMillis();
        Host.click(screen, R.id.hangup);
        // The "Call ended" text is checked immediately after the click, before the thread stops.
        assertEquals("Call ended", text(screen, R.id.status));
        CallHost.awaitNoCall();
        assertTrue("hang-up took " + (System.currentTimeMillis() - hangup) + " ms",
                System.currentTimeMillis() - hangup < 4000);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // The newest insert is taken as this call's call-log row. Earlier inserts stay in the
        // shadow resolver's list.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(Host.app().getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        assertTrue(row.getUri().toString().startsWith(CallLog.Calls.CONTENT_URI.toString()));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) row.getContentValues().getAsInteger(CallLog.Calls.TYPE));
        assertEquals(call.getNumber(), row.getContentValues().getAsString(CallLog.Calls.NUMBER));
        List<RecentCallOrigin> origins = new DatabaseAccess<RecentCallOrigin>(Host.app(), RecentCallOrigin.class).getAll();
        // Exactly one origin, because mainScreen emptied that table. The stored value is the call
        // type and the number joined by "|".
        assertEquals(1, origins.size());
        assertEquals("IP2GSM|" + call.getNumber(), origins.get(0).getOrigin());
    }

    @Test
    public void hangingUpBeforeTheAnswerEndsTheCallAndOnlyARungCallGoesToRecents() {
        Activity main = CallHost.mainScreen();
        DatabaseAccess<RecentCallOrigin> origins = new DatabaseAccess<RecentCallOrigin>(Host.app(), RecentCallOrigin.class);
        // ...002 stays calling, ...001 rings until hung up
        CallHost.dial(main, "0470123002");
        Activity screen = Host.followTo(CallActivity.class, 5000);
        // After a full second the call is still connecting, so the hang-up below happens before
        // any ringing.
        Host.idle(1000);
        assertEquals("Connecting…", text(screen, R.id.status));
        Host.click(screen, R.id.hangup);
        CallHost.awaitNoCall();
        // A call that never rang leaves no recent-call origin.
        assertEquals(0, origins.getAll().size());
        // After hanging up, the app returns to MainActivity.
        assertEquals(MainActivity.class.getName(), Host.waitForStartedActivity(5000).getComponent().getClassName());

        CallHost.dial(main, "0470123001");
        screen = Host.followTo(CallActivity.class, 5000);
        CallHost.awaitState(Call.State.RINGING, 5000);
        // A short idle lets the screen show the RINGING state before its text is read.
        Host.idle(50);
        assertEquals("Ringing…", text(screen, R.id.status));
        Host.click(screen, R.id.hangup);
        CallHost.awaitNoCall();
        // A rung call that was never answered adds one origin, and its call-log row has a duration
        // of 0.
        assertEquals(1, origins.getAll().size());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(Host.app().getContentResolver()).getInsertStatements();
        assertEquals(0, (int) inserts.get(inserts.size() - 1).getContentValues().getAsInteger(CallLog.Calls.DURATION));
        assertEquals(MainActivity.class.getName(), Host.waitForStartedActivity(5000).getComponent().getClassName());
    }

    @Test
    public void ongoingCallNotificationHangsUpAndTheSummaryGoesToTheRatingScreen() {
        Activity main = CallHost.mainScreen();
        CallHost.dial(main, "0470123457");
        Host.followTo(CallActivity.class, 5000);
        // The service is built from the app's start request. Its ongoing-call notification, id
        // 434343, is then polled for.
        ServiceController<CallService> service = CallHost.awaitCallService();
        CallHost.awaitState(Call.State.INCALL, 5000);
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        final ShadowNotificationManager notifications = shadowOf(nm);
        CallHost.await("the ongoing-call notification", 5000, new CallHost.Condition() {
            public boolean holds() {
                Notification n = notifications.getNotification(434343);
                return n != null && "Ongoing call".equals(shadowOf(n).getContentText().toString());
            }
        });
        Notification ongoing = notifications.getNotification(434343);
        // The first action on the notification is the hang-up button.
        assertEquals("Hang up", ongoing.actions[0].title.toString());

        int seconds = Host.app().getResources().getInteger(R.integer.config_time_before_rating_screen);
        // Idles past the rating threshold with a 300 ms margin. If the config is 10, that is 10300
        // ms, so the summary that follows leads to the rating screen.
        Host.idle(seconds * 1000 + 300);
        // Fires the action's saved intent as if the user had tapped Hang up.
        Host.start(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent());
        CallHost.awaitNoCall();
        Intent rating = Host.waitForStartedActivity(5000);
        assertEquals(CallSummaryActivity.class.getName(), rating.getComponent().getClassName());
        CallSummary summary = (CallSummary) rating.getSerializableExtra("CallSummaryActivity.EXTRA_CALL");
        // The summary must span more than the threshold, and it must carry the normalised number.
        assertTrue(summary.getEndTimestamp() - summary.getStartTimestamp() > seconds * 1000);
        assertEquals("+32470123457", summary.getNumber());

        service.destroy();
        // Destroying the service removes the ongoing-call notification.
        assertNull(shadowOf(nm).getNotification(434343));
    }

    @Test
    public void telIntentFromAnotherAppStartsTheCall() {
        CallHost.mainScreen();
        // The number includes a dash and spaces. An ACTION_VIEW tel: intent must resolve to
        // CallStarterActivity.
        Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0470-12 34 58"));
        assertEquals(CallStarterActivity.class.getName(),
                tel.resolveActivity(Host.app().getPackageManager()).getClassName());
        Host.start(tel);
        Activity screen = Host.followTo(CallActivity.class, 5000);
        // The separators are dropped and the local number is normalised to +32.
        assertEquals("+32470123458", CallHost.call().getSipNumber());
        CallHost.awaitState(Call.State.INCALL, 5000);
        Host.click(screen, R.id.hangup);
    }

    @Test
    public void handoverButtonHandsTheCallOverToGsmThroughTheHandoverNumber() {
        Activity main = CallHost.mainScreen();
        // CALL_PHONE is granted so that the handover's ACTION_CALL to the host dialer is allowed.
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        CallHost.dial(main, "0470123459");
        Activity screen = Host.followTo(CallActivity.class, 5000);
        Call call = CallHost.call();
        CallHost.awaitState(Call.State.INCALL, 5000);
        // A short idle after INCALL lets the screen enable the handover button.
        Host.idle(50);
        assertTrue(screen.findViewById(R.id.handover_button).isEnabled());

        Host.click(screen, R.id.handover_button);
        long start = System.currentTimeMillis();
        // Confirms the handover dialog, which starts the GSM call.
        Host.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Intent gsm = Host.waitForStartedActivity(5000);
        assertEquals(Intent.ACTION_CALL, gsm.getAction());
        assertEquals(CallHost.DIALER, gsm.getComponent());
        // The tel: URI's scheme-specific part must be exactly the handover number.
        assertEquals(handoverNumber(), gsm.getData().getSchemeSpecificPart());
        CallHost.awaitNoCall();
        // the handover used to time out after 20 s on the call's lock
        assertTrue(CallHost.handoverDone(call));
        // The handover must complete within 5 s of the click.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void losingTheNetworkHandsTheCallOverAutomaticallyAndKeepsTheSummary() {
        Activity main = CallHost.mainScreen();
        Prefs.setHandoverType(Host.app(), Prefs.KEY_TYPE_AUTOMATIC);
        // ...000: the call drops about a second after it is answered
        CallHost.dial(main, "0470123000");
        Host.followTo(CallActivity.class, 5000);
        final Call call = CallHost.call();
        CallHost.awaitState(Call.State.INCALL, 5000);
        // Removing the active network triggers the automatic handover.
        CallHost.setNetwork(-1);
        CallHost.await("the handover", 5000, new CallHost.Condition() {
            public boolean holds() {
                return CallHost.handoverDone(call);
            }
        });
        CallHost.awaitNoCall();
        assertTrue(call.isHandingOverOnNetworkLost());
        Intent gsm = Host.waitForStartedActivity(5000);
        assertEquals(CallHost.DIALER, gsm.getComponent());
        assertEquals(handoverNumber(), gsm.getData().getSchemeSpecificPart());
        // The summary intent is kept by the manager but not started. The only activity started was
        // the dialer, which was already consumed above.
        assertNotNull(BaseApplication.App.CallManager.getCallSummaryIntent());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void redVoiceQualityBeepsAndVibratesWhileItLasts() {
        Activity main = CallHost.mainScreen();
        // Voice-quality alerts are off unless this preference is set.
        Prefs.getPrefs(Host.app()).edit().putBoolean(Prefs.KEY_VQI_ALERT, true).commit();
        // ...003: green, orange, red, black, green, 400 ms each
        CallHost.dial(main, "0470123003");
        Activity screen = Host.followTo(CallActivity.class, 5000);
        ServiceController<CallService> service = CallHost.awaitCallService();
        CallHost.awaitState(Call.State.INCALL, 5000);
        CallHost.await("the red alert", 5000, new CallHost.Condition() {
            public boolean holds() {
                // Exactly one tone must be played for the red phase.
                return ShadowToneGenerator.getPlayedTones().size() == 1;
            }
        });
        // The alert vibrates for 1000 ms.
        assertEquals(1000, shadowOf((android.os.Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        CallHost.await("green again", 5000, new CallHost.Condition() {
            public boolean holds() {
                return SipCore.getInstance().voiceQualityLevel() == SipCore.EVoiceQualityLevel.eVQGreen;
            }
        });
        // Idles 10 more seconds after quality returns to green. No second tone may be played, so
        // the alert does not repeat.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        Host.click(screen, R.id.hangup);
        CallHost.awaitNoCall();
        service.destroy();
    }

    /** The handover number for MCC 206 from the rows the backend sent at login (its numbers for 206-01 and 206-10). */
    private static String handoverNumber() {
        // The backend may send either row, so both numbers are accepted. The assertion message
        // shows the value actually received.
        String number = new be.mt.cherry.CherryLocationManager(Host.app()).getHandoverNumberToGSM();
        assertTrue(number, number.equals("3225550101") || number.equals("3225550110"));
        return number;
    }
}
