package be.mt.corelib.call.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks up the contact behind the call's number: name, number type and photo. The lookup key,
 * when the call was started from a contact, picks that contact; otherwise the number is matched
 * through PhoneLookup.
 */
public class ContactInfoHelper {

    /**
     * The lookup key callers pass when the call was not started from a contact.
     */
    private static final String NO_LOOKUP_KEY = "-1";

    private final Context mContext;
    private final String mDisplayNumber;
    private final String mLookupKey;

    private volatile boolean mInfoLoaded = false;
    private volatile long mContactId = -1;
    private volatile String mName;
    private volatile String mNumberType;
    private volatile int mNumberTypeId = -1;
    private volatile Bitmap mBitmap;

    /**
     * Constructor.
     * 
     * @param context
     *            Application context
     * @param displayNumber
     *            The number of the other party
     * @param lookupKey
     *            The contact lookup key, or "-1" or null when unknown
     */
    public ContactInfoHelper(Context context, String displayNumber, String lookupKey) {
        mContext = context;
        mDisplayNumber = displayNumber;
        mLookupKey = lookupKey;
    }

    /**
     * Queries the contacts provider for the name and number type. Info counts as loaded even when
     * no contact matched; the name and type then stay null.
     */
    public synchronized void loadInfo() {
        try {
            if (mLookupKey != null && !NO_LOOKUP_KEY.equals(mLookupKey)) {
                loadInfoByLookupKey();
            }
            if (mContactId == -1 && !TextUtils.isEmpty(mDisplayNumber)) {
                loadInfoByNumber();
            }
        } catch (SecurityException e) {
            DebugLog.e("SecurityException in loadInfo", e);
        }
        mInfoLoaded = true;
    }

    /**
     * Reads the contact photo; the bitmap stays null when the contact is unknown or has no photo.
     */
    public synchronized void loadBitmap() {
        if (mContactId == -1) {
            return;
        }
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
        try {
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    mContext.getContentResolver(), contactUri);
            if (input != null) {
                mBitmap = BitmapFactory.decodeStream(input);
                input.close();
            }
        } catch (IOException e) {
            DebugLog.e("IOException in loadBitmap", e);
        } catch (SecurityException e) {
            DebugLog.e("SecurityException in loadBitmap", e);
        }
    }

    public boolean getInfoLoaded() {
        return mInfoLoaded;
    }

    public String getName() {
        return mName;
    }

    /**
     * The readable label of the number type, e.g. "Mobile".
     */
    public String getNumberType() {
        return mNumberType;
    }

    /**
     * The Phone.TYPE_* value of the number, or -1 when unknown.
     */
    public int getNumberTypeId() {
        return mNumberTypeId;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    private void loadInfoByLookupKey() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(Phone.CONTENT_URI,
                new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
                Phone.LOOKUP_KEY + " = ?", new String[] { mLookupKey }, null);
        if (cursor == null) {
            return;
        }
        try {
            // The contact's name comes from its first phone row; the type from the row whose
            // number matches the called one.
            while (cursor.moveToNext()) {
                if (mContactId == -1) {
                    mContactId = cursor.getLong(0);
                    mName = cursor.getString(1);
                }
                if (mDisplayNumber != null && PhoneNumberUtils.compare(mDisplayNumber, cursor.getString(2))) {
                    setNumberType(cursor.getInt(3), cursor.getString(4));
                    break;
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void loadInfoByNumber() {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mDisplayNumber));
        Cursor cursor = mContext.getContentResolver().query(uri,
                new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL },
                null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                mContactId = cursor.getLong(0);
                mName = cursor.getString(1);
                setNumberType(cursor.getInt(2), cursor.getString(3));
            }
        } finally {
            cursor.close();
        }
    }

    private void setNumberType(int type, String label) {
        mNumberTypeId = type;
        mNumberType = Phone.getTypeLabel(mContext.getResources(), type, label).toString();
    }
}
