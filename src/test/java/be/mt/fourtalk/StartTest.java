/*
 * Checks that with no account on the device the launcher activity is InitActivity, and that
 * following it ends on WelcomeActivity.
 */
package be.mt.fourtalk;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.mt.corelib.activity.InitActivity;
import be.mt.fourtalk.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @Test
    public void launcherLeadsToWelcomeWithoutAccount() {
        Activity launcher = Host.launch();
        assertEquals(InitActivity.class, launcher.getClass());
        assertEquals(WelcomeActivity.class, Host.follow(10000).getClass());
    }
}
