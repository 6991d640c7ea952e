package be.mt.fourtalk.activity;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.mt.fourtalk.Host;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    @BeforeClass
    public static void backend() {
        Host.backend();
    }

    @Test
    public void newUserRegistersAcceptsTermsTypesTheCodeAndReachesTheMainScreen() {
        Activity main = Host.registerToMainScreen("new.user@example.org", "32470000001");
        assertNotNull(main);
        System.out.println(Host.screen(main));
    }
}
