package be.mt.corelib.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.call.interceptor.EmergencyNumberInterceptor;
import be.mt.corelib.call.interceptor.NetworkTypeInterceptor;
import be.mt.corelib.call.interceptor.PlatformNumberInterceptor;
import be.mt.corelib.call.interceptor.SpecialCharactersInterceptor;
import be.mt.corelib.prefs.Prefs;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterceptorTest {

    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @After
    public void noCallLeft() {
        CallHost.endCall();
    }

    private static String string(int id) {
        return Host.app().getString(id);
    }

    /** The dialog the app shows next: its texts. */
    private static String nextDialog() {
        Activity dialog = Host.followTo(DialogActivity.class, 5000);
        Host.dialog(5000);
        return Host.screen(dialog);
    }

    @Test
    public void dialledNumbersGoThroughTheInterceptors() {
        Activity main = CallHost.mainScreen();

        CallHost.dial(main, "100");
        Intent emergency = Host.waitForStartedActivity(5000);
        assertEquals(Intent.ACTION_CALL, emergency.getAction());
        assertEquals(CallHost.DIALER, emergency.getComponent());
        assertEquals("100", emergency.getData().getSchemeSpecificPart());
        assertNull(CallHost.call());
        // 112 goes to the system's telephony; where that can't be reached, to the dialer as well
        CallHost.dial(main, "112");
        emergency = Host.waitForStartedActivity(5000);
        assertEquals(CallHost.DIALER, emergency.getComponent());
        assertEquals("112", emergency.getData().getSchemeSpecificPart());
        assertNull(CallHost.call());

        CallHost.dial(main, "0470*12345");
        assertTrue(nextDialog().contains(string(R.string.dialog_message_no_scpecial_characters)));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(CallHost.call());

        // no IP network: the dialog offers the GSM call through the host's dialer
        CallHost.setNetwork(-1);
        CallHost.dial(main, "0470123456");
        assertTrue(nextDialog().contains(string(R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app)));
        Host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent gsm = Host.waitForStartedActivity(5000);
        assertEquals(CallHost.DIALER, gsm.getComponent());
        assertEquals("0470123456", gsm.getData().getSchemeSpecificPart());

        // mobile data while calls over 3G are refused; OK allows them and places the call
        CallHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        Prefs.getPrefs(Host.app()).edit().putString(Prefs.VOIP_3GCALL, string(R.string.config_call_permission_never)).commit();
        CallHost.dial(main, "0470123000");
        assertTrue(nextDialog().contains(string(R.string.key_90_1_6_1_no_connection_dialog_could_not_call)));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.followTo(MainActivity.class, 5000);
        assertTrue(Prefs.use3GForCalls(Host.app()));
        Host.followTo(CallActivity.class, 5000);
        assertEquals("+32470123000", CallHost.call().getSipNumber());
        CallHost.awaitNoCall();

        // a platform number passes as it is
        CallHost.dial(main, "3278000000");
        Host.followTo(CallActivity.class, 5000);
        assertEquals("+3278000000", CallHost.call().getSipNumber());
    }

    @Test
    public void interceptorRules() throws CallException {
        PlatformNumberInterceptor platform = new PlatformNumberInterceptor(new String[]{"3278000000"});
        assertEquals("3278000000", platform.quickCheckOutgoing("3278000000", Call.Type.IP2GSM));
        assertNull(platform.quickCheckOutgoing("32780000001", Call.Type.IP2GSM));
        assertNull(platform.quickCheckOutgoing("3278000000", Call.Type.IP2IP));

        SpecialCharactersInterceptor special = new SpecialCharactersInterceptor(Host.app());
        assertNull(special.quickCheckOutgoing("a&b#", Call.Type.IP2IP));
        for (String n : new String[]{"#31#0470", "0470*1", "0470&1"}) {
            try {
                special.quickCheckOutgoing(n, Call.Type.IP2GSM);
                fail(n);
            } catch (CallException e) {
                assertEquals(R.string.dialog_message_no_scpecial_characters, e.getIntent().getIntExtra(DialogActivity.EXTRA_MESSAGE_ID, 0));
            }
        }

        CallHost.device();
        EmergencyNumberInterceptor emergency = new EmergencyNumberInterceptor(Host.app());
        assertNull(emergency.quickCheckOutgoing("112", Call.Type.IP2IP));
        assertNull(emergency.quickCheckOutgoing("0112", Call.Type.IP2GSM));
        try {
            emergency.quickCheckOutgoing("1015", Call.Type.IP2GSM);
            fail("prefix of an emergency number");
        } catch (CallException e) {
            assertEquals("tel:1015", e.getIntent().getDataString());
        }

        NetworkTypeInterceptor network = new NetworkTypeInterceptor(Host.app(), false);
        CallHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertNull(network.quickCheckOutgoing("0470", Call.Type.IP2GSM));
        CallHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        Prefs.getPrefs(Host.app()).edit().putString(Prefs.VOIP_3GCALL, string(R.string.config_call_permission_ask)).commit();
        assertNull(network.quickCheckOutgoing("0470", Call.Type.IP2GSM));
        Prefs.getPrefs(Host.app()).edit().putString(Prefs.VOIP_3GCALL, string(R.string.config_call_permission_never)).commit();
        try {
            network.quickCheckOutgoing("0470", Call.Type.IP2IP);
            fail("mobile data refused");
        } catch (CallException e) {
            // without the GSM fallback: one OK button
            assertEquals(R.string.no_connection_dialog_could_not_call, e.getIntent().getIntExtra(DialogActivity.EXTRA_TITLE_ID, 0));
            assertFalse(e.getIntent().hasExtra(DialogActivity.EXTRA_NEGATIVE_TEXT));
        }
        assertTrue(shadowOf(Host.app()).getNextStartedActivity() == null);
    }
}
