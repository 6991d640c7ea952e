/*
 * Narrows the shared contacts screen to the Cherry-filtered list with no add button, and follows
 * sync status from the default EventBus while resumed: a start hands the provider a loader reset,
 * and a completion refreshes it.
 */
package be.mt.corelib.fragment;

import android.view.View;
import android.widget.Button;

import be.mt.cherry.contacts.AllContactsViewProvider;
import be.mt.cherry.contacts.ContactsCursorLoader;
import be.mt.corelib.manager.TaggingManager;

import de.greenrobot.event.EventBus;

public class CherryContactsFragment extends ContactsFragment {
	private EventBus mEventBus = EventBus.getDefault();

	@Override
	protected void configureAddContactButton(Button buttonAddContact) {
		buttonAddContact.setVisibility(View.GONE);
	}

	@Override
	protected AllContactsViewProvider getContactsViewProvider() {
		return new AllContactsViewProvider(ContactsCursorLoader.ContactFilterType.FILTER_CHERRY);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sticky, so a sync that completed while the fragment was paused refreshes the list now.
		mEventBus.registerSticky(this);

		// When the shared flag says a sync is already running, the start handling is replayed
		// directly, so the list shows the running state whatever the bus delivers on registration.
		if (TaggingManager.SYNC_IN_PROGRESS) {
			onEventMainThread(TaggingManager.Status.STARTED);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mEventBus.unregister(this);
	}

	/**
	 * Invoked by EventBus on the main thread for each Status event while registered; statuses
	 * other than these two are ignored.
	 */
	public void onEventMainThread(TaggingManager.Status status) {
		switch (status) {
			case STARTED:
				mProvider.onLoaderReset(null);
				break;
			case COMPLETED:
				mProvider.refresh();
				break;
		}
	}
}
