/*
 * Keeps a local table of contact identities in step with the server's tagging of the address book.
 * A sync first sends the last cached book checksum in a prepare call to learn the callable
 * identity types. It then reads the address book in batches of at most MAX_CONTACTS_PER_REQUEST
 * and sends each batch's unique identity hashes, with only the first batch flagged to clear.
 * Afterwards the table is rebuilt from everything read, both checksums are recomputed and stored
 * in shared preferences, and the final response's put and delete entries set or reset end user
 * ids. The sync runs on its own thread, guarded by the static SYNC_IN_PROGRESS flag and reported
 * through sticky Status events.
 */
package be.mt.corelib.manager;

import android.content.Context;
import android.content.SharedPreferences;

import be.mt.cherry.contacts.ContactsUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.ContactIdentity;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.OspreyToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.TaggingApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.TechErrorException;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.CryptoUtil;
import be.mt.corelib.util.DataPullHelper;
import be.mt.corelib.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends the address book identity hashes to the server in batches and caches
 * the end user ids the server tags them with.
 */
public class TaggingManager implements Syncable {
    /**
     * Both checksums persist between syncs: the book checksum goes with the prepare call, and the
     * tags checksum goes with every update call.
     */
    private static final String PREFERENCES_KEY_CHECKSUM_BOOK = "TaggingManager.PREFERENCES_CHECKSUM_BOOK";
    private static final String PREFERENCES_KEY_CHECKSUM_TAGS = "TaggingManager.PREFERENCES_CHECKSUM_TAGS";
    private static final String PREFERENCES_NAME = "TaggingManager.PREFERENCES";
    public static final String PULL_ID = "TaggingManager";
    private static final long PULL_INTERVAL = 48 * 1000 * 1000; // about 13 hours
    /**
     * Static, so every instance sees it; it is set on the sync thread at start and cleared on each
     * return path. syncOnAppLaunch checks it, but sync() does not.
     */
    public static boolean SYNC_IN_PROGRESS = false;
    private EventBus mEventBus = EventBus.getDefault();
    private final Context mContext;
    private final RemoteApiProvider mRemote;
    private final AuthManager mAuthManager;
    private final DatabaseAccess<ContactIdentity> mContactIdentityDatabaseAccess;
    private final DataPullHelper mPullHelper;

    public static final int MAX_CONTACTS_PER_REQUEST = 1000;
    /**
     * Rebuilt per batch by fillEntryArrays and read immediately afterwards by
     * fillEntryArraysAndSendToServer, so the two steps must stay together on the sync thread.
     */
    private List<String> mPutEntries = new ArrayList<String>();
    private List<String> mDeleteEntries = new ArrayList<String>();
    /**
     * Collects the identities of all batches in one sync. It is created fresh at the start of each
     * run and read after the loop to rebuild the table and the book checksum.
     */
    private List<ContactIdentity> mCompleteContactIdentityList;
    /**
     * When true, syncOnAppLaunch syncs even if the pull interval has not passed; it is cleared as
     * soon as a sync thread starts.
     */
    public static boolean SYNC_ON_FOREGROUND = false;

    public TaggingManager(Context context, RemoteApiProvider remote, AuthManager authManager) {
        mContext = context;
        mRemote = remote;
        mAuthManager = authManager;
        mContactIdentityDatabaseAccess = new DatabaseAccess<ContactIdentity>(mContext, ContactIdentity.class);
        mPullHelper = new DataPullHelper(context, PULL_ID, PULL_INTERVAL);
    }

    @Override
    public void sync(AuthManager authManager) throws ProvisioningException, IOException {
        DebugLog.d(DebugLog.LogCategory.Testing, "----- START TM sync() -----");

        // syncTags only starts a thread, so notifyPulled is recorded right away, before the sync
        // finishes; failures inside the thread call resetPullInterval instead.
        if (mPullHelper.shouldPull()) {

            syncTags();

            mPullHelper.notifyPulled();
        }

    }

    @Override
    public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
        DebugLog.d(DebugLog.LogCategory.Testing, "----- START TM syncOnAppLaunch() -----");

        if (!SYNC_IN_PROGRESS && (mPullHelper.shouldPull() || SYNC_ON_FOREGROUND)) {
            syncTags();
            mPullHelper.notifyPulled();
        }
    }

    public void resetPullInterval() {
        mPullHelper.reset();
    }

    /**
     * Returns at once; all network and database work happens on the new thread.
     */
    public void syncTags() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DebugLog.d(DebugLog.LogCategory.Testing, "-----     START syncTags() -----");

                SYNC_IN_PROGRESS = true;
                // Posted sticky so that subscribers registering later still receive the latest
                // status.
                mEventBus.postSticky(Status.STARTED);
                SYNC_ON_FOREGROUND = false;

                mCompleteContactIdentityList = new ArrayList<>(); //used to cache checksum book later on
                TaggingApi.PrepareTaggingResponse prepareTaggingResponse = null;
                try {
                    prepareTaggingResponse = prepareTagging();
                } catch (IOException e) {
                    DebugLog.e("IOException when syncing tags", e);
                    // After a failed prepare the sync stops, leaving the cached identities as
                    // they are.
                    resetPullInterval();
                    SYNC_IN_PROGRESS = false;
                    return;
                }
                if (prepareTaggingResponse == null || !prepareTaggingResponse.isChecksumbookMatch()) {
                }

                List<ContactIdentity.IdentityType> identityTypes = getIdentityTypesFromRespone(prepareTaggingResponse);

                TaggingApi.UpdatePhoneBookResponse.Entry[] putEntries = new TaggingApi.UpdatePhoneBookResponse.Entry[0];
                TaggingApi.UpdatePhoneBookResponse.Entry[] deleteEntries = new TaggingApi.UpdatePhoneBookResponse.Entry[0];
                boolean clear;
                int totalContactCount = ContactsUtil.getAddressBookContactCount(mContext);
                // For example, 2500 contacts give ceil(2.5) = 3 requests covering 0–1000,
                // 1000–2000 and 2000–3000. With 0 contacts the loop is skipped, but the table is
                // still cleared and the checksums are recomputed from an empty list.
                int requestCount = (int) Math.ceil(totalContactCount / (double) MAX_CONTACTS_PER_REQUEST);

                for (int i = 0; i < requestCount; i++) {
                    int from = i * MAX_CONTACTS_PER_REQUEST;
                    int to = (i + 1) * MAX_CONTACTS_PER_REQUEST;

                    // only the first batch asks the server to clear the stored book
                    clear = i > 0 ? false : true;

                    TaggingApi.UpdatePhoneBookResponse response;
                    try {
                        // A failure in any batch abandons the sync before the table is touched,
                        // but batches already sent stay on the server.
                        response = fillEntryArraysAndSendToServer(clear, identityTypes, from, to);
                    } catch (IOException e) {
                        DebugLog.e("IOException when syncing tags", e);
                        resetPullInterval();
                        SYNC_IN_PROGRESS = false;
                        return;
                    }

                    // Each iteration overwrites these arrays, so after the loop they hold the
                    // entries of the final batch's response only.
                    putEntries = response.getPut();
                    deleteEntries = response.getDelete();
                }

                //replace the cached identities with the current address book
                mContactIdentityDatabaseAccess.deleteAll();

                // Duplicates are judged by ContactIdentity's equals and hashCode, and the HashSet
                // does not keep the address book order.
                List<ContactIdentity> cleanList = removeDuplicates(mCompleteContactIdentityList);
                for (ContactIdentity contactIdentity : cleanList) {
                    mContactIdentityDatabaseAccess.create(contactIdentity);
                }

                // The tags checksum is computed from the rows just rebuilt, before the put and
                // delete entries below are applied. The book checksum uses the full list, whose
                // repeated hashes createChecksumBook collapses.
                cacheChecksumTags(createChecksumTags());
                cacheChecksumBook(createChecksumBook(identityTypes, mCompleteContactIdentityList));


                List<ContactIdentity> contactIdentityList;
                for (TaggingApi.UpdatePhoneBookResponse.Entry entry : putEntries) {
                    // Every row carrying the entry's hash is updated, since several contacts can
                    // share one identity hash.
                    contactIdentityList = mContactIdentityDatabaseAccess.getAllByKeyAndValue("hash", entry.getHash());
                    for (ContactIdentity contactIdentity : contactIdentityList) {
                        // Put entries carrying the user's own end user id are skipped, so the
                        // user's own contact is not tagged with it; other ids are parsed as longs.
                        if (!BaseApplication.App.ProvisioningManager.getEndUserId().equals(entry.getEndUserId())) {
                            contactIdentity.endUserId = Long.parseLong(entry.getEndUserId());
                            mContactIdentityDatabaseAccess.update(contactIdentity);
                        }
                    }
                }

                for (TaggingApi.UpdatePhoneBookResponse.Entry entry : deleteEntries) {
                    contactIdentityList = mContactIdentityDatabaseAccess.getAllByKeyAndValue("hash", entry.getHash());
                    for (ContactIdentity contactIdentity : contactIdentityList) {
                        // -1 marks a row as untagged. getEndUserIdByPhone keeps ids above -1 and
                        // createChecksumTags keeps ids above 0, so these rows drop out of both.
                        contactIdentity.endUserId = -1;
                        mContactIdentityDatabaseAccess.update(contactIdentity);
                    }
                }

                SYNC_IN_PROGRESS = false;
                // COMPLETED is posted only here; the failure returns leave STARTED as the sticky
                // status.
                mEventBus.postSticky(Status.COMPLETED);
                DebugLog.d(DebugLog.LogCategory.Testing, "-----     TAGGING STOP syncTags() -----");

            }
        }).start();
    }

    /**
     * Fills the member lists for one slice, then sends them with the cached tags checksum; the
     * delete array is always empty because fillEntryArrays leaves that list empty.
     */
    private TaggingApi.UpdatePhoneBookResponse fillEntryArraysAndSendToServer(boolean clear, List<ContactIdentity.IdentityType> identityTypes, int from, int to) throws IOException {
        DebugLog.d(DebugLog.LogCategory.Testing, "-----     START fillEntryArrays() -----");
        fillEntryArrays(clear, identityTypes, from, to);
        DebugLog.d(DebugLog.LogCategory.Testing, "-----     STOP fillEntryArrays() -----");

        DebugLog.d(DebugLog.LogCategory.Testing, "-----     START updatePhoneBook() -----");
        TaggingApi.UpdatePhoneBookResponse updatePhoneBookResponse = updatePhoneBook(
                getLastUpdatedChecksumTags(),
                clear,
                mPutEntries.toArray(new String[mPutEntries.size()]),
                mDeleteEntries.toArray(new String[mDeleteEntries.size()]));

        DebugLog.d(DebugLog.LogCategory.Testing, String.format("-----     STOP updatePhoneBook() response : %s-----", updatePhoneBookResponse.toString()));
        return updatePhoneBookResponse;
    }

    /**
     * A non-numeric id returns false without querying, for example "abc". "42" returns true if any
     * row has end_user_id 42.
     */
    public boolean isEndUserCached(String endUserId) {
        boolean result = false;
        try {
            Long.parseLong(endUserId);
        } catch (NumberFormatException e) {
            return result;
        }

        if (mContactIdentityDatabaseAccess.getAllByKeyAndValue("end_user_id", endUserId).size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Scans only rows with an end user id above -1 and returns the first one whose raw or identity
     * value equals the number exactly. It returns null for a null number or when nothing matches.
     */
    public String getEndUserIdByPhone(String number) {
        String endUserId = null;
        if (number != null) {
            List<ContactIdentity> endUsers = mContactIdentityDatabaseAccess.getAllGreaterThan("end_user_id", -1);
            for (ContactIdentity iden : endUsers) {
                if (number.equals(iden.rawIdentityValue) || number.equals(iden.identityValue)) {
                    endUserId = String.valueOf(iden.endUserId);
                    break;
                }
            }
        }

        return endUserId;
    }


    /**
     * Each callable type name must match an IdentityType constant exactly, or valueOf throws
     * IllegalArgumentException. A null response yields an empty list, which is still passed to the
     * address book reader.
     */
    private List<ContactIdentity.IdentityType> getIdentityTypesFromRespone(TaggingApi.PrepareTaggingResponse prepareTaggingResponse) {
        List<ContactIdentity.IdentityType> identityTypes = new ArrayList<ContactIdentity.IdentityType>();

        if (prepareTaggingResponse != null) {
            for (String identity : prepareTaggingResponse.getCallableTypes()) {
                identityTypes.add(ContactIdentity.IdentityType.valueOf(identity));
            }

        }

        return identityTypes;
    }

    private void fillEntryArrays(boolean clear, List<ContactIdentity.IdentityType> identityTypes, int from, int to) {
        // Both lists are reset per batch, so each request carries only its own slice.
        mPutEntries = new ArrayList<String>();
        mDeleteEntries = new ArrayList<String>();;
        mContactIdentityDatabaseAccess.getAll();

        List<ContactIdentity> contactIdentities = ContactsUtil.getIdentitiesFromAddressBook(mContext, identityTypes, from, to);
        // Appended before any deduplication, so the complete list keeps repeated identities for
        // the later rebuild.
        mCompleteContactIdentityList.addAll(contactIdentities);


        List<ContactIdentity> addedContactIdentities = new ArrayList<ContactIdentity>(contactIdentities);
        //collect the unique identity hashes as put entries
        for (ContactIdentity contactIdentity : addedContactIdentities) {
            // Deduplicates within the batch only; for example, two contacts sharing a hash give
            // one put entry, but the same hash in a later batch is sent again.
            if (!mPutEntries.contains(contactIdentity.identityHash)) {
                mPutEntries.add(contactIdentity.identityHash);
            }
        }

        // The delete list is empty whether or not clear is set.
        if (clear) {
            mDeleteEntries = new ArrayList<String>();;
        }
    }

    /**
     * The set drops repeated hashes, and sorting makes the result independent of address book
     * order. For example, hashes "b", "a", "b" concatenate to "ab" before the final SHA-256.
     */
    private String createChecksumBook(List<ContactIdentity.IdentityType> identityTypes, List<ContactIdentity> contactIdentities) {
        Set<String> hashes = new HashSet<String>(contactIdentities.size());

        for (ContactIdentity contactIdentity : contactIdentities) {
            hashes.add(contactIdentity.identityHash);
        }
        List<String> hashList = new ArrayList<String>();
        hashList.addAll(hashes);

        Collections.sort(hashList);

        StringBuilder stringBuilder = new StringBuilder();

        for (String hashedNumber : hashList) {
            stringBuilder.append(hashedNumber);
        }

        String sha256HashedString = CryptoUtil.sha256Hash(stringBuilder.toString());
        return sha256HashedString;
    }

    private String createChecksumTags() {
        // Only rows with an end user id above 0 count as tagged here.
        List<ContactIdentity> taggedContacts = mContactIdentityDatabaseAccess.getAllGreaterThan("end_user_id", 0);
        String sha256HashedString;

        //No contacts, set checksum to ""
        if (taggedContacts == null || taggedContacts.isEmpty()) {
            sha256HashedString = "";
        } else {
            Set<String> hashes = new HashSet<String>(taggedContacts.size());
            for (ContactIdentity contactIdentity : taggedContacts) {
                // Each tagged contact contributes the hash of its value followed by its end user
                // id, so changing either one changes the checksum; for example, value "x" with id
                // 7 hashes "x7".
                String hashedNumberEndUserId = CryptoUtil.sha256Hash(contactIdentity.identityValue + contactIdentity.endUserId);
                hashes.add(hashedNumberEndUserId);
            }
            List<String> hashList = new ArrayList<String>();
            hashList.addAll(hashes);

            Collections.sort(hashList);

            StringBuilder stringBuilder = new StringBuilder();

            for (String hashedNumber : hashList) {
                stringBuilder.append(hashedNumber);
            }

            sha256HashedString = CryptoUtil.sha256Hash(stringBuilder.toString());
        }

        return sha256HashedString;
    }

    private List<ContactIdentity> removeDuplicates(List<ContactIdentity> contactIdentities) {
        Set<ContactIdentity> hashes = new HashSet<>(contactIdentities.size());
        for (ContactIdentity contactIdentity : contactIdentities) {
            hashes.add(contactIdentity);
        }
        List<ContactIdentity> hashList = new ArrayList<>();
        hashList.addAll(hashes);
        return hashList;
    }

    /**
     * Sends the cached book checksum, which is "" until a sync has completed and stored one.
     */
    private TaggingApi.PrepareTaggingResponse prepareTagging() throws IOException {
        OspreyToken token = getToken();

        try {
            return mRemote.getTaggingApi().prepareTagging(token.getUsername(), token.getPasswordHash(), getLastUpdatedChecksumBook());
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        } catch (TechErrorException e) {
            throw new IOException("TechErrorException", e);
        }
    }

    /**
     * Credential and technical errors from the tagging API are rewrapped as IOException, so
     * syncTags needs only one catch per call.
     */
    private TaggingApi.UpdatePhoneBookResponse updatePhoneBook(String checksumTags, boolean clear, String[] put, String[] delete) throws IOException {
        OspreyToken token = getToken();

        try {
            return mRemote.getTaggingApi().updatePhoneBook(token.getUsername(), token.getPasswordHash(), checksumTags, clear, put, delete);
        } catch (CredentialsException e) {
            throw new IOException("CredentialsException", e);
        } catch (TechErrorException e) {
            throw new IOException("TechErrorException", e);
        }
    }

    /**
     * Fetches a fresh token for every request; provisioning and IO failures both become
     * IOException.
     */
    private OspreyToken getToken() throws IOException {
        OspreyToken token;
        try {
            token = mAuthManager.getAuthToken(OspreyToken.class);
        } catch (ProvisioningException e) {
            throw new IOException("ProvisioningException", e);
        } catch (IOException e) {
            throw new IOException("IOException", e);
        }
        return token;
    }

    private String getLastUpdatedChecksumBook() {
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PREFERENCES_KEY_CHECKSUM_BOOK, "");
    }

    private void cacheChecksumBook(String checksum) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREFERENCES_KEY_CHECKSUM_BOOK, checksum);
        // apply() writes asynchronously, so the new checksum is visible in memory at once but may
        // reach disk later.
        editor.apply();
    }

    private String getLastUpdatedChecksumTags() {
        // Defaults to "" before any tags checksum has been cached, and also after a sync found no
        // tagged contacts.
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PREFERENCES_KEY_CHECKSUM_TAGS, "");
    }

    private void cacheChecksumTags(String checksum) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREFERENCES_KEY_CHECKSUM_TAGS, checksum);
        editor.apply();
    }

    public enum Status {
        STARTED, COMPLETED
    }
}
