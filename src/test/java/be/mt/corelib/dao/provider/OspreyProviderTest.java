/*
 * Checks how OspreyProvider picks its server list from the version keys the backend serves, and
 * when onProvisioningCheck reports the version as deprecated. Each case replaces the backend's
 * version map under the state's lock, refreshes the provider, then checks both its list and
 * onProvisioningCheck. The @After hook puts back the single android-fourtalk entry, so later tests
 * see the default map.
 */
package be.mt.corelib.dao.provider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.OspreyServer;
import be.mt.fourtalk.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OspreyProviderTest {

    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @After
    public void restoreVersions() {
        // The map is cleared and refilled while holding the state object's lock, the same lock
        // serveVersion takes.
        Map<String, String> versions = Host.backend().state.versions;
        synchronized (Host.backend().state) {
            versions.clear();
            versions.put("android-fourtalk", "local");
        }
    }

    private static void serveVersion(String key) {
        synchronized (Host.backend().state) {
            Host.backend().state.versions.clear();
            Host.backend().state.versions.put(key, "local");
        }
    }

    @Test
    public void picksTheServersOfTheVersionAfterStrippingItsLastPartsOrNoneAtAll() throws Exception {
        OspreyProvider provider = BaseApplication.App.Data.getListProvider(OspreyProvider.class);

        // android-fourtalk-5.1.9.4 is looked up as -5.1.9.4, then -5.1.9, then -5.1: found
        serveVersion("android-fourtalk-5.1");
        provider.refresh();
        assertEquals(1, provider.getData().size());
        OspreyServer server = provider.getData().get(0);
        assertEquals("127.0.0.1:" + Host.BACKEND_PORT, server.url);
        // With one server found, onProvisioningCheck returns normally; the second case below
        // expects the same call to throw.
        provider.onProvisioningCheck(BaseApplication.App.ProvisioningManager);

        // a key that is no prefix of the version matches nothing: no servers, the version is deprecated
        serveVersion("android-fourtalk-5.2");
        provider.refresh();
        assertTrue(provider.getData().isEmpty());
        try {
            // The empty list left by the refresh just above is what must make this call throw
            // VersionDeprecatedException; reaching fail() means it returned normally.
            provider.onProvisioningCheck(BaseApplication.App.ProvisioningManager);
            fail("a version without servers must be deprecated");
        } catch (OspreyProvider.VersionDeprecatedException expected) {
        }
    }
}
