package be.mt.corelib.doctor;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.Backend;
import backend.State;
import be.mt.fourtalk.Host;
import be.mt.fourtalk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The doctor self-test from the main screen's menu, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DoctorTest {

    private static final int[] TESTS = {R.id.doctor_network_connection, R.id.doctor_internet_access,
            R.id.doctor_server_connection, R.id.doctor_open_ports, R.id.doctor_number_verified,
            R.id.doctor_sip_stack, R.id.doctor_network_quality};

    @Test
    public void onWifiWithTheServersAnsweringAllSevenTestsPassAndTheSummaryIsSent() throws Exception {
        Host.backend().startUdpEcho(Host.backend().state.sonarHost, Backend.SONAR_PORTS);
        Host.grantCallAndContactPermissions();
        Activity main = Host.registerToMainScreen("patient@example.org", "32470000821");
        wifi(true);
        shadowOf(main).clickMenuItem(R.id.main_menu_doctor);
        Activity doctor = Host.followTo(DoctorActivity.class, 5000);
        State.User user = Host.backend().state.byLogin("patient@example.org");
        waitForSummary(user);

        for (int id : TESTS) {
            View row = doctor.findViewById(id);
            assertEquals(View.VISIBLE, row.getVisibility());
            assertEquals(R.drawable.doctor_indicators_good, shadowOf(((ImageView) row.findViewById(R.id.result_image)).getDrawable()).getCreatedFromResId());
        }
        TextView quality = (TextView) doctor.findViewById(R.id.doctor_network_quality).findViewById(R.id.result_subtitle);
        assertEquals(doctor.getString(R.string.doctor_network_quality_result_good), quality.getText().toString());
        String summary = user.supportSummaries.get(0).toString();
        assertTrue(summary, summary.contains(doctor.getString(R.string.doctor_network_quality_test)));

        // Run again once the number is no longer verified: that test fails with its message.
        user.currentCallWith.verified = false;
        user.supportSummaries.clear();
        Host.backTo(doctor);
        waitForSummary(user);
        View verified = doctor.findViewById(R.id.doctor_number_verified);
        assertEquals(R.drawable.doctor_indicators_bad, shadowOf(((ImageView) verified.findViewById(R.id.result_image)).getDrawable()).getCreatedFromResId());
        assertEquals(doctor.getString(R.string.verification_failed), ((TextView) verified.findViewById(R.id.result_subtitle)).getText().toString());
        assertEquals(View.GONE, doctor.findViewById(R.id.doctor_sip_stack).getVisibility());
    }

    @Test
    public void withWifiOffTheFirstTestFailsWithItsMessageTheRestDoNotRunAndTheFailureIsReported() {
        Host.grantCallAndContactPermissions();
        Activity main = Host.registerToMainScreen("offline.patient@example.org", "32470000822");
        wifi(false);
        shadowOf(main).clickMenuItem(R.id.main_menu_doctor);
        Activity doctor = Host.followTo(DoctorActivity.class, 5000);
        State.User user = Host.backend().state.byLogin("offline.patient@example.org");
        waitForSummary(user);

        View first = doctor.findViewById(R.id.doctor_network_connection);
        assertEquals(R.drawable.doctor_indicators_bad, shadowOf(((ImageView) first.findViewById(R.id.result_image)).getDrawable()).getCreatedFromResId());
        String message = doctor.getString(R.string.result_network_wifi_disabled);
        assertTrue(Host.screen(doctor), Host.screen(doctor).contains(message));
        for (int i = 1; i < TESTS.length; i++) {
            assertEquals(View.GONE, doctor.findViewById(TESTS[i]).getVisibility());
        }
        String summary = user.supportSummaries.get(0).toString();
        assertTrue(summary, summary.contains(doctor.getString(R.string.task_network_connection)) && summary.contains(message));
    }

    private static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        ((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    }

    private static void waitForSummary(State.User user) {
        long end = System.currentTimeMillis() + 30000;
        while (user.supportSummaries.isEmpty() && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertTrue("no support summary", !user.supportSummaries.isEmpty());
        Host.idle(100);
    }
}
