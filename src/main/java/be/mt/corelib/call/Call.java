/*
 * Runs one SIP call, incoming or outgoing, on its own call thread and drives it from callbacks
 * that SipCore delivers through the Delegate methods at the bottom. makeCall starts the outgoing
 * thread directly. receiveCall first initialises the core, waits for the incoming state and only
 * then starts the incoming thread. Each call thread holds this object's monitor and loops on
 * wait() until mStopFlag is set. The SipCore callbacks, stop and stopAsync set their flags under
 * the same monitor and then notify. After the loop the thread releases hold, hangs up if needed,
 * clears the helpers, builds a summary, destroys the stack, writes the call log, reports a result
 * intent to the Delegate and finally notifies the CallListeners.
 */
package be.mt.corelib.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.call.helper.AudioHelper;
import be.mt.corelib.call.helper.CallLogHelper;
import be.mt.corelib.call.helper.ConnectivityHelper;
import be.mt.corelib.call.helper.ContactInfoHelper;
import be.mt.corelib.call.helper.GsmCallStateHelper;
import be.mt.corelib.call.helper.HandoverHelper;
import be.mt.corelib.call.helper.HoldHelper;
import be.mt.corelib.call.helper.MediaButtonHelper;
import be.mt.corelib.call.helper.ProximityLockHelper;
import be.mt.corelib.call.helper.RingtoneHelper;
import be.mt.corelib.call.helper.WifiLockHelper;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.NumberFormater;
import be.mt.corelib.util.Waiter;
import be.mt.corelib.widget.preference.CodecPreference;

import java.util.ArrayList;
import java.util.List;

import static be.mt.corelib.util.DebugLog.CATEGORY_CALL;
import static be.mt.corelib.util.DebugLog.CATEGORY_TESTING;

public class Call implements SipCore.Delegate {

    /**
     * Key under which the summary intent is nested inside an already existing result intent; see
     * getResultIntent.
     */
    public static final String EXTRA_SUMMARY_INTENT = "Call.EXTRA_SUMMARY_INTENT";

    /**
     * Result intent handed to the Delegate. onSipCodeReceived sets it from a CallException, and
     * getResultIntent otherwise creates a default one lazily.
     */
    private Intent mCallResultIntent;

    /**
     * How long stop() joins the call thread. It equals the two destroySipStack waits together:
     * 5000 ms plus 10000 ms.
     */
    private static final long STOP_TIMEOUT_MILLIS = 15000;
    /**
     * Maximum time destroySipStack waits for onReleasableChanged(true) before it calls destroy0
     * anyway.
     */
    private static final long RELEASE_CORE_TIMEOUT_MILLIS = 5000; //5 sec;
    /**
     * Maximum time receiveCall waits for the eCSIncoming state.
     */
    private static final long INCOMING_TIMEOUT_MILLIS = 10000;
    /**
     * Maximum time destroySipStack waits for eSSUninitialized after destroy0.
     */
    private static final long DESTROY_CORE_TIMEOUT_MILLIS = 10000;

    /**
     * Direction here only selects the AudioHelper mode and is exposed by getDirection. Which flow
     * runs depends on whether makeCall or receiveCall is invoked.
     */
    public enum Direction {
        INCOMING, OUTGOING
    }

    /**
     * IP2IP numbers are dialled as given, while IP2GSM numbers go through
     * NumberFormater.formatForCalling.
     */
    public enum Type {
        IP2GSM, IP2IP
    }

    /**
     * An outgoing call goes INITIAL, then RINGING on early media, then INCALL on confirm, then
     * FINISHED. An incoming call is set to RINGING directly by receiveCall.
     */
    public enum State {
        INITIAL,
        RINGING,
        INCALL,
        FINISHED
    }

    private State mState;

    /**
     * Outgoing checks run on the call thread before the core is initialised. A CallException
     * thrown by one aborts doMakeCall through its CallException branch.
     */
    public interface CallCheck {
        public void checkIncoming(Call call) throws CallException;

        public void checkOutgoing(Call call) throws CallException;
    }

    public interface CallListener {
        public void onCallStateChanged(Call call, State state);
    }

    /**
     * Run in insertion order by doMakeCall; add them before makeCall.
     */
    private final List<CallCheck> mChecks = new ArrayList<CallCheck>();

    /**
     * Ends the wait loop of either call thread. It is set by stop, stopAsync, a disconnect, a
     * handover being done, releasable becoming true, a CallException from a SIP code listener, a
     * hold failure, an audio failure in checkAccepted and destroySipStack.
     */
    private boolean mStopFlag = false;
    /**
     * Early and confirmed are latched by onCallStateChanged and never reset. Together they also
     * decide whether a recent-calls entry is written.
     */
    private boolean mEarlyReceived = false;
    private boolean mConfirmedReceived = false;
    private boolean mDisconnectedReceived = false;
    private boolean mIncomingReceived = false;
    /**
     * Mirrors the last onReleasableChanged value; destroySipStack waits for it to become true.
     */
    private boolean mReleasable = false;
    /**
     * These two flags make the RINGING and INCALL transitions, and their listener notifications,
     * happen at most once each.
     */
    private boolean mRingingNotified = false;
    private boolean mIncallNotified = false;
    /**
     * Set only when a disconnect arrives with automatic handover enabled and no connected network.
     * It then makes doMakeCall skip releasing hold and hanging up.
     */
    private boolean mHandingOverOnNetworkLost = false;
    private boolean mHandingOver = false;
    /**
     * Reset before each init0 and set by eSSUninitialized, so destroySipStack waits for the
     * teardown of the current core session.
     */
    private boolean mCallManagerUninitializedReceived = false;

    /**
     * Both stamps are set to the same value on ringing and again on connect, so an unanswered call
     * reports a duration of 0.
     */
    private long mStartTimeMillis = 0;
    private long mFinishTimeMillis = 0;

    private final SipCore mCore;
    private final Context mContext;
    private final String mUsername;
    private final String mPassword;
    private final Intent mService;
    private final String mSipNumber;
    private final String mDisplayNumber;
    private final CallSummaryHandler mSummaryHandler;
    private final Delegate mDelegate;
    private final Direction mDirection;
    private final Type mType;
    private final HoldHelper mHoldHelper;
    private final HandoverHelper mHandoverHelper;
    private final AudioHelper mAudioHelper;
    private final ContactInfoHelper mContactInfoHelper;
    private final WifiLockHelper mWifiLockHelper;
    private final ConnectivityHelper mConnectivityHelper;
    private final GsmCallStateHelper mGsmCallStateHelper;
    private final ProximityLockHelper mProximityLockHelper;
    private final MediaButtonHelper mMediaButtonHelper;
    private final CallLogHelper mCallLogHelper;
    private final RingtoneHelper mRingtoneHelper;


    /**
     * Supplied by the caller and consulted in order until one returns true.
     */
    private final List<SipCodeListener> mSipCodeListeners;
    private final List<CallListener> mCallListeners;

    /**
     * Thread running doMakeCall or doReceiveCall. It is null until makeCall or receiveCall starts
     * it, and stop() joins it.
     */
    private Thread mThread;


    public Call(Context c, String username, String password, SipCore core, String sipNumber,
                String displayNumber, Delegate delegate, Direction direction, Type type) {
        // Uses the lookup key "-1", no summary handler and an empty SIP code listener list.
        this(c, username, password, core, sipNumber, displayNumber, delegate, direction, type, "-1", null, new ArrayList<SipCodeListener>());
    }

    public Call(Context c, String username, String password, SipCore core, String sipNumber,
                String displayNumber, Delegate delegate, Direction direction, Type type,
                String contactLookupKey, CallSummaryHandler summaryHandler, List<SipCodeListener> sipCodeListeners) {

        mContext = c;
        mUsername = username;
        mPassword = password;

        mCore = core;

        mSipNumber = initSipNumber(c, sipNumber, type);
        mDisplayNumber = NumberFormater.formatForDisplay(displayNumber, c);
        mSummaryHandler = summaryHandler;
        mDelegate = delegate;
        mDirection = direction;
        mType = type;

        mHoldHelper = new HoldHelper(core, this);
        mHandoverHelper = new HandoverHelper(core, c);
        // AudioHelper is told whether this is an incoming call.
        mAudioHelper = new AudioHelper(core, c, direction == Direction.INCOMING);

        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        mWifiLockHelper = new WifiLockHelper(wifiManager);

        mConnectivityHelper = new ConnectivityHelper(c, core);
        mGsmCallStateHelper = new GsmCallStateHelper(c, this);

        mContactInfoHelper = new ContactInfoHelper(c, displayNumber, contactLookupKey);

        PowerManager powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        mProximityLockHelper = new ProximityLockHelper(powerManager);

        mMediaButtonHelper = new MediaButtonHelper(c, this);

        mCallLogHelper = new CallLogHelper(c, this);
        mRingtoneHelper = new RingtoneHelper(c);

        // The state stays INITIAL until a call thread or receiveCall advances it.
        mState = State.INITIAL;
        mSipCodeListeners = sipCodeListeners;
        mCallListeners = new ArrayList<CallListener>();

        // Starts CallService while the call runs; every path that starts it also stops it, except
        // the AudioException path of doMakeCall.
        mService = new Intent(mContext, CallService.class);
    }

    private static String initSipNumber(Context c, String sipNumber, Type type) {
        if (type != Type.IP2IP) {
            return NumberFormater.formatForCalling(sipNumber, c);
        }
        return sipNumber;
    }

    /**
     * Checks are iterated on the call thread, so add them before makeCall.
     */
    public void addCheck(CallCheck check) {
        mChecks.add(check);
    }

    public boolean isFinished() {
        return (mState == State.FINISHED);
    }

    public State getState() {
        return mState;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public boolean getContactInfoLoaded() {
        return mContactInfoHelper.getInfoLoaded();
    }

    /**
     * Loads the text info first, then the bitmap.
     */
    public void loadContactInfo() {
        mContactInfoHelper.loadInfo();
        mContactInfoHelper.loadBitmap();
    }

    public String getContactName() {
        return mContactInfoHelper.getName();
    }

    public String getContactNumberType() {
        return mContactInfoHelper.getNumberType();
    }

    public Bitmap getContactImage() {
        return mContactInfoHelper.getBitmap();
    }

    public boolean getHandoverAvailable() {
        return mHandoverHelper.getHandoverAvailable();
    }

    public boolean isHandingOverOnNetworkLost() {
        return mHandingOverOnNetworkLost;
    }

    public boolean isHandingOver() {
        return mHandingOver;
    }

    /**
     * True once a result intent is stored, either from a CallException in onSipCodeReceived or
     * from getResultIntent creating the default.
     */
    public boolean getResultActionSet() {
        return (mCallResultIntent != null);
    }

    public Call.Type getType() {
        return mType;
    }

    public String getSipNumber() {
        return mSipNumber;
    }

    /**
     * Has three cases. With nothing stored and a summary intent S, S itself is returned and
     * nothing is stored. With nothing stored and no summary, the default is created and stored.
     * With a stored intent X, for example one from a SIP code CallException, and a summary S, S is
     * put into X under EXTRA_SUMMARY_INTENT and X is returned.
     */
    private Intent getResultIntent(Intent summaryIntent) {
        if (mCallResultIntent == null) {
            if (summaryIntent != null) {
                return summaryIntent;
            }
            mCallResultIntent = getDefaultResult();
        }

        if (summaryIntent != null) {
            mCallResultIntent.putExtra(EXTRA_SUMMARY_INTENT, summaryIntent);
        }
        return mCallResultIntent;
    }


    private Intent getDefaultResult() {
        Intent result = BaseApplication.App.ProvisioningManager.getMainActivity();
        // setFlags replaces any flags the provisioned intent carried with just
        // FLAG_ACTIVITY_NEW_TASK.
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return result;
    }

    /**
     * Holds this monitor for the whole call; only wait() releases it, so callbacks and
     * synchronized public methods run between wakes. The order matters: helpers first, then the
     * service, the checks, the delegate, init0, the codecs and finally call0.
     */
    private synchronized void doMakeCall() throws InterruptedException {
        try {
            DebugLog.i(CATEGORY_CALL, "--------------START doMakeCall");

            mAudioHelper.initialize();
            mConnectivityHelper.initialize();
            mWifiLockHelper.initialize();
            mProximityLockHelper.initialize();
            mMediaButtonHelper.initialize();
            mGsmCallStateHelper.initialize();

            // The service is started before the checks so that the CallException branch has a
            // running service to stop.
            mContext.startService(mService);


            for (CallCheck check : mChecks) {
                check.checkOutgoing(this);
            }

            // The delegate is set before init0 so that callbacks raised during initialisation
            // already reach this object.
            mCore.setDelegate(this);

            // Cleared before init0 so that destroySipStack later waits for the uninitialised
            // notification of this session, not a stale one.
            mCallManagerUninitializedReceived = false;
            mCore.init0(SipSettingsFactory.createSipSettings(mContext, mUsername, mPassword));

            // set cached codec
            String[] codecs = CodecPreference.getCachedCodecs(mContext);
            if (codecs != null) {
                // Only the first cached codec is logged, but the whole array is passed to the
                // core.
                DebugLog.i(CATEGORY_CALL, "Set cached codec: " + codecs[0]);
                mCore.setAudioCodecs0(codecs);
            }

            mCore.call0(mSipNumber);
            // When wait() returns, both checks run before the flag is tested again. So an early
            // state that arrives together with a disconnect still produces a RINGING notification.
            while (!mStopFlag) {
                wait();

                checkRinging();
                checkIncall();
            }

            //if there is an intermediate hangup also try to terminate the call with network
            if (mState == State.INITIAL) {
                // In INITIAL nothing has been hung up yet, so this hangup0 is the only attempt to
                // end the network call.
                mCore.hangup0();
            }

            // When an automatic handover has started, the hold release and the hangup are both
            // skipped here.
            if (!mHandingOverOnNetworkLost) {
                try {
                    // A hold failure is ignored because the call is ending anyway.
                    mHoldHelper.setHoldActive(false);
                } catch (HoldHelper.HoldException e) {

                }
                // Hangs up only if the remote side has not disconnected. The INITIAL case was
                // already handled above.
                if (!mDisconnectedReceived && mState != State.INITIAL) {
                    DebugLog.i(CATEGORY_CALL, "--------------AUTO_HANGUP_START");
                    mCore.hangup0();
                    DebugLog.i(CATEGORY_CALL, "--------------AUTO_HANGUP_END");
                }
            }

            mAudioHelper.clear();
            mWifiLockHelper.clear();
            mProximityLockHelper.clear();
            mMediaButtonHelper.clear();
            mGsmCallStateHelper.clear();

            CallSummary summary;
            Intent intent = null;

            // A summary is only collected once the call left INITIAL. Otherwise intent stays null
            // and getResultIntent falls back to any stored or default intent.
            if (mState != State.INITIAL) {
                summary = new CallSummary();
                DebugLog.i(CATEGORY_CALL, "--------------CALLSUMMARY_START");
                mCore.fillCallSummary0(summary);
                DebugLog.i(CATEGORY_CALL, "--------------CALLSUMMARY_END");
                if (mSummaryHandler != null) {
                    intent = mSummaryHandler.handleCallSummary(this, summary);
                }
            }

            // Without a confirm, the finish time keeps its value from checkRinging or stopAsync.
            // For example, a call that rang at 1000 and was never answered keeps start and finish
            // at 1000, giving a duration of 0.
            if (mConfirmedReceived) {
                mFinishTimeMillis = System.currentTimeMillis();
            }
            // FINISHED is set before the stack is torn down, so isFinished and stop() already
            // treat the call as over during destroySipStack.
            mState = State.FINISHED;
            DebugLog.i(CATEGORY_CALL, "--------------DESTROY_START");
            destroySipStack();
            DebugLog.i(CATEGORY_CALL, "--------------DESTROY_END");

            // A recent-calls entry is written only if the network reported early media or a
            // confirm.
            if ((mEarlyReceived) || ((mConfirmedReceived))) {
                mCallLogHelper.addRecentCallsEntry(mContactInfoHelper);
            }

            if (mDelegate != null) {
                mDelegate.onCallResult(this, getResultIntent(intent));
            }
            mContext.stopService(mService);

            // Listeners hear about FINISHED last, after the delegate result and stopping the
            // service.
            notifyStateChanged();
            DebugLog.i(CATEGORY_CALL, "--------------STOP doMakeCall");

        } catch (CallException e) {
            DebugLog.e(CATEGORY_CALL, "--------------ERROR doMakeCall: call stopped (CallException)");
            mContext.stopService(mService);

            mAudioHelper.clear();
            mWifiLockHelper.clear();
            mProximityLockHelper.clear();
            mMediaButtonHelper.clear();
            mGsmCallStateHelper.clear();

            mFinishTimeMillis = System.currentTimeMillis();
            mState = State.FINISHED;

            notifyStateChanged();
        } catch (AudioHelper.AudioException e) {
            DebugLog.e(CATEGORY_CALL, "--------------ERROR doMakeCall: call stopped (AudioException)");
            mState = State.FINISHED;
            notifyStateChanged();
        }
    }

    /**
     * Incoming counterpart of doMakeCall, entered with the state already RINGING. The ringtone
     * plays until checkAccepted sees a confirm or the loop ends. A summary is always collected.
     */
    private synchronized void doReceiveCall() throws InterruptedException {
        try {
            DebugLog.i(CATEGORY_TESTING, "--------------START receive call thread");

            mAudioHelper.initialize();
            mConnectivityHelper.initialize();
            mWifiLockHelper.initialize();
            mMediaButtonHelper.initialize();
            mGsmCallStateHelper.initialize();

            // The ringtone starts before the loop, and it is stopped again either by checkAccepted
            // or after the loop for unanswered calls.
            mRingtoneHelper.setRinging(true);

            mContext.startService(mService);
            while (!mStopFlag) {
                wait();
                checkAccepted();
            }


            // release the hold (if active) before we disconnect
            try {
                mHoldHelper.setHoldActive(false);
            } catch (HoldHelper.HoldException e) {

            }

            // The state is at least RINGING here, so hangup0 runs whenever no disconnect was
            // received.
            if (!mDisconnectedReceived && mState != State.INITIAL) {
                DebugLog.i(CATEGORY_CALL, "--------------AUTO_HANGUP_START");
                mCore.hangup0();
                DebugLog.i(CATEGORY_CALL, "--------------AUTO_HANGUP_END");
            }

            mRingtoneHelper.setRinging(false);
            mAudioHelper.clear();
            mWifiLockHelper.clear();
            // The proximity lock is cleared even though only checkAccepted initialises it on this
            // path.
            mProximityLockHelper.clear();
            mMediaButtonHelper.clear();
            mGsmCallStateHelper.clear();


            CallSummary summary = new CallSummary();
            DebugLog.i(CATEGORY_CALL, "--------------CALLSUMMARY_START");
            mCore.fillCallSummary0(summary);
            DebugLog.i(CATEGORY_CALL, "--------------CALLSUMMARY_END");
            Intent intent = (mSummaryHandler == null ? null : mSummaryHandler.handleCallSummary(this, summary));

            if (mConfirmedReceived) {
                mFinishTimeMillis = System.currentTimeMillis();
            }
            mState = State.FINISHED;
            DebugLog.i(CATEGORY_CALL, "--------------DESTROY_START");
            destroySipStack();
            DebugLog.i(CATEGORY_CALL, "--------------DESTROY_END");

            if ((mEarlyReceived) || (mConfirmedReceived)) {
                mCallLogHelper.addRecentCallsEntry(mContactInfoHelper);
            }
            if (mDelegate != null) {
                mDelegate.onCallResult(this, getResultIntent(intent));
            }

            mContext.stopService(mService);


            notifyStateChanged();
            DebugLog.i(CATEGORY_CALL, "--------------STOP performCall");
        } catch (AudioHelper.AudioException e) {
            // refuse0 rejects the pending call before teardown; the Delegate gets a result without
            // a summary.
            mCore.refuse0();
            mState = State.FINISHED;
            destroySipStack();
            if (mDelegate != null) {
                mDelegate.onCallResult(this, getResultIntent(null));
            }
            notifyStateChanged();
        }
    }

    /**
     * Runs with this monitor held by the caller. Waiter is given this object, which the callbacks
     * notify after changing their flags. Both timeouts are only logged, so destroy0 always runs,
     * and the whole method can block for up to 15000 ms.
     */
    private void destroySipStack() throws InterruptedException {
        // Setting the flag keeps any later wake of the loop, and any Waiter-based wait, from
        // treating the call as still running.
        mStopFlag = true;


        try {
            Waiter.waitForCondition(this, RELEASE_CORE_TIMEOUT_MILLIS, new Waiter.Condition() {
                @Override
                public boolean condition() {
                    return mReleasable;
                }
            });
        } catch (Waiter.WaitException e) {
            DebugLog.i(CATEGORY_CALL, "--------------TIMEOUT to destroy sip stack gracefully");
        }

        mCore.destroy0();

        try {
            Waiter.waitForCondition(this, DESTROY_CORE_TIMEOUT_MILLIS, new Waiter.Condition() {
                @Override
                public boolean condition() {
                    return mCallManagerUninitializedReceived;
                }
            });
        } catch (Waiter.WaitException e) {
            DebugLog.i(CATEGORY_CALL, "--------------FAILED to destroy sip stack");
        }
    }

    /**
     * Runs after every wake but acts only once. It stamps start and finish together, so the
     * duration is 0 until a confirm or the end of the call restamps them.
     */
    private void checkRinging() {
        if (!mRingingNotified) {

            if (mEarlyReceived) {
                mStartTimeMillis = System.currentTimeMillis();
                mFinishTimeMillis = mStartTimeMillis;
                mState = State.RINGING;
                notifyStateChanged();
                DebugLog.i(CATEGORY_CALL, "--------------now ringing");
                mRingingNotified = true;
            }
        }
    }

    /**
     * Restamps the start on confirm, so the duration counts from the answer. For example, early
     * media at 1000, confirm at 4000 and finish at 64000 give 60000 ms.
     */
    private void checkIncall() {
        if (!mIncallNotified) {

            if (mConfirmedReceived) {
                mStartTimeMillis = System.currentTimeMillis();
                mFinishTimeMillis = mStartTimeMillis;
                mState = State.INCALL;
                notifyStateChanged();
                DebugLog.i(CATEGORY_CALL, "--------------now incall");
                mIncallNotified = true;
            }
        }
    }

    /**
     * On the first confirm it stamps the times, stops the ringtone, arms the proximity lock and
     * switches audio to calling mode. An audio failure only sets the stop flag, so the loop ends
     * on its next test.
     */
    private void checkAccepted() {
        if (!mIncallNotified) {
            if (mConfirmedReceived) {
                mStartTimeMillis = System.currentTimeMillis();
                mFinishTimeMillis = mStartTimeMillis;
                mState = State.INCALL;
                notifyStateChanged();
                DebugLog.i(CATEGORY_CALL, "--------------now incall");
                mIncallNotified = true;

                mRingtoneHelper.setRinging(false);
                mProximityLockHelper.initialize();

                try {
                    mAudioHelper.useCallingMode();
                } catch (AudioHelper.AudioException e) {
                    DebugLog.e(CATEGORY_CALL, "--------------ERROR checkAccepted: call stopped (AudioException)");
                    mStopFlag = true;
                }

            }
        }
    }

    public String getNumber() {
        return mDisplayNumber;
    }

    public void addCallListener(CallListener listener) {
        // The listener list has its own lock, independent of the call monitor.
        synchronized (mCallListeners) {
            mCallListeners.add(listener);
        }
    }

    public void removeCallListener(CallListener listener) {
        synchronized (mCallListeners) {
            mCallListeners.remove(listener);
        }
    }

    public long getStartTime() {
        return mStartTimeMillis;
    }

    public long getFinishTime() {
        return mFinishTimeMillis;
    }

    /**
     * INCALL gives the live elapsed time and FINISHED gives finish minus start. INITIAL and
     * RINGING return 0, as does a FINISHED call that never rang or connected, unless stopAsync
     * moved the finish time.
     */
    public long getDurationMillis() {
        long result = 0;
        switch (mState) {
            case INCALL:
                result = System.currentTimeMillis() - mStartTimeMillis;
                break;
            case FINISHED:
                result = mFinishTimeMillis - mStartTimeMillis;
                break;
            case INITIAL:
            case RINGING:
                break;
        }
        return result;
    }

    /**
     * Does nothing once FINISHED. It signals under the monitor and then joins without holding it,
     * so the call thread can finish its teardown. A join that times out returns silently; only an
     * interruption throws. mThread must already exist.
     */
    public void stop() {
        if (mState != State.FINISHED) {
            synchronized (this) {
                mStopFlag = true;
                notify();
            }
            try {
                mThread.join(STOP_TIMEOUT_MILLIS);
                DebugLog.i(CATEGORY_CALL, "------------- JOINED THREAD");
            } catch (InterruptedException e) {
                throw new RuntimeException("Joining call thread timed out. Something probably went wrong native side.", e);
            }
        }
    }

    public void stopAsync() {
        // The finish time is stamped on the caller's thread right away. The signal is sent from a
        // new thread because taking the monitor can block while the call thread holds it outside
        // wait().
        mFinishTimeMillis = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (Call.this) {
                    mStopFlag = true;
                    Call.this.notify();
                }
            }
        }).start();
    }

    /**
     * These synchronized methods can only enter while the call thread is inside wait(), so they
     * may block while it processes a wake or tears down.
     */
    public synchronized void accept() {
        mCore.accept0();
    }

    public synchronized void refuse() {
        mCore.refuse0();
    }

    public synchronized void dtmf(char digit) {
        mCore.playDtmf0(digit);
    }

    public synchronized void setMicroMuted(boolean muted) {
        mAudioHelper.setMicroMuted(muted);
    }

    public boolean getMicroMuted() {
        return mAudioHelper.getMicroMuted();
    }

    /**
     * A hold failure ends the call: it sets the stop flag without notify, so the loop sees it on
     * its next wake. The exception is then rethrown.
     */
    public void setHoldActive(boolean active) throws HoldHelper.HoldException {
        try {
            mHoldHelper.setHoldActive(active);
        } catch (HoldHelper.HoldException e) {
            mStopFlag = true;
            throw e;
        }
    }

    public boolean getHoldActive() {
        return mHoldHelper.getHoldActive();
    }

    public void setSpeakerOn(boolean on) {
        if (!(BaseApplication.getInstance(mContext).isRunningOnTablet() && !CallActivity.HEADPHONES_PLUGGED_IN)) {
            mAudioHelper.setSpeakerOn(on);
        }
    }

    public boolean getSpeakerOn() {
        return mAudioHelper.getSpeakerOn();
    }

    // Not synchronized: HandoverHelper waits for eCSHandoverDone, which onCallStateChanged only
    // delivers once it has this monitor.
    public void handoverToGSM() throws HandoverHelper.HandoverException, HoldHelper.HoldException {
        // Marks the handover before the hold is released. A HoldException from setHoldActive sets
        // the stop flag and prevents the helper handover from being attempted.
        mHandingOver = true;
        setHoldActive(false);
        mHandoverHelper.handoverToGSM();
    }


    ////////////////////////    Outgoing Call Thread    //////////////////////////
    void makeCall() {
        // Returns immediately; the outgoing call proceeds on the new thread.
        DebugLog.i(CATEGORY_CALL, "start makeCall thread");
        mThread = new Thread(mOutgoingCallTask, "Call thread");
        mThread.start();
    }

    /**
     * Turns an interruption of the call thread into an unchecked exception.
     */
    private Runnable mOutgoingCallTask = new Runnable() {
        @Override
        public void run() {
            try {
                doMakeCall();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    };
    ///////////////////////////////////////////////////////////////////////////


    ////////////////////////    Incoming Call Thread    //////////////////////////

    synchronized void receiveCall() throws CallException {
        // Runs on the caller's thread holding this monitor. It initialises and registers the core,
        // then waits up to INCOMING_TIMEOUT_MILLIS for eCSIncoming before starting the incoming
        // thread.
        try {
            mCore.setDelegate(this);

            mCallManagerUninitializedReceived = false;
            mCore.init0(SipSettingsFactory.createSipSettings(mContext, mUsername, mPassword));
            mCore.register0(true);

            DebugLog.i(CATEGORY_CALL, "Waiting for incoming state");
            Waiter.waitForCondition(this, INCOMING_TIMEOUT_MILLIS, new Waiter.Condition() {
                @Override
                public boolean condition() {
                    return mIncomingReceived;
                }
            });

            // RINGING is set here without notifying the listeners.
            mState = State.RINGING;
            DebugLog.i(CATEGORY_CALL, "INCOMING");


            mThread = new Thread(mIncomingCallTask, "Call thread");
            mThread.start();
        } catch (InterruptedException e) {
            mState = State.FINISHED;
            throw new RuntimeException(e);
        } catch (Waiter.WaitException e) {
            // A timeout tears the stack down, marks the call FINISHED and reports it to the caller
            // as a CallException.
            DebugLog.i(CATEGORY_CALL, "---------------INCOMING TIMEOUT");
            try {
                destroySipStack();
            } catch (InterruptedException ie) {
                mState = State.FINISHED;
                throw new RuntimeException(ie);
            }
            mState = State.FINISHED;
            throw new CallException("Incoming call timed out");
        }
    }

    /**
     * Turns an interruption of the incoming thread into an unchecked exception.
     */
    private Runnable mIncomingCallTask = new Runnable() {
        @Override
        public void run() {
            try {
                doReceiveCall();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    };
    /////////////////////////////////////////////////////////////////////////

    private void notifyStateChanged() {
        // Listeners are called on the thread that changed the state, while that thread holds the
        // list lock and usually the call monitor.
        synchronized (mCallListeners) {
            for (CallListener l : mCallListeners) {
                l.onCallStateChanged(Call.this, mState);
            }
        }
    }

    /**
     * Turns the collected summary into an intent for the result. A null return leaves the choice
     * to getResultIntent.
     */
    public interface CallSummaryHandler {
        public Intent handleCallSummary(Call call, CallSummary summary);
    }

    /**
     * Called by SipCore. Each state is latched into a flag under the monitor and followed by
     * notify, so waiters re-check their conditions.
     */
    @Override
    public void onCallStateChanged(SipCore.ECallState callState) {
        DebugLog.i(CATEGORY_CALL, "------------- CALL_STATE:" + callState);
        // The hold helper is told first: the call thread waits for it while holding this monitor
        // when it releases the hold before hanging up.
        mHoldHelper.notifyStateChanged(callState);
        synchronized (this) {
            switch (callState) {
                case eCSEarly:
                    mEarlyReceived = true;
                    break;
                case eCSConfirmed:
                    mConfirmedReceived = true;
                    break;
                case eCSDisconnected:
                    mDisconnectedReceived = true;
                    // A disconnect always ends the call loop, whether or not a handover follows.
                    mStopFlag = true;
                    // If the network was lost, try an automatic handover to GSM
                    if (Prefs.isAutomaticHandoverEnabled(mContext)) {
                        NetworkInfo networkInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        // A null active network counts as lost, the same as a network that is not
                        // connected.
                        if (networkInfo == null || !networkInfo.isConnected()) {
                            // This flag keeps a second disconnect from starting another
                            // automatic handover; it also makes doMakeCall skip releasing
                            // hold and hanging up. It is set under this monitor, before the call
                            // thread is woken.
                            if (!mHandingOverOnNetworkLost) {
                                DebugLog.d("-----------------    Network lost trying automatic handover");
                                mHandingOverOnNetworkLost = true;
                                // Runs on its own thread because handoverToGSM waits for
                                // eCSHandoverDone, which arrives through this same method.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handoverToGSM();
                                        } catch (HandoverHelper.HandoverException e) {
                                            DebugLog.e(CATEGORY_CALL, "HandoverException while trying to handover automatically", e);
                                        } catch (HoldHelper.HoldException e) {
                                            DebugLog.i(CATEGORY_CALL, "HoldException while trying to handover automatically", e);
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                    break;
                case eCSIncoming:
                    mIncomingReceived = true;
                    break;
                case eCSHandoverDone:
                    // A completed handover ends the call loop.
                    mStopFlag = true;
                    break;
            }
            notify();
        }
        // The handover helper is notified outside the monitor, after the call thread has been woken.
        mHandoverHelper.notifyStateChanged(callState);
    }

    @Override
    public synchronized void onCallManagerStateChanged(SipCore.ECallManagerState cmState) {
        DebugLog.i(CATEGORY_CALL, "------------- CALL_MANAGER_STATE: " + cmState);
        if (cmState.equals(SipCore.ECallManagerState.eSSUninitialized)) {
            mCallManagerUninitializedReceived = true;
        }
        notify();
    }

    @Override
    public synchronized void onReleasableChanged(boolean releasable) {
        DebugLog.i(CATEGORY_CALL, "------------- RELEASABLE: " + releasable);
        mReleasable = releasable;
        if (releasable) {
            mStopFlag = true;
        }
        notify();
    }

    @Override
    public synchronized void onSipCodeReceived(int code) {
        try {
            for (SipCodeListener l : mSipCodeListeners) {
                if (l.onSipCodeReceived(code))
                    break;
            }
        } catch (CallException e) {
            mCallResultIntent = e.getIntent();
            if (mCallResultIntent != null) {
                mCallResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mStopFlag = true;
            notify();
        }
    }

    /**
     * Only logs media-button broadcasts; as an inner class it needs a Call instance to be created.
     */
    public class MediaActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                DebugLog.i(CATEGORY_TESTING, "------------- ACTION_MEDIA_BUTTON");
            }
        }
    }

    /**
     * Receives the final result intent on the normal end of either flow and on an audio failure of
     * an incoming call.
     */
    interface Delegate {
        public void onCallResult(Call call, Intent callResultAction);
    }

}
