/*
 * Shows one text row per FAQ entry, labelled with the entry's top-level chapter, or else its
 * chapter, or else its title, converted from HTML to plain text.
 */
package be.mt.corelib.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.model.Entry;

import java.util.List;

public class FaqListAdapter extends ArrayAdapter<Entry>
{
    private final LayoutInflater inflater;
    private static final int LAYOUTRESOURCE = R.layout.list_faq_item;
    /**
     * The same list that was given to ArrayAdapter; getView reads it directly by position.
     */
    private List<Entry> list;

    public FaqListAdapter(Context context, List<Entry> list)
    {
        super(context, LAYOUTRESOURCE, list);
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // A row is inflated only when no recycled view is offered; otherwise the holder stored
            // in its tag is reused.
            convertView = createNewViewGroup(parent);
        }
        final FaqViewHolder holder = (FaqViewHolder) convertView.getTag();

        final Entry e = list.get(position);
        String title = e.topLevelChapter;
        if (title == null)
        {
            title = e.chapter;
        }
        if (title == null)
        {
            title = e.title;
        }
        // A row whose three labels are all null shows empty text.
        holder.title.setText(title != null ? stipEscape(title) : "");
        return convertView;
    }

    private String stipEscape(String original) {
        // Html.fromHtml turns markup and entities into plain text, and then every backslash
        // character is removed, e.g. Don\'t becomes Don't.
        return Html.fromHtml(original).toString().replaceAll("\\\\", "");
    }

    private View createNewViewGroup(ViewGroup parent)
    {
        final View view = inflater.inflate(LAYOUTRESOURCE, parent, false);
        final FaqViewHolder viewHolder = new FaqViewHolder();
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * ViewHolder for a FAQ list row
     */
    private static class FaqViewHolder
    {
        private TextView title;
    }
}
