/*
 * Coordinates SIP calls and keeps at most one current Call. Before dialling it checks the audio
 * permission and the phone state, lets interceptors rewrite the destination, and gets credentials
 * from AuthManager. mCallDelegate handles the call results: it starts the summary activity, or
 * keeps the summary intent while the call hands over. A "wakeup" system message starts an incoming
 * call. The manager also sends call summaries, lists codecs and tests SIP registration, and the
 * synchronized methods serialise changes to mCall.
 */
package be.mt.corelib.call;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.activity.CallActivity;
import be.mt.corelib.messaging.MessageListener;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.TechErrorException;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.PermissionUtils;
import be.mt.corelib.util.SipTestUtils;
import be.mt.corelib.util.TelephonyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallManager implements MessageListener {

    public static final String EXTRA_NUMBER_CALLED_NO_PERMISSION = "EXTRA_NUMBER_CALLED_NO_PERMISSION";

    /**
     * System-message subject that onSystemReceived treats as a request to take an incoming call.
     */
    private static final String INCOMMING_CALL_SUBJECT = "wakeup";

    private final Context mContext;
    private final NotificationProvider mNotificationProvider;
    private final List<CallInterceptor> mInterceptors;
    private final List<SipCodeListener> mSipCodeListeners;
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;
    private final SipCore mCore;
    private final Call.CallSummaryHandler mCallSummaryHandler;
    private final Handler mHandler;
    /**
     * Keeps the last call even after it finishes; inCall() checks isFinished() to tell whether a
     * call is still active.
     */
    private Call mCall;
    /**
     * Holds the summary intent of a call that ended while handing over, until
     * resetCallSummaryIntent clears it.
     */
    private Intent mCallSummaryIntent = null;

    public CallManager(Context c, AuthManager authManager, RemoteApiProvider remote, Call.CallSummaryHandler callSummaryStrategy, NotificationProvider notificationProvider) {
        mContext = c;
        mAuthManager = authManager;
        mRemote = remote;
        mCore = SipCore.getInstance();
        mCallSummaryHandler = callSummaryStrategy;
        mNotificationProvider = notificationProvider;
        // Bound to the looper of the thread that builds the manager; onSystemReceived posts the
        // call screen start through it.
        mHandler = new Handler();
        mInterceptors = new ArrayList<CallInterceptor>();
        mSipCodeListeners = new ArrayList<SipCodeListener>();
    }

    /**
     * Interceptors are kept in insertion order, with no duplicate check. That order decides which
     * one resolves the destination in makeCall.
     */
    public void addCallInterceptor(CallInterceptor interceptor) {
        mInterceptors.add(interceptor);
    }

    public void addSipCodeListener(SipCodeListener listener) {
        mSipCodeListeners.add(listener);
    }

    public Call getCurrentCall() {
        return mCall;
    }

    public boolean inCall() {
        // A finished call that is still stored counts as not in a call.
        return (mCall != null) && !mCall.isFinished();
    }

    /**
     * The thrown exception carries the call-screen intent, so the caller can take the user back to
     * the running call.
     */
    public synchronized void checkIncall() throws CallException {
        if (inCall())
            throw new CallException(getCallIntent());
    }

    public synchronized Intent makeCall(String number) throws CallException {
        // Uses the same number for destination and display, the IP2GSM type and lookup key "-1".
        return makeCall(number, number, Call.Type.IP2GSM, "-1");
    }

    public synchronized Intent makeCall(String destinationNumber, String displayNumber, Call.Type type, String lookupKey) throws CallException {
        String forwardNumber;
        DebugLog.i(DebugLog.CATEGORY_CALL, "START makeCall(destinationNumber=" + destinationNumber + ", displayNumber=" + displayNumber + ", type=" + type + ", lookupKey=" + lookupKey);

        // The permission check comes first. The thrown dialog intent carries an intent for the
        // home activity with the number in EXTRA_NUMBER_CALLED_NO_PERMISSION.
        if (!PermissionUtils.isRecordAudioPermissionGranted(mContext)) {
            int messageResId = R.string.permission_record_audio_rationale;

            //start main activity after user is done with Dialog Activity
            Intent startMainActivityIntent = new Intent(mContext, be.mt.corelib.application.BaseApplication.getInstance(mContext).getHomeActivityClass());
            startMainActivityIntent.putExtra(EXTRA_NUMBER_CALLED_NO_PERMISSION, destinationNumber);

            //set dialog defaults
            Intent dialogIntent = DialogActivity.getTwoButtonIntent(mContext, R.string.dialog_error_title, messageResId, R.string.ok, R.string.cancel, null, startMainActivityIntent, null);
            throw new CallException(dialogIntent);
        }

        // A running SIP call is rejected before the cellular call state is checked.
        checkIncall();
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing or off-hook cellular call also blocks a new SIP call.
        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            throw new CallException("There is already a call running");
        } else {
            //let the interceptors resolve the destination number
            for (CallInterceptor i : mInterceptors)
                if ((forwardNumber = i.quickCheckOutgoing(destinationNumber, type)) != null) {
                    destinationNumber = forwardNumber;
                    break;
                }
            // IP2IP destinations are lower-cased and given an "enduser_" prefix if they lack one.
            // For example, "Bob" becomes "enduser_bob" and "ENDUSER_bob" becomes "enduser_bob",
            // with no doubled prefix.
            if (type == Call.Type.IP2IP) {
                String toCall = destinationNumber.toLowerCase();
                destinationNumber = toCall;
                if (!toCall.startsWith("enduser_")) {
                    destinationNumber = "enduser_" + toCall;
                }
            }
            OspreyToken token;
            try {
                token = mAuthManager.getAuthToken(OspreyToken.class);
            } catch (ProvisioningException | IOException e) {
                // A credential failure becomes a CallException with no intent or message.
                throw new CallException();
            }
            // mCall is replaced only after every check has passed, so a rejected attempt leaves
            // the previous call in place.
            mCall = new Call(mContext, token.getUsername(),
                    token.getPasswordRaw(), mCore, destinationNumber,
                    displayNumber, mCallDelegate, Call.Direction.OUTGOING,
                    type, lookupKey, mCallSummaryHandler, mSipCodeListeners);
            // Every interceptor is added as a check, including ones that did not rewrite the
            // number.
            for (CallInterceptor i : mInterceptors)
                mCall.addCheck(i);
            mCall.makeCall();
        }

        // Returns the call-screen intent for the caller to start; the call itself was started by
        // makeCall() above.
        return getCallIntent();
    }

    public NotificationProvider getNotificationProvider() {
        return mNotificationProvider;
    }

    /**
     * During a call it returns the active core's codecs. Otherwise it first initialises the shared
     * SipCore with the stored credentials.
     */
    public String[] getAvailableCodecs() {
        //if in call simply return the codecs supported by phone
        if (inCall()) {
            return mCore.getAudioCodecs0();
        } else {
            //if not in call need to view all codecs available, get credentials from storage
            SipSettings settings;
            try {
                OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
                settings = SipSettingsFactory.createSipSettings(mContext, token.getUsername(), token.getPasswordRaw());

                //init the core with the stored credentials
                mCore.init0(settings);
            } catch (ProvisioningException | IOException | NullPointerException e) {
                // Any credential failure, I/O error or null pointer gives an empty array rather
                // than an exception.
                return new String[0];
            }

            return mCore.getAudioCodecs0();
        }
    }

    @SuppressLint("InlinedApi")
    private Intent getCallIntent() {
        Intent result = new Intent(mContext, CallActivity.class);
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return result;
    }

    public Intent getCallSummaryIntent() {
        return mCallSummaryIntent;
    }

    public void resetCallSummaryIntent() {
        mCallSummaryIntent = null;
    }
    private Call.Delegate mCallDelegate = new Call.Delegate() {

        @Override
        public void onCallResult(Call call, Intent result) {
            if (result != null) {
                if (call.isHandingOverOnNetworkLost()) {
                    // handing over: keep the call summary for later instead of starting it
                    mCallSummaryIntent = result;
                } else {
                    mContext.startActivity(result);
                }
            }
        }
    };

    /**
     * Credential, provisioning and tech errors are logged and swallowed, but an IOException
     * reaches the caller. Null codecs or a null number are sent as "". The duration is end minus
     * start, for example 61000 − 1000 = 60000. The handover-to-GSM flag is true when at least one
     * such handover succeeded.
     */
    public void sendSummary(CallSummary callSummary) throws IOException
    {
        try
        {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            CallApi callApi = mRemote.getCallApi();
            String codecs = callSummary.getCodecs();
            String remoteNumber = callSummary.getNumber();
            callApi.callSummaryEx(
                    token.getUsername(), token.getPasswordHash(), callSummary.getSystemFingerPrint(),
                    TelephonyUtil.getCid(mContext), TelephonyUtil.getLac(mContext),
                    callSummary.isCrypted(),
                    codecs == null ? "" : codecs,
                    remoteNumber == null ? "" : remoteNumber,
                    callSummary.getStartTimestamp(), callSummary.getEndTimestamp(),
                    callSummary.getEndTimestamp() - callSummary.getStartTimestamp(),
                    callSummary.getDirection(), 0,
                    callSummary.getNumberOfSuccessfulHandoversToWifi(),
                    callSummary.getNumberOfSuccessfulHandoversToGsm(),
                    callSummary.getNumberOfFailedHandoversToWifi(),
                    callSummary.getNumberOfFailedHandoversToGsm(),
                    callSummary.getNumberOfSuccessfulHandoversToGsm() > 0,
                    true,
                    true,
                    callSummary.getNumberOfHandoverTriggers(),
                    callSummary.getPacketLoss(),
                    callSummary.getSipServerPort(), callSummary.getSipCallId(),
                    callSummary.getVqcUnknownDuration(), callSummary.getVqcGreenDuration(),
                    callSummary.getVqcOrangeDuration(), callSummary.getVqcRedDuration(),
                    callSummary.getSsid(), callSummary.getWifiStrength()
            );
        } catch (ProvisioningException | CredentialsException | TechErrorException e)
        {
            DebugLog.i(DebugLog.CATEGORY_JSONRPCHTTPCLIENT, e.getMessage(), e);
        }
    }

    @Override
    public void onMessageReceived(String from, String subject, String message) {
        // nothing to be done here
    }

    @Override
    public synchronized void onSystemReceived(String subject, String message) {
        // Only the "wakeup" subject is handled, and the message body is used as both the remote
        // number and the display number.
        if (INCOMMING_CALL_SUBJECT.equals(subject)) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Ignored when a cellular call is active or a SIP call is still running, so a busy
            // phone silently drops the request.
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE && ((mCall == null) || mCall.isFinished())) {
                try {
                    OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
                    mCall = new Call(mContext, token.getUsername(),
                            token.getPasswordRaw(), mCore, message, message,
                            mCallDelegate, Call.Direction.INCOMING, Call.Type.IP2IP);
                    mCall.receiveCall();
                    // The call screen is posted to the handler's thread after receiveCall() has
                    // started.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mContext.startActivity(getCallIntent());
                        }
                    });
                } catch (CallException | ProvisioningException | IOException ex) {
                    DebugLog.i(DebugLog.CATEGORY_CALL, ex.getMessage(), ex);
                }
            }
        }
    }

    public interface NotificationProvider {

        Notification getNotification(Call call);
    }

    /**
     * Returns false when credentials cannot be obtained; otherwise it returns the result of a real
     * registration attempt.
     */
    public boolean testSipRegistration() {
        boolean connected = false;
        SipTestUtils testUtils;
        OspreyToken token;

        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
            testUtils = new SipTestUtils();
            connected = testUtils.sipRegistrationWorks(mContext, token.getUsername(), token.getPasswordRaw());
        } catch (ProvisioningException | IOException e) {
            connected = false;
        }
        return connected;
    }
}
