/*
 * Lists phone-book contacts from a cursor, with a letter header row inserted before each group of
 * contacts that share an index section, and acts as the list's SectionIndexer for fast scrolling.
 * changeCursor builds the section maps on a worker thread and posts them back to the handler
 * thread, where they are installed together with the cursor; until then getCount reports zero. A
 * list position is turned into a cursor position by subtracting the number of header rows that
 * come before that row's section. Contact rows found in the tagged-contact map also get a presence
 * icon taken from the XMPP presence held by the application's message manager.
 */
package be.mt.corelib.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.contacts.ContactsUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.MultiThreadUriImageLoader;
import be.mt.corelib.widget.SimpleQuickContactBadge;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.Presence;

public class ContactsWithIndexHeaderAdapter extends SimpleCursorAdapter implements SectionIndexer
{
    private static final int TYPE_NORMAL    = 0;
    private static final int TYPE_HEADER    = 1;
    private static final int TYPE_COUNT     = 2;

    private AlphabetIndexer             mAlphaIndexer;
    private LayoutInflater              mInflater;
    /**
     * Maps each used section number to the list position of its header row, which is the section's
     * first cursor position plus the number of headers before it.
     */
    private Map<Integer, Integer>       mSectionToPosition;
    /**
     * Maps each used section number to how many header rows come before it, which equals its rank
     * among the used sections; subtracting this, plus one for the section's own header, turns a
     * list position into a cursor position.
     */
    private Map<Integer, Integer>       mSectionToOffset;
    /**
     * Static, so each new adapter replaces the image loader that all instances share.
     */
    private static MultiThreadUriImageLoader mMultiThreadUriImageLoader;
    /**
     * Keyed by contact id string; the value is passed on as an end-user id when a contact does not
     * have several end-user ids.
     */
    private HashMap<String, Long> mTaggedContactIds;
    /**
     * Read only when a cursor's index is built, so a change takes effect from the next
     * changeCursor call.
     */
    private String mSortedColumn = ContactsContract.Contacts.DISPLAY_NAME;
    /**
     * Created on the constructing thread, so index results are installed through that thread's
     * looper.
     */
    private Handler mHandler = new Handler();
    // incremented for every requested cursor, so only the latest request is installed
    private final AtomicInteger mCursorGeneration = new AtomicInteger();

    // the available values for the alphabet, without the leading '#'
    private static final String ALPHABET_INDEXER_SOURCE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // used to keep track of section values in the alphabet that are actually used in the phone book
    private int[] mUsedSectionNumbers;

    private Context mContext;

    /**
     * The superclass gets the cursor at once, but getCount stays zero until the changeCursor call
     * below has built and installed the index; tagged contacts are loaded first so the first bind
     * can already show presence icons.
     */
    public ContactsWithIndexHeaderAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
    {
        super(context, layout, c, from, to, flags);
        mContext = context;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMultiThreadUriImageLoader = new MultiThreadUriImageLoader(context.getContentResolver());

        refreshTaggedContacts(context);
        changeCursor(c);
    }

    public void refreshTaggedContacts(Context context)
    {
        mTaggedContactIds = ContactsUtil.getTaggedContacts(context);
    }

    @Override
    public void changeCursor(final Cursor newCursor)
    {
        // A null cursor is ignored, and the current cursor and index stay in place.
        if(newCursor != null)
        {
            // Each request takes a new generation number, and a result is thrown away on arrival
            // if its number is no longer the latest.
            final int generation = mCursorGeneration.incrementAndGet();
            //start a new thread to build the section index
            Thread workerThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Built on the worker thread; the indexer and prepareAlphabetIndexer move the
                    // new cursor while the adapter is not yet showing it.
                    AlphabetIndexer alphaIndexer =
                            new CustomAlphabetIndexer(newCursor,
                                    newCursor.getColumnIndex(mSortedColumn),
                                    prepareAlphabetIndexer(newCursor));

                    // A TreeMap, so the key set is walked in ascending section order, which the
                    // offset loop below relies on.
                    final Map<Integer, Integer> sectionToPosition = new TreeMap<Integer, Integer>();
                    Map<Integer, Integer> sectionToOffset = new HashMap<Integer, Integer>();

                    // map each section to the first cursor position belonging to it
                    for (int i = newCursor.getCount() - 1; i >= 0; i--) {
                        // The loop runs from the last row down and each put overwrites the one
                        // before, so the smallest position of each section is what remains.
                        sectionToPosition.put(alphaIndexer.getSectionForPosition(i), i);
                    }

                    int idx = 0;
                    // One header per used section; the array is filled in ascending order and is
                    // searched by getSectionForPosition and getPositionForSection.
                    final int[] usedSectionNumbers = new int[sectionToPosition.keySet().size()];
                    for (Integer section : sectionToPosition.keySet()) {
                        sectionToOffset.put(section, idx);
                        usedSectionNumbers[idx] = section; //keep track of sections used...
                        idx++;
                        // Shifts each first position by the number of headers before it. Example:
                        // rows Anna, Alex, Bob give sections {A:0, B:2}, offsets {A:0, B:1} and
                        // header positions {A:0, B:3}, so the list reads header A, Anna, Alex,
                        // header B, Bob.
                        sectionToPosition.put(section, sectionToPosition.get(section) + sectionToOffset.get(section));
                    }

                    // The maps reach the adapter's fields only through this post, so they change
                    // on the handler thread in the same step as the cursor.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A newer request has started, so this result is dropped; its cursor
                            // is closed unless the adapter is already showing it, as when the
                            // constructor passed the same cursor to the superclass.
                            if (generation != mCursorGeneration.get())
                            {
                                // a newer cursor was requested meanwhile
                                if (newCursor != getCursor()) newCursor.close();
                                return;
                            }
                            // All four fields are set before the cursor swap notifies observers,
                            // so the list sees a matching index on its next layout.
                            mAlphaIndexer = alphaIndexer;
                            mSectionToPosition = sectionToPosition;
                            mSectionToOffset = sectionToOffset;
                            mUsedSectionNumbers = usedSectionNumbers;

                            // The superclass closes the cursor shown before when it differs from
                            // this one.
                            ContactsWithIndexHeaderAdapter.super.changeCursor(newCursor);
                        }
                    });
                }
            });

            workerThread.start();
        }
    }

    /**
     * The cursor given later must be sorted by this column, as AlphabetIndexer assumes a sorted
     * column.
     */
    public void setSortedColumn(String sortBy)
    {
        this.mSortedColumn = sortBy;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position is a header row when it appears as a value in mSectionToPosition.
        int type = getItemViewType(position);

        if(convertView == null)
        {
            switch (type) {
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.favourite_header, parent, false);
                    convertView.setTag(new ContactHeaderHolder(convertView));
                    // The header text is the indexer's section label, e.g. "B", for the section
                    // this list position falls in.
                    fillHeader((String) getSections()[getSectionForPosition(position)], convertView);
                    break;
                case TYPE_NORMAL:
                    convertView = mInflater.inflate(R.layout.favourite_item, parent, false);
                    convertView.setTag(new ContactHolder(convertView));
                    // Subtracts the headers before this section and the section's own header.
                    // Example, with the layout above: position 4 is in B, whose offset is 1,
                    // giving cursor row 4 - 1 - 1 = 2 (Bob).
                    int cursorPos = position - mSectionToOffset.get(getSectionForPosition(position)) - 1;
                    // Keeps the cursor index from going below zero.
                    if(cursorPos <= 0) cursorPos = 0;
                    getCursor().moveToPosition(cursorPos);

                    fillItem(getCursor(), convertView);
                    break;
            }
        }
        else
        {
            // A recycled view already carries the holder for its own type, because
            // getViewTypeCount makes the list recycle views by type; only the content is refilled.
            switch (type) {
                case TYPE_HEADER:
                    fillHeader((String) getSections()[getSectionForPosition(position)], convertView);
                    break;
                case TYPE_NORMAL:
                    int cursorPos = position - mSectionToOffset.get(getSectionForPosition(position)) - 1;
                    if(cursorPos <= 0) cursorPos = 0;
                    getCursor().moveToPosition(cursorPos);

                    fillItem(getCursor(), convertView);
                    break;
            }
        }


        return convertView;
    }

    /**
     * Picks a presence icon for one end-user id: the platform icon when there is no message
     * manager, offline when no presence is known, and otherwise an icon from the presence mode or,
     * if there is no mode, from its type.
     */
    public static int getIconDrawableId(String enduserId)
    {
        int iconResId;
        if (BaseApplication.App.MessageManager == null)
        {
            iconResId = R.drawable.ic_platform;
        }
        else
        {
            String pContact = ContactsUtil.createXmppAccountFromEnduserId(enduserId);
            Presence prc = BaseApplication.App.MessageManager.getPresence(pContact);

            if (prc != null)
            {
                Presence.Mode prMode = prc.getMode();

                // The mode takes precedence: available shows online, dnd shows busy and every
                // other mode shows offline.
                if(prMode != null){
                    switch(prMode){
                        case available:
                            iconResId = R.drawable.ic_presencing_online;
                            break;
                        case dnd:
                            iconResId = R.drawable.ic_presencing_busy;
                            break;
                        default:
                            iconResId = R.drawable.ic_presencing_offline;
                            break;
                    }
                } else {
                    // Without a mode, only the available type counts as online.
                    Presence.Type prType = prc.getType();

                    if (prType != null)
                    {
                        switch(prType) {
                            case available:
                                iconResId = R.drawable.ic_presencing_online;
                                break;
                            default:
                                iconResId = R.drawable.ic_presencing_offline;
                                break;
                        }
                    } else
                    {
                        // A presence with neither a mode nor a type is shown as online.
                        iconResId = R.drawable.ic_presencing_online;
                    }
                }
            }
            else
            {
                iconResId = R.drawable.ic_presencing_offline;
            }
        }

        return iconResId;
    }

    /**
     * Returns online as soon as any id is online, and otherwise the icon of the last id. Example:
     * a busy id followed by an offline id gives offline. An empty array gives the platform icon.
     */
    public static int getIconDrawableId(String[] enduserIds)
    {
        int mostAvailablePresenceResId = R.drawable.ic_platform;
        int resId;

        for(String enduserId : enduserIds)
        {
            resId = getIconDrawableId(enduserId);
            if(resId == R.drawable.ic_presencing_online)
            {
                mostAvailablePresenceResId = resId;
                break;
            }

            mostAvailablePresenceResId = resId;
        }

        return mostAvailablePresenceResId;
    }

    /**
     * Fills a contact row from the cursor row the caller has already moved to.
     */
    private void fillItem(Cursor cursor, View listItem)
    {
        ContactHolder holder = (ContactHolder)listItem.getTag();

        // Cleared first so a recycled row does not keep showing the previous contact's picture or
        // name.
        holder.badge.resetImage();
        holder.call_info_name.setText("");

        final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        final String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

        // Only tagged contacts get a presence icon; all others hide it, so a recycled row never
        // keeps an old icon.
        if(mTaggedContactIds != null && mTaggedContactIds.containsKey(contactId))
        {
            String[] endUserIds = ContactsUtil.getEndUserIdsByContactId(mContext, contactId);

            // With several end-user ids the combined icon is used; otherwise the id stored in the
            // tagged map decides the icon.
            if(endUserIds != null && endUserIds.length > 1)
            {
                int iconResId = getIconDrawableId(endUserIds);
                holder.call_icon.setImageResource(iconResId);
            }
            else
            {
                int iconResId = getIconDrawableId(String.valueOf(mTaggedContactIds.get(contactId)));
                holder.call_icon.setImageResource(iconResId);
            }

            holder.call_icon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.call_icon.setVisibility(View.GONE);
        }

        if(displayName != null)
            holder.call_info_name.setText(displayName);

        try {
            if(contactId != null) {
                // The badge tag records the contact URI the image is requested for before the load
                // starts.
                Uri u = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                holder.badge.setTag(u.toString());
                mMultiThreadUriImageLoader.loadImage(u, holder.badge);
            }
        }
        catch(SecurityException ex)
        {
            // A SecurityException from loading is logged and swallowed, so the row still shows its
            // name and icon.
            DebugLog.e("SecurityException in fillItem", ex);
        }

        // A click opens the contact in the system contacts viewer; FLAG_ACTIVITY_NEW_TASK is
        // needed when mContext is not an Activity.
        if(mContext.getResources().getBoolean(R.bool.config_feature_contact_badge_enabled)) {
                holder.badge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                        intent.setData(uri);
                        mContext.startActivity(intent);

                    }
                });
            }
            else
            {
                // With the feature turned off, the badge does not react to taps.
                holder.badge.setClickable(false);
            }
    }

    private void fillHeader(String headerName, View listItem)
    {
        ContactHeaderHolder holder = (ContactHeaderHolder)listItem.getTag();
        holder.header.setText(headerName);
        holder.header.setVisibility(View.VISIBLE);
    }

    @Override
    public Object getItem(int position)
    {
        // Uses the same list-to-cursor mapping as getView, but without the clamp.
        return super.getItem(position - mSectionToOffset.get(getSectionForPosition(position)) - 1);
    }

    @Override
    public int getCount() {
        Cursor cursor = super.getCursor();

        // Zero until an index has been installed, or when the cursor has no rows, so the list asks
        // for no views before the maps exist.
        if(cursor == null ||
                cursor.getCount() == 0 ||
                mUsedSectionNumbers == null ||
                mSectionToPosition == null)
            return 0;

        // Adds one extra row per used section for its header.
        return super.getCursor().getCount() + mUsedSectionNumbers.length;
    }

    @Override
    public int getItemViewType(int position) {
        // containsValue scans every header position, so each call costs one step per used section.
        return mSectionToPosition.containsValue(position)
                ? TYPE_HEADER
                : TYPE_NORMAL;
    }

    /**
     * Determine the alphabet used to index the phone book: it starts with '#' when the
     * first entry is empty or does not start with a letter.
     */
    private String prepareAlphabetIndexer(Cursor c) {
        if(c != null && c.moveToFirst()) {
            String firstChar = c.getString(c.getColumnIndex(mSortedColumn));
            String alphabetWithHashtag = "#" + ALPHABET_INDEXER_SOURCE;

            try {
                // A null value throws NullPointerException here, which is caught below and also
                // selects the '#' alphabet.
                if (firstChar.equals("") || Character.isLetter(firstChar.charAt(0)) == false) {
                    return alphabetWithHashtag;
                }
            }
            catch(NullPointerException nex)
            {
                return alphabetWithHashtag;
            }
        }

        // A null or empty cursor, or a first value that starts with a letter, gives the
        // letters-only alphabet.
        return ALPHABET_INDEXER_SOURCE;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int position;

        // A section with no contacts maps to the header of the next used section, or to the end of
        // the list when none follows. Example: with used sections {A, B}, a request for C returns
        // getCount().
        if(!mSectionToOffset.containsKey(sectionIndex))
        {
            //find the first used section after the requested one
            int nextIndex = 0;
            int maxLength = mUsedSectionNumbers.length;
            while(nextIndex < maxLength && sectionIndex > mUsedSectionNumbers[nextIndex])
            {
                nextIndex++;
            }

            if(nextIndex == maxLength)
            {
                position = getCount();
            }
            else
            {
                // The alphabet indexer returns a cursor position, and adding the section's offset
                // gives its header's list position, e.g. for B: 2 + 1 = 3.
                position = mAlphaIndexer.getPositionForSection(mUsedSectionNumbers[nextIndex]) + mSectionToOffset.get(mUsedSectionNumbers[nextIndex]);
            }
        }
        else
        {
            //take into account the header rows inserted before this section
            position = mAlphaIndexer.getPositionForSection(sectionIndex) + mSectionToOffset.get(sectionIndex);
        }


        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Takes a list position and counts how many used sections have their header at or before
        // it. Example with headers {A:0, B:3}: position 2 stops at B and returns A, while position
        // 4 passes B and returns B.
        int section = 1; //this is not a list index
        for(int sectionIndex = 1, maxLength = mUsedSectionNumbers.length; sectionIndex < maxLength; sectionIndex++)
        {
            if(position < mSectionToPosition.get(mUsedSectionNumbers[sectionIndex])) break;
            section++;
        }

        // Keeps the index inside the used-section array, so positions before the first header
        // still map to the first used section.
        if (section < 1) {
            section = 1;
        } else if (section > mUsedSectionNumbers.length) {
            section = mUsedSectionNumbers.length;
        }

        return mUsedSectionNumbers[section - 1];
    }


    @Override
    public Object[] getSections()
    {
        // Empty until the first index has been installed.
        return mAlphaIndexer == null ? new Object[0] : mAlphaIndexer.getSections();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only contact rows are clickable; header rows are disabled.
        return getItemViewType(position) == TYPE_NORMAL ? true : false;
    }

    /**
     * Holds the row views of a contact item so fillItem does not call findViewById on each bind.
     */
    class ContactHolder
    {
        private SimpleQuickContactBadge badge;
        private TextView call_info_name;
        private ImageView call_icon;

        public ContactHolder(View listItem)
        {
            badge = (SimpleQuickContactBadge)listItem.findViewById(R.id.quickContactBadge);
            call_info_name = (TextView)listItem.findViewById(R.id.call_info_name);
            call_icon = (ImageView)listItem.findViewById(R.id.call_icon);
        }
    }

    class ContactHeaderHolder
    {
        private TextView header;

        public ContactHeaderHolder(View listItem)
        {
            header = (TextView)listItem.findViewById(R.id.headertv);
        }
    }

    /**
     * Gives a row whose sort value is null the section of the nearest earlier row that has a
     * value, instead of indexing the null.
     */
    private class CustomAlphabetIndexer extends AlphabetIndexer
    {
        public CustomAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet)
        {
            super(cursor, sortedColumnIndex, alphabet);
        }

        @Override
        public int getSectionForPosition(int position)
        {
            mDataCursor.moveToPosition(position);
            String curName = mDataCursor.getString(mColumnIndex);
            while(curName == null)
            {
                // If every row back to the first is null, section 0 is used. Example: with Anna,
                // null, null, position 2 walks back to row 0 and gets Anna's section.
                if(position == 0) return 0;

                mDataCursor.moveToPosition(--position);
                curName = mDataCursor.getString(mColumnIndex);
            }

            return super.getSectionForPosition(position);
        }
    }
}
