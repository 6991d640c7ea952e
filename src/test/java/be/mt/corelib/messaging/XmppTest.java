package be.mt.corelib.messaging;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.Call;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.fourtalk.Host;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XmppTest {

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        Host.prosody();
        ShadowLog.stream = System.out;
    }

    @Test
    public void wakeUpRingsTheApp() {
        String euid = register("xmpp.wakeup@example.org", "32470700001");
        Activity call = ring(euid, "32470700099");
        System.out.println("SCREEN\n" + Host.screen(call));
        printNotifications();
        touch(call.findViewById(R.id.incoming_action_widget), true);
        waitFor(Call.State.INCALL);
        Host.idle(300);
        System.out.println("SCREEN\n" + Host.screen(call));
        printNotifications();
        Host.click(call, R.id.hangup);
        waitFor(Call.State.FINISHED);
        Host.idle(1000);
        System.out.println("SCREEN\n" + Host.screen(call));
        printNotifications();

        Activity call2 = ring(euid, "32470700098");
        touch(call2.findViewById(R.id.incoming_action_widget), false);
        waitFor(Call.State.FINISHED);
        Host.idle(1000);
        System.out.println("SCREEN\n" + Host.screen(call2));
        printNotifications();
    }

    private static void printNotifications() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("NOTIFICATION " + n.extras + " actions=" + (n.actions == null ? 0 : n.actions.length));
        }
    }

    static String register(String email, String phone) {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        Host.registerToMainScreen(email, phone);
        long end = System.currentTimeMillis() + 10000;
        while (!BaseApplication.App.MessageManager.getEnabled() && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertTrue("connected to XMPP", BaseApplication.App.MessageManager.getEnabled());
        return Host.backend().state.byLogin(email).euid;
    }

    static Activity ring(String euid, String caller) {
        System.setProperty("sipcore.standin.incoming", caller);
        Host.sendSystemMessage(euid, "wakeup", caller);
        Activity call = Host.followTo(CallActivity.class, 15000);
        waitFor(Call.State.RINGING);
        return call;
    }

    static void waitFor(Call.State state) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Call call = BaseApplication.App.CallManager.getCurrentCall();
            if (call != null && call.getState() == state) {
                Host.idle(100);
                return;
            }
            Host.idle(50);
        }
        assertEquals(state, BaseApplication.App.CallManager.getCurrentCall().getState());
    }

    /** Touches the GlowPad stand-in on its answer (left) or decline (right) half. */
    static void touch(View glowPad, boolean answer) {
        float x = glowPad.getWidth() * (answer ? 0.25f : 0.75f);
        float y = glowPad.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        glowPad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        glowPad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
    }
}
