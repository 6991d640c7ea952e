/*
 * Flattens a list of FAQ chapters into one list of rows: a header row with the chapter name,
 * followed by one row per entry showing its title. The flat list is built once in the constructor
 * and positions index it directly; headers are disabled, and getItem returns an Entry only for
 * entry rows. Example: chapters with two entries and one entry give the rows header, item, item,
 * header, item.
 */
package be.mt.corelib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.model.Entry;
import be.mt.corelib.model.FaqItem;

import java.util.ArrayList;
import java.util.List;

public class FaqWithHeadersAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    /**
     * getItemViewType must return values below this count for view recycling to work, so the count
     * is header + 1 = 2.
     */
    private static final int TYPE_MAX_COUNT = TYPE_HEADER + 1;

    private ArrayList<FaqLine> list;

    /**
     * One row of the flattened list; entry is null for chapter headers.
     */
    private class FaqLine {
        String label;
        boolean isTitle;
        Entry entry;

        public FaqLine(String label, boolean isTitle, Entry entry)
        {
            this.isTitle = isTitle;
            this.label = label;
            this.entry = entry;
        }
    }
    public FaqWithHeadersAdapter(Context context, List<FaqItem> faqList) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setupDataForView(faqList);
    }

    /**
     * Each chapter's header is added directly before its entries, so positions follow reading
     * order.
     */
    private void setupDataForView(List<FaqItem> faqList)
    {
        list = new ArrayList<>();

        for(FaqItem faqItem : faqList)
        {
            list.add(new FaqLine(faqItem.chapter, true, null));
            for(Entry entry : faqItem.entries)
            {
                list.add(new FaqLine(entry.title, false, entry));
            }
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).isTitle ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return getItemViewType(position) == TYPE_ITEM ? true : false;
    }

    @Override
    public Entry getItem(int position) {
        // Returns null for header rows.
        return list.get(position).entry;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, since the list does not change after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if(convertView == null)
        {
            switch (type) {
                case TYPE_HEADER:
                    // Inflating with a null parent drops the layout parameters of the row's root
                    // element.
                    convertView = mInflater.inflate(R.layout.faq_list_header, null);
                    convertView.setTag(new HeaderHolder(convertView));
                    fillHeader(list.get(position).label, convertView);
                    break;
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.faq_list_item, null);
                    convertView.setTag(new ItemHolder(convertView));
                    fillItem(list.get(position).label, convertView);
                    break;
            }
        }
        else
        {
            switch (type) {
                case TYPE_HEADER:
                    // A recycled view comes from the same view type, so its tag holds the matching
                    // holder.
                    fillHeader(list.get(position).label, convertView);
                    break;
                case TYPE_ITEM:
                    fillItem(list.get(position).label, convertView);
                    break;
            }
        }
        return convertView;
    }

    private void fillHeader(String headerName, View listItem)
    {
        HeaderHolder holder = (HeaderHolder)listItem.getTag();
        holder.textView.setText(headerName);
    }

    /**
     * Sets an entry row's text to the given label.
     */
    private void fillItem(String headerName, View listItem)
    {
        ItemHolder holder = (ItemHolder)listItem.getTag();
        holder.textView.setText(headerName);
    }

    public class ItemHolder
    {
        public TextView textView;

        public ItemHolder(View listItem)
        {
            textView = (TextView)listItem.findViewById(R.id.faq_list_item_label);
        }
    }

    public class HeaderHolder
    {
        public TextView textView;

        public HeaderHolder(View listItem)
        {
            textView = (TextView)listItem.findViewById(R.id.faq_list_header_label);
        }
    }
}
