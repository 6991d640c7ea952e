package be.mt.cherry.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import be.mt.cherry.provisioning.HandoverNumbers;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.ContactIdentity;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.PermissionUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsUtil {

	public static final String XMPP_DOMAIN_SUFFIX = "messaging.example";
	public static final String XMPP_ACC_PREFIX = "EndUser";

	/**
	 * Returns the size of the address book. This counts all contacts, not only the entries that have a phone number attached. </br>
	 * </br>
	 * The value is -1 if the address book could not be queried (e.g. a SecurityException is thrown by the ContentResolver).
	 */
	public static int getAddressBookContactCount(Context context) {
		Cursor cursor = null;
		Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

		try {
			cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
		} catch (SecurityException ex) {
			DebugLog.e("SecurityException in getAddressBookContactCount", ex);
		}

		// -1 means the query failed or returned null, so callers can tell this apart from an empty
		// address book, which gives 0.
		int cnt = -1;
		if (cursor != null) {
			cnt = cursor.getCount();
			cursor.close();
		}
		return cnt;
	}

	/**
	 * Gets all contact identities from the whole address book for the given types.
	 */
	public static List<ContactIdentity> getIdentitiesFromAddressBook(Context context, List<ContactIdentity.IdentityType> typesToRetrieve) {
		// The address book is counted once here and queried again inside the overload. Contacts
		// added in between may fall outside the range, and a count of -1 gives an empty result.
		return getIdentitiesFromAddressBook(context, typesToRetrieve, 0, getAddressBookContactCount(context));
	}

	/**
	 * Gets all contact identities from the address book for the given types, from contact cursor position start to end.
	 */
	public static List<ContactIdentity> getIdentitiesFromAddressBook(Context context, List<ContactIdentity.IdentityType> typesToRetrieve, int start, int end) {

		DebugLog.d(DebugLog.LogCategory.Testing, "-----      TAGGING START getIdentitiesFromAddressBook");

		List<ContactIdentity> contactIdentityList = new ArrayList<>();

		Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		String _ID = ContactsContract.Contacts._ID;
		String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

		Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
		String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

		Uri EmailCONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String EmailCONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
		String EmailDATA = ContactsContract.CommonDataKinds.Email.DATA;

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(CONTENT_URI, null, null, null, null);
		} catch (SecurityException ex) {
			DebugLog.e("SecurityException in getIdentitiesFromAddressBook", ex);
		}

		int size = 0;
		if (cursor != null) {
			size = cursor.getCount();
		}

		// Runs only when the query returned a non-empty cursor and start is inside it. A start
		// equal to size moves past the last row, so the loop below simply finds nothing.
		if (size > 0 && start <= size) {
			cursor.moveToPosition(start);
			// Both ends are inclusive. The two-argument overload passes the full count as end, so
			// i reaches one past the last row; moveToPosition then returns false and that index is
			// skipped.
			for (int i = start; i <= end; i++) {
				if (cursor.moveToPosition(i)) {
					try {
						String contactId = cursor.getString(cursor.getColumnIndex(_ID));
						// HAS_PHONE_NUMBER is read as a string and parsed. A non-numeric value
						// throws NumberFormatException, which the IllegalStateException catch
						// below does not handle.
						int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));

						if (hasPhoneNumber > 0 && typesToRetrieve.contains(ContactIdentity.IdentityType.TEL)) {
							// Get TEL numbers from phone book
							Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?", new String[]{ contactId }, null);
							while (phoneCursor.moveToNext()) {
								String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));

								// Convert phone numbers to e164 format if no + or 00 appears in the number
								if (phoneNumber.startsWith("+") || phoneNumber.startsWith("00")) {
									phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
									// Strip the leading 00
									if (phoneNumber.startsWith("00")) {
										phoneNumber = phoneNumber.substring(2);
									}
								} else {
									PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
									try {
										Phonenumber.PhoneNumber nrProto;
										phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
										nrProto = phoneUtil.parse(phoneNumber, "BE");
										phoneNumber = phoneUtil.format(nrProto, PhoneNumberUtil.PhoneNumberFormat.E164);
										// E.164 output begins with "+". Removing it makes this
										// branch give digits only, matching the international
										// branch, for example "+3221234567" becomes "3221234567".
										phoneNumber = phoneNumber.replaceAll("\\+", "");
									} catch (NumberParseException e) {
										DebugLog.e("NumberParseException was thrown in getIdentitiesFromAddressBook: " + e.toString());
									}

									// The parse path assigns phoneNumber only from replaceAll and
									// format, so this null check covers only a null produced
									// there. A NumberParseException leaves the stripped digits in
									// place.
									if (phoneNumber == null) {
										phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
										phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
									}
								}

								// Stores the normalised digits as the identity value and the
								// number as written in the address book as the raw value.
								ContactIdentity contactIdentity = new ContactIdentity(contactId, ContactIdentity.IdentityType.TEL, phoneNumber, phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER)));
								contactIdentityList.add(contactIdentity);
							}
							phoneCursor.close();
						}

						if (typesToRetrieve.contains(ContactIdentity.IdentityType.EMAIL)) {
							// Get EMAIL addresses from phone book
							Cursor emailCursor = contentResolver.query(EmailCONTENT_URI, null, EmailCONTACT_ID + " = ?", new String[]{ contactId }, null);
							while (emailCursor.moveToNext()) {
								String email = emailCursor.getString(emailCursor.getColumnIndex(EmailDATA));
								ContactIdentity contactIdentity = new ContactIdentity(contactId, ContactIdentity.IdentityType.EMAIL, email, "");
								contactIdentityList.add(contactIdentity);
							}
							emailCursor.close();
						}
					} catch (IllegalStateException e) {
						DebugLog.e("IllegalStateException was thrown in getIdentitiesFromAddressBook: " + e.toString());
					}
				}
			}
			DebugLog.d(DebugLog.LogCategory.Testing, "-----      TAGGING STOP getIdentitiesFromAddressBook");
		} else {
			contactIdentityList = new ArrayList<>();
		}

		if (cursor != null) {
			cursor.close();
		}

		return contactIdentityList;
	}

	/**
	 * Static method that returns a HashMap containing the Contact Ids of tagged contacts, mapped to their EndUser Id.
	 */
	public static HashMap<String, Long> getTaggedContacts(Context _context) {
		List<ContactIdentity> contacts = getTaggedContactList(_context);
		HashMap<String, Long> contactsMap = new HashMap<String, Long>();

		if (contacts != null) {
			for (ContactIdentity contact : contacts) {
				// A contact with several tagged identities keeps only the end user id of the last
				// identity iterated, because later puts overwrite earlier ones.
				contactsMap.put(contact.contactId, contact.endUserId);
			}
		}

		return contactsMap;
	}

	/**
	 * Static method that returns a HashMap containing the raw identity values of tagged contacts, mapped to their EndUser Id.
	 */
	public static HashMap<String, Long> getTaggedIdentityValues(Context _context) {
		List<ContactIdentity> contacts = getTaggedContactList(_context);
		HashMap<String, Long> contactsMap = new HashMap<String, Long>();

		if (contacts != null) {
			for (ContactIdentity contact : contacts) {
				// Two identities with the same raw value collapse into one key, and the last one
				// wins.
				contactsMap.put(contact.rawIdentityValue, contact.endUserId);
			}
		}

		return contactsMap;
	}

	/**
	 * Private method that returns a List of tagged contacts (identities with an end user id greater than 0).
	 *
	 * @param _context The context for providing the right database access
	 */
	private static List<ContactIdentity> getTaggedContactList(Context _context) {
		DatabaseAccess<ContactIdentity> databaseAccess = new DatabaseAccess<ContactIdentity>(_context, ContactIdentity.class);
		// Only rows with end_user_id above 0 are returned, so identities that were never tagged
		// are left out.
		return databaseAccess.getAllGreaterThan("end_user_id", 0);
	}

	/**
	 * Fetches the end user ids of all stored identities for the given {@code contactId} from the local database. Returns {@code null} if there are none.
	 */
	public static String[] getEndUserIdsByContactId(Context _context, String _contactId) {
		DatabaseAccess<ContactIdentity> databaseAccess = new DatabaseAccess<ContactIdentity>(_context, ContactIdentity.class);
		List<ContactIdentity> taggedIdentities = databaseAccess.getAllByKeyAndValue("contact_id", _contactId);

		int size = taggedIdentities.size();
		String[] endUserIds;

		// Returns null rather than an empty array when the contact has no stored identities, so
		// callers must check for null.
		if (size < 1) {
			endUserIds = null;
		} else {
			int index = 0;
			endUserIds = new String[size];

			for (ContactIdentity endUserIdentity : taggedIdentities) {
				endUserIds[index++] = String.valueOf(endUserIdentity.endUserId);
			}
		}

		return endUserIds;
	}

	/**
	 * Extracts the numeric end user id from an account of the form EndUser_&lt;id&gt; (optionally followed by @domain).
	 */
	public static long parseIdFromEnduser(String endUser) throws EnduserInvalidException {
		// Everything from the first "@" on is dropped, so "EndUser_42@host" and "EndUser_42" give
		// the same result.
		int index = endUser.indexOf("@");
		if (index >= 0) {
			endUser = endUser.substring(0, index);
		}

		String[] decompose = endUser.split("_");

		// Requires exactly one underscore. "EndUser_4_2" and "EndUser42" are both rejected.
		if (decompose.length != 2) {
			throw new EnduserInvalidException();
		}

		// The prefix is compared without regard to case, so "enduser_42" is accepted.
		if (!decompose[0].toLowerCase().equals(XMPP_ACC_PREFIX.toLowerCase())) {
			throw new EnduserInvalidException();
		}

		String endUserId = decompose[decompose.length - 1];

		try {
			// Negative values such as "EndUser_-5" parse successfully. Values outside the long
			// range throw NumberFormatException, which is turned into EnduserInvalidException.
			return Long.parseLong(endUserId);
		} catch (NumberFormatException nfe) {
			DebugLog.e("failed parsing id from EndUser " + endUser, nfe);
			throw new EnduserInvalidException();
		}
	}

	public static String createXmppAccountFromEnduserId(long endUserId) {
		return XMPP_ACC_PREFIX + "_" + endUserId + "@" + XMPP_DOMAIN_SUFFIX;
	}

	/**
	 * Create a full Xmpp account with domain from the given endUserId
	 */
	public static String createXmppAccountFromEnduserId(String endUserId) {
		return XMPP_ACC_PREFIX + "_" + endUserId + "@" + XMPP_DOMAIN_SUFFIX;
	}

	/**
	 * Returns the bare local part "EndUser_<id>" with no domain. The context argument is not used.
	 */
	public static String getXmppUsername(Context _context) throws EnduserInvalidException {
		String endUserId = BaseApplication.App.ProvisioningManager.getEndUserId();

		String endUser = XMPP_ACC_PREFIX + "_" + endUserId;

		return endUser;
	}

	/**
	 * Retrieve the last dialed number from the CallLog.<br/>
	 *
	 * The empty string is returned if no number could be found or if the log is empty.
	 */
	public static String getLastDialedNumber(Context _context) {
		String lastDialedNumber = "";

		// Only query the CallLog if the call log permissions are granted
		if (PermissionUtils.areCallLogPermissionsGranted(_context)) {
			ArrayList<String> handoverNumbers = new ArrayList<String>();

			Cursor cursor = null;
			// The trailing comma inside the array initializer is legal Java and adds no element.
			String[] projection = new String[] {"_id", "mcc", "number",};

			// Query the local database for existing HOnumbers
			try {
				cursor = _context.getContentResolver().query(HandoverNumbers.getContentUri(_context), projection, null, null, null);
			} catch (SecurityException ex) {
				DebugLog.e("SecurityException in getLastDialedNumber", ex);
			}

			// Add every HOnumber to a list so the call log can be filtered
			if (cursor != null) {
				while (cursor.moveToNext()) {
					handoverNumbers.add(cursor.getString(cursor.getColumnIndex("number")));
				}
				cursor.close();
			}

			// Query the outgoing calls, newest first
			cursor = null;

			try {
				cursor = _context.getContentResolver().query(
						CallLog.Calls.CONTENT_URI,
						new String[]{ CallLog.Calls.NUMBER },
						CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE,
						null,
						CallLog.Calls.DATE + " DESC");
			} catch (SecurityException se) {
				DebugLog.e("SecurityException while getting last dialed number", se);
			}

			if (cursor != null) {
				// Rows arrive newest first, so the first row that is not a handover number is the
				// one returned. If every row is a handover number, lastDialedNumber stays empty.
				while (cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
					// Stop at the first number that isn't a handover number
					if (!handoverNumbers.contains(number)) {
						lastDialedNumber = number;
						break;
					}
				}
				cursor.close();
			}

			// No number could be found
			if (lastDialedNumber == null) {
				lastDialedNumber = "";
			}
		}
		return lastDialedNumber;
	}
}
