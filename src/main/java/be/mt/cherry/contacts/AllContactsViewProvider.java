/*
 * Builds a contacts list screen fed by a cursor loader and handles taps on its rows. getView
 * inflates the layout, wires the adapter and listeners, and starts loader 0. onCreateLoader then
 * builds the query from the filter and search text, and onLoadFinished swaps the cursor in and
 * toggles the spinner, empty label and list. filter and refresh restart the same loader. A tapped
 * contact is either forwarded (while SelectForwardContactActivity is running), opened in a detail
 * screen, or called, and contacts with several distinct numbers get a picker dialog first. getView
 * must run before refresh, which uses the loader manager and adapter it sets.
 */
package be.mt.cherry.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.activity.ContactDetailActivity;
import be.mt.corelib.activity.SelectForwardContactActivity;
import be.mt.corelib.activity.StartCallActivity;
import be.mt.corelib.adapter.ContactsWithIndexHeaderAdapter;
import be.mt.corelib.adapter.PhoneNumberAdapter;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.manager.TaggingManager;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogUtil;
import be.mt.corelib.widget.preference.ForwardCallPreference;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AllContactsViewProvider implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code passed to startActivityForResult when a call is started from this list.
     */
    public final static int REQUEST_CODE_CONTACTS_VIEW_PROVIDER = 10;
    // These are the Contacts rows that we will retrieve
    private final String[] CONTACTS_SUMMARY_PROJECTION =
            new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.CONTACT_STATUS, ContactsContract.Contacts.CONTACT_PRESENCE,
                    ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.LOOKUP_KEY};
    protected FragmentActivity context;
    /**
     * FILTER_FAVOURITES swaps in a starred-only selection, and FILTER_CHERRY keeps the loading
     * state shown while a tagging sync runs. The value is also handed to ContactsCursorLoader.
     */
    private ContactsCursorLoader.ContactFilterType mFilter;
    private ContactsWithIndexHeaderAdapter adapter;
    private ListView list;
    private View emptyLabel;
    private ProgressBar mLoadingSpinner;
    private TextView mLoadingText;
    private LoaderManager lMgr;
    /**
     * Search text matched as a substring of the display name; null or empty means no name filter.
     */
    private String mQuery;

    /**
     * @param filter Filter the content to show
     */
    public AllContactsViewProvider(ContactsCursorLoader.ContactFilterType filter) {
        mFilter = filter;
    }

    /**
     * @param context       Context of the activity
     * @param lMgr          Activity's loader manager
     * @param layoutParent  The parent layout
     */
    public View getView(FragmentActivity context, LoaderManager lMgr, ViewGroup layoutParent,
                        int loader_id) {

        // The activity is kept for the click handlers, the dialogs and the loader, so every other
        // method depends on getView having run.
        this.context = context;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.contactsactivity, layoutParent, false);

        list = (ListView) view.findViewById(android.R.id.list);
        emptyLabel = view.findViewById(android.R.id.empty);
        mLoadingSpinner = (ProgressBar) view.findViewById(R.id.list_load);
        // If the id cannot be resolved at runtime, the error is ignored and mLoadingText stays
        // null; this is why the loader callbacks check it for null.
        try {
            mLoadingText = (TextView) view.findViewById(R.id.tv_list_load);
        } catch (NoSuchFieldError ignore) {
        }
        // The adapter starts with no cursor and receives one in onLoadFinished.
        adapter =
                new ContactsWithIndexHeaderAdapter(context, android.R.layout.simple_list_item_1, null,
                        CONTACTS_SUMMARY_PROJECTION, new int[]{android.R.id.text1}, 0);
        adapter.setSortedColumn("DISPLAY_NAME_WITHOUT_PREFIX");

        list.setFastScrollEnabled(true);
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns its cursor moved to the tapped row, so the columns below are
                // read from that contact.
                Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor != null) {
                    if (SelectForwardContactActivity.IS_RUNNING) {
                        //We are in Contact selection dialog i.e. We are selecting a contact to forward when all the lines are busy
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String contactLookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        Cursor phoneNumbers = getPhoneNumbers(contactId);
                        // The dialog is skipped when there is one row, or when all rows are the
                        // same number once separators are stripped. hasOnlyDuplicateNumbers moves
                        // the cursor past the last row, so moveToFirst is needed before reading.
                        if ((phoneNumbers.getCount() == 1) || hasOnlyDuplicateNumbers(phoneNumbers)) {
                            phoneNumbers.moveToFirst();
                            String phoneNumber = phoneNumbers.getString(phoneNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                            // The cursor is closed here, whereas on the dialog path it stays open
                            // because the dialog's adapter reads from it.
                            phoneNumbers.close();
                            cacheForwardDetailsAndLaunchCloseIntent(phoneNumber, cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                        } else {
                            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            showPhoneNumberDialog(contactId, contactName, phoneNumbers, contactLookupKey);
                        }
                    } else if (context.getResources().getBoolean(R.bool.config_feature_contact_detail_screen_enabled)) {
                        // The detail screen receives the contact URI as a string in the
                        // "contact_uri" extra, built from the contact id.
                        Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        Intent i = new Intent(AllContactsViewProvider.this.context, ContactDetailActivity.class);
                        String s = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId).toString();
                        i.putExtra("contact_uri", s);
                        AllContactsViewProvider.this.context.startActivity(i);
                    } else {
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String contactLookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        Cursor phoneNumbers = getPhoneNumbers(contactId);
                        if ((phoneNumbers.getCount() == 1) || hasOnlyDuplicateNumbers(phoneNumbers)) {
                            // On this path fireCallIntent reads the first row and closes the
                            // cursor.
                            fireCallIntent(phoneNumbers, contactLookupKey);
                        } else {
                            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            showPhoneNumberDialog(contactId, contactName, phoneNumbers, contactLookupKey);
                        }
                    }
                }
            }
        });
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard. Returning false lets the list still
                // handle the touch for scrolling and clicks.
                hideSoftKeyboard();
                return false;
            }
        });

        this.lMgr = lMgr;
        // Id 0 is used here whatever loader_id is passed, and filter and refresh restart that same
        // id.
        this.lMgr.initLoader(0, null, this);

        return view;
    }


    /**
     * Reads every row from the cursor's current position onward and strips separators, so "0470-12
     * 34 56" and "0470123456" both become "0470123456". It returns true only for exactly one
     * distinct value; zero rows gives false. The cursor is left past its last row.
     */
    private boolean hasOnlyDuplicateNumbers(Cursor phoneNumbers) {
        List<String> numbers = new ArrayList<String>();
        while (phoneNumbers.moveToNext()) {
            String number = PhoneNumberUtils.stripSeparators(phoneNumbers.getString(phoneNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)));
            numbers.add(number);
        }
        HashSet<String> numbersSet = new HashSet<String>(numbers);
        if (numbersSet.size() == 1) {
            return true;
        }
        return false;
    }

    /**
     * An enduser id is looked up only when presencing or incoming VoIP is enabled, and only on an
     * exact string match of the number in the tagged identity map. Otherwise null is passed to
     * StartCallActivity.
     */
    private void call(String number, String lookupkey) {
        String enduser_id = null;
        if (context.getResources().getBoolean(R.bool.config_feature_presencing) || context.getResources().getBoolean(R.bool.config_feature_incoming_voip)) {
            HashMap<String, Long> nbs = ContactsUtil.getTaggedIdentityValues(context);
            if (nbs.containsKey(number)) {
                enduser_id = nbs.get(number).toString();
            }
        }
        Intent intent = StartCallActivity.getIntent(context, null, number, enduser_id, lookupkey);
        context.startActivityForResult(intent, REQUEST_CODE_CONTACTS_VIEW_PROVIDER);
    }

    /**
     * Calls the first row's number and closes the cursor, which the caller must not use afterward.
     */
    private void fireCallIntent(Cursor phoneNumbers, String contactLookupKey) {
        phoneNumbers.moveToFirst();
        String phoneNumber = phoneNumbers.getString(phoneNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
        call(phoneNumber, contactLookupKey);
        phoneNumbers.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loader_id, Bundle extras) {
        // Default selection is contacts with a non-null, non-empty display name and at least one
        // phone number.
        String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";

        // Favourites replaces the whole default selection, so its only condition is STARRED = 1.
        if (mFilter == ContactsCursorLoader.ContactFilterType.FILTER_FAVOURITES) {
            selection = ContactsContract.Contacts.STARRED + " = 1";
        }

        if (!TextUtils.isEmpty(mQuery)) {
            // The text is wrapped in % wildcards and quoted by sqlEscapeString, which doubles
            // single quotes. For example, o'b becomes '%o''b%' and is appended with AND.
            String query = "%" + mQuery + "%";
            query = DatabaseUtils.sqlEscapeString(query);
            selection = selection + " AND (" + ContactsContract.Contacts.DISPLAY_NAME + " like " + query + ")";
        }

        // Rows are sorted by display name in localized ascending order.
        return new ContactsCursorLoader(this.context, ContactsContract.Contacts.CONTENT_URI,
                CONTACTS_SUMMARY_PROJECTION, selection, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC",
                mFilter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // While a Cherry-filtered list is syncing, the loading state is shown and the method
        // returns without giving the new cursor to the adapter.
        if ((mFilter == ContactsCursorLoader.ContactFilterType.FILTER_CHERRY) && TaggingManager.SYNC_IN_PROGRESS) {
            mLoadingSpinner.setVisibility(View.VISIBLE);
            if (mLoadingText != null)
                mLoadingText.setVisibility(View.VISIBLE);
            emptyLabel.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            return;
        } else if (mLoadingText != null)
            mLoadingText.setVisibility(View.GONE);

        // A null cursor clears the adapter and shows the empty label.
        if (cursor == null) {
            emptyLabel.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            mLoadingSpinner.setVisibility(View.GONE);
            adapter.changeCursor(null);
        } else {
            // changeCursor closes the adapter's previous cursor. The list is shown only when the
            // new cursor has rows.
            adapter.changeCursor(cursor);
            if (cursor.getCount() == 0) {
                emptyLabel.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            } else {
                emptyLabel.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
            mLoadingSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // The adapter drops the cursor being reset, and the loading state is shown until the next
        // load finishes.
        adapter.changeCursor(null);
        mLoadingSpinner.setVisibility(View.VISIBLE);
        emptyLabel.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        if (mLoadingText != null)
            mLoadingText.setVisibility(View.VISIBLE);
    }

    /**
     * If called before getView, the query is only stored and takes effect when the loader is first
     * created.
     */
    public void filter(String query) {
        mQuery = query;
        if (lMgr != null)
            lMgr.restartLoader(0, null, this);
    }

    /**
     * Refreshes the adapter's tagged contacts before reloading; lMgr and adapter must already be
     * set by getView.
     */
    public void refresh() {
        adapter.refreshTaggedContacts(context);
        lMgr.restartLoader(0, null, this);
    }

    /**
     * Returns each phone row of the contact, with DATA1 as the number and DATA2 as the type. The
     * contact id is concatenated into the selection, and the caller owns the returned cursor.
     */
    private Cursor getPhoneNumbers(String contactId) {
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DATA1, ContactsContract.CommonDataKinds.Phone.DATA2};
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, null, null);
        return cursor;
    }

    /**
     * The local list and adapter shadow the fields of the same names. Picking a number forwards to
     * it or calls it, following the same IS_RUNNING check as the row click.
     */
    private void showPhoneNumberDialog(final String contactId, final String contactName, Cursor items, final String contactLookupKey) {
        AlertDialog.Builder builder = DialogUtil.getBuilder(context);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogview = inflater.inflate(R.layout.list_dialog, null);

        ListView list = (ListView) dialogview.findViewById(R.id.list_dialog_list);
        final PhoneNumberAdapter adapter = new PhoneNumberAdapter(context, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get the cursor from the adapter
                Cursor cur = (Cursor) adapter.getItem(position);
                String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                if (SelectForwardContactActivity.IS_RUNNING) {
                    cacheForwardDetailsAndLaunchCloseIntent(number, contactName);
                } else {
                    call(number, contactLookupKey);
                }
            }
        });

        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setTitle(contactName);
        builder.setView(dialogview);

        builder.show();
    }

    /**
     * Normalises the number to digits without a leading + or 00. For example, "0470 12 34 56" has
     * no prefix, so it is parsed as Belgian, formatted as E.164 "+32470123456" and stripped to
     * "32470123456". If parsing fails, the digits-only string is kept.
     */
    private void cacheForwardDetailsAndLaunchCloseIntent(String number, String contactName) {
        final ForwardCallPreference pref = new ForwardCallPreference(context);
        String forwardNumber = PhoneNumberUtils.stripSeparators(number);

        if (forwardNumber.startsWith("+") || forwardNumber.startsWith("00")) {
            //do nothing.
        } else {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                forwardNumber = forwardNumber.replaceAll("[^0-9]", ""); // strip all non numerical characters
                Phonenumber.PhoneNumber nrProto = phoneUtil.parse(forwardNumber, "BE");
	            forwardNumber = phoneUtil.format(nrProto, PhoneNumberUtil.PhoneNumberFormat.E164).replaceAll("\\+", "");
            } catch (NumberParseException e) {
                DebugLog.e("NumberParseException was thrown in getIdentitiesFromAddressBook: " + e.toString());
            }
        }

	    // Numbers that already had a prefix lose it here: "+32470123456" or "0032470123456" become
	    // "32470123456".
	    if (forwardNumber.startsWith("+")) {
		    forwardNumber = forwardNumber.substring(1);
	    }

	    if (forwardNumber.startsWith("00")) {
		    forwardNumber = forwardNumber.substring(2);
	    }

        // The number and name are cached in preferences before forwarding is requested.
        pref.setCachedForwardNumber(context, forwardNumber);
        pref.setCachedContactName(context, contactName);

        final String numberToForward = forwardNumber;
        // Forwarding is enabled on a new thread because the call can throw IOException. A failure
        // is only logged, and the activity below is launched without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseApplication.App.ServicePreferenceManager.enableCallForwarding(numberToForward);
                } catch (IOException e) {
                    DebugLog.e("Couldn't enable call forwarding", e);
                }
            }
        }).start();
        // REORDER_TO_FRONT brings the existing SelectForwardContactActivity forward, and the extra
        // asks it to close itself.
        Intent i = new Intent(context, SelectForwardContactActivity.class);
        i.putExtra("SelectForwardContactActivity.EXTRA_CLOSE_SELF", true);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(i);
    }

    private void hideSoftKeyboard() {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's decor view so that whichever view holds focus
        // loses the keyboard.
        im.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 2);
    }

}
