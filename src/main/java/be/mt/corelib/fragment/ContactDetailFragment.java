/*
 * Shows one contact's name, photo, favorite star, phone numbers, postal addresses and emails, read
 * through two cursor loaders keyed on the contact URI. setContact restarts both loaders, and
 * onLoadFinished fills the header from the contact row and rebuilds the three
 * ContactDetailListView sections from the data rows. The contact id from the first loader gates
 * the favorite menu item, which writes the STARRED column. Phone numbers of tagged contacts get a
 * presence icon, and the click listeners read the clicked view's tag as the value to dial, map or
 * mail.
 */
package be.mt.corelib.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import be.mt.cherry.R;
import be.mt.cherry.contacts.ContactPresenceAdapter;
import be.mt.cherry.contacts.ContactsUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.CallException;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.ImageUtils;
import be.mt.corelib.util.MultiThreadUriImageLoader;
import be.mt.corelib.widget.ContactDetailListView;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Presence;

/**
 * This fragment shows the details of a contact
 */
public class ContactDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = ContactDetailFragment.class.getSimpleName();
	/**
	 * Argument and saved-state key for the contact URI; newInstance stores it as a String,
	 * onSaveInstanceState as a Parcelable Uri, so onActivityCreated reads it back in two different
	 * ways.
	 */
	public static final String EXTRA_CONTACT_URI = "be.mt.corelib.fragment.EXTRA_CONTACT_URI";
	private Uri mContactUri;
	private ImageView mContactImage;
	private ContactDetailListView mAddressesDetailsLayout;
	private ContactDetailListView mEmailDetailsLayout;
	private ContactDetailListView mPhoneDetailsLayout;
	private TextView mContactName;
	private MenuItem mFavoriteMenu;
	private boolean isContactFavorite;
	/**
	 * Stays -1 until the contact row has loaded; while it is -1 the favorite item is hidden and
	 * selecting it writes nothing.
	 */
	private long mContactId = -1;
	/**
	 * Filled by ContactsUtil.getTaggedContacts in onCreateView; the contact URI's last path
	 * segment is looked up in it to decide whether this contact's numbers are shown as tagged
	 * numbers.
	 */
	private HashMap<String, Long> mTaggedContactIds;
	/**
	 * Set in onCreate from a string resource; ContactDataQuery.SELECTION copies its value at the
	 * moment that interface is initialized.
	 */
	private static String cherryMime;

	public ContactDetailFragment() {
	}

	/**
	 * Creates a new contact detail fragment
	 *
	 * @param contactLookupUri the Uri who identifies a contact
	 */
	public static ContactDetailFragment newInstance(String contactLookupUri) {
		ContactDetailFragment fragment = new ContactDetailFragment();

		Bundle args = new Bundle();
		args.putString(ContactDetailFragment.EXTRA_CONTACT_URI, contactLookupUri);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Static, so one loader is shared by all instances; setContact replaces it for each non-null
	 * URI, and onLoadFinished uses it only when no display photo is found.
	 */
	private static MultiThreadUriImageLoader mMultiThreadUriImageLoader;

	public void setContact(Uri contactLookupUri) {
		mContactUri = contactLookupUri;
		if (mContactUri != null) {
			// Use the MultiThreadedUriImageLoader for asynchronous (low-res) loading of the contact photo
			mMultiThreadUriImageLoader = new MultiThreadUriImageLoader(getActivity().getContentResolver());

			// Restart the loaders for the contact data and the contact details; the results
			// are delivered to onLoadFinished
			getLoaderManager().restartLoader(ContactDataQuery.QUERY_ID, null, this);
			getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
		} else {
			// With no contact to show, the hosting activity is closed.
			getActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// allow fragment to interact with the user interface (menu)
		setHasOptionsMenu(true);
		cherryMime = getString(ContactPresenceAdapter.CHERRY_MIMETYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// in order to use inflate when the view is not completely instantiated,
		// the attachToRoot parameter is set to false here
		final View detailView = inflater.inflate(R.layout.fragment_contact_detail, container, false);
		mContactImage = (ImageView) detailView.findViewById(R.id.contact_detail_image);
		mContactName = (TextView) detailView.findViewById(R.id.contact_detail_name);
		mPhoneDetailsLayout = (ContactDetailListView) detailView.findViewById(R.id.contact_detail_layout_phone);
		mAddressesDetailsLayout = (ContactDetailListView) detailView.findViewById(R.id.contact_detail_layout_addresses);
		mEmailDetailsLayout = (ContactDetailListView) detailView.findViewById(R.id.contact_detail_layout_emails);

		// Fetch members of tagged contacts.
		mTaggedContactIds = ContactsUtil.getTaggedContacts(getActivity());
		Log.i("TAAG", "TaggedCOntactIDS: " + mTaggedContactIds);

		return detailView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh instance parses the String argument from newInstance; a recreated one reads the
		// Uri saved by onSaveInstanceState. Either path may pass null, which makes setContact
		// finish the activity.
		if (savedInstanceState == null) {
			// Initialize contact CursorAdapter (new instance)
			setContact(getArguments() != null ? Uri.parse(getArguments().getString(EXTRA_CONTACT_URI)) : null);
		} else {
			// Initialize contact CursorAdapter (exsisting instance)
			setContact((Uri) savedInstanceState.getParcelable(EXTRA_CONTACT_URI));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated when the fragment is recreated.
		outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (R.id.menu_edit_contact == item.getItemId()) {
			Intent editIntent = new Intent(Intent.ACTION_EDIT, mContactUri);
			editIntent.putExtra("finishActivityOnSaveCompleted", true);
			startActivity(editIntent);
			handled = true;
		} else if (R.id.menu_fav_contact == item.getItemId()) {
			// The Favorites item was selected, add or remove the contact as a favorite
			if (mContactId != -1) {
				// The new state is the inverse of the item's checked state: an unchecked item
				// writes STARRED = 1 to the row whose _ID equals mContactId, then shows as checked
				// with the important icon.
				try {
					// Figure out what the new favorite state is
					isContactFavorite = !item.isChecked();

					// Stars the contact if isContactFavorite is true, unstars it otherwise
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Contacts.STARRED, isContactFavorite ? 1 : 0);
					ContentResolver resolver = getActivity().getContentResolver();
					resolver.update(
							ContactsContract.Contacts.CONTENT_URI,
							values,
							ContactsContract.Contacts._ID + "= ?",
							new String[]{String.valueOf(mContactId)});

					// Sets the menu item active, and changes the icon
					item.setChecked(isContactFavorite);
					item.setIcon(item.isChecked() ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);
				} catch (SecurityException ex) {
					// The item's checked state and icon are set only after the update, so a
					// refused update leaves both as they were.
					DebugLog.e("SecurityException in loadInfo", ex);
				}
			}
			handled = super.onOptionsItemSelected(item);
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.contact_detail_menu, menu);
		mFavoriteMenu = menu.findItem(R.id.menu_fav_contact);

		// The menu may be built before or after the contact row loads; if before, the item starts
		// hidden and onLoadFinished shows it with the loaded state.
		if (mContactId != -1) {
			mFavoriteMenu.setChecked(isContactFavorite);
			mFavoriteMenu.setIcon(isContactFavorite ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);
		} else {
			mFavoriteMenu.setVisible(false);
		}
	}

	// Loader configuration
	public interface ContactDetailQuery {
		public final static int QUERY_ID = 1;
		public final static String[] PROJECTION = {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.STARRED
		};

		/**
		 * Column indexes into PROJECTION, so they must follow its order.
		 */
		int ID = 0;
		int DISPLAY_NAME = 1;
		int STARRED = 2;
	}

	public interface ContactDataQuery {
		/**
		 * Differs from ContactDetailQuery.QUERY_ID, so both loaders can run on the same
		 * LoaderManager and onLoadFinished can tell them apart.
		 */
		public final static int QUERY_ID = 4;
		public final static String[] PROJECTION = {
				ContactsContract.Data.MIMETYPE,
				ContactsContract.Data.DATA1,
				ContactsContract.Data.DATA2,
				ContactsContract.Data.DATA3,
				ContactsContract.Data.DATA4,
				ContactsContract.Data.DATA5
		};
		/**
		 * Keeps only phone, postal, email and Cherry mimetype rows; Cherry rows are loaded but
		 * match none of the branches in onLoadFinished.
		 */
		public final static String SELECTION = ContactsContract.Data.MIMETYPE +
				"=" + "'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' " +
				" OR " + ContactsContract.Data.MIMETYPE +
				"=" + "'" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "' " +
				" OR " + ContactsContract.Data.MIMETYPE +
				"=" + "'" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' " +
				" OR " +  ContactsContract.Data.MIMETYPE + "=" + "'" + cherryMime + "' " ;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than the two query ids returns null.
		CursorLoader cloader = null;
		switch (id) {
			case ContactDetailQuery.QUERY_ID:
				cloader = new CursorLoader(getActivity(),
						mContactUri,  // URI representing the contact
						ContactDetailQuery.PROJECTION,  // projection fields
						null, // selection criteria
						null, // selection args
						null // sort order
				);
				break;
			// Reads the contact's Data rows, ordered by MIMETYPE descending, so rows of the same
			// kind arrive together.
			case ContactDataQuery.QUERY_ID:
				cloader = new CursorLoader(getActivity(),
						Uri.withAppendedPath(mContactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
						ContactDataQuery.PROJECTION,  // projection fields
						ContactDataQuery.SELECTION, // selection criteria
						null,
						ContactsContract.Data.MIMETYPE + " DESC"
				);
		}
		return cloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Results are ignored once no contact is set.
		if (mContactUri != null) {
			switch (loader.getId()) {
				case ContactDetailQuery.QUERY_ID:
					// An empty cursor leaves the name, photo and star as they were.
					if (data.moveToFirst()) {
						mContactName.setText(data.getString(ContactDetailQuery.DISPLAY_NAME));
						mContactId = data.getLong(ContactDetailQuery.ID);

						// Try to load the high resolution display photo from the Contacts table
						Bitmap photo = ImageUtils.openDisplayPhoto(this.getActivity(), mContactId);

						// Before high resolution display photo was introduced with Android ICS (API 14),
						// the thumbnail was the largest possible resolution
						if (photo != null) {
							// Set the image if possible
							mContactImage.setImageBitmap(photo);
						} else {
							try {
								// Load the contact image asynchronously
								final Uri externalUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(mContactId));
								// Use of the imageview tag for the asynchronous image loader
								mContactImage.setTag(externalUri.toString());
								mMultiThreadUriImageLoader.loadImage(externalUri, mContactImage);
							} catch (SecurityException ex) {
								DebugLog.e("SecurityException in onLoadFinished", ex);
							}
						}

						// Extracts the starred (favorite) information
						isContactFavorite = data.getInt(ContactDetailQuery.STARRED) == 1;

						// Sets up the favorite action item in the options menu
						if (mFavoriteMenu != null) {
							mFavoriteMenu.setChecked(isContactFavorite);
							mFavoriteMenu.setIcon(isContactFavorite ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);
							mFavoriteMenu.setVisible(true);
						}
					}
					break;
				case ContactDataQuery.QUERY_ID:
					// An empty data cursor leaves the previous sections and their visibility
					// untouched.
					if (data.moveToFirst()) {
						// Clearing first keeps a reload, such as one started by restartLoader,
						// from appending to lines already shown.
						mAddressesDetailsLayout.clear();
						mPhoneDetailsLayout.clear();
						mEmailDetailsLayout.clear();

						// Hashmaps used to prevent inserting duplicates
						HashMap<String, ContactCherryNumber> cherryNumbers = new HashMap<String, ContactCherryNumber>();
						HashMap<String, ContactNumber> numbers = new HashMap<String, ContactNumber>();

						final int mimeColumnIndex = data.getColumnIndex(ContactsContract.Data.MIMETYPE);
						do {
							final String mime = data.getString(mimeColumnIndex);

							if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
								// The number is read through the generic DATA column that all data
								// kinds share.
								final String number = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));
								// For a tagged contact every phone row becomes a Cherry number and
								// any plain entry with the same text is dropped: rows A, A, B give
								// Cherry numbers A and B and no plain numbers. For an untagged
								// contact the same rows give plain numbers A and B, with the
								// second A skipped.
								if (mTaggedContactIds.containsKey(mContactUri.getLastPathSegment())) {
									if (!cherryNumbers.containsKey(number)) {
										cherryNumbers.put(number, new ContactCherryNumber(number, ""));
									}
									if (numbers.containsKey(number)) {
										numbers.remove(number);
									}
								}
								if (!numbers.containsKey(number) && !cherryNumbers.containsKey(number)) {
									// Phone.getTypeLabel turns the type code into a localized
									// label, using the row's custom label for the custom type.
									final int type = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
									final String typeLabel = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
									numbers.put(number, new ContactNumber(number,
											ContactsContract.CommonDataKinds.Phone.getTypeLabel(
													getResources(),
													type,
													typeLabel).toString()));
								}
							} else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
								managePostalAddress(data);
							} else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
								manageEmail(data);
							}
						} while (data.moveToNext());

						// Cherry numbers are added before plain ones; within each map the order is
						// HashMap order, not cursor order.
						for (ContactCherryNumber c : cherryNumbers.values()) {
							createUI(c);
						}
						for (ContactNumber c : numbers.values()) {
							createUI(c);
						}
						// Hide empty sections
						mAddressesDetailsLayout.setVisibility(mAddressesDetailsLayout.hasLines() ? View.VISIBLE : View.GONE);
						mPhoneDetailsLayout.setVisibility(mPhoneDetailsLayout.hasLines() ? View.VISIBLE : View.GONE);
						mEmailDetailsLayout.setVisibility(mEmailDetailsLayout.hasLines() ? View.VISIBLE : View.GONE);
					}
					break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Adds one line labelled by its postal type; rows with a null or empty address are skipped.
	 */
	private void managePostalAddress(Cursor data) {
		final int type = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
		final String typeLabel = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
		final String address = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));

		if (address != null && address.length() > 0) {
			mAddressesDetailsLayout.addLine(address,
					ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(
							getResources(),
							type,
							typeLabel).toString(),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Creates an Intent to start a Maps App when users clicks on the Postal Address
							Intent mapIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("geo:0,0?q=" + Uri.encode(v.getTag().toString())));
							// The clicked view's tag holds the address, encoded into a geo query.
							// The intent is resolved first, so a device without a maps app shows a
							// toast instead of failing with an ActivityNotFoundException.
							if (getActivity().getPackageManager().resolveActivity(mapIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
								startActivity(mapIntent);
							} else {
								Toast.makeText(getActivity(), "No intent found", Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}

	/**
	 * Adds a plain number with its type label. A click asks the shared CallManager for a dial
	 * intent; when that throws CallException, the exception's intent is started if it carries one.
	 */
	private void createUI(ContactNumber data) {
		if (data.number != null && data.number.length() > 0) {
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent dialIntent = BaseApplication.App.CallManager.makeCall(v.getTag().toString());
						getActivity().startActivity(dialIntent);
					} catch (CallException e) {
						if (e.getIntent() != null) getActivity().startActivity(e.getIntent());
					}
				}
			};
			mPhoneDetailsLayout.addLine(data.number, data.label, onClickListener);
		}
	}

	/**
	 * Uses the same dial handling as the plain overload, but the label is the number's state text
	 * (empty as built in onLoadFinished) and the line carries a presence icon.
	 */
	private void createUI(ContactCherryNumber data) {
		if (data.number != null && data.number.length() > 0) {
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent dialIntent = BaseApplication.App.CallManager.makeCall(v.getTag().toString());
						getActivity().startActivity(dialIntent);
					} catch (CallException e) {
						if (e.getIntent() != null) getActivity().startActivity(e.getIntent());
					}
				}
			};

			// The tagged map's Long for this contact is passed as text; Cherry numbers are only
			// built when that key is present.
			mPhoneDetailsLayout.addLine(data.number, data.state, onClickListener, getIconDrawableId(String.valueOf(mTaggedContactIds.get(mContactUri.getLastPathSegment()))), null);
		}
	}

	/**
	 * Holds a number and its type label until the phone section is built.
	 */
	private class ContactNumber {
		public String number;
		public String label;

		public ContactNumber(String cNumber, String cLabel) {
			number = cNumber;
			label = cLabel;
		}
	}

	/**
	 * Holds a tagged number and its state text until the phone section is built.
	 */
	private class ContactCherryNumber {
		public String number;
		public String state;

		public ContactCherryNumber(String cNumber, String cstate) {
			number = cNumber;
			state = cstate;
		}
	}

	/**
	 * Falls back to the platform icon when there is no MessageManager. Otherwise it turns the id
	 * into an XMPP account name and shows online only for a presence of type available, and
	 * offline for a null or any other presence.
	 */
	private int getIconDrawableId(String enduserId) {
		int ret;
		if (BaseApplication.App.MessageManager == null) {
			ret = R.drawable.ic_platform;
		} else {
			String username = ContactsUtil.createXmppAccountFromEnduserId(enduserId);
			Presence p = BaseApplication.App.MessageManager.getPresence(username);
			ret = (p != null && p.getType() == Presence.Type.available) ? R.drawable.ic_presencing_online : R.drawable.ic_presencing_offline;
		}
		return ret;
	}

	private void manageEmail(Cursor data) {
		// The email reuses the StructuredPostal generic column names.
		final int type = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
		final String typeLabel = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
		final String email = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA));

		// Null or empty addresses add no line.
		if (email != null && email.length() > 0) {
			mEmailDetailsLayout.addLine(email,
					ContactsContract.CommonDataKinds.Email.getTypeLabel(
							getResources(),
							type,
							typeLabel).toString(),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag holds the address, sent as a mailto URI through a chooser.
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", v.getTag().toString(), null));
							startActivity(Intent.createChooser(emailIntent, "Send email..."));
						}
					});
		}
	}
}
