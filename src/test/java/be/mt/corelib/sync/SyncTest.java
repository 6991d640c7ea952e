package be.mt.corelib.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.PeriodicSync;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Process;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.fragment.HostProviders;
import be.mt.corelib.manager.TaggingManager;
import be.mt.corelib.manager.TaggingTest;
import be.mt.corelib.service.KeepAliveService;
import be.mt.fourtalk.Host;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background sync: the sync adapter, the Wi-Fi receiver, the keep-alive service, its boot receiver and contacts observer. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The authority under which the account's periodic sync, its automatic setting and its sync
     * requests are all looked up.
     */
    private static final String AUTHORITY = "be.mt.fourtalk.provisioning";

    @Before
    public void setUp() {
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
    public void wifiRequestsASyncAndTheSyncAdapterRunsTheSyncablesWhichReconnectXmpp() throws Exception {
        Host.registerToMainScreen("sync.adapter@example.org", "32470720001");
        Account account = AccountManager.get(Host.app()).getAccountsByType("be.mt.fourtalk.account")[0];
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
        assertEquals(1, periodic.size());
        // The period is compared with the resource value, so the test follows the configured
        // interval.
        assertEquals(Host.app().getResources().getInteger(R.integer.config_sync_interval_seconds), periodic.get(0).period);
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        waitForXmpp(true);

        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(100);
        // The Wi-Fi broadcast must have produced exactly one sync request.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
        // XMPP is switched off first, so only the sync run below can turn it back on for
        // waitForXmpp to see.
        BaseApplication.App.MessageManager.setEnabled(false);

        // The system runs the requested sync through the adapter that the service binds.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // Binding with the SyncAdapter action returns the adapter's binder, and asInterface wraps
        // it so it can be called as the framework's sync manager would.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // startSync runs with the system uid as its caller; the reset afterwards gives later
        // binder calls in this JVM the default uid again.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(null, AUTHORITY, account, new Bundle());
        ShadowBinder.reset();
        waitForXmpp(true);
    }

    @Test
    public void afterBootTheKeepAliveServiceWatchesTheContactsAndTheNextResumeSyncsTags() {
        Activity main = Host.registerToMainScreen("sync.keepalive@example.org", "32470720010");
        TaggingTest.waitForTagSync();
        // Empties the queue of started services, so the next one read is the one the boot
        // broadcast started.
        while (shadowOf(Host.app()).getNextStartedService() != null) {
            // the services the provisioning check started
        }
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(100);
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        // Starts the service by hand, since nothing runs started services under Robolectric.
        Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);

        Host.backend().state.createEnduser("sync.finn@example.org", "pw", "32470720011", "d");
        // The address book uses the local number format, so tagging must still match Finn's
        // registered number.
        Host.insertContact("Finn", "0470 72 00 11");
        Host.idle(100);
        // The contacts observer must have set the flag that asks for a sync when the app next
        // comes to the foreground.
        assertTrue(TaggingManager.SYNC_ON_FOREGROUND);
        // Removes the old Status, so a stale one from the registration sync cannot stand in for
        // the new sync.
        EventBus.getDefault().removeStickyEvent(TaggingManager.Status.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        TaggingTest.waitForTagSync();
        assertEquals(Arrays.asList("F", "Finn"), TaggingTest.list(main, TaggingTest.TAB_APP_USERS, 2));
    }

    private static void waitForXmpp(boolean connected) {
        // Polls every 100 ms for up to 10 s, then asserts the final state.
        long end = System.currentTimeMillis() + 10000;
        while (BaseApplication.App.MessageManager.getEnabled() != connected && System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        assertEquals(connected, BaseApplication.App.MessageManager.getEnabled());
    }
}
