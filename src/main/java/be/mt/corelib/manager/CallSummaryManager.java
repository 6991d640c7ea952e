/*
 * Delivers call summaries to the remote call API, keeping any that cannot be sent in a local
 * database so sendCachedSummaries can retry them later, and it also reports call attempts. A
 * summary with a negative server id is first created remotely through callSummaryEx, which returns
 * its server id. If the summary carries a quality rating, updateCallSummary then stores that id
 * locally and sends the rating, reasons and comment. A summary is deleted from the database only
 * once every step it needs has succeeded. The SIP call id of the last created summary is kept in
 * shared preferences, so a summary that was created but never removed is not created a second
 * time.
 */
package be.mt.corelib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import be.mt.cherry.R;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.TechErrorException;
import be.mt.corelib.util.TelephonyUtil;

import java.io.IOException;
import java.util.List;

public class CallSummaryManager {
    private static final String PREFERENCES_NAME = "CallSummaryManager.PREFERENCES";
    private static final String PREFERENCES_KEY_LAST_SUMMARRY_ID = "CallSummaryManager.PREFERENCES_KEY_LAST_SUMMARRY_ID";

    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;
    private final Context mContext;

    public CallSummaryManager(Context c, RemoteApiProvider remote, AuthManager authManager) {
        mContext = c;
        mRemote = remote;
        mAuthManager = authManager;
    }

    /**
     * Retries every stored summary in turn. Each one ends up deleted, updated or saved again by
     * sendCallSummaryToServer, so repeated calls are how unsent summaries are drained. A null list
     * from the database leaves nothing to do.
     */
    public void sendCachedSummaries() {
        final List<CallSummary> records = getFromDb();

        if (records != null) {
            for (CallSummary cached : records) {
                sendCallSummaryToServer(cached);
            }
        }
    }

    /**
     * Token and remote failures are not thrown to the caller; the summary is stored for a later
     * sendCachedSummaries instead.
     */
    public void sendCallSummary(CallSummary record) {
        sendCallSummaryToServer(record);
    }

    /**
     * Reports one attempt, stamped with the current time in milliseconds. Checked token and remote
     * errors surface as IOException with the original as cause, so callers handle a single
     * exception type.
     */
    public void addCallAttempt(CallApi.CallAttemptReason reason) throws IOException {
        final OspreyToken token;

        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }

        try {
            mRemote.getCallApi().
                addCallAttempt(token.getUsername(), token.getPasswordHash(), System.currentTimeMillis(), reason);
        } catch (CredentialsException e) {
            throw new IOException("Credentials Exception", e);
        } catch (TechErrorException e) {
            throw new IOException("TechErrorException Exception", e);
        }
    }

    private void sendCallSummaryToServer(CallSummary callSummary) {
        OspreyToken token;

        // The last sent SIP call id guards against creating the same call twice: a summary not yet
        // created whose call id matches was already sent, so it is only removed locally.
        if (callSummary.getServerId() < 0 && getLastSipCallId().equals(callSummary.getSipCallId())) {
            deleteFromDb(callSummary);
        } else {
            try {
                token = mAuthManager.getAuthToken(OspreyToken.class);
            } catch (ProvisioningException | IOException e) {
                // Without a token nothing can be sent, so the summary is kept for a retry.
                saveToDb(callSummary);
                return;
            }

            // A server id of zero or more means the summary was already created remotely and only
            // its rating still has to be sent.
            if (callSummary.getServerId() > -1) {
                updateCallSummary(callSummary, token, callSummary.getServerId());
            } else {
                int id;

                // These client settings are read at send time, so a summary retried later carries
                // the preferences current at that moment.
                final boolean willCallAlwaysOverWifi = mContext.getString(R.string.config_call_permission_always).equals(Prefs.currentWifiConnectionPermission(mContext));
                final boolean isHandoverEnabled = !Prefs.isHandoverDisabled(mContext) ? true : false;
                final boolean isReceiveIncomingCallEnabled = Prefs.isIncomingVoipEnabled(mContext);

                // A null number or null codecs are replaced before sending, so the remote call
                // never gets null for these two fields.
                String number = callSummary.getNumber();
                if (number == null) number = "";
                String codecs = callSummary.getCodecs();
                if (codecs == null) codecs = "";

                try {
                    // Creates the summary remotely and returns its server id. The duration is
                    // derived as end minus start: for example, start 1000 and end 61000 give
                    // 60000.
                    id = mRemote.getCallApi().callSummaryEx(
                       // end user credentials
                       token.getUsername(), token.getPasswordHash(),
                       // gsm info
                       callSummary.getSystemFingerPrint(), TelephonyUtil.getCid(mContext), TelephonyUtil.getLac(mContext),
                       // call info
                       callSummary.isCrypted(), codecs, number,
                       callSummary.getStartTimestamp(), callSummary.getEndTimestamp(), callSummary.getEndTimestamp() - callSummary.getStartTimestamp(),
                       callSummary.getDirection(), 0,
                       // handover info
                       callSummary.getNumberOfSuccessfulHandoversToWifi(),
                       callSummary.getNumberOfSuccessfulHandoversToGsm(),
                       callSummary.getNumberOfFailedHandoversToWifi(),
                       callSummary.getNumberOfFailedHandoversToGsm(),
                       isHandoverEnabled,
                       // client setting
                       willCallAlwaysOverWifi, isReceiveIncomingCallEnabled,
                       callSummary.getNumberOfHandoverTriggers(), callSummary.getPacketLoss(), callSummary.getSipServerPort(),
                       callSummary.getSipCallId(),
                       // quality control durations
                       callSummary.getVqcUnknownDuration(), callSummary.getVqcGreenDuration(), callSummary.getVqcOrangeDuration(), callSummary.getVqcRedDuration(),
                       // wifi check
                       callSummary.getSsid(),
                       callSummary.getWifiStrength()
                    );
                } catch (CredentialsException e) {
                    // Rejected credentials make AuthManager invalidate the token before the
                    // summary is stored for retry.
                    mAuthManager.invalidateAuthToken(OspreyToken.class);
                    saveToDb(callSummary);
                    return;
                } catch (TechErrorException | IOException e) {
                    saveToDb(callSummary);
                    return;
                }

                // This is recorded before the local delete or update. If the summary is still in
                // the database afterwards, a retry matches this id and deletes it locally instead
                // of creating it twice.
                setLastSipCallId(callSummary.getSipCallId());
                // A rating of -1 leaves nothing to update, so the summary is finished once it has
                // been created.
                if (callSummary.getQualityRating() == -1) {
                    deleteFromDb(callSummary);
                } else {
                    updateCallSummary(callSummary, token, id);
                }
            }
        }
    }

    /**
     * The server id is saved locally before the rating is sent. If that request fails, the stored
     * summary takes the update path on retry rather than being created again.
     */
    private void updateCallSummary(CallSummary callSummary, OspreyToken token, int id) {
        callSummary.setServerId(id);
        saveToDb(callSummary);

        // The rating, reasons and comment are sent as name-value pairs, with each value boxed as
        // Object.
        Pair<String,Object> rating = new Pair<String,Object>("quality_rating", (Object) callSummary.getQualityRating());
        Pair<String,Object> ratingReasons = new Pair<String,Object>("rating_reasons", (Object) callSummary.getRatingReason());
        Pair<String,Object> commment = new Pair<String,Object>("comment", (Object) callSummary.getComment());

        try {
            mRemote.getCallApi().updateCallSummary(token.getUsername(), token.getPasswordHash(), id, rating, ratingReasons, commment);
        } catch (CredentialsException | IOException | TechErrorException e) {
            saveToDb(callSummary);
            return;
        }

        // This is reached only after the rating update succeeds.
        deleteFromDb(callSummary);
    }

    private List<CallSummary> getFromDb() {
        final DatabaseAccess<CallSummary> access = new DatabaseAccess<CallSummary>(mContext, CallSummary.class);

        return access.getAll();
    }

    /**
     * A negative local id selects create; any other id selects update of the existing row.
     */
    private void saveToDb(CallSummary callSummary) {
        final DatabaseAccess<CallSummary> access = new DatabaseAccess<CallSummary>(mContext, CallSummary.class);

        if (callSummary.getId() < 0) {
            access.create(callSummary);
        } else {
            access.update(callSummary);
        }
    }

    private void deleteFromDb(CallSummary callSummary) {
        final DatabaseAccess<CallSummary> access = new DatabaseAccess<CallSummary>(mContext, CallSummary.class);

        access.delete(callSummary);
    }

    /**
     * Returns the default value when no id has been saved. The caller compares with equals, so a
     * summary with a null SIP call id never matches.
     */
    private String getLastSipCallId() {
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String result = prefs.getString(PREFERENCES_KEY_LAST_SUMMARRY_ID, "");

        return result;
    }

    private void setLastSipCallId(String id) {
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREFERENCES_KEY_LAST_SUMMARRY_ID, id);
        // commit writes synchronously, so the id is persisted before the summary is deleted or
        // updated.
        editor.commit();
    }
}
