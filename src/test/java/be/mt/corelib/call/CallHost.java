/*
 * Gives the call tests one shared setup and waiting toolkit. mainScreen clears sticky events,
 * prepares the device through device(), empties the stored recent-call origins and registers a
 * fresh account. Tests then drive the dialer with press and dial. All waiting polls: await
 * re-checks a Condition and calls Host.idle(20) between checks until a wall-clock deadline, and
 * awaitState and awaitNoCall are built on that loop, while awaitCallService polls the same way for
 * a started service. The current call is always read fresh from the CallManager, and reflection
 * reaches Call's private thread and handover-helper fields.
 */
package be.mt.corelib.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.helper.HandoverHelper;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.RecentCallOrigin;
import be.mt.fourtalk.Host;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the call tests share: a provisioned main screen, the dialer as a user presses it, waiting for a call. */
final class CallHost {

    /** The host's own dialer, which takes ACTION_CALL tel: intents. */
    static final ComponentName DIALER = new ComponentName("com.android.dialer", "com.android.dialer.CallActivity");

    /**
     * Counts the accounts registered in this JVM. It is static, so each mainScreen call across
     * tests gets a distinct n to mix into the address and phone number.
     */
    private static int sAccounts;

    private CallHost() {
    }

    /**
     * Polled by await between idle steps. It may run many times in one wait, so any side effect in
     * holds repeats on every poll.
     */
    interface Condition {
        boolean holds();
    }

    /** A new account on the main screen of the device below. */
    static Activity mainScreen() {
        // EventBus hands sticky events to new subscribers, so leftovers from an earlier test would
        // otherwise reach the new main screen.
        EventBus.getDefault().removeAllStickyEvents();
        device();
        // the app's database outlives a test in this JVM, while call-log ids start again at 1
        new DatabaseAccess<RecentCallOrigin>(Host.app(), RecentCallOrigin.class).deleteAll();
        // Pre-increment, so the first account of the run gets n = 1.
        int n = ++sAccounts;
        // The phone number is "3247" followed by seven digits: (microseconds + n) mod 10^7,
        // zero-padded by %07d. For example, 1234567890123 µs with n = 1 gives 1234567890124 %
        // 10000000 = 7890124, so the number is "32477890124". The nanoTime in the address keeps
        // repeated registrations apart as well.
        Activity main = Host.registerToMainScreen("calls" + n + "." + System.nanoTime() + "@example.org",
                "3247" + String.format("%07d", (System.nanoTime() / 1000 + n) % 10000000));
        Host.idle(50);
        return main;
    }

    /**
     * The device: microphone, contacts and call log granted, Wi-Fi up, a ready Belgian SIM on network
     * 206-01, and the host's dialer taking ACTION_CALL tel: intents.
     */
    static void device() {
        // Granting through the shadow makes the app's runtime permission checks pass without any
        // prompt.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // A connected Wi-Fi network is the default, so tests that need no IP or mobile data must
        // change it themselves with setNetwork.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("be");
        shadowOf(tm).setNetworkCountryIso("be");
        shadowOf(tm).setNetworkOperator("20601");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // The filter matches ACTION_CALL with the default category and a tel: URI. Registering it
        // for DIALER makes such intents resolve to that component. addActivityIfNotPresent lets
        // device() run more than once in a test.
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(DIALER);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(DIALER, call);
    }

    /** The active network: a connected one of the given type, or none for -1. */
    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a CONNECTED NetworkInfo of the given type with subtype 0 and isAvailable true.
        // Any negative type yields null instead.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        // With null, getActiveNetworkInfo returns null, which is how the app sees that no network
        // is present.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Presses the keys of a DialerView (their tags are the characters). */
    static void press(View dialer, String keys) {
        // Each character is found by its view tag. A missing key, or a click that no listener
        // handles, fails the test and names the character.
        for (char c : keys.toCharArray()) {
            View key = dialer.findViewWithTag(String.valueOf(c));
            assertTrue("no key " + c, key != null && key.performClick());
        }
    }

    /** Types the number into the dialer fragment of the main screen and presses its call button. */
    static void dial(Activity main, String number) {
        press(main.findViewById(R.id.dialer), number);
        // performClick returns true only when a click listener handled the press, so an unwired
        // call button fails here.
        assertTrue(main.findViewById(R.id.dialButton).performClick());
    }

    /**
     * Returns null when no call is active. Callers that need one object across a wait must keep
     * the result themselves, as awaitNoCall does.
     */
    static Call call() {
        return BaseApplication.App.CallManager.getCurrentCall();
    }

    static void await(String what, long timeoutMillis, Condition c) {
        // The condition is checked before any idling, so one that already holds returns at once.
        // The AssertionError comes only after the deadline has passed with the condition still
        // false. A 5000 ms wait therefore makes about 250 idle rounds of 20 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Host.idle(20);
        }
    }

    static void awaitState(final Call.State state, long timeoutMillis) {
        await("call " + state, timeoutMillis, new Condition() {
            public boolean holds() {
                // call() is read twice. The null check guards against the moment before a call
                // exists or after it has been cleared.
                return call() != null && call().getState() == state;
            }
        });
    }

    /** Hangs up the current call, if any, and waits for it to finish: native state is per JVM. */
    static void endCall() {
        // Stops the call only while one is in progress. awaitNoCall still runs in every case,
        // because a call that is ending by itself must also be waited out.
        if (BaseApplication.App.CallManager.inCall()) {
            call().stopAsync();
        }
        awaitNoCall();
    }

    /** Waits for the call thread to end: it tears the stack down and hands the result on after FINISHED. */
    static void awaitNoCall() {
        // Captured once, so the condition keeps watching the same Call even if the manager has
        // already dropped it.
        final Call call = call();
        if (call == null) {
            return;
        }
        await("the call to finish", 30000, new Condition() {
            public boolean holds() {
                try {
                    // The thread field is private and is read by reflection. If the field is
                    // renamed, the resulting ReflectiveOperationException becomes an
                    // AssertionError rather than a silent pass.
                    Field f = Call.class.getDeclaredField("mThread");
                    f.setAccessible(true);
                    Thread t = (Thread) f.get(call);
                    return call.isFinished() && (t == null || !t.isAlive());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    /** Runs the CallService the call asked for, as the system would; the caller destroys it once stopped. */
    static ServiceController<CallService> awaitCallService() {
        // getNextStartedService removes each intent it returns, so the intent found here is
        // consumed and is not seen by later checks.
        long end = System.currentTimeMillis() + 5000;
        Intent started;
        while ((started = shadowOf(Host.app()).getNextStartedService()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("CallService was not started");
            }
            Host.idle(20);
        }
        // Builds the service with the very intent the app started, then calls onCreate and
        // onStartCommand with flags 0 and startId 1. onDestroy is left to the test through the
        // returned controller.
        return Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
    }

    /** The DTMF digits the native stand-in was given during the current or last call. */
    static native String dtmf0();

    /** Whether the call's handover helper saw the handover done. */
    static boolean handoverDone(Call call) {
        try {
            // mHandoverHelper is private, so it is read by reflection. A missing field fails the
            // test through AssertionError.
            Field f = Call.class.getDeclaredField("mHandoverHelper");
            f.setAccessible(true);
            return ((HandoverHelper) f.get(call)).getHandoverDone();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
