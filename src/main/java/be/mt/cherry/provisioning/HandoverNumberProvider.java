/*
 * Stores handover numbers (rows of mcc, number and weight) in a local SQLite table and serves them
 * through a ContentProvider. The provider answers three URI shapes: the whole table, one row by
 * _id, and every row for one mcc. onCreate builds the static UriMatcher and projection map and
 * creates the helper, and every CRUD method depends on that having run.
 * fetchHandoverNumbersFromServer is the refresh path. It gets the list from the special-number
 * manager, rebuilds one handover contact in the address book, clears the table and bulk-inserts
 * into it through the resolver, then stamps the fetch time in default shared preferences. A
 * SecurityException instead writes the numbers to fallback preferences.
 */
package be.mt.cherry.provisioning;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provider that stores handovernumbers in a local SQLite database on the phone.
 * This content provider provides an easier way to have the numbers available.
 */
public class HandoverNumberProvider extends ContentProvider {

	private static final String DATABASE_NAME = "cherry.provisioning";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, so stored numbers are gone
	 * until the next fetch refills them.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String HANDOVERNUMBERS_TABLE_NAME = "handovernumbers";
	/**
	 * Account name that marks the raw contact created for handover numbers; each fetch deletes
	 * every raw contact with this name before adding a new one.
	 */
	private static final String HO_ACCOUNT_NAME = "mmccontact"; 
	private static final String HO_ACCOUNT_TYPE = "mmc"; 
	/**
	 * Maps client column names to identical table columns; weight has no entry, so a null
	 * projection returns only _id, mcc and number.
	 */
	private static HashMap<String, String> sHandoverNumbersProjectionMap;

	/**
	 * Codes returned by sUriMatcher; delete, getType, query and update switch on them, and insert
	 * accepts only HANDOVERNUMBERS.
	 */
	private static final int HANDOVERNUMBERS = 1;
	private static final int HANDOVERNUMBER_ID = 2;
	private static final int HANDOVERNUMBER_MCC = 3;

	/**
	 * Rebuilt in onCreate with the authority taken from HandoverNumbers, so it is empty until the
	 * provider has been created.
	 */
	private static UriMatcher sUriMatcher;
	
	/**
	 * Keeps the latest manager result in a static field so the SecurityException handler in the
	 * fetch can still reach it.
	 */
	private static List<ServiceHandoverNumber> hoNumbers;
	
	/**
	 * Written by setHandoverNumbersLastFetched; while it is absent, getHandoverNumbersLastFetched
	 * returns -1.
	 */
	public static final String KEY_HANDOVERNUMBERS_LAST_FETCH = "handovernumbers.lastfetch";

	/**
	 * The internal databasehelper used for opening/creating & managing (upgrading) the underlying database 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		} 

		@Override
		public void onCreate(SQLiteDatabase db) {
			// insert requires mcc, weight and number, so rows added through the provider have all
			// three columns set.
			db.execSQL("CREATE TABLE " + HANDOVERNUMBERS_TABLE_NAME + " (_id INTEGER PRIMARY KEY," +
					"mcc INTEGER," +
					"number TEXT, " + 
					"weight INTEGER "
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DebugLog.w("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// No migration is done: any upgrade discards all rows instead of converting them.
			db.execSQL("DROP TABLE IF EXISTS " + HANDOVERNUMBERS_TABLE_NAME );
			onCreate(db);
		}
	}

	/**
	 * Created in onCreate; each CRUD method opens its database from this helper.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		// The match code picks the row filter; for the id and mcc shapes, the caller's where
		// clause is ANDed on in parentheses.
		switch (sUriMatcher.match(uri)) {
		case HANDOVERNUMBERS:
			count = db.delete(HANDOVERNUMBERS_TABLE_NAME, where, whereArgs);
			break;

		case HANDOVERNUMBER_ID:
			// For .../handovernumbers/5 the path segments are handovernumbers and 5, so segment 1
			// gives the clause _id=5.
			String handovernumberId = uri.getPathSegments().get(1);
			count = db.delete(HANDOVERNUMBERS_TABLE_NAME, "_id" + "=" + handovernumberId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
			
		case HANDOVERNUMBER_MCC:
			// For .../handovernumbers/mcc/206, segment 2 is 206; the # wildcard matches only
			// digits, so the concatenated value is numeric.
			String handovernumberMcc = uri.getPathSegments().get(2);
			count = db.delete(HANDOVERNUMBERS_TABLE_NAME, "mcc" + "=" + handovernumberMcc
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;			

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the requested URI are notified even when the count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		db.close();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case HANDOVERNUMBERS:
			return "vnd.android.cursor.dir/vnd.be.mt.cherry.handovernumber";

		case HANDOVERNUMBER_ID:
			return "vnd.android.cursor.item/vnd.be.mt.cherry.handovernumber";
			
		// The mcc shape is a directory type because one mcc can have several rows.
		case HANDOVERNUMBER_MCC:
			return "vnd.android.cursor.dir/vnd.be.mt.cherry.handovernumber";			
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (sUriMatcher.match(uri) != HANDOVERNUMBERS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// All three data columns must be present; a missing one throws before the database is
		// opened.
		if (values.containsKey("mcc") == false) {
			throw new SQLException("Handovernumber not valid: MCC field missing");
		}

		if (values.containsKey("weight") == false) {
			throw new SQLException("Handovernumber not valid: WEIGHT field missing");
		}
		
		if (values.containsKey("number") == false) {
			throw new SQLException("Handovernumber not valid: NUMBER field missing");
		}
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
    long rowId = db.insert(HANDOVERNUMBERS_TABLE_NAME, "number", values);

    // db.insert returns -1 on failure; a new row with id 7 returns the content URI with /7
    // appended, and that URI is what gets notified.
    if (rowId > 0) {
    	Uri handoverNumberUri = ContentUris.withAppendedId(HandoverNumbers.getContentUri(getContext()), rowId);
      getContext().getContentResolver().notifyChange(handoverNumberUri, null);
      db.close();
      return handoverNumberUri;
    }
 
    db.close();
    throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The patterns are handovernumbers, handovernumbers/# and handovernumbers/mcc/#; the
		// literal mcc is not digits, so the id pattern never catches an mcc URI.
		sUriMatcher.addURI(HandoverNumbers.getAuthority(getContext()), HANDOVERNUMBERS_TABLE_NAME, HANDOVERNUMBERS);
		sUriMatcher.addURI(HandoverNumbers.getAuthority(getContext()), HANDOVERNUMBERS_TABLE_NAME + "/#", HANDOVERNUMBER_ID);
		sUriMatcher.addURI(HandoverNumbers.getAuthority(getContext()), HANDOVERNUMBERS_TABLE_NAME + "/" + "mcc" + "/#", HANDOVERNUMBER_MCC);

		sHandoverNumbersProjectionMap = new HashMap<String, String>();
		sHandoverNumbersProjectionMap.put("_id", "_id");
		sHandoverNumbersProjectionMap.put("mcc", "mcc");
		sHandoverNumbersProjectionMap.put("number", "number");

		// The database is not opened here; the helper creates or upgrades it on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(HANDOVERNUMBERS_TABLE_NAME);

		switch (sUriMatcher.match(uri)) {
		case HANDOVERNUMBERS:
			qb.setProjectionMap(sHandoverNumbersProjectionMap);
			break;

		case HANDOVERNUMBER_ID:
			qb.setProjectionMap(sHandoverNumbersProjectionMap);
			// appendWhere puts the id filter ahead of the caller's selection, and the builder ANDs
			// the two together.
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;

		case HANDOVERNUMBER_MCC:
			qb.setProjectionMap(sHandoverNumbersProjectionMap);
			qb.appendWhere("mcc" + "=" + uri.getPathSegments().get(2));
			break;			
						
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// With no sort order given, rows come back by mcc in ascending order.
			orderBy = "mcc ASC";
		} else {
			orderBy = sortOrder;
		}

		// Unlike the write methods, query does not close the database, because the returned cursor
		// still reads from it.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, 
				null /* no group */, null /* no filter */, orderBy);
		// Lets the cursor see changes that insert, update and delete report through notifyChange.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case HANDOVERNUMBERS:
			count = db.update(HANDOVERNUMBERS_TABLE_NAME, values, where, whereArgs);
			break;

		case HANDOVERNUMBER_ID:
			// Same URI-to-filter scheme as delete: segment 1 holds the _id, and for the mcc shape
			// segment 2 holds the mcc.
			String profileId = uri.getPathSegments().get(1);
			count = db.update(HANDOVERNUMBERS_TABLE_NAME, values, "_id" + "=" + profileId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
			
		case HANDOVERNUMBER_MCC:
			String handovernumberMcc = uri.getPathSegments().get(2);
			count = db.update(HANDOVERNUMBERS_TABLE_NAME, values, "mcc" + "=" + handovernumberMcc
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;					

		default:
			db.close();
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		db.close();
		return count;
	}

	/** Fetch all handovernumbers from the server, and store them in the local database (using a content provider) and in the address book */
	public static void fetchHandoverNumbersFromServer(Context context) {

		// Stays empty if the manager returns null, so bulkInsert then adds nothing and the cleared
		// table stays empty.
		ContentValues[] cv = new ContentValues[0];
    try {
    
    	ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
    	    	
			hoNumbers = BaseApplication.App.SpecialNumberManager.getHandoverNumbers();

			 // Delete all ho numbers in contact book (because we will populate from scratch)
			
			 ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
			  .withSelection(RawContacts.ACCOUNT_NAME + "=?", new String[]{HO_ACCOUNT_NAME})
        .build());
			 
			 // Delete contact book entries labelled with the handover contact name
			 ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
	  			.withSelection(ContactsContract.CommonDataKinds.Phone.LABEL + "=?", new String[]{context.getString(R.string.ho_contact_name)})
	        .build());
			 
  		// The deletes run before the new contact is created, because the account-name delete would
  		// otherwise remove it too; ops is then cleared so the phone inserts can reuse it.
  		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
  		ops.clear();
     
      // Create contact for handover numbers
    	long rawContactId = addNewHOContact(context);
  		
    	
    	// Insert all handovernumbers in local database
      if (hoNumbers != null) {
      	// Each number yields one row for the local table and one phone data row on the handover
      	// contact.
      	cv = new ContentValues[hoNumbers.size()];
  			for (int i = 0 ; i < hoNumbers.size(); i++){
  				ServiceHandoverNumber hon = hoNumbers.get(i);
  		  	cv[i] = new ContentValues();
  		  	cv[i].put("mcc", hon.mcc); 
  		  	cv[i].put("weight", hon.weight);
  		  	cv[i].put("number", hon.number);
  		  	
  		  	// The LABEL set here is the value the next fetch's second delete matches, so these
  		  	// phone rows are removed on every refresh.
  		  	ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
            .withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
            .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, hon.number)
            .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
            .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.LABEL, context.getString(R.string.ho_contact_name))

            .build());
  			}
      }
          
      // Store locally
    	context.getContentResolver().delete(HandoverNumbers.getContentUri(context), null, null);
    	// Each row carries mcc, weight and number, which insert checks for when bulkInsert passes
    	// the rows on.
    	context.getContentResolver().bulkInsert(HandoverNumbers.getContentUri(context), cv);

      // Store on phone
    	context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    		
      // store in preferences in order to know when to fetch next
      long now = System.currentTimeMillis();
      // Reached only after both stores finish; any caught exception leaves the previous timestamp
      // in place.
      setHandoverNumbersLastFetched(context, now);
      
      
		} catch (IOException e) {
			// IO, remote and batch failures are only logged; none of them write fallback
			// preferences.
			DebugLog.e("IOException while fetching handovernumbers", e);
		} catch (RemoteException e) {
			DebugLog.e("RemoteException while fetching handovernumbers", e);
		} catch (OperationApplicationException e) {
			DebugLog.e("OperationApplicationException while fetching handovernumbers", e);
		} catch (SecurityException se) {
			// A SecurityException from either contacts batch also skips the local table write and
			// the timestamp.
			DebugLog.e("SecurityException while fetching handovernumbers", se);
			
			// Save the handover numbers in the preferences as fallback when the contacts can't be accessed
			if (hoNumbers != null) {
				for (ServiceHandoverNumber hon : hoNumbers) {
					// One call per number, each keyed by its mcc as a string, such as "206".
					Prefs.setFallbackHandoverNumber(context, String.valueOf(hon.mcc), hon.number);
				}
			}
		}
	}

	/**
	 * Add the handover contact to the address book
	 * 
	 * @param _context
	 * 			The context to use to add the contact
	 * @return the raw contact id, or 0 if the contacts could not be accessed
	 */
	public static long addNewHOContact(Context _context){
		Uri uri = null;
    try {
    	long rawContactInsertIndex;
      ContentValues cv = new ContentValues();
      cv.put(RawContacts.ACCOUNT_NAME, HO_ACCOUNT_NAME);
      cv.put(RawContacts.ACCOUNT_TYPE, HO_ACCOUNT_TYPE);
      // A raw contact is inserted under the handover account, and the id parsed from the returned
      // URI links the name row to it.
      uri = _context.getContentResolver().insert(RawContacts.CONTENT_URI, cv);
      
  		rawContactInsertIndex = ContentUris.parseId(uri);
  		cv.clear();
  		cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
  		cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
  		// The display name reuses the string that the fetch puts on each phone row as its label.
  		cv.put(StructuredName.DISPLAY_NAME, _context.getString(R.string.ho_contact_name));
  		_context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
  		return rawContactInsertIndex;
			
    } catch (SecurityException se) {
			// We aren't allowed to access the contacts
			DebugLog.e("SecurityException in addNewHOContact", se);
		}
    
    // 0 is returned when access is denied, and the fetch then uses 0 as the raw contact id in its
    // phone inserts.
    return 0;
	}


	/** Store time of last fetch in milliseconds since the UNIX epoch. Uses Preferences
	 * @param time epoch in milliseconds
	 */
	public static void setHandoverNumbersLastFetched(Context ctx, long time) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so a read right after this call sees the new time.
		preferences.edit().putLong(KEY_HANDOVERNUMBERS_LAST_FETCH, time).commit();
	}
 
	/** Get time of last fetch of handovernumbers. Returns value in milliseconds since unix epoch.
	 * @return unixtime in milliseconds
	 */
	public static long getHandoverNumbersLastFetched(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when the key has never been written.
		long theTime = preferences.getLong(KEY_HANDOVERNUMBERS_LAST_FETCH, -1);    //-1 means: never before    
		return theTime;
	}
}
