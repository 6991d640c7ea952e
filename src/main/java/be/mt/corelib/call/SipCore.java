/*
 * Java side of a native SIP stack. The static initializer loads two native libraries, and a single
 * lazily created instance exposes native methods. Native code calls back the onNative methods with
 * integer states. These are mapped to enum values, stored in fields and posted as sticky EventBus
 * events. All of them except voice quality are also handed to the optional Delegate, each on a new
 * thread. A delegate must be set before a callback arrives to receive that notification; the
 * sticky events remain available to later subscribers.
 */
package be.mt.corelib.call;

import be.mt.corelib.model.CallSummary;
import be.mt.corelib.util.DebugLog;

import de.greenrobot.event.EventBus;

public class SipCore {

    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static SipCore mInstance;
    private static EventBus mEventBus = EventBus.getDefault();
    /**
     * Set only in the static initializer: it is true when the first library loads and false when
     * that load fails.
     */
    private static boolean mBraroLorAvailable = false;

    public static boolean isBraroLorAvailable() {
        return mBraroLorAvailable;
    }

    /**
     * Native code sends the ordinal of the state, so the order of these constants must match the
     * native side. For example, status 5 maps to eCSConfirmed, and inserting a constant shifts
     * every later mapping.
     */
    public static enum ECallState {eCSCalling, eCSHangup, eCSIncoming, eCSEarly, eCSConnecting, eCSConfirmed,
        eCSHolding, eCSHold, eCSUnholding, eCSDisconnected, eCSHandingOver, eCSHandoverDone, eCSHandoverReady}

    /**
     * The order maps false to index 0 (eRSUnreleasable) and true to index 1 (eRSReleasable) in
     * onNativeReleasableState.
     */
    public static enum EReleasableState {eRSUnreleasable, eRSReleasable}

    /**
     * Indexed by the native status, so 4 maps to eSSRegistered; a status outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static enum ECallManagerState {eSSUninitialized, eSSCreated, eSSInitialized, eSSRegistering, eSSRegistered}

    /**
     * Native status is shifted by one before indexing, so -1 maps to eVQUnknown and 0 maps to
     * eVQGreen. Only statuses -1..4 are valid; any other value throws.
     */
    public static enum EVoiceQualityLevel {eVQUnknown, eVQGreen, eVQOrange, eVQRed, eVQBlack, eVQMAX}

    /**
     * These stay null until the matching native callback first arrives, so callers of the getters
     * must handle null.
     */
    private ECallManagerState mCallManagerState;
    private ECallState mCallState;
    private EReleasableState mReleasableState;
    private EVoiceQualityLevel mVoiceQualityLevel;

    public ECallManagerState callManagerState() {
        return mCallManagerState;
    }

    public ECallState callState() {
        return mCallState;
    }

    public EVoiceQualityLevel voiceQualityLevel() {
        return mVoiceQualityLevel;
    }

    public EReleasableState releasableState() {
        return mReleasableState;
    }

    private boolean mInitialized = false;
    /**
     * May be null; the callbacks then skip the delegate notification but still post to the event
     * bus.
     */
    private Delegate mDelegate;

    /**
     * Each method runs on a newly started thread, not on the native callback thread. Two quick
     * notifications therefore have no guaranteed delivery order.
     */
    public static interface Delegate {

        public void onCallManagerStateChanged(ECallManagerState callManagerState);

        public void onSipCodeReceived(int code);

        public void onCallStateChanged(ECallState callState);

        public void onReleasableChanged(boolean releasable);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    // load the native libraries; BlueDiamond sound is only available if its library loads
    static {
        // The failure is caught so that class initialization still completes, with the
        // availability flag left false.
        try {
            System.loadLibrary("bdIMADpj");
            mBraroLorAvailable = true;
        } catch (UnsatisfiedLinkError e) {
            mBraroLorAvailable = false;
            DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading bdIMADpj library", e);
        }

        // Loaded independently of the first library. A failure is only logged, so calling any
        // native method afterwards throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("sipCore");
            DebugLog.i(DebugLog.CATEGORY_NATIVESIP, "sipCore library loaded");
        } catch (UnsatisfiedLinkError e) {
            DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
        }
    }

    /**
     * Private, so the only instance comes from getInstance.
     */
    private SipCore() {
    }

    public static SipCore getInstance() {
        if (mInstance == null) {
            mInstance = new SipCore();
        }
        return mInstance;
    }

    // native functionality, implemented in C/C++ (cpp)
    // native method names all end with 0 (zero)

    public native boolean init0(SipSettings ss);

    public native String[] getAudioCodecs0();

    public native void setAudioCodecs0(String[] codecs);

    public native String getAudioCodec0();

    public native void setAudioCodec0(String codec);

    public native void register0(boolean renew);

    public native void call0(String phoneNumber);

    public native void hangup0();

    public native void accept0();

    public native void refuse0();

    public native void hold0();

    public native void unhold0();

    public native String getRemoteNumber0();

    /**
     * play a DTMF sound tone
     *
     * @param digit the DTMF key to play
     */
    public native void playDtmf0(char digit);

    public native void handover0();

    public native void destroy0();

    public native void muteMicro0(boolean muted);

    /**
     * set microphone audio level
     *
     * @param level the microphone level
     */
    public native void setMicroLevel0(float level);

    public native void muteSpeaker0(boolean muted);

    /**
     * set speaker audio level
     *
     * @param level the speaker level
     */
    public native void setSpeakerLevel0(float level);

    // native callbacks, implemented in Java, called from C/C++ (cpp)

    public void onNativeCallManagerState(int status) {
        // The field is updated before the notifier is built. The notifier captures the value, so a
        // later callback that overwrites the field cannot change what this thread delivers.
        mCallManagerState = ECallManagerState.values()[status];
        if (mDelegate != null) {
            class NativeCallManagerStateNotifier implements Runnable {

                private final ECallManagerState callManagerState;

                NativeCallManagerStateNotifier(ECallManagerState callManagerState) {
                    this.callManagerState = callManagerState;
                }

                @Override
                public void run() {
                    mDelegate.onCallManagerStateChanged(callManagerState);
                }
            }
            new Thread(new NativeCallManagerStateNotifier(mCallManagerState)).start();
        }
        // Posted as sticky whether or not a delegate is set. Subscribers that register later still
        // receive the latest manager state.
        mEventBus.postSticky(mCallManagerState);
    }

    public void onNativeCallEvent(int status) {
        mCallState = ECallState.values()[status];
        if (mDelegate != null) {
            class NativeCallEventNotifier implements Runnable {

                private final ECallState callState;

                NativeCallEventNotifier(ECallState callState) {
                    this.callState = callState;
                }

                @Override
                public void run() {
                    mDelegate.onCallStateChanged(callState);
                }
            }
            new Thread(new NativeCallEventNotifier(mCallState)).start();
        }
        mEventBus.postSticky(mCallState);
    }

    public void onNativeSipStatus(final int code) {
        // Every status is logged with its phrase, at error level under the testing category.
        DebugLog.e(DebugLog.CATEGORY_TESTING, "----------- (" + code + "): " + (new SipCode(code).getMessage()));

        if (mDelegate != null) {
            class NativeSipStatusNotifier implements Runnable {

                private final int code;

                NativeSipStatusNotifier(int code) {
                    this.code = code;
                }

                @Override
                public void run() {
                    mDelegate.onSipCodeReceived(code);
                }
            }
            new Thread(new NativeSipStatusNotifier(code)).start();
        }
        // A new SipCode object is posted as a sticky event, so it replaces the previous sticky
        // SipCode and late subscribers see only the most recent code.
        mEventBus.postSticky(new SipCode(code));
    }

    public void onNativeVQCEvent(int status) {
        // For example, status 1 becomes index 2, which is eVQOrange.
        mVoiceQualityLevel = EVoiceQualityLevel.values()[status + 1];
        // Voice quality is only published on the event bus; the Delegate has no method for it.
        mEventBus.postSticky(mVoiceQualityLevel);
    }

    public void onNativeReleasableState(boolean releasable) {
        // Here true selects index 1, eRSReleasable, and false selects index 0.
        mReleasableState = EReleasableState.values()[releasable ? 1 : 0];
        if (mDelegate != null) {
            class NativeReleasableNotifier implements Runnable {

                private final boolean releasable;

                NativeReleasableNotifier(boolean releasable) {
                    this.releasable = releasable;
                }

                @Override
                public void run() {
                    mDelegate.onReleasableChanged(releasable);
                }
            }
            new Thread(new NativeReleasableNotifier(releasable)).start();
        }
        mEventBus.postSticky(mReleasableState);
    }

    /**
     * Native code writes the call details into the CallSummary object passed in by the caller.
     */
    public native void fillCallSummary0(CallSummary callSummary);
}
