/*
 * Sends support wizard summaries to the server and uses the local database as a retry queue. A
 * summary whose send throws an IOException is stored, created or updated, and one that sends is
 * deleted from the database. sendCachedSummaries replays every stored summary through the same
 * path, so summaries that fail again stay stored and those that succeed are removed. Token,
 * provisioning and credential failures are all rewrapped as IOException so they take the same
 * store-for-retry route.
 */
package be.mt.corelib.manager;

import android.content.Context;

import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.List;

public class SupportWizzardSummaryManager {

    private final Context mContext;
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;

    public SupportWizzardSummaryManager(Context context, RemoteApiProvider remote, AuthManager authManager) {
        mContext = context;
        mRemote = remote;
        mAuthManager = authManager;
    }

    /**
     * Resends summaries that were cached after a failed send.
     */
    public void sendCachedSummaries() {
        List<SupportWizardSummary> callSummaries = getFromDb();
        // getAll may hand back null, in which case nothing is sent.
        if (callSummaries != null) {
            for(SupportWizardSummary summary : callSummaries) {
                sendSupportWizzardSummary(summary);
            }
        }


    }

    /**
     * The delete runs only when the server call returns without throwing; its boolean result is
     * not checked, so a false return still removes the summary.
     */
    public void sendSupportWizzardSummary(SupportWizardSummary supportWizardSummary) {
        try {
            sendSupportWizardSummaryToServer(supportWizardSummary);
        } catch (IOException e) {
            DebugLog.e("IOException in sendSupportWizzardSummary", e);
            saveToDb(supportWizardSummary);
            return;
        }
        deleteFromDb(supportWizardSummary);
    }

    /**
     * Provisioning and IO failures while getting the token are wrapped into IOException, so
     * callers handle a single exception type.
     */
    private final boolean sendSupportWizardSummaryToServer(SupportWizardSummary summary) throws IOException {
        OspreyToken token;
        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }

        try {
            // Credentials come from the token fetched on this call, never from a stored copy.
            return mRemote.getGlobalApi().supportWizardSummary(token.getUsername(), token.getPasswordHash(), summary);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        }

    }

    private List<SupportWizardSummary> getFromDb() {
        DatabaseAccess<SupportWizardSummary> access = new DatabaseAccess<SupportWizardSummary>(mContext, SupportWizardSummary.class);
        return access.getAll();
    }

    private void saveToDb(SupportWizardSummary supportWizardSummary) {
        DatabaseAccess<SupportWizardSummary> access = new DatabaseAccess<SupportWizardSummary>(mContext, SupportWizardSummary.class);
        // A negative id is treated as not yet stored, so a new row is created; for example, a
        // summary with id -1 is created, while a replayed one with id 5 is updated.
        if (supportWizardSummary.id < 0) {
            access.create(supportWizardSummary);
        } else {
            access.update(supportWizardSummary);
        }
    }

    private void deleteFromDb(SupportWizardSummary supportWizardSummary) {
        // Each database helper opens its own DatabaseAccess, so the manager keeps no database
        // state between calls.
        DatabaseAccess<SupportWizardSummary> access = new DatabaseAccess<SupportWizardSummary>(mContext, SupportWizardSummary.class);
        access.delete(supportWizardSummary);
    }

}
