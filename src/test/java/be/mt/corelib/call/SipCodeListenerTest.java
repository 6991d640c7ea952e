/*
 * Checks what the app does with the SIP status codes that end or fail a call, both through real
 * dialling and at the listener level. The first two tests dial through CallHost and wait for the
 * DialogActivity the call screen opens. They compare its texts, press a button and follow the
 * screen it leads to, then check side effects such as recent-call origins and the account count.
 * sipCodeListenerRules reads the private mSipCodeListeners list of the running CallManager by
 * reflection and feeds it codes directly, so each code's outcome is seen without a call. The
 * @After hook ends any call a test left up, so the next test starts idle.
 */
package be.mt.corelib.call;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.fourtalk.activity.PreferencesActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.call.sipcodelistener.MaxCallDurationListener;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.RecentCallOrigin;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.activity.MainActivity;
import be.mt.fourtalk.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SipCodeListenerTest {

    /**
     * Host.backend() runs once before any test of the class, so the dialled calls and account
     * checks have a backend to reach.
     */
    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @After
    public void noCallLeft() {
        // A failed assertion can leave a call up, and ending it here keeps the next test from
        // starting inside that call.
        CallHost.endCall();
    }

    private static String string(int id) {
        return Host.app().getString(id);
    }

    /** Dials a number chosen to fail and returns the texts of the dialog the call screen shows. */
    private static String failedCallDialog(Activity main, String number) {
        CallHost.dial(main, number);
        // The dialog activity is awaited for up to 10 s and its dialog for up to 5 s;
        // CallHost.awaitNoCall runs before the text is read, so the next dial in the same test
        // does not meet this call still up.
        Activity dialog = Host.followTo(DialogActivity.class, 10000);
        Host.dialog(5000);
        CallHost.awaitNoCall();
        return Host.screen(dialog);
    }

    private static int accounts() {
        // Counts only accounts of the app's own account type: the tests expect 1 while logged in
        // and 0 after a logout.
        return AccountManager.get(Host.app()).getAccountsByType(string(R.string.config_account_type)).length;
    }

    @Test
    public void failedCallsShowTheDialogOfTheirSipCode() {
        // One main screen serves all four calls: each dialog's button leads on, and the next dial
        // starts again from this same activity.
        Activity main = CallHost.mainScreen();

        // out of credit at once: a dialog whose second button leads to the promo code preference
        String shown = failedCallDialog(main, "0470120454");
        assertTrue(shown, shown.contains(string(R.string.dialog_max_call_duration_text))
                && shown.contains(string(R.string.dialog_button_add_promo_code)));
        // Here BUTTON_NEGATIVE is the promo-code button: it must open PreferencesActivity, and
        // that screen must have the main.promo_code preference.
        Host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        PreferencesActivity prefs = (PreferencesActivity) Host.followTo(PreferencesActivity.class, 5000);
        assertNotNull(prefs.findPreference("main.promo_code"));

        // rings, then the callee is gone; a call that rang goes to recents
        shown = failedCallDialog(main, "0470121481");
        assertTrue(shown, shown.contains(string(R.string.hangup_dialog_title)) && shown.contains(string(R.string.sip_status_481)));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.followTo(MainActivity.class, 5000);
        // The count covers the whole RecentCallOrigin table, so a value of 1 also requires that
        // the earlier out-of-credit call stored no origin.
        assertEquals(1, new DatabaseAccess<RecentCallOrigin>(Host.app(), RecentCallOrigin.class).getAll().size());

        // 486 shows its own status text and, like 481, its positive button leads back to the main
        // screen; no recents count is checked for it.
        shown = failedCallDialog(main, "0470120486");
        assertTrue(shown, shown.contains(string(R.string.sip_status_486)));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Host.followTo(MainActivity.class, 5000);

        // still processing: a dialog, the account stays
        shown = failedCallDialog(main, "0470120517");
        assertTrue(shown, shown.contains(string(R.string.sip_status_517)));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // 517 carries no dismiss screen (see sipCodeListenerRules), so only the account that must
        // still be there is checked after the button.
        assertEquals(1, accounts());
    }

    @Test
    public void unverifiedAndSuspendedUsersAreLoggedOutToTheWelcomeScreenAndToldWhy() {
        // The arrays are paired by index: dialling numbers[i] must show a dialog containing
        // reasons[i].
        String[] numbers = {"0470120516", "0470120518"};
        String[] reasons = {"not verified", "suspended"};
        for (int i = 0; i < numbers.length; i++) {
            // A fresh main screen each round, since the previous round ended logged out on the
            // welcome screen; the next assertion requires CallHost.mainScreen() to leave exactly
            // one account again.
            Activity main = CallHost.mainScreen();
            assertEquals(1, accounts());
            String shown = failedCallDialog(main, numbers[i]);
            assertTrue(shown, shown.contains(reasons[i]));
            // The account is already gone before the dialog's button is pressed, so the logout
            // does not wait for the user.
            assertEquals(0, accounts());
            Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            Host.followTo(WelcomeActivity.class, 5000);
        }
    }

    /** What the listener chain wired by initManagers does with a code: TRUE if handled, the intent it throws, or null. */
    private static Object outcome(int code) throws ReflectiveOperationException {
        // mSipCodeListeners is private; reflection reads the list held by the CallManager on
        // BaseApplication.App, so the listeners and their order are the ones the app wired.
        Field f = CallManager.class.getDeclaredField("mSipCodeListeners");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<SipCodeListener> listeners = (List<SipCodeListener>) f.get(BaseApplication.App.CallManager);
        try {
            // Listeners are asked in list order and the first to return true ends the loop. A
            // CallException from any of them also ends it, and its intent becomes the outcome;
            // null means every listener returned false.
            for (SipCodeListener l : listeners) {
                if (l.onSipCodeReceived(code)) {
                    return Boolean.TRUE;
                }
            }
        } catch (CallException e) {
            return e.getIntent();
        }
        return null;
    }

    /** The dialog that the call screen opens for the code. */
    private static Intent dialog(int code) throws ReflectiveOperationException {
        // The cast throws ClassCastException when the code was handled (TRUE), and a null outcome
        // fails on getComponent, so this helper is only for codes that throw.
        Intent screen = (Intent) outcome(code);
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        // The thrown intent targets CallActivity and carries the dialog's own intent as its
        // EXTRA_LAUNCH_INTENT parcelable.
        return screen.getParcelableExtra(CallActivity.EXTRA_LAUNCH_INTENT);
    }

    private static void assertDialog(int code, int message, Class<?> next) throws ReflectiveOperationException {
        Intent d = dialog(code);
        // Messages are compared as resolved strings, not ids, which is how 407 passes with
        // R.string.sip_status_401.
        assertEquals(string(message), string(d.getIntExtra(DialogActivity.EXTRA_MESSAGE_ID, 0)));
        Intent dismiss = d.getParcelableExtra(DialogActivity.EXTRA_DISMISS_INTENT);
        // Both sides are reduced to a class name or null: a null next means the dialog must carry
        // no dismiss intent at all, as for 517.
        assertEquals(next == null ? null : next.getName(), dismiss == null ? null : dismiss.getComponent().getClassName());
    }

    @Test
    public void sipCodeListenerRules() throws Exception {
        // 180 and 200 are handled: some listener returns true and nothing is thrown.
        assertEquals(Boolean.TRUE, outcome(180));
        assertEquals(Boolean.TRUE, outcome(200));

        // For each code, the message its dialog shows and the screen its dismissal opens; 401 and
        // 407 share one message and, like 516 and 518, lead to the welcome screen.
        assertDialog(454, R.string.dialog_max_call_duration_text, PreferencesActivity.class);
        assertDialog(481, R.string.sip_status_481, MainActivity.class);
        assertDialog(486, R.string.sip_status_486, MainActivity.class);
        assertDialog(603, R.string.sip_status_603, MainActivity.class);
        assertDialog(517, R.string.sip_status_517, null);
        assertDialog(516, R.string.sip_status_516, WelcomeActivity.class);
        assertDialog(518, R.string.sip_status_518, WelcomeActivity.class);
        assertDialog(401, R.string.sip_status_401, WelcomeActivity.class);
        assertDialog(407, R.string.sip_status_401, WelcomeActivity.class);

        // 516 reaches the maximum-duration listener only on its own: the user-status listener comes first
        try {
            // If this call does not throw, nothing is asserted; if it does, the dialog must carry
            // the maximum-duration message, compared here by resource id rather than by text.
            new MaxCallDurationListener(Host.app()).onSipCodeReceived(516);
        } catch (CallException e) {
            Intent d = e.getIntent().getParcelableExtra(CallActivity.EXTRA_LAUNCH_INTENT);
            assertEquals(R.string.dialog_max_call_duration_text, d.getIntExtra(DialogActivity.EXTRA_MESSAGE_ID, 0));
        }
        // On its own this listener returns false for 454 without throwing, so the 454 dialog
        // checked above comes from another listener in the chain.
        assertFalse(new MaxCallDurationListener(Host.app()).onSipCodeReceived(454));

        // any other code is only kept for the superuser screen, which keeps every code, also those a listener throws on
        assertNull(outcome(408));
        // mLastSipCodes is read oldest first, each entry starting with its code: index 0 is this
        // test's 180 and index 2 its 454, with 200 between them; the last entry is the 408 just
        // sent.
        assertTrue(BaseApplication.mLastSipCodes.get(0).startsWith("180"));
        assertTrue(BaseApplication.mLastSipCodes.get(2).startsWith("454"));
        assertTrue(BaseApplication.mLastSipCodes.get(BaseApplication.mLastSipCodes.size() - 1).startsWith("408"));
    }
}
