/*
 * A CursorLoader that runs the given contacts query in the background and rebuilds the result as
 * an in-memory MatrixCursor. Each row gains the display name with its structured-name prefix
 * removed, the prefix itself and, for tagged contacts, the app's end-user id. The rows are sorted
 * with a locale collator on the prefix-free name. Under FILTER_CHERRY, rows without an end-user id
 * are dropped. A ForceLoadContentObserver on the result, plus a notification URI on the contacts
 * table, makes the loader reload when contacts change.
 */
package be.mt.cherry.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.util.Pair;

import be.mt.corelib.util.DebugLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class ContactsCursorLoader extends CursorLoader {
    /**
     * Name of the extra result column holding the display name with its prefix removed.
     */
    public static final String DISPLAY_NAME_WITHOUT_PREFIX = "DISPLAY_NAME_WITHOUT_PREFIX";
    /**
     * Registered on every result cursor so that a content change forces the loader to reload.
     */
    final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private Context mContext;
    /**
     * Only FILTER_CHERRY changes which rows are kept; FILTER_ALL and FILTER_FAVOURITES both keep
     * every row.
     */
    private ContactFilterType mFilter = ContactFilterType.FILTER_ALL;
    private Collator mCollator;
    /**
     * Maps a contact id, as a string, to the app's end-user id, and is read once when the loader
     * is constructed.
     */
    private HashMap<String, Long> mTaggedContactIds;

    /**
     * Copies of the query arguments, which loadInBackground uses for its own query.
     */
    Uri mUri;
    String[] mProjection;
    String mSelection;
    String[] mSelectionArgs;
    String mSortOrder;

    public ContactsCursorLoader(Context context) {
        super(context);
    }

    public ContactsCursorLoader(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder, ContactFilterType filter) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.mUri = uri;
        this.mProjection = projection;
        this.mSelection = selection;
        this.mSelectionArgs = selectionArgs;
        this.mSortOrder = sortOrder;
        this.mContext = context;
        this.mFilter = filter;
        mCollator = Collator.getInstance();
        // PRIMARY strength ignores case and accents when sorting, so "emile" and "Émile" compare
        // as equal.
        mCollator.setStrength(Collator.PRIMARY);
        mTaggedContactIds = ContactsUtil.getTaggedContacts(context);
    }

    /**
     * Returns null when the query fails or yields no cursor; otherwise returns the rebuilt cursor,
     * with the source cursor already closed.
     */
    @Override
    public Cursor loadInBackground() {
        Cursor cursorContact = null;
        try {
            cursorContact = getContext()
                    .getContentResolver()
                    .query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);

        } catch (SecurityException ex) {
            DebugLog.e("SecurityException while querying contact content resolver", ex);
        }
        Cursor resultCursor = null;
        if (cursorContact == null) {
            resultCursor = null;
        } else {
            resultCursor = createResultCursor(cursorContact);

            if (resultCursor != null) {
                // make sure the cursor window is filled
                resultCursor.getCount();
                // Ties the returned cursor to mObserver so that a content change triggers a
                // reload.
                registerContentObserver(resultCursor, mObserver);
            }
        }
        return resultCursor;

    }

    private void registerContentObserver(Cursor resultCursor, ContentObserver mObserver) {
        resultCursor.registerContentObserver(mObserver);
    }

    /**
     * Collects (contact id, prefix) pairs from every structured-name row that has a non-null
     * prefix; returns an empty list if the query throws a SecurityException.
     */
    private ArrayList<Pair<Integer, String>> getPrefixes() {
        String[] projection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.PREFIX
        };
        String where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.CommonDataKinds.StructuredName.PREFIX + " IS NOT NULL";

        String[] whereParameters = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, projection, where, whereParameters, null);

        } catch (SecurityException ex) {
            DebugLog.e("SecurityException in getPrefixes", ex);
        }
        ArrayList<Pair<Integer, String>> list = new ArrayList<Pair<Integer, String>>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Pair<Integer, String> pair = new Pair<Integer, String>
                        (new Integer(cursor.getInt(0)), cursor.getString(1));
                list.add(pair);
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Linear search in which the last pair with the given contact id wins; returns null when the
     * contact has no prefix.
     */
    private String getElementForId(int id, ArrayList<Pair<Integer, String>> list) {
        String result = null;
        for (Pair<Integer, String> pair : list) {
            if (pair.first.intValue() == id) {
                result = pair.second;
            }
        }
        return result;
    }

    /**
     * Reads the contact's _ID column and returns its end-user id as a string, or null when the
     * contact is untagged or the tag map is null.
     */
    private String getCherryEndUserId(Cursor contactCursor) {
        String retval = null;
        if (mTaggedContactIds != null) {
            String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
            if (mTaggedContactIds.containsKey(id)) {
                retval = String.valueOf(mTaggedContactIds.get(id));
            }
        }
        return retval;
    }

    /**
     * Assumes the query projection lists id, display name, status, presence, photo id and lookup
     * key as columns 0 to 5, because these are read by position.
     */
    private Cursor createResultCursor(Cursor c) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        ArrayList<Pair<Integer, String>> prefixes = getPrefixes();
        while (c.moveToNext()) {
            int id = c.getInt(0);
            String prefix = getElementForId(id, prefixes);
            String endUserId = getCherryEndUserId(c);
            String displayName = c.getString(1);
            String displayNameWithoutPrefix = displayName;
            if (prefix != null) {
                // The name is only stripped when it begins with the prefix followed by a space:
                // prefix "Dr." turns "Dr. Jones" into "Jones" by cutting 3 + 1 = 4 characters.
                if (displayName.startsWith(prefix + " ")) {
                    displayNameWithoutPrefix = displayName.substring(prefix.length() + 1);
                }
            }
            // A row is kept unless the filter is FILTER_CHERRY and the contact has no end-user id.
            if (mFilter != ContactFilterType.FILTER_CHERRY || (mFilter == ContactFilterType.FILTER_CHERRY && endUserId != null)) {
                Contact newContact = new Contact(
                        Integer.toString(c.getInt(0)), //id
                        displayName, //displayname
                        c.getString(2), //contact status
                        Integer.toString(c.getInt(3)), //presence
                        Integer.toString(c.getInt(4)), //photo
                        c.getString(5), //lookup key
                        displayNameWithoutPrefix, //name without prefix
                        prefix,
                        endUserId
                );
                contacts.add(newContact);
            }
        }

        // The source cursor is closed once its rows are copied, so only the MatrixCursor reaches
        // the caller.
        if (c != null && !c.isClosed()) {
            c.close();
        }
        // The column order must match Contact.getRowData; the last column takes the raw data5 name
        // so it lines up with where the end-user id is stored.
        MatrixCursor subMatrixCursor = new MatrixCursor(new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.CONTACT_STATUS,
                ContactsContract.Contacts.CONTACT_PRESENCE,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                DISPLAY_NAME_WITHOUT_PREFIX,
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                "data5"
        });

        Contact[] contactArray = contacts.toArray(new Contact[contacts.size()]);
        Arrays.sort(contactArray, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                String lhsString = lhs.displayNameWithoutPrefix;
                String rhsString = rhs.displayNameWithoutPrefix;
                // Contacts without a name sort after all named contacts.
                if (lhsString == null || rhsString == null) {
                    return lhsString == null ? (rhsString == null ? 0 : 1) : -1;
                }
                return mCollator.compare(lhsString, rhsString);
            }
        });

        for (Contact contact : contactArray) {
            subMatrixCursor.addRow(contact.getRowData());
        }

        // Lets the observer registered in loadInBackground hear changes to the contacts table,
        // even though the MatrixCursor holds only copied data.
        subMatrixCursor.setNotificationUri(mContext.getContentResolver(),
                ContactsContract.Contacts.CONTENT_URI);

        return subMatrixCursor;
    }

    /**
     * Immutable holder for one result row, with every value already converted to a string.
     */
    private class Contact {
        public final String id, displayName, contactStatus, contactPresence,
                photoId, lookupKey, displayNameWithoutPrefix, prefix;
        public final String cherryEnduserId;

        public Contact(String id, String displayName, String contactStatus,
                       String contactPresence, String photoId,
                       String lookupKey, String displayNameWithoutPrefix, String prefix,
                       String cherryEnduserId) {
            this.id = id;
            this.displayName = displayName;
            this.contactStatus = contactStatus;
            this.contactPresence = contactPresence;
            this.photoId = photoId;
            this.lookupKey = lookupKey;
            this.displayNameWithoutPrefix = displayNameWithoutPrefix;
            this.prefix = prefix;
            this.cherryEnduserId = cherryEnduserId;
        }

        /**
         * The values are returned in the same order as the MatrixCursor columns.
         */
        public String[] getRowData() {
            return new String[]{
                    id,
                    displayName,
                    contactStatus,
                    contactPresence,
                    photoId,
                    lookupKey,
                    displayNameWithoutPrefix,
                    prefix,
                    cherryEnduserId
            };
        }
    }

    /**
     * The loader only acts on FILTER_CHERRY; the other values keep every row.
     */
    public enum ContactFilterType {
        FILTER_ALL,
        FILTER_CHERRY,
        FILTER_FAVOURITES
    }

}
