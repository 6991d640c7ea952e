/*
 * Keeps a process-wide, in-memory cache of the address-book contacts that carry this app's profile
 * data row, and updates their presence from incoming XMPP presence packets. The constructor fills
 * the cache from ContactsContract.Data rows of the app's MIME type, then attaches stored presence
 * values from StatusUpdates rows whose custom protocol is the app's protocol name. processPresence
 * maps a packet's sender to an end-user id and then to a data row, sets the new presence on the
 * cached contact and broadcasts ACTION_PRESENCE_UPDATED. The lookup methods answer from the cache,
 * except getXmppAccountsFromFriends and getCherryContactFromEnduserId, which query the provider
 * directly.
 */
package be.mt.cherry.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import be.mt.cherry.R;
import be.mt.cherry.presence.PresenceUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.EndUser;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Presence;

public class ContactPresenceAdapter {

    /**
     * The constants name the columns of the app's profile data row: the end-user id lives in DATA5
     * and the phone number in DATA1, and every query below refers to them only through these
     * names.
     */
    public static final String CHERRY_DATA_ENDUSER_ID = ContactsContract.RawContacts.Data.DATA5;
    public static final String CHERRY_DATA_TAG_TITLE = ContactsContract.RawContacts.Data.DATA2;
    public static final String CHERRY_DATA_TAG_MESSAGE = ContactsContract.RawContacts.Data.DATA3;
    public static final String CHERRY_DATA_NUMBER = ContactsContract.RawContacts.Data.DATA1;
    /**
     * A string resource id, not the MIME type itself; each query turns it into the real MIME
     * string with context.getString before using it as a selection argument.
     */
    public static final int CHERRY_MIMETYPE = R.string.config_profile_mime_type;
    public static final String ACTION_PRESENCE_UPDATED = "be.mt.cherry.PRESENCE_UPDATED";
    private static final String PRESENCE_DEFAULT_STATUS = "";
    private static final String IM_HANDLE = "IM_HANDLE";
    private static final String IM_ACCOUNT = "IM_ACCOUNT";
    /**
     * Created by the first getInstance call and then reused, so the context passed at that moment
     * serves every later query and broadcast.
     */
    private static ContactPresenceAdapter instance;
    private final Context context;
    private final ContentResolver mContentResolver;
    /**
     * Keyed by contact id and filled only in the constructor; afterwards updateCache changes
     * presence on entries already present but never adds or removes one.
     */
    private final HashMap<Long, CherryContact> cherryContacts;

    private ContactPresenceAdapter(Context context) {
        this.cherryContacts = new HashMap<Long, CherryContact>();
        this.context = context;
        this.mContentResolver = context.getContentResolver();
        // The provider queries run here, on whichever thread makes the first getInstance call.
        readAllCherryUsersToCache();
    }

    /**
     * Any context passed after the first call is ignored.
     */
    public static ContactPresenceAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new ContactPresenceAdapter(context);
        }
        return instance;
    }

    /**
     * Clears the cache, then reads one CherryContact per profile data row and copies stored
     * presence onto it by matching data row ids.
     */
    private void readAllCherryUsersToCache() {
        cherryContacts.clear();
        String[] dataProjection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data._ID,
                CHERRY_DATA_ENDUSER_ID,
                CHERRY_DATA_NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        String dataSelection = ContactsContract.Data.MIMETYPE + " = ?";
        String[] dataSelectionArgs = new String[]{context.getString(CHERRY_MIMETYPE)};
        Cursor dataCursor = null;
        try {
            dataCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, dataProjection,
                    dataSelection, dataSelectionArgs, null);
        } catch (SecurityException ex) {
            DebugLog.e("SecurityException in readAllCherryUsersToCache", ex);
        }
        // If the query threw a SecurityException the cursor stays null, and the cache is left
        // empty.
        if (dataCursor != null) {
            int columnContactId = dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int columnDataId = dataCursor.getColumnIndex(ContactsContract.Data._ID);
            int columnEnduserId = dataCursor.getColumnIndex(CHERRY_DATA_ENDUSER_ID);
            int columnNumber = dataCursor.getColumnIndex(CHERRY_DATA_NUMBER);
            int columnDisplayName = dataCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            boolean hasMoreRecords = false;
            for (hasMoreRecords = dataCursor.moveToFirst(); hasMoreRecords; hasMoreRecords = dataCursor.moveToNext()) {
                long contactId = dataCursor.getLong(columnContactId);
                long dataId = dataCursor.getLong(columnDataId);
                long enduserId = dataCursor.getLong(columnEnduserId);
                String number = dataCursor.getString(columnNumber);
                String displayName = dataCursor.getString(columnDisplayName);
                CherryContact contact = new CherryContact(number);
                contact.setEnduserId(enduserId);
                contact.setContactId(contactId);
                contact.setDataId(dataId);
                contact.setDisplayName(displayName);
                // Two profile rows with the same contact id map to one cache entry: the row read
                // later replaces the earlier one.
                cherryContacts.put(contactId, contact);
            }
            dataCursor.close();
            //get all presence status
            String[] presenceProjection = {
                    ContactsContract.StatusUpdates.DATA_ID,
                    ContactsContract.StatusUpdates.PRESENCE,
                    ContactsContract.StatusUpdates.CUSTOM_PROTOCOL
            };

            // Limits the rows to presence written under this app's protocol name, so other IM
            // providers' status for the same contacts is not read.
            String presenceSelection = ContactsContract.StatusUpdates.CUSTOM_PROTOCOL +
                    " = ?";
            String[] presenceSelectionArgs = {
                    context.getString(R.string.config_protocol_name)
            };
            Cursor presenceCursor = null;
            try {
                presenceCursor = mContentResolver.query(ContactsContract.StatusUpdates.CONTENT_URI,
                        presenceProjection, presenceSelection, presenceSelectionArgs, null);
            } catch (SecurityException ex) {
                DebugLog.e("SecurityException in readAllCherryUsersToCache", ex);
            }
            columnDataId = presenceCursor.getColumnIndex(ContactsContract.StatusUpdates.DATA_ID);
            int columnPresence = presenceCursor.getColumnIndex(ContactsContract.StatusUpdates.PRESENCE);
            for (hasMoreRecords = presenceCursor.moveToFirst(); hasMoreRecords; hasMoreRecords = presenceCursor.moveToNext()) {
                long dataId = presenceCursor.getLong(columnDataId);
                int presence = presenceCursor.getInt(columnPresence);
                // Linear scan over the cache for each presence row; a presence row whose data id
                // matches no cached contact is simply skipped.
                for (long l : cherryContacts.keySet()) {
                    CherryContact contact = cherryContacts.get(l);
                    if (contact.getDataId() == dataId) {
                        contact.setPresence(presence);
                    }
                }
            }
            presenceCursor.close();
        }
    }

    /**
     * Order matters: the data row lookup runs first, and if it throws EnduserInvalidException
     * nothing is stored, the cache is untouched and no broadcast is sent.
     */
    public void processPresence(Presence presence) {
        try {
            long enduserId = ContactsUtil.parseIdFromEnduser(presence.getFrom());
            // Maps the packet's presence to an Android presence value, which updateCache stores on
            // the cached contact.
            int presenceStatus = PresenceUtil.getAndroidPresenceFromSmackPresence(presence);

            int dataRowId = getCherryDataIdFromEnduserId(enduserId);

            addPresence(presenceStatus, dataRowId);

            //also update contact presence cache here.
            updateCache(presenceStatus, enduserId);
            // Sent after the cache update, so receivers that read from the cache see the new
            // presence.
            Intent intent = new Intent(ACTION_PRESENCE_UPDATED);
            context.sendBroadcast(intent);
        } catch (EnduserInvalidException e) {
            DebugLog.e(DebugLog.CATEGORY_XMPP, "Presence update received for a user not known by us");
        }
    }

    /**
     * Finds the _ID of the first Data row whose DATA5 column equals the end-user id; for end-user
     * 42 the selection argument is "42". The query does not filter by MIME type, and it throws
     * EnduserInvalidException when no row matches.
     */
    private int getCherryDataIdFromEnduserId(long enduserId) throws EnduserInvalidException {
        //get contact id of enduser
        Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.RawContacts.Data._ID,
                        CHERRY_DATA_ENDUSER_ID},
                CHERRY_DATA_ENDUSER_ID + " = ?",
                new String[]{Long.toString(enduserId)},
                null);

        if (c.moveToFirst()) {
            // The row id is read as an int, so ids above Integer.MAX_VALUE would be truncated.
            int result = c.getInt(c.getColumnIndex(ContactsContract.RawContacts.Data._ID));
            c.close();
            return result;
        }
        c.close();
        throw new EnduserInvalidException();
    }

    private void addPresence(int presenceStatus, int data_id) {
    }


    /**
     * Looks up the contact id of the first Data row holding this end-user id and sets the presence
     * on the matching cache entry.
     */
    private void updateCache(int presenceStatus, long enduserId) {

        String[] dataProjection = {
                ContactsContract.Data.CONTACT_ID
        };

        String dataSelection = CHERRY_DATA_ENDUSER_ID + " = ?";
        String[] dataSelectionArgs = new String[]{Long.toString(enduserId)};
        Cursor dataCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                dataProjection, dataSelection, dataSelectionArgs, null);
        if (dataCursor.moveToFirst()) {
            long contactId = dataCursor.getLong(dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            CherryContact contact = cherryContacts.get(contactId);
            // An end-user whose contact is not in the cache leaves the cache unchanged.
            if (contact != null) {
                contact.setPresence(presenceStatus);

            }
        }
        dataCursor.close();
    }

    /**
     * Returns the first account of the configured account type; throws AccountNotFoundException
     * when the device has none.
     */
    private Account getAccount() throws AccountNotFoundException {
        //get all user accounts
        AccountManager am =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] result = am.getAccountsByType(BaseApplication.App.AppInfo.accountType);
        if (result.length == 0) {
            throw new AccountNotFoundException();
        }
        return result[0];
    }


    /**
     * Builds one XMPP account string per profile data row by converting the stored end-user id;
     * returns an empty list when the query fails with a SecurityException.
     */
    public ArrayList<String> getXmppAccountsFromFriends() {
        ArrayList<String> xmppAccounts = new ArrayList<String>();

        String[] dataProjection = {
                CHERRY_DATA_ENDUSER_ID,
                ContactsContract.Data.MIMETYPE
        };

        String dataSelection = ContactsContract.Data.MIMETYPE + " = ?";
        String[] dataSelectionArgs = new String[]{context.getString(CHERRY_MIMETYPE)};
        Cursor dataCursor = null;
        try {
            dataCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, dataProjection,
                    dataSelection, dataSelectionArgs, null);
        } catch (SecurityException ex) {
            DebugLog.e("SecurityException in readAllCherryUsersToCache", ex);
        }
        if (dataCursor == null) {
            return xmppAccounts;
        }
        int columnEnduserId = dataCursor.getColumnIndex(CHERRY_DATA_ENDUSER_ID);
        boolean hasMoreRecords = false;
        // Rows are not de-duplicated, so an end-user stored in two rows yields the same account
        // string twice.
        for (hasMoreRecords = dataCursor.moveToFirst(); hasMoreRecords; hasMoreRecords = dataCursor.moveToNext()) {
            long enduserId = dataCursor.getLong(columnEnduserId);
            String xmppAccount = ContactsUtil.createXmppAccountFromEnduserId(enduserId);
            xmppAccounts.add(xmppAccount);
        }
        dataCursor.close();
        return xmppAccounts;
    }

    /**
     * Answers from the cache only and returns null for a contact id that is not cached.
     */
    public CherryContact getCherryContact(long contactId) {
        return cherryContacts.get(contactId);
    }

    public boolean isCherryUser(long contactId) {
        return cherryContacts.containsKey(contactId);
    }

    public boolean isCherryUserAvailable(long contactId) {
        // Returns false for an unknown contact id instead of looking it up.
        return cherryContacts.containsKey(contactId) ? cherryContacts.get(contactId).isAvailable() : false;
    }

    /**
     * Always returns a new contact object with the end-user id set. Other fields come from the
     * first matching local profile row, otherwise from a remote end-user lookup, and stay unset if
     * that lookup fails.
     */
    public CherryContact getCherryContactFromEnduserId(long enduserId) {
        CherryContact contact = new CherryContact();
        contact.setEnduserId(enduserId);
        String[] dataProjection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data._ID,
                CHERRY_DATA_ENDUSER_ID,
                CHERRY_DATA_NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        String dataSelection = ContactsContract.Data.MIMETYPE + " = ? AND " +
                CHERRY_DATA_ENDUSER_ID + " = ?";
        String[] dataSelectionArgs = new String[]{context.getString(CHERRY_MIMETYPE),
                Long.toString(enduserId)};
        Cursor dataCursor = null;
        try {
            dataCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, dataProjection,
                    dataSelection, dataSelectionArgs, null);
        } catch (SecurityException ex) {
            DebugLog.e("SecurityException in getCherryContactFromEnduserId", ex);
        }

        // Only the first matching row is used, and the contact is not added to the cache.
        if (dataCursor != null && dataCursor.moveToFirst()) {
            int columnContactId = dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int columnDataId = dataCursor.getColumnIndex(ContactsContract.Data._ID);
            int columnNumber = dataCursor.getColumnIndex(CHERRY_DATA_NUMBER);
            int columnDisplayName = dataCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            long contactId = dataCursor.getLong(columnContactId);
            long dataId = dataCursor.getLong(columnDataId);
            String number = dataCursor.getString(columnNumber);
            String displayName = dataCursor.getString(columnDisplayName);
            contact.setPhoneNumber(number);
            contact.setContactId(contactId);
            contact.setDataId(dataId);
            contact.setDisplayName(displayName);
        } else {
            //in case we do not have him in our personal contacts list,
            //then lets try to fetch some data
            try {

                // Falls back to the application's end-user lookup; the first number and first name
                // become the contact's phone number and display name.
                EndUser u = BaseApplication.App.GlobalManager.getEnduserData(enduserId);
                contact.setPhoneNumber(u.numbers[0]);
                contact.setDisplayName(u.names[0]);
            } catch (IOException e) {
                DebugLog.e("Could not fetch enduser data for enduser id " + enduserId, e);
            } catch (IndexOutOfBoundsException e) {
                DebugLog.e("No numbers or names found for enduser id " + enduserId, e);
            }
        }
        if (dataCursor != null) {
            dataCursor.close();
        }
        return contact;
    }

    /**
     * Returns a new list sorted with CherryContactPresenceComparator; reordering or editing the
     * list does not change the cache, but the contact objects are shared with it.
     */
    public ArrayList<CherryContact> getAllCherryUsersList() {
        ArrayList<CherryContact> result = new ArrayList<CherryContact>();
        for (long id : cherryContacts.keySet()) {
            result.add(cherryContacts.get(id));
        }
        Collections.sort(result, new CherryContactPresenceComparator());
        return result;
    }
}
