/*
 * Contact list limited to favourites: it gives the ContactsFragment base an
 * AllContactsViewProvider filtered by FILTER_FAVOURITES and hides the add-contact button.
 */
package be.mt.corelib.fragment;

import android.view.View;
import android.widget.Button;

import be.mt.cherry.contacts.AllContactsViewProvider;
import be.mt.cherry.contacts.ContactsCursorLoader;

public class FavouritesFragment extends ContactsFragment {

    @Override
    protected AllContactsViewProvider getContactsViewProvider() {
        return new AllContactsViewProvider(ContactsCursorLoader.ContactFilterType.FILTER_FAVOURITES);
    }

    @Override
    protected void configureAddContactButton(Button addContactButton) {
        addContactButton.setVisibility(View.GONE);
    }

}
