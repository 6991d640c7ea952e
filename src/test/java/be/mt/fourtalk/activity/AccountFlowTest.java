/*
 * Drives account creation, login, terms and SMS verification through the real screens against the
 * shared backend, asserting on the dialogs and the activity reached. The private helpers chain in
 * a fixed order: openLogin goes from the launcher to the login screen, loginToTerms types the
 * credentials and waits for the terms dialog, and loginToVerification creates the backend account
 * and accepts the terms. Each test picks its own e-mail and phone number so the accounts it makes
 * in the shared backend state do not clash with other tests. Dialogs are checked as text blocks in
 * Host.screen's output, polled until they appear.
 */
package be.mt.fourtalk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import backend.State;
import be.mt.corelib.provisioning.activity.VersionDeprecatedActivity;
import be.mt.corelib.provisioning.check.VerificationCheck;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /**
     * Every account the tests create uses this password, and loginToTerms always types it, so the
     * accounts must be created with it.
     */
    private static final String PASSWORD = "secret123";

    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @Test
    public void newUserRegistersAcceptsTermsTypesTheCodeAndReachesTheMainScreen() {
        // a keyboard's suggestion leaves a space after the address; the account takes it without
        Activity main = Host.registerToMainScreen("acct.new@example.org ", "32471000001");
        // The backend looks up the login without the trailing space, which shows the space was
        // dropped before the account was made.
        assertEquals(MainActivity.class, main.getClass());
        assertNotNull(Host.backend().state.byLogin("acct.new@example.org"));
    }

    @Test
    public void existingUserLogsInAcceptsTermsTypesTheCodeOfTheAccountsNumberAndReachesTheMainScreen() {
        // The account exists in the backend before login, so this covers the existing-user path;
        // Host.waitForCode returns the code the backend sent to that account's number.
        Activity verification = loginToVerification("acct.existing@example.org", "32471000002");
        submitCode(verification, Host.waitForCode("32471000002"));
        assertEquals(MainActivity.class, Host.followTo(MainActivity.class, 10000).getClass());
    }

    @Test
    public void loginShowsTheAppsMessagesForUnknownUserWrongPasswordAndTooManyDevices() {
        State.User full = Host.backend().state.createEnduser("acct.busy@example.org", PASSWORD, "32471000003", "tablet");
        Host.backend().state.createEnduser("acct.known@example.org", PASSWORD, "32471000004", "tablet");
        // Three devices other than this one (whose id may be empty under Robolectric).
        full.devices.add("phone");
        full.devices.add("laptop");
        Activity login = openLogin();

        // These four arrays are read in parallel by index. An unknown login and a known login with
        // a wrong password expect the same title and message, so the app does not reveal which one
        // was wrong. Only the busy account, which already has three other devices, gets the
        // max-devices dialog.
        String[] logins = {"acct.nobody@example.org", "acct.known@example.org", "acct.busy@example.org"};
        String[] passwords = {PASSWORD, "wrong", PASSWORD};
        int[] titles = {R.string.login_1_1_alert_api_provisioning_title_unknown_user,
                R.string.login_1_1_alert_api_provisioning_title_unknown_user,
                R.string.login_1_1_alert_api_provisioning_title_max_devices};
        int[] messages = {R.string.login_1_1_alert_api_provisioning_unknown_user,
                R.string.login_1_1_alert_api_provisioning_unknown_user,
                R.string.login_1_1_alert_api_provisioning_message_max_devices};
        for (int i = 0; i < logins.length; i++) {
            Host.type(login, R.id.edit_username, logins[i]);
            Host.type(login, R.id.edit_password, passwords[i]);
            Host.click(login, R.id.button_login);
            assertDialog(login, titles[i], messages[i]);
            // Dismissing the dialog must leave the login screen open, because the next iteration
            // types into the same activity.
            Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertFalse(login.isFinishing());
        }
    }

    @Test
    public void decliningTheTermsLeadsToTheWelcomeScreen() {
        Host.backend().state.createEnduser("acct.decliner@example.org", PASSWORD, "32471000005", "tablet");
        loginToTerms("acct.decliner@example.org");
        // The negative button of the terms dialog declines the terms.
        Host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(WelcomeActivity.class, Host.follow(5000).getClass());
    }

    @Test
    public void wrongCodeAndTooManyCodeRequestsShowTheAppsMessages() {
        String phone = "32471000006";
        Activity verification = loginToVerification("acct.mistaken@example.org", phone);
        String code = Host.waitForCode(phone);
        // The wrong code is the real one plus one, wrapped at 10000 and zero-padded, so it always
        // differs and stays four digits. For example, "0042" becomes "0043" and "9999" becomes
        // "0000".
        submitCode(verification, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertDialog(verification, R.string.verification_failed, R.string.check_verification_code);
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The screen asked for the first code; the user asks for more until the cap.
        for (int requests = 1; requests < 6; requests++) {
            // Together with the first code the screen requested on its own, these five requests
            // make six. The next click at the link is therefore refused, and the expected text is
            // the resource's message with its "5" turned into "6".
            requestCode(verification);
            assertEquals(Host.app().getString(R.string.sending_sms), ShadowToast.getTextOfLatestToast());
        }
        Host.click(verification, R.id.request_sms);
        assertDialog(verification, Host.app().getString(R.string.maximum_sms_asked),
                Host.app().getString(R.string.maximum_sms_asked_reached).replace("5", "6"));
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Acknowledging the cap dialog leaves the verification flow for the welcome screen.
        assertEquals(WelcomeActivity.class, Host.follow(5000).getClass());
    }

    @Test
    public void codeFromAnIncomingSmsVerifiesAndReachesTheMainScreen() {
        String phone = "32471000007";
        loginToVerification("acct.texted@example.org", phone);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // The PDU array and the "format" extra are the extras an SMS_RECEIVED broadcast carries;
        // the sender is alphanumeric and the code is embedded in the text.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsPdu("4talk", "Your 4talk code is " + Host.waitForCode(phone))})
                .putExtra("format", "3gpp");
        List<ResolveInfo> receivers = Host.app().getPackageManager().queryBroadcastReceivers(sms, 0);
        // This checks that the manifest routes the broadcast first to VerificationSmsReceiver
        // before sending it, so a failure here points at the routing rather than at the code
        // parsing.
        assertEquals(VerificationCheck.VerificationSmsReceiver.class.getName(), receivers.get(0).activityInfo.name);
        Host.app().sendBroadcast(sms);
        assertEquals(MainActivity.class, Host.followTo(MainActivity.class, 10000).getClass());
    }

    @Test
    public void versionWithoutServersLeadsToTheVersionDeprecatedScreen() {
        Host.backend().state.createEnduser("acct.outdated@example.org", PASSWORD, "32471000008", "tablet");
        // Deprecating the client's version in the shared backend would affect the tests that run
        // after this one. The finally block therefore sets the entry back to "local" under a lock
        // on the state object.
        Host.backend().deprecate("android-fourtalk");
        try {
            Activity login = openLogin();
            Host.type(login, R.id.edit_username, "acct.outdated@example.org");
            Host.type(login, R.id.edit_password, PASSWORD);
            Host.click(login, R.id.button_login);
            Activity deprecated = Host.followTo(VersionDeprecatedActivity.class, 10000);
            assertDialog(deprecated, R.string.dialog_upgrade_client_title, R.string.dialog_upgrade_client_message);
        } finally {
            synchronized (Host.backend().state) {
                Host.backend().state.versions.put("android-fourtalk", "local");
            }
        }
    }

    private static Activity openLogin() {
        // The launcher's result is ignored; followTo waits for the welcome screen whatever
        // redirects the launcher goes through.
        Host.launch();
        Activity welcome = Host.followTo(WelcomeActivity.class, 10000);
        Host.click(welcome, R.id.welcome_button_login);
        return Host.followTo(LoginActivity.class, 5000);
    }

    /** Logs in to the stand-in's account for email from the launcher up to the terms dialog. */
    private static void loginToTerms(String email) {
        // The account must already exist in the backend with PASSWORD; the terms screen is reached
        // only after a successful login.
        Activity login = openLogin();
        Host.type(login, R.id.edit_username, email);
        Host.type(login, R.id.edit_password, PASSWORD);
        Host.click(login, R.id.button_login);
        Host.followTo(TermsAndConditionsActivity.class, 20000);
        // The terms appear as a dialog over TermsAndConditionsActivity; callers then press its
        // positive or negative button.
        Host.dialog(5000);
    }

    /** Makes an account with that number in the stand-in, logs in and accepts the terms. */
    private static Activity loginToVerification(String email, String phone) {
        Host.backend().state.createEnduser(email, PASSWORD, phone, "tablet");
        loginToTerms(email);
        // The positive button accepts the terms, after which the app opens the code entry screen.
        Host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return Host.followTo(VerificationCodeActivity.class, 10000);
    }

    private static void submitCode(Activity verification, String code) {
        Host.type(verification, R.id.code_field, code);
        Host.click(verification, R.id.submit_code);
    }

    /** Asks for a new code and waits until the request link shows again. */
    private static void requestCode(Activity verification) {
        // The link is looked up after the click. The loop polls in 50 ms idles for up to 10 s
        // until the link is visible again, and the assert then fails if it never reappeared.
        Host.click(verification, R.id.request_sms);
        View link = verification.findViewById(R.id.request_sms);
        long end = System.currentTimeMillis() + 10000;
        do {
            Host.idle(50);
        } while (link.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end);
        assertEquals(View.VISIBLE, link.getVisibility());
    }

    /** Waits for a dialog with that title and message on the activity's screen. */
    private static void assertDialog(Activity activity, String title, String message) {
        // Host.screen renders a dialog as a "[dialog]" line followed by the title and message
        // lines, so matching this whole block ties the message to that title.
        String expected = "[dialog]\n" + title + "\n" + message + "\n";
        long end = System.currentTimeMillis() + 10000;
        String screen = Host.screen(activity);
        while (!screen.contains(expected) && System.currentTimeMillis() < end) {
            Host.idle(50);
            screen = Host.screen(activity);
        }
        // The rendered screen is the failure message, so a timeout shows what was actually
        // displayed.
        assertTrue(screen, screen.contains(expected));
    }

    private static void assertDialog(Activity activity, int title, int message) {
        assertDialog(activity, Host.app().getString(title), Host.app().getString(message));
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from an alphanumeric sender, text in the GSM 7-bit alphabet. */
    private static byte[] smsPdu(String sender, String text) {
        // The byte layout follows SMS-DELIVER field order: SMSC, first octet, originating address,
        // protocol id, coding scheme, timestamp, then user data length and packed user data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        byte[] address = pack(sender);
        // For the sender "4talk", 5 characters of 7 bits make 35 bits, and (35 + 3) / 4 = 9
        // semi-octets, which is the 35 bits rounded up to whole nibbles; pack gives 5 bytes for
        // it.
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // alphanumeric address
        pdu.write(address, 0, address.length);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit default alphabet
        byte[] timestamp = {0x51, 0x21, 0x41, 0x61, 0x00, 0x00, 0x00}; // 2015-12-14 16:00:00 UTC
        pdu.write(timestamp, 0, timestamp.length);
        byte[] body = pack(text);
        // With the 7-bit alphabet the user data length counts characters (septets), not the bytes
        // pack wrote.
        pdu.write(text.length());
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** Packs ASCII letters, digits and spaces (the same code points in the GSM alphabet) as septets. */
    private static byte[] pack(String text) {
        // The buffer holds the bits not yet written, and bits counts them. Each character is
        // appended above the pending bits, and whole low bytes are emitted as soon as 8 or more
        // are pending. For "ab", 'a' gives buffer 0x61 with 7 bits pending. Adding 'b' gives
        // 0x3161 with 14 bits, so 0x61 is written, leaving 0x31 with 6 bits.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) {
            // Only the low 7 bits of each character are kept, which matches the GSM code point
            // only for the ASCII letters, digits and spaces the javadoc names.
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // Any leftover bits go out in a final byte padded with zero bits; in the "ab" example this
        // writes 0x31.
        if (bits > 0) {
            out.write(buffer & 0xFF);
        }
        return out.toByteArray();
    }
}
