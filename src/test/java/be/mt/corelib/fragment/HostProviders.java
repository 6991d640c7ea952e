package be.mt.corelib.fragment;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.robolectric.Robolectric;

/**
 * The host's contacts and call-log providers, which Robolectric does not have: one SQLite database
 * behind the URIs the app uses, with the platform's permission checks and change notifications.
 * A raw contact is its own aggregate contact.
 */
public class HostProviders extends ContentProvider {

    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, EMAILS = 4, CONTACTS = 5,
            CONTACT = 6, CONTACT_DATA = 7, PHONE_LOOKUP = 8, CALLS = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
    }

    private SQLiteDatabase mDb;

    /** Registers the stand-in for both authorities of the running application. */
    public static void install() {
        HostProviders provider = Robolectric.setupContentProvider(HostProviders.class, ContactsContract.AUTHORITY);
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " display_name TEXT, starred INTEGER DEFAULT 0,"
                + " has_phone_number INTEGER DEFAULT 0, lookup TEXT, photo_id INTEGER, contact_status TEXT,"
                + " contact_presence INTEGER)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
        mDb.execSQL("CREATE VIEW data_view AS SELECT d.*, c.display_name, c.starred FROM data d"
                + " JOIN contacts c ON c._id = d.contact_id");
        mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, name TEXT,"
                + " numbertype INTEGER, numberlabel TEXT, date INTEGER, duration INTEGER, new INTEGER)");
        return true;
    }

    private void enforce(Uri uri, boolean write) {
        boolean calls = CallLog.AUTHORITY.equals(uri.getAuthority());
        String permission = calls ? (write ? Manifest.permission.WRITE_CALL_LOG : Manifest.permission.READ_CALL_LOG)
                : (write ? Manifest.permission.WRITE_CONTACTS : Manifest.permission.READ_CONTACTS);
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    private static String and(String extra, String selection) {
        return selection == null ? extra : extra + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        enforce(uri, false);
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return mDb.query("contacts", projection, selection, args, null, null, sortOrder);
            case CONTACT:
                return mDb.query("contacts", projection, and("_id = " + ContentUris.parseId(uri), selection), args, null, null, sortOrder);
            case DATA:
                return mDb.query("data_view", projection, selection, args, null, null, sortOrder);
            case PHONES:
                return mDb.query("data_view", projection, and("mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", selection), args, null, null, sortOrder);
            case EMAILS:
                return mDb.query("data_view", projection, and("mimetype = '" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", selection), args, null, null, sortOrder);
            case CONTACT_DATA:
                return mDb.query("data_view", projection, and("contact_id = " + uri.getPathSegments().get(1), selection), args, null, null, sortOrder);
            case PHONE_LOOKUP:
                return mDb.rawQuery("SELECT contact_id AS _id, display_name, data2 AS type, data1 AS number FROM data_view"
                        + " WHERE mimetype = ? AND replace(data1, ' ', '') = ?",
                        new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment().replace(" ", "")});
            case CALLS:
                return mDb.query("calls", projection, selection, args, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(uri, true);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = mDb.insert("contacts", "display_name", values);
                ContentValues lookup = new ContentValues();
                lookup.put("lookup", "lookup" + id);
                mDb.update("contacts", lookup, "_id = " + id, null);
                break;
            case DATA:
                values.put("contact_id", values.getAsLong("raw_contact_id"));
                id = mDb.insert("data", null, values);
                String mime = values.getAsString("mimetype");
                ContentValues contact = new ContentValues();
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.put("display_name", values.getAsString("data1"));
                } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.put("has_phone_number", 1);
                }
                if (contact.size() > 0) {
                    mDb.update("contacts", contact, "_id = " + values.getAsLong("contact_id"), null);
                }
                break;
            case CALLS:
                id = mDb.insert("calls", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        enforce(uri, true);
        if (MATCHER.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Unsupported update " + uri);
        }
        int count = mDb.update("contacts", values, selection, args);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        enforce(uri, true);
        int count;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                String contacts = selection == null ? "" : " WHERE " + selection;
                mDb.delete("data", "contact_id IN (SELECT _id FROM contacts" + contacts + ")", args);
                count = mDb.delete("contacts", selection, args);
                break;
            case DATA:
                count = mDb.delete("data", selection, args);
                break;
            case CALLS:
                count = mDb.delete("calls", selection, args);
                break;
            default:
                throw new IllegalArgumentException("Unsupported delete " + uri);
        }
        notifyChange(uri);
        return count;
    }

    /** Observers of the contacts list hear of every change in the contacts provider, as on a device. */
    private void notifyChange(Uri uri) {
        Uri list = CallLog.AUTHORITY.equals(uri.getAuthority()) ? CallLog.Calls.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI;
        getContext().getContentResolver().notifyChange(list, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
