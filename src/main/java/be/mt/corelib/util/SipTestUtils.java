/*
 * Checks whether a SIP registration with given credentials succeeds within ten seconds. The call
 * subscribes this instance to the default EventBus, sets up SipCore with a shuffled list of
 * domains and asks it to register, then polls a flag once per second. The event handler sets that
 * flag when the registered state arrives. The flag lives in the instance, so one instance serves
 * one check at a time.
 */
package be.mt.corelib.util;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.SipCore;
import be.mt.corelib.call.SipSettings;
import be.mt.corelib.call.SipSettingsFactory;
import be.mt.corelib.dao.provider.SpearProvider;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class SipTestUtils {

    /**
     * Polling stops at this deadline; with one-second sleeps that is about ten checks of the flag.
     */
    private static final long REGISTRATION_TIMEOUT = 10*1000; // 10s

    private SipCore sip;
    private boolean registered;
    private EventBus mEventBus = EventBus.getDefault();

    public boolean sipRegistrationWorks(Context c, String user, String pass) {
        // Reset so a result from an earlier run on this instance does not carry over.
        registered = false;
        // Sticky registration also delivers a registered state posted before this call. The
        // subscription is removed again before this call returns.
        mEventBus.registerSticky(this);
        try {
            registerOnSip(c, user, pass);
            long stopTime = System.currentTimeMillis() + REGISTRATION_TIMEOUT;
            // Ends as soon as the handler sets the flag, or once the deadline passes.
            while (!registered && System.currentTimeMillis() < stopTime) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interruption is only printed; polling goes on until the deadline.
                    e.printStackTrace();
                }
            }
        } finally {
            mEventBus.unregister(this);
        }
        return registered;
    }

    /**
     * EventBus calls this on a background thread for each posted state; states other than
     * registered leave the flag unchanged.
     */
    public void onEventBackgroundThread(SipCore.ECallManagerState callManagerState) {
        switch(callManagerState){
            case eSSRegistered:
                registered = true;
                break;
        }
    }

    private void registerOnSip(Context c, String user, String pass) {
        sip = SipCore.getInstance();
        SipSettings settings = SipSettingsFactory.createSipSettings(c, user, pass);
        List<String> spears = BaseApplication.App.Data.getListProvider(SpearProvider.class).getData();
        // Shuffles the returned list in place, so the order of domains handed to the settings
        // varies per run.
        Collections.shuffle(spears);
        settings.setDomain(spears);
        // Registration is requested only when init0 succeeds; otherwise the flag stays false until
        // the timeout.
        if (sip.init0(settings)) {
            sip.register0(true);
        }
    }
}
