/*
 * Lists contacts through an AllContactsViewProvider added to the inflated layout, with a search
 * view in the options menu that filters the provider as the text changes. Subclasses change the
 * filter and the add-contact button through the two protected hooks that onCreateView calls. The
 * query text is saved in onPause and put back into the search view shortly after onResume. While
 * presencing is enabled by configuration, a presence listener refreshes the list adapter's tagged
 * contacts on the UI thread.
 */
package be.mt.corelib.fragment;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import be.mt.cherry.R;
import be.mt.cherry.contacts.AllContactsViewProvider;
import be.mt.cherry.contacts.ContactsCursorLoader;
import be.mt.corelib.adapter.ContactsWithIndexHeaderAdapter;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.messaging.PresenceListener;

public class ContactsFragment extends Fragment {
	/**
	 * Created in onCreateView and null until then, which filter checks for.
	 */
	protected AllContactsViewProvider mProvider;
	private SearchView searchView;
	/**
	 * Search text captured in onPause and replayed after onResume.
	 */
	private CharSequence mQuery;
	/**
	 * True while a non-empty filter is applied, so clearing the text resets the provider once
	 * instead of on every empty change.
	 */
	private boolean isFiltered;

	public ContactsFragment() {
	}

	/**
	 * Does nothing once the fragment is detached or its view is gone; otherwise it moves the work
	 * to the UI thread.
	 */
	private final PresenceListener mPresenceListener = new PresenceListener() {

		@Override
		public void onPresenceChanged() {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Refresh, with the contacts tagged since the list was made
						View root = getView();
						if (root == null) {
							return;
						}
						ListView listView = (ListView) root.findViewById(android.R.id.list);
						// Assumes the list's adapter is a ContactsWithIndexHeaderAdapter.
						ContactsWithIndexHeaderAdapter bd = ((ContactsWithIndexHeaderAdapter) listView.getAdapter());
						bd.refreshTaggedContacts(activity);
						bd.notifyDataSetChanged();
					}
				});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// allow fragment to interact with the user interface (menu)
		setHasOptionsMenu(true);

		isFiltered = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// add delay to assure that re-calling of setQuery creates a new query
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mQuery != null && !TextUtils.isEmpty(mQuery)) {
					// Re-expand the query in the search view
					setSearchQuery(mQuery);
				}
			}
		}, 200L);

		// Presence is wired only when the feature flag is set, and the listener is added on every
		// resume.
		if (getResources().getBoolean(R.bool.config_feature_presencing)) {
			BaseApplication.App.MessageManager.setEnabled(true);
			BaseApplication.App.MessageManager.addPresenceListener(mPresenceListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The query is saved, and the listener removed, only when a search view exists, that is
		// after the options menu was created.
		if (searchView != null) {
			mQuery = searchView.getQuery();

			if (getResources().getBoolean(R.bool.config_feature_presencing)) {
				BaseApplication.App.MessageManager.removePresenceListener(mPresenceListener);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View view = inflater.inflate(R.layout.contactsbase, container, false);

		LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.layout_main);
		Button buttonAddContact = (Button) view.findViewById(R.id.button_add_contact);
		// When the add action sits in the action bar, the in-layout button is hidden and the
		// subclass hook is not called.
		if (getResources().getBoolean(R.bool.config_feature_add_contact_in_actionbar)) {
			buttonAddContact.setVisibility(View.GONE);
		} else {
			configureAddContactButton(buttonAddContact);
		}

		// The provider must exist before getView is called; its view goes in at index 0 of the
		// main layout.
		mProvider = getContactsViewProvider();
		mainLayout.addView(mProvider.getView(getActivity(), getLoaderManager(), mainLayout, 0));

		return view;
	}

	/**
	 * Default hook: the button opens the system insert-contact screen.
	 */
	protected void configureAddContactButton(Button buttonAddContact) {
		buttonAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Add contact
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				startActivity(addContactIntent);
			}
		});
	}

	/**
	 * Default hook: the unfiltered contact list.
	 */
	protected AllContactsViewProvider getContactsViewProvider() {
		return new AllContactsViewProvider(ContactsCursorLoader.ContactFilterType.FILTER_ALL);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacts_menu, menu);
		MenuItem item = menu.findItem(R.id.search_contacts);
		searchView = (SearchView) MenuItemCompat.getActionView(item);
		if (searchView != null) {
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
			// Searchable configuration is attached only when the activity declares one.
			if (info != null) {
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(final String newText) {
					// A change while the view is collapsed clears leftover text instead of
					// filtering.
					if (searchView.isIconified()) {
						if (!TextUtils.isEmpty(searchView.getQuery())) {
							searchView.setQuery("", false);
						}
					} else {
						filter(newText);
					}

					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submit only hides the keyboard, since filtering already follows each text
					// change.
					hideSoftKeyboard();
					return true;
				}
			});
		}
	}

	/**
	 * Empty text collapses and clears the view; other text expands it and sets the query without
	 * submitting.
	 */
	private void setSearchQuery(final CharSequence query) {
		if (searchView != null) {
			if (TextUtils.isEmpty(query)) {
				searchView.onActionViewCollapsed();
				searchView.setQuery("", false);
			} else {
				searchView.onActionViewExpanded();
				searchView.setQuery(query, false);
			}
		}
	}

	/**
	 * Empty text is passed on only after a non-empty filter. For example, "an" filters and sets
	 * isFiltered, then "" resets the provider once and clears the flag, and a further "" is
	 * ignored.
	 */
	public void filter(String filter) {
		if (isFiltered || !TextUtils.isEmpty(filter)) {
			if (mProvider != null) {
				mProvider.filter(filter);
				isFiltered = TextUtils.isEmpty(filter) ? false : true;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.search_contacts) {
			// Search is handed to the activity's own search request.
			handled = getActivity().onSearchRequested();
		} else if (item.getItemId() == R.id.add_contact) {
			// Add contact
			Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			startActivity(addContactIntent);
			handled = super.onOptionsItemSelected(item);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Hides the keyboard using the token of the activity window's decor view.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
